package com.telmelio.imageutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter for a CapturableListView. Subclasses build their rows in abstractGetView, which the
 * list also calls directly while capturing.
 */
public abstract class CapturableAdapter extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;

    public CapturableAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return abstractGetView(position, convertView, parent);
    }

    public abstract View abstractGetView(int position, View convertView, ViewGroup parent);
}
