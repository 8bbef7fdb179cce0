package com.aldavio.anker.icon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Finds the installed icon packs: the apps that answer one of the launchers' theme intents.
 */
public class IconPackManager {
    /**
     * Intent actions of two launcher theme formats. A pack answering both appears once, because
     * packs are keyed by package name.
     */
    private static final String[] THEME_ACTIONS = {"org.adw.launcher.THEMES", "com.gau.go.launcherex.theme"};

    /**
     * Must be set before getAvailableIconPacks or load, which use it without a check.
     */
    private Context cntx;
    private HashMap<String, IconPack> iconPacks;

    public void setContext(Context cntx) {
        this.cntx = cntx;
    }

    /**
     * Packs are keyed by package name. The first result is kept until forceReload asks for a new
     * search.
     */
    public HashMap<String, IconPack> getAvailableIconPacks(boolean forceReload) {
        if (iconPacks == null || forceReload) {
            // A reload builds a new map instead of clearing the old one, so a map returned earlier
            // keeps its packs.
            iconPacks = new HashMap<>();
            PackageManager pm = cntx.getPackageManager();
            for (String action : THEME_ACTIONS) {
                for (ResolveInfo info : pm.queryIntentActivities(new Intent(action), PackageManager.GET_META_DATA)) {
                    // Only the package name is filled here; the appfilter is read only when load
                    // is called.
                    IconPack pack = new IconPack();
                    pack.packageName = info.activityInfo.packageName;
                    iconPacks.put(pack.packageName, pack);
                }
            }
        }
        return iconPacks;
    }

    /**
     * An inner class, so each pack uses the context of the manager that created it.
     */
    public class IconPack {
        public String packageName;
        /** Component name, as the appfilter writes it, to the name of the pack's drawable. */
        public HashMap<String, String> mPackagesDrawables = new HashMap<>();

        private Resources iconPackRes;

        /**
         * Reads the pack's appfilter, from res/xml or else from its assets. A pack that can't be
         * read keeps an empty map.
         */
        public void load() {
            try {
                iconPackRes = cntx.getPackageManager().getResourcesForApplication(packageName);
                XmlPullParser xpp;
                // 0 means the pack has no res/xml/appfilter.
                int id = iconPackRes.getIdentifier("appfilter", "xml", packageName);
                if (id != 0) {
                    xpp = iconPackRes.getXml(id);
                } else {
                    // If the asset is missing too, open throws and the catch leaves the map empty.
                    InputStream appfilter = iconPackRes.getAssets().open("appfilter.xml");
                    xpp = XmlPullParserFactory.newInstance().newPullParser();
                    xpp.setInput(appfilter, "utf-8");
                }

                for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xpp.next()) {
                    if (type == XmlPullParser.START_TAG && xpp.getName().equals("item")) {
                        String component = xpp.getAttributeValue(null, "component");
                        String drawable = xpp.getAttributeValue(null, "drawable");
                        // Items lacking either attribute are skipped. For a repeated component,
                        // the last drawable wins.
                        if (component != null && drawable != null)
                            mPackagesDrawables.put(component, drawable);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null when the appfilter has no such component or the pack lacks its drawable.
         */
        public Drawable getDrawableFromComponentName(String componentName) {
            String drawable = mPackagesDrawables.get(componentName);
            // iconPackRes stays null when load was never called or the pack's resources couldn't
            // be had.
            if (drawable == null || iconPackRes == null)
                return null;

            // 0 when the appfilter names a drawable the pack doesn't contain.
            int id = iconPackRes.getIdentifier(drawable, "drawable", packageName);
            if (id == 0)
                return null;

            return iconPackRes.getDrawable(id, null);
        }
    }
}
