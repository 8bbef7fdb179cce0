/*
 * Lets the user build a home-screen shortcut from a URL, a title, an icon and two options, and
 * lists earlier links from a Room database for reuse. The link being edited lives in the static
 * field link: form fields copy into it, list clicks replace it, and update() writes it back into
 * the form while also reloading the list. Database reads and writes run on new threads, and each
 * finished adapter is posted back to the list view's thread. onResume calls update(), so returning
 * from the icon-picker activities refreshes both the form and the list.
 */
package com.aldavio.anker;

import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.aldavio.anker.database.AppDatabase;
import com.aldavio.anker.database.LinkDao;
import com.aldavio.anker.database.MigrationHandling;
import com.aldavio.anker.helper.Link;
import com.aldavio.anker.helper.LinkListViewAdapter;
import com.aldavio.anker.helper.ShortcutCreateionHelper;
import com.aldavio.anker.icon.IconPackIconGetter;
import com.aldavio.anker.icon.StoredIconGetter;

import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * The link being edited. It is static, so it is one object for the whole class and outlives
     * single activity instances; setLink() replaces it and a successful shortcut creation resets
     * it to a new Link.
     */
    public static Link link = new Link();
    /**
     * Set in onCreate and used by listeners and background threads for dialogs, database builders
     * and the adapter, where "this" would mean the anonymous class.
     */
    private Context cntx = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        cntx = this;
        // Listeners are wired in creationScreenInit and linkListInit before the first list load is
        // started.
        showNews();
        creationScreenInit();
        linkListInit();
    }

    private void showNews() {
        final SharedPreferences sharedpreferences = getSharedPreferences("basicPrefs", Context.MODE_PRIVATE);

        // The dialog shows only when the stored value is exactly 1; a missing key reads as 0 and
        // shows nothing. Close stores 2 so it stays hidden afterwards, while Contact leaves the
        // value unchanged, so the dialog returns on the next start.
        if(sharedpreferences.getInt("showWhatsNew", 0) == 1){
            new AlertDialog.Builder(this)
                    .setTitle("What is new?")
                    .setMessage("Dear user,\n\n" +
                            "thank you for using Anker.\n" +
                            "If you have any difficulties using this application, or if you have a feature request, please feel free to contact me.\n\n" +
                            "Changelog:\n\n" +
                            "- added option do deactivate pull to refresh")

                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putInt("showWhatsNew", 2);
                            editor.apply();
                        }
                    })

                    .setNegativeButton("Contact", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendMail();
                        }
                    })
                    .show();
        }
    }

    private void sendMail(){
        // ACTION_SEND with a text type, wrapped in a chooser, lets the user pick any app that can
        // send; EXTRA_EMAIL takes an array of recipients.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Feedback - Anker");
        cntx.startActivity(Intent.createChooser(i, "Opening mail app..."));
    }

    /**
     * The list reload finishes later on its own thread; the form is refilled at once.
     */
    public void update(){
        updateLinkList();
        updateCreationScreen();
    }

    private void updateCreationScreen(){
        // Overwrites whatever the user has typed with the values held in link.
        ImageView imv = findViewById(R.id.imvIcon);
        imv.setImageBitmap(link.getBitmap(this));

        EditText edtUrl = findViewById(R.id.edtUrl);
        edtUrl.setText(link.getUrl());

        EditText edtTitle = findViewById(R.id.edtTitle);
        edtTitle.setText(link.getTitle());
    }

    public void setLink(Link l){
        // Builds a new Link from the picked one and shows it, so the form switches to that history
        // entry.
        this.link = new Link(l);
        update();
    }

    private void linkListInit(){
        ListView linklistView = findViewById(R.id.lvLinkList);
        linklistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The clicked row's item comes from the list's current adapter at the same
                // position.
                Adapter linkListAdapter = arg0.getAdapter();
                setLink((Link) linkListAdapter.getItem(position));
            }
        });
        // Returning true consumes the long press, so the short-click handler does not also load
        // the link.
        linklistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(cntx)
                        .setTitle("Remove link from history?")
                        .setMessage("Unfortunately, removing links from the homescreen does not work properly.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {


                                // Links are not deleted, only stored again as hidden
                                Thread thrd = new Thread(new Runnable() {
                                    // Runs on a new thread with its own database handle, opened
                                    // and closed for this single write, so the main thread does
                                    // not block on the database.
                                    public void run(){
                                        Link l = (Link) parent.getAdapter().getItem(position);
                                        l.setHidden(true);
                                            AppDatabase db = Room.databaseBuilder(cntx, AppDatabase.class, "link-database").addMigrations(MigrationHandling.MIGRATION_1_2).build();
                                            LinkDao lnkDao = db.linkDao();
                                            lnkDao.insertAll(l);
                                            db.close();
                                        // Called from the worker thread; updateLinkList starts yet
                                        // another thread and posts the adapter back to the list
                                        // view.
                                        updateLinkList();
                                    }
                                });
                                thrd.start();


                                // Shown as soon as the thread is started, before the write has
                                // finished.
                                Toast.makeText(cntx, "Deleted link from history", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
                return true;
            }
        });

        updateLinkList();
    }

    private void updateLinkList(){
        final ListView linklistView = findViewById(R.id.lvLinkList);

        // Each call builds a database handle, reads only the visible links, closes it and builds
        // the adapter off the main thread; the list view's post() then sets the adapter on its own
        // thread.
        Thread thrd = new Thread(new Runnable() {
            public void run(){
                AppDatabase db = Room.databaseBuilder(cntx, AppDatabase.class, "link-database").addMigrations(MigrationHandling.MIGRATION_1_2).build();
                LinkDao lnkDao = db.linkDao();
                List<Link> myLinks = lnkDao.getAllVisible();
                db.close();
                final LinkListViewAdapter adapter = new LinkListViewAdapter(cntx, R.layout.link_list_layout, myLinks);
                linklistView.post(new Runnable() {
                    @Override
                    public void run() {
                        linklistView.setAdapter(adapter);
                    }
                });
            }
        });

        thrd.start();
    }

    private void creationScreenInit()
    {
        EditText edt = findViewById(R.id.edtUrl);
        // Fires when focus is both gained and lost, and each time copies the current text into
        // link, so typed values reach link without pressing a button.
        edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText edt = (EditText) v;
                link.setUrl(edt.getText().toString());
            }
        });

        edt = findViewById(R.id.edtTitle);
        edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText edt = (EditText) v;
                link.setTitle(edt.getText().toString());
            }
        });

        chooseIconInit();
        createShortcutInit();
    }

    private void chooseIconInit(){
        Button btn = findViewById(R.id.btnChooseIcon);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChoosingIcon();
            }
        });
    }

    private void createShortcutInit()
    {
        Button btn = findViewById(R.id.btnCreateShortcut);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText url = findViewById(R.id.edtUrl);
                String sUrl = Uri.parse(url.getText().toString()).normalizeScheme().toString();

                EditText title = findViewById(R.id.edtTitle);
                String sTitle = title.getText().toString();

                CheckBox cb = findViewById(R.id.cbDesktopVersion);
                boolean bDesktop = cb.isChecked();

                cb = findViewById(R.id.cbDeactivateRefresh);
                // The checkbox means "deactivate", so the stored flag is its inverse: checked
                // gives false.
                boolean bRefresh = !cb.isChecked();

                link.setUrl(sUrl);
                link.setTitle(sTitle);
                link.calculateColor(cntx);
                link.setDesktop(bDesktop);
                link.setRefreshActivated(bRefresh);

                // Only a valid link is saved; it is then replaced by a new empty Link and update()
                // clears the form and reloads the list. An invalid link keeps the new values and
                // nothing else happens.
                if(link.valid(cntx)){
                    ShortcutCreateionHelper.getInstance(cntx).saveAndCreate(link);
                    link = new Link();
                    update();
                }
            }
        });
    }

    private void openBmc()
    {
        // Opens the URL from a string resource in whichever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.bmcUrl)));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, and after the icon-picker activities close, so the form
        // shows any changes made to link meanwhile.
        update();
    }

    private void startChoosingIcon(){
        // The fields are copied into link before leaving, because onResume rewrites the fields
        // from link when the picker returns; otherwise the typed URL and title would be lost.
        EditText url = findViewById(R.id.edtUrl);
        String sUrl = Uri.parse(url.getText().toString()).normalizeScheme().toString();

        EditText title = findViewById(R.id.edtTitle);
        String sTitle = title.getText().toString();

        link.setUrl(sUrl);
        link.setTitle(sTitle);

        AlertDialog.Builder builder = new AlertDialog.Builder(cntx);

        // The positive button opens the icon-pack picker and the negative button opens the storage
        // picker.
        builder.setTitle(R.string.iconChooseMethod)

                .setPositiveButton(R.string.iconpack, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(cntx, IconPackIconGetter.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.Storage, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(cntx, StoredIconGetter.class);
                        startActivity(intent);
                    }
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true below makes the menu visible; the contact item opens the same mail
        // chooser as the news dialog.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem ctcItem = menu.findItem(R.id.menu_item_contact);
        ctcItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                sendMail();
                return true;
            }
        });

        return true;
    }
}
