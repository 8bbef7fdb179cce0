/*
 * Saves a link and puts a shortcut to it on the home screen. The insert runs on a new thread,
 * while the shortcut request and the "created" dialog run right away on the caller's thread
 * without waiting for it. The shortcut intent opens WebActivity with the link id as an extra.
 * Android O and later use a pin request; older versions use the launcher install broadcast.
 */
package com.aldavio.anker.helper;

import android.annotation.TargetApi;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.aldavio.anker.WebActivity;
import com.aldavio.anker.database.AppDatabase;

public class ShortcutCreateionHelper {
    private static ShortcutCreateionHelper instance = new ShortcutCreateionHelper();
    private Context cntx;

    public static ShortcutCreateionHelper getInstance(Context cntx){
        // The single instance keeps the context from the most recent call. Every later method uses
        // it, including the AlertDialog, which needs an Activity context.
        instance.cntx = cntx;
        return instance;
    }

    private ShortcutCreateionHelper() {}

    public void saveAndCreate(final Link link){
        saveLink(link);
        createShortcut(link);
    }

    private void saveLink(final Link link) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Opens and closes its own Room database handle for each save.
                AppDatabase db = Room.databaseBuilder(cntx, AppDatabase.class, "link-database").build();
                db.linkDao().insertAll(link);
                db.close();
            }
        }).start();
    }

    @TargetApi(26)
    private void createShortcutNew(Link link, Intent shortcutIntent) {
        ShortcutManager shortcutManager = cntx.getSystemService(ShortcutManager.class);

        // When pinning is unsupported, no shortcut is requested, but the dialog is still shown.
        if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {

            // The shortcut id is the link's id, so two links with the same title get two shortcuts.
            ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(cntx, link.getLinkId())
                    .setShortLabel(link.getTitle())
                    .setLongLabel(link.getTitle())
                    .setIcon(Icon.createWithBitmap(link.getBitmap(cntx)))
                    .setIntent(shortcutIntent)
                    .build();

            // No callback intent is passed, so the app is not told whether the user accepted the
            // pin.
            shortcutManager.requestPinShortcut(pinShortcutInfo, null);
        }
    }

    private void createShortcut(Link link) {
        final Intent shortcutIntent = createShortcutIntent(link);

        // API 26 is the first level with ShortcutManager pin requests. Below it, the legacy
        // broadcast is the only path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createShortcutNew(link, shortcutIntent);
        else
            createShortcutOld(link, shortcutIntent);

        new AlertDialog.Builder(cntx)
                .setTitle("Shortcut created!")
                .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Open" fires the same intent as the shortcut, so the link opens just as
                        // it would from the home screen.
                        cntx.startActivity(shortcutIntent);
                    }
                }).show();
    }

    private Intent createShortcutIntent(Link link) {
        // WebActivity receives the link id under "EXTRA_UUID". Setting the data to the id makes
        // intents for different links unequal under Intent.filterEquals.
        // FLAG_ACTIVITY_NEW_DOCUMENT gives each link its own entry in recents.
        Intent shortcutIntent = new Intent(cntx, WebActivity.class);
        shortcutIntent.setAction("android.intent.action.MAIN");
        shortcutIntent.putExtra("EXTRA_UUID", link.getLinkId());
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        shortcutIntent.setData(Uri.parse(link.getLinkId()));
        return shortcutIntent;
    }

    private void createShortcutOld(Link link, Intent shortcutIntent) {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, link.getTitle());
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, link.getBitmap(cntx));
        // Launchers that handle this broadcast add the shortcut. Launchers that don't handle it
        // ignore it silently.
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        cntx.sendBroadcast(intent);
    }
}
