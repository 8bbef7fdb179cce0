/*
 * Turns an icon-pack component name into a bitmap. Each call builds a new IconPackManager, looks
 * the pack up by name and loads it. The app's launcher icon is the fallback.
 */
package com.aldavio.anker.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.aldavio.anker.R;

/**
 * Keeps the application context of the last caller of getInstance in a static field.
 */
public class IconGetterHelper {
    private static IconGetterHelper instance = new IconGetterHelper();
    private static Context cntx;

    private IconGetterHelper() {}

    public static IconGetterHelper getInstance(Context cntx){
        // Stores the application context rather than the caller's, so the static field does not
        // hold an Activity.
        IconGetterHelper.cntx = cntx.getApplicationContext();
        return instance;
    }

    public Bitmap getIcon(String iconName, String iconPackName) {
        Bitmap iconB = null;

        if (!iconName.equals("") && !iconPackName.equals("")){
            IconPackManager mIconPackManager = new IconPackManager();
            mIconPackManager.setContext(cntx);

            IconPackManager.IconPack pack = mIconPackManager
                    .getAvailableIconPacks(false)
                    .get(iconPackName);
            if (pack != null) {
                pack.load();
                Drawable icon = pack.getDrawableFromComponentName(iconName);
                if (icon != null) {
                    iconB = ((BitmapDrawable) icon).getBitmap();
                }
            }
        }

        // Reached when a name is empty, the pack is not among the available packs, or it has no
        // drawable for that component.
        if (iconB == null)
            iconB = ((BitmapDrawable) cntx.getResources().getDrawable(R.mipmap.ic_launcher, cntx.getTheme())).getBitmap();

        return iconB;
    }
}
