/*
 * Finds nearby Bluetooth devices and shows them in a list for a card read. A broadcast receiver,
 * registered in onCreate and removed in onDestroy, feeds found devices and discovery events to
 * BluetoothHandler. The handler updates the list and the search and error views. onCreate picks
 * between a no-Bluetooth error, a Bluetooth-off error, and a fresh search when no last device
 * address is saved.
 */
package com.jalnovia.cm10085.nfc;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.idcard.BluetoothReadView;
import app.idcard.ConfirmListener;
import app.idcard.ReadBaseView;
import app.idcard.RetryListener;

import com.jalnovia.cm10085.SMRZActivity;
import com.jalnovia.cm10085.Sdk;

import java.util.ArrayList;
import java.util.List;

import util.Bluetooth;
import util.DrawableUtil;

public class BluetoothActivity extends SMRZActivity {

    /**
     * Device names in the order found; DeviceAdapter reads this list directly, so every change
     * must be followed by notifyDataSetChanged.
     */
    public List<String> devices = new ArrayList<String>();
    public BaseAdapter adapter;
    public BluetoothReadView helper;
    public Bluetooth bluetooth;

    /**
     * Message codes: 0 adds a found device, 1 ends a search and offers a new one, 2 shows a read
     * failure with a retry button and searches again, and 3 cancels any discovery and shows the
     * error view.
     */
    static final class BluetoothHandler extends Handler {
        BluetoothActivity activity;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The same name reported twice is listed once, and a null name is ignored.
                if (msg.obj != null && !activity.devices.contains(msg.obj)) {
                    activity.devices.add(msg.obj.toString());
                    activity.adapter.notifyDataSetChanged();
                }
            } else if (msg.what == 1) {
                View searchView = activity.helper.getSearchView();
                TextView progressText = (TextView) searchView.findViewById(BluetoothReadView.statusTextId);
                progressText.setText("请选择蓝牙设备");
                View searchAgainButton = searchView.findViewById(BluetoothReadView.searchAgainButtonId);
                searchAgainButton.setVisibility(View.VISIBLE);
                View searchIcon = searchView.findViewById(BluetoothReadView.searchIconId);
                searchIcon.clearAnimation();
                searchIcon.setVisibility(View.GONE);
            } else if (msg.what == 2) {
                activity.helper.showSearchView();
                TextView errorView = (TextView) activity.helper.getErrorView().findViewById(BluetoothReadView.errorViewId);
                errorView.setText("读取失败,请重试");

                Button button = (Button) activity.helper.getErrorView().findViewById(BluetoothReadView.retryButtonId);
                button.setText("重试");
                button.setOnClickListener(new RetryListener(activity.helper));
                activity.startDiscovery();
            } else if (msg.what == 3) {
                if (BluetoothAdapter.getDefaultAdapter().isDiscovering())
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                activity.helper.showErrorView();
            }
        }

        public BluetoothHandler(BluetoothActivity activity) {
            this.activity = activity;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created on the main thread in onCreate, so its updates to views run on
        // that thread.
        bluetooth = new Bluetooth(this, new BluetoothHandler(this));
        // A receiver is created only when Bluetooth has not already set one, which keeps the one
        // that gets registered and later unregistered.
        if (bluetooth.receiver == null) {
            bluetooth.receiver = bluetooth.new BluetoothBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.FOUND");
        filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        // Registered on bluetooth.context; onDestroy unregisters the same receiver through the
        // same context, so the two calls must stay paired.
        bluetooth.context.registerReceiver(bluetooth.receiver, filter);

        if (BluetoothAdapter.getDefaultAdapter() == null) { //检查是否有Bluetooth适配器
            // helper is assigned in createHelper, which must have run before this point.
            helper.showErrorView();
            TextView errorView = (TextView) helper.getErrorView().findViewById(BluetoothReadView.errorViewId);
            errorView.setText("手机没有内置蓝牙功能");

            Button button = (Button) helper.getErrorView().findViewById(BluetoothReadView.retryButtonId);
            button.setText("确定");
            button.setOnClickListener(new ConfirmListener(helper));

            // The gradient goes on the view two levels above the search view.
            View errorWrapper = (View) helper.getSearchView().getParent().getParent();
            DrawableUtil.setBackgroundCompat(errorWrapper, DrawableUtil.createOrangeGradient());
        } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {//检查是否启动Bluetooth
            helper.showErrorView();
        } else {
            // A saved address skips the search; an empty or missing one starts a new search.
            String lastMac = Sdk.getString("lastBTMac", "");
            if (TextUtils.isEmpty(lastMac)) {
                helper.showSearchView();
                startDiscovery();
            }
        }
    }


    /**
     * 搜索蓝牙设备
     */
    public void startDiscovery() {//之前的搜出来的全短不要,再次
        // Clearing and then notifying removes stale entries before new results arrive; adapter
        // must already be assigned.
        devices.clear();
        BluetoothAdapter.getDefaultAdapter().startDiscovery();//开始来搜索
        View searchView = helper.getSearchView();
        adapter.notifyDataSetChanged();
        View searchAgainButton = searchView.findViewById(BluetoothReadView.searchAgainButtonId);
        // The search-again button stays hidden until the finished message, code 1, shows it again.
        searchAgainButton.setVisibility(View.GONE);
    }

    /**
     * 显示搜索界面并开始搜索蓝牙设备
     */
    public void showSearching() {
        // Sets the status text to searching and starts the spinning icon; code 1 later stops the
        // icon and hides it.
        helper.showSearchView();
        View searchView = helper.getSearchView();
        TextView progressText = (TextView) searchView.findViewById(BluetoothReadView.statusTextId);
        progressText.setText("正在搜索蓝牙设备");
        View searchIcon = searchView.findViewById(BluetoothReadView.searchIconId);
        searchIcon.setAnimation(DrawableUtil.createRotateAnimation());
        searchIcon.setVisibility(View.VISIBLE);
        startDiscovery();
    }

    @Override
    protected void onDestroy() {
        bluetooth.context.unregisterReceiver(bluetooth.receiver);
        super.onDestroy();
    }

    @Override
    public final ReadBaseView createHelper() {
        helper = new BluetoothReadView(this, new ReadBaseView.ReadCallback() {
            @Override
            public final void onRetry() {
                BluetoothActivity.this.showWaitingView();
                BluetoothActivity.this.readCard(null);
            }
        });
        return helper;
    }

}
