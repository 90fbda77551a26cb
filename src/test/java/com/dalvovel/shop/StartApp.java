package com.dalvovel.shop;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.dalvovel.shop.keep_alive.NotificationTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import orderserver.OrderServer;

/**
 * Starts the app in Robolectric, the host's part and no more: the order server stand-in with two
 * orders, MainActivity launched with the settings, then a third order and its new-order
 * notification. Prints what the printer received and the voice cues that played.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.reset();
        OrderServer server = new OrderServer("device-a");
        server.addOrder(TestSupport.order(1, "东门店"), false);
        server.addOrder(TestSupport.order(2, "西门店"), false);
        BluetoothSocket printer = TestSupport.nextPrinterSocket();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("xAccessToken", "device-a").putExtra("baseUrl", server.baseUrl())
                .putExtra("currentDeviceAddress", TestSupport.PRINTER).putExtra("openBluetooth", "true")
                .putExtra("autoTakeOrder", "true").putExtra("printFontSize", "2").putExtra("businessHours", "00:00:00-23:59:59");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        System.out.println(TestSupport.readTickets(printer, 2));

        server.addOrder(TestSupport.order(3, "南门店"), false);
        NotificationTask task = Robolectric.buildService(NotificationTask.class).create().get();
        task.onNotificationPosted(TestSupport.notification(task.getPackageName(), "华盛新订单", 0, null));
        System.out.println(TestSupport.readTickets(printer, 1));
        System.out.println("Voice cues: " + TestSupport.cues);
        server.stop();
    }
}
