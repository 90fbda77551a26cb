/*
 * Robolectric tests of BlueToothUtils and ConnectThread against an OrderServer and a prepared
 * printer socket. They cover printing pending and kept orders on connect, connecting again to the
 * same or another address, failing with no address, and how an explicit disconnect, a link drop
 * and adapter state broadcasts close or reopen the writer. Voice cues are counted from the
 * addresses TestSupport records, and each test starts from reset statics.
 */
package com.dalvovel.shop.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.dalvovel.shop.TestSupport;
import com.dalvovel.shop.bean.Order;
import com.dalvovel.shop.util.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import orderserver.OrderServer;

import static com.dalvovel.shop.TestSupport.PRINTER;
import static com.dalvovel.shop.TestSupport.cueCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlueToothTest {

    /**
     * Cue names matched by cueCount against the end of each recorded address.
     */
    private static final String CONNECTED = "蓝牙连接成功";
    private static final String DISCONNECTED = "蓝牙连接已断开";

    private OrderServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new OrderServer("device-a");
        // No MainActivity runs here, so the HTTP statics are set directly to the test server and
        // its token.
        HttpUtil.baseUrl = server.baseUrl();
        HttpUtil.xAccessToken = "device-a";
        // A plain activity serves as the Context for registering receivers and sending broadcasts.
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void connect() throws Exception {
        TestSupport.nextPrinterSocket();
        // connectBle returns true once connected, which is what every caller of this helper relies
        // on.
        assertTrue(BlueToothUtils.getInstance().connectBle(PRINTER));
    }

    private void send(Intent intent) {
        activity.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it makes the receivers run before
        // the asserts that follow.
        ShadowLooper.idleMainLooper();
    }

    private Intent stateChanged(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    @Test
    public void connectPrintsPendingAndKeptOrdersOnce() throws Exception {
        server.addOrder(TestSupport.order(1, "待接单"), false);
        Order kept = JSONObject.parseObject(TestSupport.order(2, "待打印"), Order.class);
        // Doubling four times turns the 2 items into 32, making this ticket long enough to still
        // be printing when the pending order arrives.
        for (int i = 0; i < 4; i++) {
            kept.getOrderItemList().addAll(new ArrayList<>(kept.getOrderItemList()));
        }
        // Held as the waiting order, to be printed once the connection opens.
        BlueToothUtils.waitPrintOrder = kept;
        BluetoothSocket socket = TestSupport.nextPrinterSocket();

        ConnectThread thread = new ConnectThread(PRINTER);
        thread.start();
        // The long kept ticket is still printing when the pending order comes; the two must not mix.
        Thread.sleep(500);
        String printed = TestSupport.readTickets(socket, 2);
        thread.join();
        String first = printed.split(TestSupport.FOOTER)[0];
        // The first ticket holds exactly one of the two shop names, since != on two booleans is
        // true only when they differ.
        assertTrue(first.contains("*待接单*") != first.contains("*待打印*"));
        assertTrue(printed.contains("*待接单*"));
        assertTrue(printed.contains("*待打印*"));
        // Printing the kept order clears the waiting slot, so it is not printed again on a later
        // connect.
        assertNull(BlueToothUtils.waitPrintOrder);
        assertTrue(BlueToothUtils.bleConnected);
        assertEquals(1, cueCount(CONNECTED));

        // The same address while connected keeps the socket and its writer.
        OutputStreamWriter writer = PrintUtil.mmWriter;
        // Connecting again to the same address keeps the open writer, yet still plays the
        // connected cue, which raises its count to 2.
        assertTrue(BlueToothUtils.getInstance().connectBle(PRINTER));
        assertSame(writer, PrintUtil.mmWriter);
        assertEquals(2, cueCount(CONNECTED));

        // Another printer chosen afterwards is the one connected.
        TestSupport.nextPrinterSocket();
        // A different address replaces the device, checked through the private mmDevice field.
        assertTrue(BlueToothUtils.getInstance().connectBle("00:11:22:DD:EE:FF"));
        assertEquals("00:11:22:DD:EE:FF", ReflectionHelpers.<BluetoothDevice>getField(BlueToothUtils.getInstance(), "mmDevice").getAddress());
    }

    @Test
    public void connectWithNoAddressFails() {
        // A null address fails at once with the error cue and opens no writer.
        assertFalse(BlueToothUtils.getInstance().connectBle(null));
        assertEquals(1, cueCount("蓝牙连接异常"));
        assertNull(PrintUtil.mmWriter);
    }

    @Test
    public void disconnectIsFollowedBySilentBroadcast() throws Exception {
        // Registered so the later ACL broadcast reaches BlueToothUtils.
        BlueToothUtils.getInstance().registerBlueToothConnectReceiver(activity);
        connect();
        BlueToothUtils.getInstance().disconnectBle();
        assertFalse(BlueToothUtils.bleConnected);
        assertNull(PrintUtil.mmWriter);
        assertEquals(1, cueCount(DISCONNECTED));

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER);
        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The count stays at 1: a link-drop broadcast after an explicit disconnect plays no second
        // cue.
        assertEquals(1, cueCount(DISCONNECTED));
    }

    @Test
    public void linkDropClosesWriterWithCue() throws Exception {
        BlueToothUtils.getInstance().registerBlueToothConnectReceiver(activity);
        connect();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER);
        // A link drop alone closes the writer and plays the disconnected cue exactly once.
        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertFalse(BlueToothUtils.bleConnected);
        assertNull(PrintUtil.mmWriter);
        assertEquals(1, cueCount(DISCONNECTED));
    }

    @Test
    public void adapterOffClosesAndOnReconnects() throws Exception {
        BlueToothUtils.getInstance().registerBlueToothStateReceiver(activity);
        // Set as a launch with Bluetooth turned on would set it, before the STATE_ON broadcast
        // below.
        BlueToothUtils.openBluetooth = true;
        connect();
        // Adapter off closes the writer with one disconnected cue.
        send(stateChanged(BluetoothAdapter.STATE_OFF));
        assertNull(PrintUtil.mmWriter);
        assertEquals(1, cueCount(DISCONNECTED));

        // The connect waits a second for the printer; the main thread goes on meanwhile.
        BluetoothSocket socket = TestSupport.nextPrinterSocket();
        // The socket's connect stays blocked until another thread unblocks it one second later.
        shadowOf(socket).blockConnect();
        CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS).execute(() -> shadowOf(socket).unblockConnect());
        send(stateChanged(BluetoothAdapter.STATE_ON));
        // Still null straight after STATE_ON, showing the reconnect did not block the main thread.
        assertNull(PrintUtil.mmWriter);
        // Polls every 20 ms for up to 5 s until the reconnect opens the writer.
        for (long deadline = System.currentTimeMillis() + 5000; PrintUtil.mmWriter == null && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
        }
        assertNotNull(PrintUtil.mmWriter);
        // Two connected cues: the first connect plus this reconnect.
        assertEquals(2, cueCount(CONNECTED));

        BlueToothUtils.currentDeviceAddress = "";
        // With an empty saved address, STATE_ON plays the not-configured cue instead of
        // connecting.
        send(stateChanged(BluetoothAdapter.STATE_ON));
        assertEquals(1, cueCount("蓝牙连接未配置"));

        BlueToothUtils.getInstance().unregisterBlueToothStateReceiver(activity);
        // After unregistering, STATE_OFF no longer reaches BlueToothUtils, so the writer stays
        // open.
        send(stateChanged(BluetoothAdapter.STATE_OFF));
        assertNotNull(PrintUtil.mmWriter);
    }
}
