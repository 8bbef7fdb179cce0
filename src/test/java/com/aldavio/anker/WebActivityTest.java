/*
 * Drives WebActivity under Robolectric to check how it loads a link and reacts to the user. Each
 * test builds the activity from an intent. That is either a pinned shortcut made through
 * MainActivity's form or one carrying URL and title extras with no EXTRA_UUID. It then waits for
 * the first page load and works the WebView through its shadow. The shadow's recorded URL, go-back
 * calls, cache clearing, installed clients and started activities are the observable outcome, and
 * ShadowToast captures the messages shown on back presses.
 */
package com.aldavio.anker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest extends AppTest {

    /**
     * Sets up the activity fully, then waits until the WebView shadow has recorded a loaded URL.
     * The link lookup runs as an AsyncTask, so the URL can still be null when setup returns.
     */
    private static WebActivity open(Intent intent) throws InterruptedException {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        waitUntil(() -> shadowOf((WebView) activity.findViewById(R.id.mainWebView)).getLastLoadedUrl() != null);
        return activity;
    }

    /**
     * Carries no EXTRA_UUID, so WebActivity has to build its link from these extras alone. Tests
     * use it wherever saved settings don't matter.
     */
    private static Intent oldShortcutIntent(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("EXTRA_URL_TEXT", url).putExtra("EXTRA_TITLE_TEXT", "Old")
                .putExtra("EXTRA_ICONPACKNAME", "").putExtra("EXTRA_ICONNAME", "");
    }

    @Test
    public void shortcutIntentOpensSavedLinkWithItsSettings() throws Exception {
        // Fills MainActivity's form and creates the shortcut, so the link is saved with desktop
        // mode and refresh turned off. The pinned shortcut's intent carries the id the activity
        // later looks up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.edtUrl)).setText("https://desktop.example");
        ((EditText) main.findViewById(R.id.edtTitle)).setText("Desktop");
        ((CheckBox) main.findViewById(R.id.cbDesktopVersion)).setChecked(true);
        ((CheckBox) main.findViewById(R.id.cbDeactivateRefresh)).setChecked(true);
        main.findViewById(R.id.btnCreateShortcut).performClick();
        Intent shortcut = main.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        // The activity is opened only once the store returns the link for that id. Opening it
        // earlier could find no saved settings.
        waitUntil(() -> links().getById(shortcut.getStringExtra("EXTRA_UUID")) != null);

        WebActivity activity = open(shortcut);
        WebView webView = activity.findViewById(R.id.mainWebView);
        assertEquals("https://desktop.example", shadowOf(webView).getLastLoadedUrl());
        // Desktop mode shows up as the fakeAgent user agent string, and refresh turned off shows
        // up as a disabled SwipeRefreshLayout.
        assertEquals(activity.getString(R.string.fakeAgent), webView.getSettings().getUserAgentString());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isEnabled());
    }

    @Test
    public void olderExtrasBuildTheLinkWhenThereIsNoId() throws Exception {
        WebActivity activity = open(oldShortcutIntent("https://old.example"));
        WebView webView = activity.findViewById(R.id.mainWebView);
        assertEquals("https://old.example", shadowOf(webView).getLastLoadedUrl());
        // With no saved settings, the WebView keeps a user agent containing "Mobile" and
        // pull-to-refresh stays enabled.
        assertTrue(webView.getSettings().getUserAgentString().contains("Mobile"));
        assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isEnabled());
    }

    @Test
    public void backGoesBackThenWarnsThenClearsCacheAndCloses() throws Exception {
        WebActivity activity = open(oldShortcutIntent("https://old.example"));
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.mainWebView));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // While the WebView has history, back only steps back, counted as one goBack call.
        webView.setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, webView.getGoBackInvocations());

        // With no history, the first press only shows the quit toast and leaves the activity open.
        // The second press clears the cache, shows cacheCleared and finishes.
        webView.setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(activity.getString(R.string.quit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(webView.wasClearCacheCalled());
        assertEquals(activity.getString(R.string.cacheCleared), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAndLeavingBeforeTheLinkHasLoaded() {
        // Collecting AsyncTask work in a list instead of running it keeps the lookup pending. This
        // way back, pause and stop all happen before any link has loaded. The test passes if none
        // of them throws and exactly one lookup was queued.
        List<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, oldShortcutIntent("https://old.example")).setup();

        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.pause().stop();
        assertEquals(1, lookups.size());
    }

    @Test
    public void downloadThatNoAppOpensIsIgnored() throws Exception {
        WebActivity activity = open(oldShortcutIntent("https://old.example"));
        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. Nothing is registered for image/png, so the download must be
        // dropped without closing the activity.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf((WebView) activity.findViewById(R.id.mainWebView)).getDownloadListener()
                .onDownloadStart("blob:https://old.example/1", "", "", "image/png", 10);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void intentLinkOpensMatchingAppElseFallbackUrl() throws Exception {
        WebActivity activity = open(oldShortcutIntent("https://old.example"));
        WebView webView = activity.findViewById(R.id.mainWebView);
        String link = "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Ffallback.example;end";

        // No app handles zxing yet, so the client consumes the URL and loads the decoded fallback
        // instead of starting an activity.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals("https://fallback.example", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent answered = new Intent(Intent.ACTION_VIEW, Uri.parse("zxing://scan/")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.example.scanner";
        scanner.activityInfo.name = "com.example.scanner.ScanActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(answered, scanner);

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(Uri.parse("zxing://scan/"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void fileInputOpensChooserAndPassesPickedFile() throws Exception {
        WebActivity activity = open(oldShortcutIntent("https://old.example"));
        WebView webView = activity.findViewById(R.id.mainWebView);
        // The one-slot array lets the lambda store the delivered value, since a captured local
        // must be effectively final.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        // Open mode, two accept types and no capture. createIntent returns null, and the
        // assertions below expect the chooser's MIME types to come from getAcceptTypes.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*", "video/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };

        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        // The content intent asks for any type and narrows it through EXTRA_MIME_TYPES, which
        // carries both accept types in order.
        assertEquals("*/*", getContent.getType());
        assertArrayEquals(new String[]{"image/*", "video/*"}, getContent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        Uri picked = Uri.parse("content://files/picked.png");
        // A RESULT_OK answer carrying the picked URI must reach the page's callback as a
        // one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
    }
}
