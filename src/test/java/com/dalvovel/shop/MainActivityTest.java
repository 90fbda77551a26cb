/*
 * Robolectric tests of MainActivity's start: one launch with every setting against an OrderServer
 * holding one pending order, and one launch with no extras at all. The app keeps its state in
 * statics that outlive a test, so setUp resets them through TestSupport before each test and
 * tearDown stops the server.
 */
package com.dalvovel.shop;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalvovel.shop.bluetooth.BlueToothUtils;
import com.dalvovel.shop.bluetooth.PrintUtil;
import com.dalvovel.shop.keep_alive.KeepAliveModule;
import com.dalvovel.shop.keep_alive.LocalForegroundService;
import com.dalvovel.shop.keep_alive.RemoteForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import orderserver.OrderServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private OrderServer server;

    @Before
    public void setUp() throws Exception {
        // Runs first so no static left by another test changes this test's outcome.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // The server is built for the token "device-a", the same value the launch intent passes as
        // xAccessToken.
        server = new OrderServer("device-a");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> startedServices() {
        // Class names of the started services, in the order they were started.
        return shadowOf(app).getAllStartedServices().stream().map(intent -> intent.getComponent().getClassName()).collect(Collectors.toList());
    }

    @Test
    public void startKeepsSettingsAndConnectsSavedPrinter() throws Exception {
        server.addOrder(TestSupport.order(1, "待接单"), false);
        // Prepared before launch so the connect thread started in onCreate receives this socket.
        BluetoothSocket socket = TestSupport.nextPrinterSocket();
        Intent intent = new Intent(app, MainActivity.class).putExtra("xAccessToken", "device-a")
                .putExtra("baseUrl", server.baseUrl()).putExtra("openBluetooth", "true").putExtra("autoTakeOrder", "true")
                .putExtra("currentDeviceAddress", TestSupport.PRINTER).putExtra("printFontSize", "3")
                .putExtra("printOrder", TestSupport.order(2, "随单"));
        // setup drives the activity through create, start and resume, so onCreate runs in full
        // here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();

        // Waits for two tickets: the server's pending order, and the printOrder extra, which had
        // to wait in waitPrintOrder because no writer was open at launch.
        String printed = TestSupport.readTickets(socket, 2);
        assertTrue(printed.contains("*待接单*"));
        assertTrue(printed.contains("*随单*"));
        SharedPreferences preferences = app.getSharedPreferences("hsps", Context.MODE_PRIVATE);
        assertEquals(server.baseUrl(), preferences.getString("baseUrl", null));
        assertEquals("3", preferences.getString("printFontSize", null));
        // printOrder is not among the saved settings, so it never reaches preferences.
        assertFalse(preferences.contains("printOrder"));
        // The stored text "3" was parsed into the static font size.
        assertEquals(3, BlueToothUtils.printFontSize);
        assertSame(app, KeepAliveModule.context);
        // Local comes before Remote, the order of the array onCreate loops over.
        assertEquals(Arrays.asList(LocalForegroundService.class.getName(), RemoteForegroundService.class.getName()), startedServices());

        ShadowApplication shadowApp = shadowOf(app);
        Intent stateChanged = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        Intent linkDropped = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertTrue(shadowApp.hasReceiverForIntent(stateChanged));
        assertTrue(shadowApp.hasReceiverForIntent(linkDropped));
        // destroy runs onDestroy, which has to remove both receivers registered in onCreate.
        controller.destroy();
        assertFalse(shadowApp.hasReceiverForIntent(stateChanged));
        assertFalse(shadowApp.hasReceiverForIntent(linkDropped));
    }

    @Test
    public void startWithoutSettingsConnectsNothing() {
        // No extras leave openBluetooth false after the reset, so no connection starts and no cue
        // plays.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(BlueToothUtils.bleConnected);
        assertNull(PrintUtil.mmWriter);
        assertTrue(TestSupport.cues.isEmpty());
        // Both services start even with no settings, since starting them does not depend on any
        // preference.
        assertEquals(2, startedServices().size());
    }
}
