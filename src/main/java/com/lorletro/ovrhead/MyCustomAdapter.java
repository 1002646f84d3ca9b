/*
 * An ArrayAdapter over a list of strings that draws spinner rows in Nunito fonts. getView (the
 * closed spinner) inflates spinner_item in the regular face. getDropDownView inflates
 * spinner_dropdown_item and also styles the row at defaultPosition. The caller sets that position
 * through setDefaultPostion. Each call inflates a new row and loads its font assets again.
 */
package com.lorletro.ovrhead;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class MyCustomAdapter extends ArrayAdapter<String> {
    Context context;
    int textViewResourceId;
    ArrayList<String> list;
    /**
     * Starts at 0, so the first row is highlighted until setDefaultPostion is called.
     */
    private int defaultPosition;

    public int getDefaultPosition() {
        return defaultPosition;
    }

    public MyCustomAdapter(Context context, int textViewResourceId,
                           ArrayList<String> list) {
        super(context, textViewResourceId, list);
        this.context = context;
        this.textViewResourceId = textViewResourceId;
        this.list = list;
    }

    /**
     * Takes effect for dropdown rows built after the call.
     */
    public void setDefaultPostion(int pos){
        this.defaultPosition = pos;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position,convertView,parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustom(position,convertView,parent);
    }

    public View getCustom(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing parent with attach false gives the row the parent's layout params without adding
        // it; the spinner attaches it.
        final View view = inflater.inflate(R.layout.spinner_item, parent, false);

        // Both row layouts need a TextView with id android.R.id.text1, or tv is null and the calls
        // below throw.
        TextView tv = view.findViewById(android.R.id.text1);

        Typeface myfont = Typeface.createFromAsset(this.context.getAssets(), "nunito_regular.ttf");



        tv.setTypeface(myfont);
        // Reads the same list given to the superclass, so position must be within its size.
        tv.setText(list.get(position));

        return view;
    }
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.spinner_dropdown_item, parent, false);

        TextView tv = view.findViewById(android.R.id.text1);

        Typeface myfont = Typeface.createFromAsset(this.context.getAssets(), "nunito_regular.ttf");
        Typeface myfontBold = Typeface.createFromAsset(this.context.getAssets(), "nunito_bold.ttf");



        tv.setTypeface(myfont);
        Log.v("CUSTOMIZE SELECTED",Integer.toString(defaultPosition) + " " + Integer.toString(position));
        // For example, with defaultPosition 2, rows 0 and 1 stay regular, while row 2 becomes bold
        // at 26sp on the AccentB3 background.
        if (defaultPosition== position){
            Log.v("CUSTOMIZE SELECTED","INSIDE");
            tv.setTypeface(myfontBold);
            tv.setTextSize(26);
            tv.setBackgroundResource(R.color.AccentB3);
        }
            // Set on every row after the styling, whether or not it was highlighted.
            tv.setText(list.get(position));

        return view;
    }

}
