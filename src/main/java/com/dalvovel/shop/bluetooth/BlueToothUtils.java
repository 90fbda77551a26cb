/*
 * Keeps one Bluetooth RFCOMM connection to a receipt printer and reacts to adapter and link
 * broadcasts. connectBle reuses or replaces the socket and connects it. It then wraps the socket's
 * output as a GBK writer in PrintUtil.mmWriter, starts GetGoodOrderThread and prints any order
 * held in waitPrintOrder. The receivers, registered on an Activity, clear bleConnected and close
 * the writer when the adapter turns off or the link drops. When the adapter turns back on and
 * openBluetooth is set, they reconnect to currentDeviceAddress on a ConnectThread. All state lives
 * in static fields and one lazily made instance, so every caller shares it.
 */
package com.dalvovel.shop.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvovel.shop.bean.Order;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.UUID;

public class BlueToothUtils {

    String TAG = "BlueToothUtils";

    public static int printFontSize = 2;
    private BluetoothDevice mmDevice = null;

    private BluetoothSocket mmSocket = null;

    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


    /**
     * Single shared instance, created on first getInstance call and never replaced afterwards.
     */
    private static BlueToothUtils INSTANCE;

    /**
     * Order held until a connection succeeds; connectBle prints it once right after creating the
     * writer, then clears it.
     */
    public static Order waitPrintOrder;

    /**
     * Address of the device whose socket was last built; together with bleConnected it lets
     * connectBle keep the existing socket for the same printer.
     */
    private static String lastDeviceAddress;

    /**
     * Address used by the adapter-on handler to reconnect; null or empty means no printer is
     * configured.
     */
    public static String currentDeviceAddress;

    /**
     * Only when true does an adapter-on broadcast start an automatic reconnect.
     */
    public static boolean openBluetooth;

    /**
     * Set true only after a successful connect, and cleared on connect failure, explicit
     * disconnect, adapter off or link loss.
     */
    public static boolean bleConnected;

    public static boolean autoTakeOrder;

