package com.dalvovel.shop.bluetooth;

import com.alibaba.fastjson.JSONObject;
import com.dalvovel.shop.TestSupport;
import com.dalvovel.shop.bean.Order;
import com.dalvovel.shop.util.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

import orderserver.OrderServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OrderPrintTest {

    private final ByteArrayOutputStream printer = new ByteArrayOutputStream();
    private OrderServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        PrintUtil.mmWriter = new OutputStreamWriter(printer, "GBK");
        server = new OrderServer("device-a", "device-b");
        HttpUtil.baseUrl = server.baseUrl();
        HttpUtil.xAccessToken = "device-a";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String printOrder(int fontSize) throws Exception {
        printer.reset();
        BlueToothUtils.printFontSize = fontSize;
        OrderPrint.printerGoodOrder(JSONObject.parseObject(TestSupport.order(1, "示例店"), Order.class));
        return printer.toString("GBK");
    }

    @Test
    public void printsOrderTicket() throws Exception {
        String ticket = printOrder(1);
        assertTrue(ticket.contains("* 预订单18:45送达 *"));
        assertTrue(ticket.contains("王先生  138****5678"));
        assertTrue(ticket.contains("优惠金额\u001B$\u0036\u00015.00"));
        assertTrue(ticket.contains("牛肉面\u001B$\u0000\u0001\u001BE\u0001X2\u001BE\u0000\u001B$\u0036\u0001￥18.50\n(大份)\n"));
        assertTrue(ticket.contains("可乐\u001B$\u0000\u0001X1\u001B$\u0036\u0001￥3.00\n\u001D!"));
        assertTrue(ticket.contains("\u001BE\u0001\u001D!\u0000\u001Ba\u0002实收:40.00元"));
        assertTrue(printOrder(3).contains("\u001BE\u0001\u001D!\u0003\u001Ba\u0002实收:40.00元"));
    }

    @Test
    public void printsDineInTicketOnlyForCode200() throws Exception {
        server.addOrder("{\"id\":5,\"shopName\":\"示例店\",\"paymentTime\":\"2026-12-16 12:00:00\",\"numberOfPeople\":2,"
                + "\"areaName\":\"A区3桌\",\"goodItemList\":[{\"goodName\":\"十二个字的超长商品名称啊\",\"goodNum\":1,"
                + "\"goodPrice\":9.9,\"goodSpecification\":\"\"},{\"goodName\":\"米饭\",\"goodNum\":2,\"goodPrice\":2,"
                + "\"goodSpecification\":\"少饭\"}]}", true);
        String url = server.baseUrl() + "order/detail?id=5";

        GetGoodListThread refused = new GetGoodListThread(url, "unknown-device");
        refused.start();
        refused.join();
        assertEquals(0, printer.size());

        GetGoodListThread thread = new GetGoodListThread(url, "device-a");
        thread.start();
        thread.join();
        String ticket = printer.toString("GBK");
        assertTrue(ticket.contains("用餐人数：2"));
        assertTrue(ticket.contains("十二个字的超长商品..\u001B$\u0000\u00011\u001B$\u0036\u00019.9\n米饭\u001B$\u0000\u00012\u001B$\u0036\u00012\n(少饭)\n"));
        assertTrue(ticket.contains("A区3桌  示例店"));
    }

    @Test
    public void takesNewOrdersAndPrintsThoseTaken() throws Exception {
        server.addOrder(TestSupport.order(1, "第一家"), false);
        server.addOrder(TestSupport.order(2, "第二家"), false);
        HttpUtil.xAccessToken = "device-b";
        assertEquals(1, HttpUtil.takeOrder("2"));
        HttpUtil.xAccessToken = "device-a";

        GetGoodOrderThread thread = new GetGoodOrderThread();
        thread.start();
        thread.join();
        String tickets = printer.toString("GBK");
        assertTrue(tickets.contains("*第一家*"));
        assertFalse(tickets.contains("第二家"));
        assertEquals(1, TestSupport.cueCount("已被其他设备接单"));
        assertEquals(0, HttpUtil.getNewOrders().size());

        // The link drops: an order taken then is kept back for the next connect.
        server.addOrder(TestSupport.order(3, "第三家"), false);
        PrintUtil.mmWriter.close();
        thread = new GetGoodOrderThread();
        thread.start();
        thread.join();
        assertEquals(3L, (long) BlueToothUtils.waitPrintOrder.getId());
    }
}
