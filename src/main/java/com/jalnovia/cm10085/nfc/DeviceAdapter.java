/*
 * Lists the activity's device names as plain white text rows. The adapter holds no copy of its
 * own: it reads the activity's list on every call, so it always reflects the list as it is. Item
 * ids are list positions. Row views are reused when the list view passes one back.
 */
package com.jalnovia.cm10085.nfc;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import util.DrawableUtil;

public final class DeviceAdapter extends BaseAdapter {

    final BluetoothActivity activity;

    public final int getCount() {
        return activity.devices.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position at or past the list size, so the list must
     * not shrink without a notify.
     */
    private String deviceAt(int position) {
        return activity.devices.get(position);
    }

    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final Object getItem(int position) {
        return deviceAt(position);
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        // A new row is built only when no recycled view is given: 16-size text, vertically
        // centered, 50 dp tall.
        if (convertView == null) {

            view = new TextView(activity);
            view.setTextSize(16);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setHeight(DrawableUtil.dpToPx(50, activity));
            view.setTextColor(Color.WHITE);
        } else {
            view = (TextView) convertView;
        }
        view.setText(deviceAt(position));
        return view;
    }

    public DeviceAdapter(BluetoothActivity activity) {
        super();
        this.activity = activity;
    }
}
