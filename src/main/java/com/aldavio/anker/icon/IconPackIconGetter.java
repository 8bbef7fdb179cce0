/*
 * Lets the user search every installed icon pack by drawable name and pick one icon. Each edit of
 * the search box clears the list, bumps a search generation number and starts one AsyncTask per
 * pack. Each task matches drawable names off the UI thread and adds rows in onPostExecute, but
 * only if its generation is still current. All tasks share a limit of 250 rows. Tapping a row
 * writes the component and pack name into the static MainActivity.link and closes the screen.
 */
package com.aldavio.anker.icon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldavio.anker.MainActivity;
import com.aldavio.anker.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class IconPackIconGetter extends AppCompatActivity {

    Context cntx;
    /**
     * Rows added so far for the current search, counted across all packs.
     */
    private int iconsLoaded = 0;
    /**
     * Generation number of the current search. Each task copies it when it is created.
     */
    private int search = 0;
    private HashMap<String, IconPackManager.IconPack> iconPacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_chooser);

        cntx = this;

        IconPackManager mIconPackManager = new IconPackManager();
        mIconPackManager.setContext(this);

        iconPacks = mIconPackManager.getAvailableIconPacks(false);

        // With no packs, a message is shown but the screen stays open, and searches add nothing.
        if (iconPacks.keySet().size() == 0)
            Toast.makeText(this, R.string.noIconError, Toast.LENGTH_LONG).show();

        ((EditText)findViewById(R.id.edtSearchIcon)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Clears earlier results and resets the shared counter before new tasks start.
                // Tasks from earlier keystrokes that finish later add no rows.
                iconsLoaded = 0;
                search++;

                ((LinearLayout)findViewById(R.id.llIcons)).removeAllViews();

                // An empty query leaves the list empty and starts no tasks.
                if (s.toString().length() < 1)
                    return;

                for (String key : iconPacks.keySet()) {
                    // Each pack is loaded on the UI thread before its task runs, so doInBackground
                    // can read its drawable map. This repeats on every keystroke.
                    iconPacks.get(key).load();
                    new iconGetterTask().execute(s.toString(), key);
                }
            }
        });
    }

    private class iconGetterTask extends AsyncTask<String, Void, List<String>>{
        IconPackManager.IconPack pack;
        /**
         * Tasks are created after search++ in afterTextChanged, so this matches the current
         * generation until the next edit.
         */
        int taskSearch = search;

        @Override
        protected List<String> doInBackground(String... strings) {
            String name = strings[0];

            String iconPackName = strings[1];

            pack = iconPacks.get(iconPackName);

            HashSet<String> set = new HashSet<>();
            // Map keys are component names. HashSet order is unspecified, so which component
            // represents a shared drawable is arbitrary.
            set.addAll(pack.mPackagesDrawables.keySet());

            List<String> foundApps = new ArrayList<>();
            List<String> checked = new ArrayList<>();

            // keep only the first component for each matching drawable name
            for (String variant : set) {
                String iconName = pack.mPackagesDrawables.get(variant);
                // Uses a case-insensitive substring match, so "cam" matches both "camera" and
                // "Camcorder". The checked list lets two components that share one drawable
                // produce a single row.
                if (iconName != null && name != null && iconName.toLowerCase().contains(name.toLowerCase()) && !checked.contains(iconName)){
                    foundApps.add(variant);
                    checked.add(iconName);
                }
            }

            return foundApps;
        }

        @Override
        protected void onPostExecute(List<String> foundApps) {
            // Results from an earlier keystroke are dropped, so they never mix with the new list.
            if (taskSearch != search)
                return;

            for (int i = 0; i < foundApps.size(); i++){
                // Limits one pack to 250 rows. The check at the end of the loop applies the same
                // limit to all packs together.
                if (i >= 250)
                    break;

                final String fIconName = foundApps.get(i);
                final String fIconPackName = pack.packageName;

                Drawable icon = pack.getDrawableFromComponentName(fIconName);
                // Skipped entries do not count toward the 250-row limit.
                if (icon == null)
                    continue;

                LinearLayout linearLayout = new LinearLayout(cntx);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The choice is passed back through a static field. These setters also
                        // clear the link's image URI and cached bitmap, so the chosen pack icon
                        // takes effect.
                        MainActivity.link.setIconName(fIconName);
                        MainActivity.link.setIconPackName(fIconPackName);
                        finish();
                    }
                });

                TextView textView = new TextView(cntx);
                // The label shows the drawable name, not the component name that gets stored.
                textView.setText(pack.mPackagesDrawables.get(foundApps.get(i)));
                textView.setPadding(20, 0, 0, 0);

                ImageView imageView = new ImageView(cntx);
                imageView.setImageDrawable(icon);

                linearLayout.addView(imageView);
                linearLayout.addView(textView);

                ((LinearLayout)findViewById(R.id.llIcons)).addView(linearLayout);

                iconsLoaded++;
                if (iconsLoaded >= 250) {
                    return;
                }
            }
        }
    }
}
