/*
 * Runs BlueToothUtils.connectBle for one address on a background thread, because the socket
 * connect blocks; the boolean result is ignored.
 */
package com.dalvovel.shop.bluetooth;

import android.util.Log;

//连接蓝牙设备的线程
public class ConnectThread extends Thread{

    String TAG = "ConnectThread";

    //该线程需要传递一个地址进行连接
    private String deviceAddress;

    public ConnectThread(String deviceAddress){
        this.deviceAddress = deviceAddress;
    }

    //复写run方法进行连接所有操作
    @Override
    public void run(){
        Log.e(TAG, "线程启动");
        BlueToothUtils.getInstance().connectBle(deviceAddress);
    }
}
