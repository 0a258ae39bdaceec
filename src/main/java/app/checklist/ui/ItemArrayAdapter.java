/*
 * ArrayAdapter over a NameValue array. It draws each entry's value field in black text, both in
 * the closed spinner view and in the drop-down list.
 */
package app.checklist.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ItemArrayAdapter extends ArrayAdapter {
    public NameValue[] items;
    public ItemArrayAdapter(@NonNull Context context, int resource, NameValue[] objects) {
        super(context, resource, objects);
        // Keeps the array reference itself, so count and text follow later changes to its
        // elements, but the row count is fixed at the array's length.
        items = objects;
    }

    @Nullable
    @Override
    public Object getItem(int i) {
        return items[i];
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public long getItemId(int i) {
        // Ids are simply positions, so they do not stay with an entry if the array's contents
        // change.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The base view first binds the item's toString. That text is replaced with value here.
        // The cast requires the resource layout to be a TextView.
        TextView textView = (TextView) super.getView(i, view, viewGroup);
        textView.setTextColor(Color.BLACK);
        textView.setText(items[i].value);
        return textView;
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        TextView textView = (TextView) super.getDropDownView(i, view, viewGroup);
        textView.setTextColor(Color.BLACK);
        textView.setText(items[i].value);
        return textView;
    }
}
