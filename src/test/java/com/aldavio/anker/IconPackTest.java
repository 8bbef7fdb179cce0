/*
 * Runs the icon-pack path end to end under Robolectric. A fake pack is registered for the theme
 * intent that IconPackManager queries, and its Resources are replaced by a subclass that serves
 * the test appfilter and one red drawable. The first test goes from the main screen through the
 * choose-icon dialog into IconPackIconGetter, searches, picks a row and checks the preview, the
 * link's fields and the saved row. The other two check the toast shown when no pack is installed
 * and the launcher-icon fallback for a component whose drawable the pack lacks.
 */
package com.aldavio.anker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Xml;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldavio.anker.helper.Link;
import com.aldavio.anker.icon.IconGetterHelper;
import com.aldavio.anker.icon.IconPackIconGetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconPackTest extends AppTest {
    private static final String PACK = "com.example.iconpack";
    /**
     * The test only asserts that the chosen icon name is this component or CAMERA, so either one
     * passes.
     */
    private static final String CAMERA = "ComponentInfo{com.example.camera/com.example.camera.Main}";
    private static final String PHOTOS_CAMERA = "ComponentInfo{com.example.photos/com.example.photos.Camera}";
    /**
     * These are ids that the fake Resources below hands out. They only need to be nonzero, because
     * IconPack treats 0 from getIdentifier as not found; getXml and getDrawable ignore which id
     * they get.
     */
    private static final int APPFILTER_ID = 0x7f990001;
    private static final int CAMERA_ID = 0x7f990002;

    /** Installs an icon pack app: its appfilter is the test data, and its one drawable, camera, is red. */
    private static void installIconPack() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACK;
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // Installing the package and answering org.adw.launcher.THEMES with it is what makes
        // getAvailableIconPacks list PACK. Nothing answers the other theme action.
        pm.installPackage(info);
        ResolveInfo theme = new ResolveInfo();
        theme.activityInfo = new ActivityInfo();
        theme.activityInfo.packageName = PACK;
        theme.activityInfo.name = PACK + ".Themes";
        pm.addResolveInfoForIntent(new Intent("org.adw.launcher.THEMES"), theme);

        Resources app = context.getResources();
        // Robolectric's getResourcesForApplication takes its answer from this map, so
        // IconPack.load receives this subclass. It reuses the app's assets, metrics and
        // configuration and overrides only the three lookups IconPack makes.
        ShadowPackageManager.resources.put(PACK, new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                // Any other package, type or name gets 0. A drawable name other than camera
                // therefore makes getDrawableFromComponentName return null.
                if (!pkg.equals(PACK))
                    return 0;
                return type.equals("xml") && name.equals("appfilter") ? APPFILTER_ID
                        : type.equals("drawable") && name.equals("camera") ? CAMERA_ID : 0;
            }

            @Override
            public XmlResourceParser getXml(int id) {
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(IconPackTest.class.getResourceAsStream("/iconpack/appfilter.xml"), "utf-8");
                    // getXml must return an XmlResourceParser, so a dynamic proxy forwards each
                    // call to a plain pull parser over the test resource. It finds the
                    // XmlPullParser method with the same name and parameter types. Only methods
                    // declared on XmlPullParser can be forwarded this way, and load uses nothing
                    // else.
                    return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
                            new Class<?>[]{XmlResourceParser.class}, (proxy, method, args) ->
                                    XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(parser, args));
                } catch (Exception e) {
                    // getXml cannot declare checked exceptions. IconPack.load's catch-all takes
                    // this one and leaves the pack's map empty, so an unreadable resource shows up
                    // later as waitUntil failing.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public Drawable getDrawable(int id, Theme theme) {
                // Every lookup gets a new 24 by 24 bitmap filled with opaque red, whatever the id.
                // The preview and colour checks look for that red.
                Bitmap red = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
                red.eraseColor(Color.RED);
                return new BitmapDrawable(this, red);
            }
        });
    }

    /**
     * Robolectric records started activities instead of launching them. So after the dialog's
     * positive button and an idle main looper, the recorded intent is checked to target the
     * icon-pack screen and then built by hand; setup runs its onCreate.
     */
    private static IconPackIconGetter openIconPackScreen(MainActivity main) {
        main.findViewById(R.id.btnChooseIcon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(IconPackIconGetter.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(IconPackIconGetter.class, started).setup().get();
    }

    @Test
    public void chosenPackIconShowsInPreviewAndGoesIntoShortcut() throws Exception {
        installIconPack();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((EditText) main.findViewById(R.id.edtUrl)).setText("https://camera.example");
        ((EditText) main.findViewById(R.id.edtTitle)).setText("Camera");

        IconPackIconGetter getter = openIconPackScreen(main);
        // "C" is typed first, and its search finishes after "CAM" has cleared the list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((EditText) getter.findViewById(R.id.edtSearchIcon)).setText("C");
        ((EditText) getter.findViewById(R.id.edtSearchIcon)).setText("CAM");
        LinearLayout icons = getter.findViewById(R.id.llIcons);
        // With the executor replaced by Runnable::run, the searches do not run in the background.
        // Exactly one row afterwards shows that the earlier C search added nothing on top of the
        // CAM result.
        waitUntil(() -> icons.getChildCount() > 0);
        assertEquals(1, icons.getChildCount());
        LinearLayout row = (LinearLayout) icons.getChildAt(0);
        // The row's second child shows the drawable name from the appfilter, not the component.
        assertEquals("camera", ((TextView) row.getChildAt(1)).getText().toString());

        // The click stores the pack and the component on MainActivity.link and finishes the
        // getter.
        row.performClick();
        assertTrue(getter.isFinishing());
        assertEquals(PACK, MainActivity.link.getIconPackName());
        String chosen = MainActivity.link.getIconName();
        assertTrue(chosen.equals(CAMERA) || chosen.equals(PHOTOS_CAMERA));

        // The pause and resume is how the test brings the main screen back to the changed
        // MainActivity.link. A red corner pixel shows that the pack's drawable, not a default
        // icon, reached the preview.
        controller.pause().resume();
        Bitmap preview = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imvIcon)).getDrawable()).getBitmap();
        assertEquals(Color.RED, preview.getPixel(0, 0));

        main.findViewById(R.id.btnCreateShortcut).performClick();
        // Saving runs on a worker thread, so the test polls. Each links() call is a new database
        // object that reads what has been committed.
        waitUntil(() -> links().getAll().size() == 1);
        Link saved = links().getAll().get(0);
        assertEquals(PACK, saved.getIconPackName());
        assertEquals(chosen, saved.getIconName());
        // The saved colour follows the icon only roughly, so it is checked as a range: red above
        // 200 and green below 50.
        assertTrue(Color.red(saved.getColor()) > 200 && Color.green(saved.getColor()) < 50);
    }

    @Test
    public void noIconPackInstalledGivesToast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without installIconPack no app answers the theme intents, so the icon-pack screen finds
        // no pack and shows noIconError.
        openIconPackScreen(main);
        assertEquals(main.getString(R.string.noIconError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void componentWhoseDrawableThePackLacksGetsTheLauncherIcon() {
        installIconPack();
        Context context = RuntimeEnvironment.getApplication();
        // The helper is expected to fall back to the app's launcher mipmap. sameAs compares the
        // two bitmaps pixel by pixel, and the CAMERA lookup after it proves the pack itself still
        // resolves.
        Bitmap icon = IconGetterHelper.getInstance(context).getIcon("ComponentInfo{com.example.camroll/com.example.camroll.Main}", PACK);
        Bitmap launcher = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher, null)).getBitmap();
        assertTrue(icon.sameAs(launcher));
        assertEquals(Color.RED, IconGetterHelper.getInstance(context).getIcon(CAMERA, PACK).getPixel(0, 0));
    }
}
