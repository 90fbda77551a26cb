/*
 * Copies each launch setting found among the intent extras into the private "hsps" preferences,
 * then loads the stored values into static fields of HttpUtil, BlueToothUtils and KeepAliveModule.
 * It then registers the two Bluetooth receivers and starts each keep-alive service that is not
 * already running. Finally it acts on three optional extras: an order to print, a saved printer to
 * connect to, and a goods list address to fetch. onDestroy unregisters the receivers that onCreate
 * registered on this same activity.
 */
package com.dalvovel.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.dalvovel.shop.bean.Order;
import com.dalvovel.shop.bluetooth.BlueToothUtils;
import com.dalvovel.shop.bluetooth.ConnectThread;
import com.dalvovel.shop.bluetooth.GetGoodListThread;
import com.dalvovel.shop.bluetooth.OrderPrint;
import com.dalvovel.shop.bluetooth.PrintUtil;
import com.dalvovel.shop.keep_alive.KeepAliveModule;
import com.dalvovel.shop.keep_alive.LocalForegroundService;
import com.dalvovel.shop.keep_alive.RemoteForegroundService;
import com.dalvovel.shop.keep_alive.ServiceUtils;
import com.dalvovel.shop.util.HttpUtil;

import java.io.IOException;

/**
 * 启动页：保存启动时带来的设置，开启蓝牙监听、保活服务并连接保存的打印机
 */
public class MainActivity extends Activity {

    String TAG = "MainActivity";

    // The settings kept in "hsps", each under its own name.
    private static final String[] SETTINGS = {"xAccessToken", "baseUrl", "openBluetooth", "autoTakeOrder",
            "currentDeviceAddress", "printFontSize", "businessHours", "businessStatus"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        SharedPreferences preferences = getSharedPreferences("hsps", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Only extras that are present overwrite a setting, so an absent extra keeps the value
        // saved at an earlier launch, and a launch with no extras reuses all the last settings.
        for (String name : SETTINGS) {
            if (intent.getStringExtra(name) != null) {
                editor.putString(name, intent.getStringExtra(name));
            }
        }
        // commit writes before it returns, so the reads below see the values just put.
        editor.commit();

        KeepAliveModule.context = getApplicationContext();
        // The statics are read back from preferences, not from the intent, so values stored at a
        // previous launch apply when this launch omits them.
        HttpUtil.xAccessToken = preferences.getString("xAccessToken", "");
        // The default is the field's current value, so an unset key leaves HttpUtil.baseUrl
        // unchanged.
        HttpUtil.baseUrl = preferences.getString("baseUrl", HttpUtil.baseUrl);
        // Only the exact text "true" turns a flag on; "True", "1" or a missing key all give false.
        BlueToothUtils.openBluetooth = preferences.getString("openBluetooth", "false").equals("true");
        BlueToothUtils.autoTakeOrder = preferences.getString("autoTakeOrder", "false").equals("true");
        // The size is stored as text and parsed here, e.g. "3" gives 3; a stored value that is not
        // a number throws NumberFormatException out of onCreate.
        BlueToothUtils.printFontSize = Integer.parseInt(preferences.getString("printFontSize", String.valueOf(BlueToothUtils.printFontSize)));
        BlueToothUtils.currentDeviceAddress = preferences.getString("currentDeviceAddress", BlueToothUtils.currentDeviceAddress);

        // Both receivers are registered against this activity, which is why onDestroy must
        // unregister them with the same object.
        BlueToothUtils.getInstance().registerBlueToothStateReceiver(this);
        BlueToothUtils.getInstance().registerBlueToothConnectReceiver(this);
        // Each service is matched by its class name, so one that is already running is not started
        // twice.
        for (Class<?> service : new Class<?>[]{LocalForegroundService.class, RemoteForegroundService.class}) {
            if (!ServiceUtils.isServiceRunning(this, service.getName())) {
                startService(new Intent(this, service));
            }
        }

        // An order handed in at launch prints now, or once the printer connects.
        String printOrder = intent.getStringExtra("printOrder");
        // With a writer already open the order prints at once; otherwise it waits in
        // waitPrintOrder, and this assignment replaces any order already waiting there.
        if (printOrder != null) {
            Order order = JSONObject.parseObject(printOrder, Order.class);
            if (PrintUtil.mmWriter != null) {
                try {
                    OrderPrint.printerGoodOrder(order);
                } catch (IOException e) {
                    // A failed print is only logged; the order is not kept for another try.
                    Log.e(TAG, "打印失败", e);
                }
            } else {
                BlueToothUtils.waitPrintOrder = order;
            }
        }
        String deviceAddress = BlueToothUtils.currentDeviceAddress;
        // A connection is attempted only when Bluetooth is on in the settings and a non-empty
        // address is saved; it runs on its own thread, so onCreate goes on without waiting for it.
        if (BlueToothUtils.openBluetooth && deviceAddress != null && !deviceAddress.equals("")) {
            new ConnectThread(deviceAddress).start();
        }
        String goodListUrl = intent.getStringExtra("goodListUrl");
        // The goods list address is taken from this launch only and is never saved to preferences.
        if (goodListUrl != null) {
            new GetGoodListThread(goodListUrl, HttpUtil.xAccessToken).start();
        }
    }

    @Override
    protected void onDestroy() {
        // Both receivers are released before super.onDestroy, matching the two registrations in
        // onCreate.
        BlueToothUtils.getInstance().unregisterBlueToothStateReceiver(this);
        BlueToothUtils.getInstance().unregisterBlueToothConnectReceiver(this);
        super.onDestroy();
    }
}
