/*
 * Covers picking an icon from storage. The negative button of MainActivity's choose-icon dialog
 * leads to StoredIconGetter, and the test answers its ACTION_GET_CONTENT request through the
 * shadow activity instead of a real picker. A blue PNG written to the cache folder serves as the
 * picked image, and the MediaStore shadow decodes it, so the preview, the pinned shortcut's icon
 * and the saved colour can all be checked for blue. The cancelled case checks that
 * MainActivity.link keeps no image Uri.
 */
package com.aldavio.anker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;

import com.aldavio.anker.icon.StoredIconGetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StoredIconTest.ShadowImagesMedia.class)
public class StoredIconTest extends AppTest {

    /** Robolectric's MediaStore gives a blank bitmap for any Uri; this one reads the image as a device does. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowImagesMedia {
        /**
         * This replaces the static method for all code run under this test class's config.
         * decodeStream returns null for bytes it cannot decode, and the stream is closed either
         * way.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Main screen, choose icon, Storage: the picker that the storage screen asks for. */
    private static StoredIconGetter openStorageScreen(MainActivity main) {
        main.findViewById(R.id.btnChooseIcon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The recorded intent is built into the getter by hand. setup runs its onCreate, which
        // makes the picker request.
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(StoredIconGetter.class, started).setup().get();
    }

    /**
     * Takes the request the getter made in onCreate and checks that it asks for image content.
     * Handing a result back runs onActivityResult, which finishes the getter.
     */
    private static void answerPicker(StoredIconGetter getter, int resultCode, Intent data) {
        ShadowActivity.IntentForResult pick = shadowOf(getter).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(getter).receiveResult(pick.intent, resultCode, data);
    }

    @Test
    public void pickedImageShowsInPreviewAndGoesIntoShortcut() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((EditText) main.findViewById(R.id.edtUrl)).setText("https://blue.example");
        ((EditText) main.findViewById(R.id.edtTitle)).setText("Blue");

        Bitmap blue = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        // A file Uri lets openInputStream read the image with no content provider.
        File image = new File(main.getCacheDir(), "blue.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        StoredIconGetter getter = openStorageScreen(main);
        answerPicker(getter, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertTrue(getter.isFinishing());

        // A blue corner pixel after resume shows that the picked file, not a default icon, reached
        // the preview.
        controller.pause().resume();
        Bitmap preview = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imvIcon)).getDrawable()).getBitmap();
        assertEquals(Color.BLUE, preview.getPixel(0, 0));

        main.findViewById(R.id.btnCreateShortcut).performClick();
        // The pinned shortcut carries the picked image as its bitmap icon.
        Bitmap shortcutIcon = main.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIcon().getBitmap();
        assertEquals(Color.BLUE, shortcutIcon.getPixel(0, 0));
        waitUntil(() -> links().getAll().size() == 1);
        int color = links().getAll().get(0).getColor();
        // The saved colour follows the blue image only roughly, so it is checked as a range.
        assertTrue(Color.blue(color) > 200 && Color.red(color) < 50);
    }

    @Test
    public void cancelledPickClosesAndKeepsTheIcon() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StoredIconGetter getter = openStorageScreen(main);
        // A cancelled result comes with no data; onActivityResult checks both before touching the
        // link.
        answerPicker(getter, Activity.RESULT_CANCELED, null);
        assertTrue(getter.isFinishing());
        assertNull(MainActivity.link.getImageUri());
    }
}
