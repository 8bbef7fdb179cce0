/*
 * Drives MainActivity under Robolectric as a user would: the url and title form, the history list
 * of saved links, the what's-new dialog, the contact menu and the create-shortcut button. Links
 * are written straight into the app's database through links() before the activity starts, and
 * results are read back the same way. Reads are polled with waitUntil because loading and saving
 * happen off the main thread. Pinned shortcuts are read from ShortcutManager, and toasts and
 * dialogs from Robolectric's shadows.
 */
package com.aldavio.anker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldavio.anker.helper.Link;
import com.aldavio.anker.helper.ShortcutCreateionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /**
     * Inserts on the calling thread, which allowMainThreadQueries in links() permits. Call it
     * before start() so the activity's first load sees the row; the returned Link's id is used for
     * later lookups.
     */
    private static Link savedLink(String title, String url, boolean hidden) {
        Link link = new Link();
        link.setTitle(title);
        link.setUrl(url);
        link.setHidden(hidden);
        links().insertAll(link);
        return link;
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The list gets its adapter only after the activity has loaded the links, not during setup(),
     * so callers must wait for it.
     */
    private static ListView list(MainActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.lvLinkList);
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    private static void fillForm(MainActivity activity, String url, String title) {
        ((EditText) activity.findViewById(R.id.edtUrl)).setText(url);
        ((EditText) activity.findViewById(R.id.edtTitle)).setText(title);
    }

    @Test
    public void mainScreenShowsFormAndVisibleLinksAndContactMenu() throws Exception {
        savedLink("Shown", "https://shown.example", false);
        savedLink("Gone", "https://gone.example", true);
        MainActivity activity = start();

        assertEquals("https://", ((EditText) activity.findViewById(R.id.edtUrl)).getText().toString());
        assertNotNull(activity.findViewById(R.id.imvIcon));
        ListView list = list(activity);
        // Two links were saved, but the hidden one is left out of the list.
        assertEquals(1, list.getAdapter().getCount());
        // The ListView is not laid out, so getView builds the row on demand. lllfirstLine holds
        // the title and lllsecondLine the url.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Shown", ((TextView) row.findViewById(R.id.lllfirstLine)).getText().toString());
        assertEquals("https://shown.example", ((TextView) row.findViewById(R.id.lllsecondLine)).getText().toString());

        // A MenuBuilder stands in for the toolbar menu so the contact item can be fired by its id.
        // The mail intent is expected wrapped in a chooser, under EXTRA_INTENT.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.menu_item_contact, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
    }

    @Test
    public void whatIsNewShowsOnceAskedAndCloseStoresTwo() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The value 1 asks for the dialog. commit, unlike apply, has written it before the
        // activity reads it.
        context.getSharedPreferences("basicPrefs", Context.MODE_PRIVATE).edit().putInt("showWhatsNew", 1).commit();
        start();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, context.getSharedPreferences("basicPrefs", Context.MODE_PRIVATE).getInt("showWhatsNew", 0));

        // Clearing the latest dialog makes the null check see only what the second start shows. A
        // stored 2 must show nothing.
        ShadowDialog.reset();
        start();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void createShortcutSavesLinkPinsShortcutAndResetsForm() throws Exception {
        MainActivity activity = start();
        // The uppercase scheme is expected back lowercased, with the host, path and query kept
        // exactly as typed.
        fillForm(activity, "HTTPS://example.org/Page?Q=1", "Example");
        ((CheckBox) activity.findViewById(R.id.cbDeactivateRefresh)).setChecked(true);
        activity.findViewById(R.id.btnCreateShortcut).performClick();

        // The shortcut is checked at once after the click, while the database row is polled for
        // below.
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Example", pinned.get(0).getShortLabel().toString());
        Intent intent = pinned.get(0).getIntent();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // EXTRA_UUID is the link's id, which ties the pinned shortcut to its database row.
        String uuid = intent.getStringExtra("EXTRA_UUID");

        waitUntil(() -> links().getById(uuid) != null);
        Link saved = links().getById(uuid);
        assertEquals("https://example.org/Page?Q=1", saved.getUrl());
        assertFalse(saved.isRefreshActivated());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog after creation opens the link. filterEquals compares action, data, type,
        // component and categories but not extras, so the uuid is checked on its own.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertTrue(opened.filterEquals(intent));
        assertEquals(uuid, opened.getStringExtra("EXTRA_UUID"));

        // After a shortcut is made the form is back to its starting text.
        assertEquals("https://", ((EditText) activity.findViewById(R.id.edtUrl)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.edtTitle)).getText().toString());
    }

    @Test
    public void linkBuiltFromAllItsFieldsIsSavedAndPinned() throws Exception {
        MainActivity activity = start();
        // Only checks that a link built with the all-fields constructor is saved under the uuid of
        // the shortcut it pins.
        ShortcutCreateionHelper.getInstance(activity).saveAndCreate(new Link("Full", "", "", "https://full.example", false, 0, true));
        String uuid = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent().getStringExtra("EXTRA_UUID");
        waitUntil(() -> links().getById(uuid) != null);
    }

    @Test
    public void invalidUrlOrTitleGivesToastAndSavesNothing() {
        MainActivity activity = start();
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);

        // A url without the https scheme is refused with httpsUrlError before the title is looked
        // at.
        fillForm(activity, "example.org", "Example");
        activity.findViewById(R.id.btnCreateShortcut).performClick();
        assertEquals(activity.getString(R.string.httpsUrlError), ShadowToast.getTextOfLatestToast());

        // With a valid url, an empty title is refused with titleError.
        fillForm(activity, "https://example.org", "");
        activity.findViewById(R.id.btnCreateShortcut).performClick();
        assertEquals(activity.getString(R.string.titleError), ShadowToast.getTextOfLatestToast());

        // Neither refusal pins a shortcut or writes a row.
        assertTrue(shortcuts.getPinnedShortcuts().isEmpty());
        assertTrue(links().getAll().isEmpty());
    }

    @Test
    public void historyTapFillsFormAndLongPressHidesLink() throws Exception {
        Link saved = savedLink("Saved", "https://saved.example", false);
        MainActivity activity = start();
        ListView list = list(activity);

        // performItemClick with a row built by getView fires the item click listener, which copies
        // the link into the form.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("https://saved.example", ((EditText) activity.findViewById(R.id.edtUrl)).getText().toString());
        assertEquals("Saved", ((EditText) activity.findViewById(R.id.edtTitle)).getText().toString());

        // The listener is called directly with no row view, as the list has no laid-out children.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Hiding keeps the row: its hidden flag turns true and the list drops it, while the table
        // still holds the one link.
        waitUntil(() -> links().getById(saved.getLinkId()).isHidden());
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(1, links().getAll().size());
    }
}