    /**
     * Synchronized so the UI thread and a ConnectThread cannot each create an instance with its
     * own socket.
     */
    public static synchronized BlueToothUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BlueToothUtils();
        }
        return INSTANCE;
    }

    /**
     * Marks a close started by this class, so the next adapter-off or link-loss callback skips the
     * disconnected sound once and resets the flag.
     */
    private boolean handleClose = false;

    /*
    * 进行蓝牙连接
    * */
    public boolean connectBle(String currentAddress) {
        try {

            Log.e(TAG, "获取socket对象");
            // A null address throws here; the catch below then plays the failure sound and returns
            // false. The same address while still connected keeps the socket. Any other case
            // closes the old socket, flagging the close as its own, and builds a new one.
            if (currentAddress.equals(lastDeviceAddress) && bleConnected) {
                Log.e(TAG, "同一设备，无需重复初始化");
            } else {
                Log.e(TAG, "currentDeviceAddress===" + currentAddress);

                if (mmSocket != null) {
                    Log.e(TAG, "mmSocket=!=null=======" + mmSocket.getRemoteDevice().getAddress());
                    handleClose = true;
                    mmSocket.close();
                }

                lastDeviceAddress = currentAddress;
                // The address asked for becomes the current one, so a newly chosen printer is the
                // one connected, and reconnected when the adapter turns on again.
                currentDeviceAddress = currentAddress;
                Log.e(TAG, "根据设备地址获取设备，设备号：" + currentDeviceAddress);
                mmDevice = mBluetoothAdapter.getRemoteDevice(currentDeviceAddress);
                /**
                 * connect socket
                 */
                Log.e(TAG, "蓝牙创建socket链接");
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                Log.e(TAG, "mmSocket===" + mmSocket);
            }


            // A running discovery scan slows or disrupts an RFCOMM connect, so it is cancelled
            // first.
            mBluetoothAdapter.cancelDiscovery();
            Log.e(TAG, "进行连接");
            /**
             * open socket
             */
            if (mmSocket == null) {
                Log.e(TAG, "mmSocket==null");
                return false;
            }
            //连接前判断是否已连接
            boolean connected = mmSocket.isConnected();
            Log.e(TAG, "当前是否已连接==" + connected);
            Log.e(TAG, "currentAddress==" + currentDeviceAddress);
            Log.e(TAG, "currentAddress2==" + mmSocket.getRemoteDevice().getAddress());
            //已连接就不再连接
            if (connected) {
                // Only the success sound plays here; the writer and fetch thread from the earlier
                // connect stay in place.
                Log.e(TAG, "当前已连接,无需重复连接");
                AudioUtils.playSound("https://audio.example/bluetooth-voice/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E6%88%90%E5%8A%9F.mp3");
            } else {
                // connect() blocks until the link is up or throws, which is why the adapter-on
                // path runs this method on ConnectThread; a throw lands in the catch below.
                mmSocket.connect();
                bleConnected = true;
                AudioUtils.playSound("https://audio.example/bluetooth-voice/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E6%88%90%E5%8A%9F.mp3");

                Log.e(TAG, "初始化打印");
                // The shared writer encodes text as GBK for the printer; every teardown path
                // closes it and sets it back to null.
                PrintUtil.mmWriter = new OutputStreamWriter(mmSocket.getOutputStream(), "GBK");
                Log.e(TAG, "PrintUtil.mmWriter==" + PrintUtil.mmWriter);
                if (PrintUtil.mmWriter != null) {
                    //开启线程取出待打印小票，然后打印
                    new GetGoodOrderThread().start();
                    Log.e(TAG, "waitPrintOrder==" + waitPrintOrder);
                    if (waitPrintOrder != null) {
                        OrderPrint.printerGoodOrder(waitPrintOrder);
                        // Cleared after one print, so a later reconnect does not print the same
                        // order again.
                        waitPrintOrder = null;
                    }
                }
            }

            // True means the socket is connected, whether it was reused or newly opened.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "连接异常，进行处理");
            // Cleanup after any failure: the flag is cleared, and the writer and socket are
            // closed. Close errors are ignored because the method returns false either way.
            try {
                bleConnected = false;
                AudioUtils.playSound("https://audio.example/bluetooth-voice/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E5%BC%82%E5%B8%B8.mp3");
                if (PrintUtil.mmWriter != null) {
                    PrintUtil.mmWriter.close();
                    PrintUtil.mmWriter = null;
                }
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e1) {

            }

            return false;
        }
    }

    /*
    * 断开蓝牙连接
    * */
    void disconnectBle() {
        try {
            // Acts only on a connected socket. handleClose is set so the link-loss broadcast that
            // follows does not play the disconnected sound a second time.
            if (mmSocket != null && mmSocket.isConnected()) {
                mmSocket.close();
                bleConnected = false;
                handleClose = true;
                AudioUtils.playSound("https://audio.example/bluetooth-voice/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E5%B7%B2%E6%96%AD%E5%BC%80.mp3");
                if (PrintUtil.mmWriter != null) {
                    PrintUtil.mmWriter.close();
                    PrintUtil.mmWriter = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private BlueToothStateReceiver blueToothStateReceiver;

    /**
     * 注册监听蓝牙开启关闭广播
     */
    public void registerBlueToothStateReceiver(Activity activity) {
        // Each call makes a new receiver and overwrites the field, so unregister removes only the
        // most recent one.
        blueToothStateReceiver = new BlueToothStateReceiver();
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        activity.registerReceiver(blueToothStateReceiver, intentFilter);
        blueToothStateReceiver.setOnBlueToothStateListener(new BlueToothStateReceiver.OnBlueToothStateListener() {
            @Override
            public void onStateOff() {
                Log.e(TAG, "蓝牙已关闭");
                try {
                    bleConnected = false;
                    // The adapter turning off drops the socket underneath, so state and writer are
                    // reset here as well.
                    if (!handleClose) {
                        AudioUtils.playSound("https://audio.example/bluetooth-voice/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E5%B7%B2%E6%96%AD%E5%BC%80.mp3");
                    } else {
                        handleClose = false;
                    }
                    if (PrintUtil.mmWriter != null) {
                        PrintUtil.mmWriter.close();
                        PrintUtil.mmWriter = null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "关闭输出流");
                    e.printStackTrace();
                }
            }

            @Override
            public void onStateOn() {
                Log.e(TAG, "蓝牙已开启");
                if (openBluetooth) {
                    // With no address configured, only a prompt sound plays and no connect is
                    // tried.
                    if (currentDeviceAddress == null || currentDeviceAddress.equals("")) {
                        try {
                            AudioUtils.playSound("https://audio.example/bluetooth-voice/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E6%9C%AA%E9%85%8D%E7%BD%AE.mp3");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The broadcast arrives on the main thread; the blocking connect runs on its own.
                        new ConnectThread(currentDeviceAddress).start();
                    }
                }
            }

            @Override
            public void onStateTurningOn() {
                Log.e(TAG, "蓝牙正在打开");
            }

            @Override
            public void onStateTurningOff() {
                Log.e(TAG, "蓝牙正在关闭");
            }
        });
    }

    public void unregisterBlueToothStateReceiver(Activity activity) {
        // Skips unregistering when no receiver was ever registered.
        if (blueToothStateReceiver != null) {
            activity.unregisterReceiver(blueToothStateReceiver);
        }
    }

    private BlueToothConnectReceiver blueToothConnectReceiver;

    public void registerBlueToothConnectReceiver(Activity activity) {
        // One receiver is registered once per ACL action, so it gets both connect and disconnect
        // events.
        blueToothConnectReceiver = new BlueToothConnectReceiver();
        IntentFilter connectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        activity.registerReceiver(blueToothConnectReceiver, connectedFilter);
        IntentFilter disconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        activity.registerReceiver(blueToothConnectReceiver, disconnectedFilter);
        blueToothConnectReceiver.setOnBleConnectListener(new BlueToothConnectReceiver.OnBleConnectListener() {
            @Override
            public void onConnect(BluetoothDevice device) {
                Log.e(TAG, "建立连接" + device.toString());
                try {
                    // A low-level ACL connect only logs; writer setup happens in connectBle once
                    // its socket connects.
                    Log.e(TAG, "初始化打印");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisConnect(BluetoothDevice device) {
                Log.e(TAG, "失去连接" + device.toString());
                try {
                    // Same reset as onStateOff, so a dropped link clears the flag and the shared
                    // writer without the adapter turning off.
                    bleConnected = false;
                    if (!handleClose) {
                        AudioUtils.playSound("https://audio.example/bluetooth-voice/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E5%B7%B2%E6%96%AD%E5%BC%80.mp3");
                    } else {
                        handleClose = false;
                    }
                    if (PrintUtil.mmWriter != null) {
                        PrintUtil.mmWriter.close();
                        PrintUtil.mmWriter = null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "关闭输出流");
                    e.printStackTrace();
                }
            }
        });
    }

    public void unregisterBlueToothConnectReceiver(Activity activity) {
        if (blueToothConnectReceiver != null) {
            activity.unregisterReceiver(blueToothConnectReceiver);
        }
    }
}
