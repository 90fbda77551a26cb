/*
 * Drives NotificationTask, a notification listener, with notifications built by TestSupport
 * against an in-process OrderServer that accepts token "device-a" and holds one delivery order for
 * shop 新店. The tests check which notification titles play which cue, counted through
 * TestSupport.cueCount. They also check that repeats and stale posts are ignored. With auto-take
 * and Bluetooth enabled, a new order must be printed, through PrintUtil's current writer or by
 * connecting to the saved printer address.
 */
package com.dalvovel.shop.keep_alive;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import com.dalvovel.shop.TestSupport;
import com.dalvovel.shop.bluetooth.PrintUtil;
import com.dalvovel.shop.util.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

import orderserver.OrderServer;

import static com.dalvovel.shop.TestSupport.cueCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTaskTest {

    private static final String NEW_ORDER = "华盛新订单";

    private OrderServer server;
    private SharedPreferences preferences;
    private NotificationTask task;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new OrderServer("device-a");
        server.addOrder(TestSupport.order(1, "新店"), false);
        HttpUtil.baseUrl = server.baseUrl();
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("hsps", Context.MODE_PRIVATE);
        // All settings are stored as strings, even the flags. The token must be one the server was
        // built with, or it answers code 401.
        preferences.edit().putString("xAccessToken", "device-a").putString("autoTakeOrder", "true")
                .putString("openBluetooth", "true").putString("currentDeviceAddress", TestSupport.PRINTER).commit();
        task = Robolectric.buildService(NotificationTask.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Posts a notification of that package, sent that many seconds ago; returns how many stay in the tray. */
    private int post(String packageName, String title, int secondsAgo, String targetPackage) {
        // The notification is added to the shadow's active list before onNotificationPosted runs,
        // so the count returned shows whether the task removed it from the tray.
        StatusBarNotification statusBar = TestSupport.notification(packageName, title, secondsAgo, targetPackage);
        shadowOf(task).addActiveNotification(statusBar);
        task.onNotificationPosted(statusBar);
        return task.getActiveNotifications().length;
    }

    @Test
    public void newOrderPlaysCueAndPrintsWhenPrinterConnected() throws Exception {
        ByteArrayOutputStream printer = new ByteArrayOutputStream();
        PrintUtil.mmWriter = new OutputStreamWriter(printer, "GBK");
        assertEquals(0, post(task.getPackageName(), NEW_ORDER, 0, null));
        assertEquals(1, cueCount("新订单"));
        // Printing finishes on another thread, so the test polls every 20 ms for up to ten seconds
        // until the ticket footer appears.
        for (long deadline = System.currentTimeMillis() + 10000; !printer.toString("GBK").contains(TestSupport.FOOTER)
                && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
        }
        assertTrue(printer.toString("GBK").contains("*新店*"));
    }

    @Test
    public void newOrderConnectsSavedPrinterOrSaysNotConfigured() throws Exception {
        // With no writer set, printing must connect to the saved address; the ticket is read back
        // from the socket TestSupport supplies.
        BluetoothSocket socket = TestSupport.nextPrinterSocket();
        post(task.getPackageName(), NEW_ORDER, 0, null);
        assertTrue(TestSupport.readTickets(socket, 1).contains("*新店*"));

        // An empty address, a fresh task and a null writer leave no printer to use, so only the
        // not-configured cue plays.
        preferences.edit().putString("currentDeviceAddress", "").commit();
        task = Robolectric.buildService(NotificationTask.class).create().get();
        PrintUtil.mmWriter = null;
        post(task.getPackageName(), NEW_ORDER, 0, null);
        assertEquals(1, cueCount("蓝牙连接未配置"));
    }

    @Test
    public void dropsRepeatsWithinFiveSecondsAndStaleMessages() {
        // With auto-take off, only cue handling is tested. An identical post right after the first
        // is still removed from the tray but plays no second cue.
        preferences.edit().putString("autoTakeOrder", "false").commit();
        post(task.getPackageName(), NEW_ORDER, 0, null);
        assertEquals(0, post(task.getPackageName(), NEW_ORDER, 0, null));
        assertEquals(1, cueCount("新订单"));

        // A fresh task has no memory of the earlier post, so the only reason this 31-second-old
        // notification gets no cue is its age; it also stays in the tray.
        task = Robolectric.buildService(NotificationTask.class).create().get();
        assertEquals(1, post(task.getPackageName(), NEW_ORDER, 31, null));
        assertEquals(1, cueCount("新订单"));
    }

    @Test
    public void eachTitlePlaysItsCueForThisAppOnly() {
        String app = task.getPackageName();
        post(app, "华盛退款单", 0, null);
        post(app, "华盛取消单", 0, null);
        post(app, "华盛异常单", 0, null);
        post(app, "华盛预订单", 0, null);
        // A foreign package with no target plays nothing. The foreign 异常 post that targets this
        // app does count, giving 2 for 订单异常.
        post("com.example.other", "华盛退款单", 0, null);
        post("com.example.other", "华盛异常单", 0, app);
        assertEquals(1, cueCount("用户申请退款"));
        assertEquals(1, cueCount("订单被用户取消"));
        assertEquals(2, cueCount("订单异常"));
        assertEquals(1, cueCount("预订单"));
    }
}
