/*
 * Shared test helpers. reset clears the static state the app keeps between tests and makes
 * Robolectric's MediaPlayer record each voice cue address instead of playing it. nextPrinterSocket
 * sets up the socket the next Bluetooth connection returns, and readTickets collects the GBK text
 * the app writes to it. notification and order build the inputs the tests feed in.
 */
package com.dalvovel.shop;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.dalvovel.shop.bluetooth.BlueToothUtils;
import com.dalvovel.shop.bluetooth.PrintUtil;
import com.dalvovel.shop.keep_alive.KeepAliveModule;
import com.dalvovel.shop.util.DateUtils;
import com.dalvovel.shop.util.HttpUtil;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the app's statics reset, voice cues recorded, the printer's socket, order JSON. */
public class TestSupport {

    /**
     * The printer's Bluetooth address; nextPrinterSocket ties the prepared socket to this device.
     */
    public static final String PRINTER = "00:11:22:AA:BB:CC";
    /**
     * readTickets counts tickets by this text, so it has to match the line that ends each printed
     * ticket exactly.
     */
    public static final String FOOTER = "--让您足不出户，衣食住行全到家--";

    /** Every voice cue asked for since reset, its address decoded. */
    public static final List<String> cues = new CopyOnWriteArrayList<>();

    public static void reset() {
        // Sets private fields by name through reflection; renaming either field in BlueToothUtils
        // makes this fail at run time.
        ReflectionHelpers.setStaticField(BlueToothUtils.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(BlueToothUtils.class, "lastDeviceAddress", null);
        BlueToothUtils.waitPrintOrder = null;
        BlueToothUtils.currentDeviceAddress = null;
        BlueToothUtils.openBluetooth = false;
        BlueToothUtils.bleConnected = false;
        BlueToothUtils.autoTakeOrder = false;
        // Back to 2, the value a launch keeps when no printFontSize has been stored.
        BlueToothUtils.printFontSize = 2;
        PrintUtil.mmWriter = null;
        HttpUtil.xAccessToken = null;
        KeepAliveModule.context = null;
        cues.clear();
        // Called for each data source; the address is stored decoded, so a cue name with
        // percent-escapes is recorded as plain text, and the reported clip lasts 1000 ms and
        // prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            cues.add(URLDecoder.decode(ReflectionHelpers.<String>getField(dataSource, "dataSource")));
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    public static long cueCount(String name) {
        // Matches on the "/name.mp3" suffix, so a cue counts only when its whole file name equals
        // name.
        return cues.stream().filter(cue -> cue.endsWith("/" + name + ".mp3")).count();
    }

    /** The next socket the printer at PRINTER hands out; what the app writes comes out of its sink. */
    public static BluetoothSocket nextPrinterSocket() {
        // Created without running the socket's constructor; setting mDevice makes the socket
        // report the device at PRINTER.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER));
        // Robolectric's device shadow hands out this static socket on the next socket request, so
        // this must be called before the connection it is meant for.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
        return socket;
    }

    /** Reads what the app writes to the socket, decoded from GBK, until that many tickets ended or 10 s passed. */
    public static String readTickets(BluetoothSocket socket, int tickets) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + 10000;
        // Splitting with limit -1 keeps the trailing empty part, so n footers give n+1 parts; for
        // 2 tickets the loop stops at 3 parts, or once 10 s have passed.
        while (received.toString("GBK").split(FOOTER, -1).length <= tickets && System.currentTimeMillis() < deadline) {
            int available = sink.available();
            if (available > 0) {
                byte[] bytes = new byte[available];
                received.write(bytes, 0, sink.read(bytes));
            } else {
                // Waits 20 ms while nothing is available rather than busy-looping.
                Thread.sleep(20);
            }
        }
        // After a timeout this may hold fewer tickets than asked for, and the callers' contains
        // checks then fail.
        return received.toString("GBK");
    }

    /** A notification of that package with the text "x/<sent that many seconds ago>/1". */
    public static StatusBarNotification notification(String packageName, String title, int secondsAgo, String targetPackage) {
        Notification notification = new Notification();
        notification.extras.putString("android.title", title);
        // secondsAgo is multiplied by 1000L so the product is long and does not overflow int; 0
        // gives the current time.
        notification.extras.putString("android.text", "x/" + DateUtils.format(new Date(System.currentTimeMillis() - secondsAgo * 1000L), "yyyy-MM-dd HH:mm:ss") + "/1");
        // targetPackage may be null, as in StartApp.
        notification.extras.putString("target_package", targetPackage);
        return new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** A delivery order as the server sends it, with two items, one of them with an attribute. */
    public static String order(long id, String shopName) {
        // id and shopName are inserted as raw text, so a shop name containing a double quote would
        // produce invalid JSON.
        return "{\"id\":" + id + ",\"dayNumber\":7,\"bookingOrder\":1,\"expectTime\":\"2026-12-16 18:45:00\","
                + "\"shopName\":\"" + shopName + "\",\"paymentTime\":\"2026-12-16 18:05:00\",\"note\":\"少辣\","
                + "\"orderItemList\":[{\"productName\":\"牛肉面\",\"productQuantity\":2,\"productPrice\":18.50,\"productAttr\":\"大份\"},"
                + "{\"productName\":\"可乐\",\"productQuantity\":1,\"productPrice\":3.00,\"productAttr\":null}],"
                + "\"packageFee\":1.00,\"freightAmount\":4.00,\"promotionAmount\":3.00,\"couponAmount\":2.00,"
                + "\"totalAmount\":45.00,\"payAmount\":40.00,\"receiverName\":\"王先生\",\"receiverPhone\":\"13812345678\","
                + "\"receiverDetailAddress\":\"幸福路8号\"}";
    }
}
