package com.aldavio.anker.icon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.aldavio.anker.MainActivity;

/**
 * Lets the user pick an image from storage. The picked image becomes the icon of
 * MainActivity.link and the screen closes; a cancelled pick leaves the icon as it was.
 */
public class StoredIconGetter extends AppCompatActivity {
    /**
     * Request code; onActivityResult ignores results with any other code.
     */
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // No layout is set; the screen exists only to wait for the picker's answer.
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or empty answer changes nothing but still reaches finish below.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null)
            MainActivity.link.setImageUri(data.getData());

        finish();
    }
}
