/*
 * Turns the two ACL broadcasts into calls on a single listener, passing the device taken from
 * EXTRA_DEVICE; any other action reaching it is ignored.
 */
package com.dalvovel.shop.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听蓝牙设备连接、断开广播 (ACTION_ACL_CONNECTED / ACTION_ACL_DISCONNECTED)
 */
public class BlueToothConnectReceiver extends BroadcastReceiver {

    private OnBleConnectListener onBleConnectListener;

    public void setOnBleConnectListener(OnBleConnectListener onBleConnectListener) {
        this.onBleConnectListener = onBleConnectListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            // The listener has to be set before the first broadcast arrives; with none set, this
            // call throws NullPointerException.
            onBleConnectListener.onConnect(device);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            onBleConnectListener.onDisConnect(device);
        }
    }

    /**
     * Implemented by the receiver's owner; both methods receive whatever device the broadcast
     * carried.
     */
    public interface OnBleConnectListener {
        void onConnect(BluetoothDevice device);

        void onDisConnect(BluetoothDevice device);
    }
}
