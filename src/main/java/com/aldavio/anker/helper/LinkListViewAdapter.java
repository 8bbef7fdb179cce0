/*
 * Shows each Link as a row with its title, its URL and its icon. A fresh row layout is inflated on
 * every getView call and the recycled view is ignored. Count and items are read straight from the
 * list passed in.
 */
package com.aldavio.anker.helper;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldavio.anker.R;

import java.util.List;

public class LinkListViewAdapter extends ArrayAdapter {
    private List<Link> links;
    public LinkListViewAdapter(@NonNull Context context, int resource, @NonNull List<Link> objects) {
        super(context, resource, objects);
        links = objects;
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public Object getItem(int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public @NonNull
    View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // get view
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.link_list_layout, null);

        // get values
        TextView firstLine = convertView.findViewById(R.id.lllfirstLine);
        TextView secondLine = convertView.findViewById(R.id.lllsecondLine);
        ImageView icon = convertView.findViewById(R.id.lllicon);

        Link link = links.get(position);

        firstLine.setText(link.getTitle());
        secondLine.setText(link.getUrl());

        // getBitmap may load and scale the icon on the UI thread the first time a link is drawn.
        // After that the link's cached bitmap is reused.
        icon.setImageBitmap(link.getBitmap(getContext()));

        return convertView;
    }
}
