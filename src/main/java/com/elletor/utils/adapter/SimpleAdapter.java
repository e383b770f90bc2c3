/*
 * Shows a list whose rows each pair a text label with an image, taken from two parallel arrays by
 * position. getView inflates a row only when no recycled view is passed, and keeps its two child
 * views in a holder set as the view's tag, so later reuse skips the lookups.
 */
package com.elletor.utils.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletor.R;

/**
 * An adapter with an image and a text label.
 */
public class SimpleAdapter extends ArrayAdapter<String> {

    private String[] names;
    private int[] drawables;
    private LayoutInflater inflater;

    public SimpleAdapter(Context context, int[] names, int[] drawables) {
        super(context, R.layout.simple_list);

        // Label resource ids are turned into strings once here, so getView only has to index an
        // array.
        String[] theNames = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            theNames[i] = context.getString(names[i]);
        }

        this.names = theNames;
        this.drawables = drawables;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public SimpleAdapter(Context context, String[] names, int[] drawables) {
        super(context, R.layout.simple_list);
        this.names = names;
        this.drawables = drawables;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // The shorter array sets the row count, so 5 names and 3 drawables give 3 rows, and
        // getView never reads past the end of either array.
        return Math.min(names.length, drawables.length);
    }

    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        if (view == null) {

            view = inflater.inflate(R.layout.simple_list, null);
            holder = new ViewHolder();
            holder.text = (TextView) view.findViewById(R.id.textView);
            holder.image = (ImageView) view.findViewById(R.id.imageView);

            view.setTag(holder);

        } else {
            // A recycled row already got its holder when it was first inflated.
            holder = (ViewHolder) view.getTag();
        }

        holder.text.setText(names[position]);
        holder.image.setImageResource(drawables[position]);

        return view;
    }

    private class ViewHolder {
        TextView text;
        ImageView image;
    }
}
