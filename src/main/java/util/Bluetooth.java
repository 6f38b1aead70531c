/*
 * Wraps a handler. Once registered for these broadcasts, the inner receiver forwards each one as a
 * message, so the screen can react on the handler's thread.
 */
package util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Turns Bluetooth broadcasts into handler messages: 0 a found reader as "name(address)", 1 the
 * search has finished, 2 Bluetooth was turned on, 3 it was turned off.
 */
public class Bluetooth {
    public Context context;
    public BroadcastReceiver receiver;
    private final Handler handler;

    public Bluetooth(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Non-static so it can reach the outer handler, which means it is created through a Bluetooth
     * instance.
     */
    public class BluetoothBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device without a name shows as null(address), since string concatenation
                // prints null.
                handler.obtainMessage(0, device.getName() + "(" + device.getAddress() + ")").sendToTarget();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                handler.sendEmptyMessage(1);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Intermediate states such as turning on or off send nothing, and neither does a
                // missing extra, which is read as ERROR.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    handler.sendEmptyMessage(2);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    handler.sendEmptyMessage(3);
                }
            }
        }
    }
}
