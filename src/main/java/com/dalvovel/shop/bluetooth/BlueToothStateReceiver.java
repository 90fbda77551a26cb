/*
 * Maps the adapter's EXTRA_STATE value in each state-change broadcast onto one of four listener
 * callbacks, one callback for each state.
 */
package com.dalvovel.shop.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听蓝牙开启关闭广播 (ACTION_STATE_CHANGED)
 */
public class BlueToothStateReceiver extends BroadcastReceiver {

    private OnBlueToothStateListener onBlueToothStateListener;

    public void setOnBlueToothStateListener(OnBlueToothStateListener onBlueToothStateListener) {
        this.onBlueToothStateListener = onBlueToothStateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields ERROR, which matches no case, so nothing is called; any other
        // state value is ignored the same way.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                // As with the connect receiver, the listener must already be set, or every matched
                // state throws NullPointerException.
                onBlueToothStateListener.onStateOff();
                break;
            case BluetoothAdapter.STATE_ON:
                onBlueToothStateListener.onStateOn();
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                onBlueToothStateListener.onStateTurningOn();
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                onBlueToothStateListener.onStateTurningOff();
                break;
        }
    }

    /**
     * Each callback takes no arguments, so a listener that needs the device or adapter must look
     * it up itself.
     */
    public interface OnBlueToothStateListener {
        void onStateOff();

        void onStateOn();

        void onStateTurningOn();

        void onStateTurningOff();
    }
}
