/*
 * Turns order data into printed receipt tickets by issuing a sequence of PrintUtil formatting and
 * text calls. There are two paths. getGoodList fetches one order as JSON with an access token and
 * hands its "result" object to printerGoodList. getGoodOrder fetches the new orders, takes each
 * one at the server, and prints the taken ones with printerGoodOrder. Each ticket starts with
 * PrintUtil.initPrinter and sets size, alignment and bold before the text they apply to.
 * printerGoodOrder reads BlueToothUtils.printFontSize to size its text, and getGoodOrder stores a
 * failed order in BlueToothUtils.waitPrintOrder.
 */
package com.dalvovel.shop.bluetooth;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvovel.shop.bean.Order;
import com.dalvovel.shop.bean.OrderItem;
import com.dalvovel.shop.util.DateUtils;
import com.dalvovel.shop.util.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds receipt tickets through PrintUtil from either a raw JSON order or an Order bean; every
 * ticket uses the same quantity and price columns at positions 256 and 310. The print methods are
 * synchronized, so tickets from several threads come out one after another, each whole.
 */
public class OrderPrint {

    /**
     * Sends the token in the X-Access-Token header. A ticket is printed only when the response's
     * code field reads "200"; any other code returns without printing.
     */
    public static void getGoodList(String url, String token) throws IOException {
        Map<String, String> headconfig = new HashMap<>();
        headconfig.put("X-Access-Token", token);
        String result = HttpUtil.get(url, headconfig);
        JSONObject jsonObject = JSONObject.parseObject(result);
        // Comparing through toString lets a numeric 200 and a string "200" both match.
        if (jsonObject.get("code").toString().equals("200")) {
            JSONObject object = jsonObject.getJSONObject("result");
            printerGoodList(object);
        }
    }

    public static synchronized void printerGoodList(JSONObject object) throws IOException {

        PrintUtil.initPrinter();
        PrintUtil.setFontSize(17);
        PrintUtil.setAlignPosition(1);
        PrintUtil.setBold(1);
        PrintUtil.printText("示例点餐");
        PrintUtil.setFontSize(0);
        PrintUtil.setBold(0);
        PrintUtil.nextLine();
        // Concatenating a missing key prints the text "null", so an absent shopName prints as
        // "*null*".
        PrintUtil.printText("*" + object.get("shopName") + "*");
        PrintUtil.nextLine();
        PrintUtil.printText("********************************");
        PrintUtil.nextLine();
        PrintUtil.setAlignPosition(0);
        PrintUtil.printText("订单编号：" + object.get("id"));
        PrintUtil.nextLine();
        PrintUtil.printText("下单时间：" + object.get("paymentTime"));
        PrintUtil.nextLine();
        PrintUtil.printText("用餐人数：" + object.get("numberOfPeople"));
        PrintUtil.nextLine();
        PrintUtil.setAlignPosition(1);
        PrintUtil.printText("--------------------------------");
        PrintUtil.nextLine();
        PrintUtil.setAlignPosition(0);
        PrintUtil.setBold(1);
        PrintUtil.printText("商品");
        // These header positions match the ones used for every item row below, so the headings sit
        // above their values.
        PrintUtil.setAbsolutePrintPosition(256);
        PrintUtil.printText("数量");
        PrintUtil.setAbsolutePrintPosition(310);
        PrintUtil.printText("单价");
        PrintUtil.nextLine();
        PrintUtil.setBold(0);
        JSONArray dataList = object.getJSONArray("goodItemList");
        for (Object ob : dataList) {
            JSONObject item = (JSONObject) ob;
            String name = item.get("goodName").toString();
            // Names longer than 10 characters are cut to their first 9 plus "..". For example, the
            // 11-character "ABCDEFGHIJK" prints as "ABCDEFGHI..", while a name of exactly 10
            // characters prints unchanged.
            if (name.length()>10) {
                name = name.substring(0,9)+"..";
            }
            PrintUtil.printText(name);
            PrintUtil.setAbsolutePrintPosition(256);
            PrintUtil.printText(item.get("goodNum").toString());
            PrintUtil.setAbsolutePrintPosition(310);
            PrintUtil.printText(item.get("goodPrice").toString());
            PrintUtil.nextLine();
            // A specification equal to the empty string adds no extra line; any other value is
            // printed in parentheses on its own line under the item.
            if (!item.get("goodSpecification").equals("")){
                PrintUtil.printText("(" + item.get("goodSpecification")+")");
                PrintUtil.nextLine();
            }
        }
        PrintUtil.nextLine();
        PrintUtil.setAlignPosition(1);
        PrintUtil.printText("--------------------------------");
        PrintUtil.nextLine();
        PrintUtil.setAlignPosition(0);
        PrintUtil.setFontSize(17);
        PrintUtil.printText(object.get("areaName")+"  "+object.get("shopName"));
        PrintUtil.nextLine();
        PrintUtil.setAlignPosition(1);
        PrintUtil.setFontSize(0);
        PrintUtil.printText("------------示例配送------------");
        PrintUtil.nextLine();
        PrintUtil.printText("--让您足不出户，衣食住行全到家--");
        PrintUtil.nextLine();
        PrintUtil.nextLine();
        PrintUtil.nextLine();
        PrintUtil.nextLine();
        PrintUtil.nextLine();
        PrintUtil.nextLine();

    }

    /**
     * 获取新订单，接单后打印
     * @throws Exception
     */
    public static void getGoodOrder() throws Exception {
        // A null result ends the call quietly, and an empty list simply skips the loop.
        List<Order> orders = HttpUtil.getNewOrders();
        if(orders==null){
            return;
        }
        Log.e("TAG",orders.toString());
        for (int i = 0; i < orders.size(); i++) {
            Log.e("TAG","先接单");
            // Each order is taken before it is printed, so a ticket prints only when takeOrder
            // returns 1. A return of 2 plays the audio cue instead. Any other result is ignored,
            // and the loop moves on to the next order. A taken order that fails to print is kept
            // in waitPrintOrder for the next connect; the orders after it stay new at the server.
            int takeResult = HttpUtil.takeOrder(orders.get(i).getId()+"");
            if(takeResult==1){
                try {
                    printerGoodOrder(orders.get(i));
                } catch (Exception e) {
                    BlueToothUtils.waitPrintOrder = orders.get(i);
                    throw e;
                }
            }else if(takeResult==2){
                AudioUtils.playSound("https://media.example/audio/%E5%B7%B2%E8%A2%AB%E5%85%B6%E4%BB%96%E8%AE%BE%E5%A4%87%E6%8E%A5%E5%8D%95.mp3");
            }

        }
    }

    /**
     * 打印订单信息
     * @param order
     * @throws IOException
     */
    public static synchronized void printerGoodOrder(Order order) throws IOException {
        int smallFontSize;
        int itemFontSize;
        int noteFontSize;
        // printFontSize selects three sizes. With 1, every size is 0 and the note is 15. With 2,
        // the sizes are small 0, item 1 and note 17. With 3, they are small 1, item 3 and note 17.
        // Any other value falls back to the same sizes as 2.
        if(BlueToothUtils.printFontSize==1){
            noteFontSize=15;
            smallFontSize=0;
            itemFontSize=0;
        }else if(BlueToothUtils.printFontSize==2){
            noteFontSize=17;
            smallFontSize=0;
            itemFontSize=1;
        }else if(BlueToothUtils.printFontSize==3){
            noteFontSize=17;
            smallFontSize=1;
            itemFontSize=3;
        }else {
            noteFontSize=17;
            smallFontSize=0;
            itemFontSize=1;
        }
        PrintUtil.initPrinter();
        PrintUtil.setFontSize(17);
        PrintUtil.setAlignPosition(1);
        PrintUtil.setBold(1);
        // The daily sequence number follows "#" in the title, which is printed large and bold
        // before the size and bold are reset.
        PrintUtil.printText("示例配送"+"  #"+order.getDayNumber());
        PrintUtil.setFontSize(1);
        PrintUtil.setBold(0);
        PrintUtil.nextLine();

        // Only booking orders (bookingOrder 1) get this extra line. expectTime is parsed and
        // reformatted as hours and minutes, so an expected time of 18:30 prints "* 预订单18:30送达 *".
        if(order.getBookingOrder()==1){
            PrintUtil.nextLine();
            PrintUtil.printText("* 预订单"+DateUtils.format(DateUtils.strToDate(order.getExpectTime()),"HH:mm")+"送达 *");
            PrintUtil.nextLine();
        }
        PrintUtil.setFontSize(smallFontSize);
        PrintUtil.nextLine();
        PrintUtil.printText("*" + order.getShopName() + "*");
        PrintUtil.nextLine();
        PrintUtil.nextLine();
        PrintUtil.printText("********************************");
        PrintUtil.nextLine();
        PrintUtil.setAlignPosition(0);
        PrintUtil.printText("订单编号：" + order.getId());
        PrintUtil.nextLine();
        PrintUtil.printText("下单时间：" + order.getPaymentTime());
        PrintUtil.nextLine();
        // The note line uses its own size. A null note prints as an empty remark instead of the
        // text "null".
        PrintUtil.setFontSize(noteFontSize);
        String note = order.getNote()==null?"":order.getNote();
        PrintUtil.printText("备注："+note);
        PrintUtil.nextLine();
        PrintUtil.setFontSize(smallFontSize);
        PrintUtil.setAlignPosition(1);
        PrintUtil.printText("--------------------------------");
        PrintUtil.nextLine();
        PrintUtil.setAlignPosition(0);
        PrintUtil.setBold(1);
        PrintUtil.printText("商品");
        PrintUtil.setAbsolutePrintPosition(256);
        PrintUtil.printText("数量");
        PrintUtil.setAbsolutePrintPosition(310);
        PrintUtil.printText("单价");
        PrintUtil.nextLine();
        PrintUtil.setBold(0);

        // Item rows use itemFontSize while the column headings above stay at smallFontSize. With
        // printFontSize 3, the rows print at 3 under headings at 1.
        PrintUtil.setFontSize(itemFontSize);
        List<OrderItem> orderItemList = order.getOrderItemList();
        for (OrderItem item : orderItemList) {
            String name = item.getProductName();
            if (name.length()>10) {
                name = name.substring(0,9)+"..";
            }
            PrintUtil.printText(name);
            PrintUtil.setAbsolutePrintPosition(256);
            // Quantities above 1 are printed bold so multiples stand out: 3 prints as a bold "X3",
            // and 1 prints as a plain "X1".
            if(item.getProductQuantity()>1){
                PrintUtil.setBold(1);
                PrintUtil.printText("X"+item.getProductQuantity());
                PrintUtil.setBold(0);
            }else {
                PrintUtil.printText("X"+item.getProductQuantity());
            }
            PrintUtil.setAbsolutePrintPosition(310);
            PrintUtil.printText("￥"+item.getProductPrice().toString());
            PrintUtil.nextLine();
            // The attribute line is skipped both for null and for the literal string "null".
            if (item.getProductAttr()!=null&&!"null".equals(item.getProductAttr())){
                PrintUtil.printText("(" + item.getProductAttr()+")");
                PrintUtil.nextLine();
            }
        }
        PrintUtil.setFontSize(smallFontSize);
        PrintUtil.setAlignPosition(1);
        PrintUtil.printText("--------------------------------");
        PrintUtil.nextLine();
        PrintUtil.setAlignPosition(0);
        PrintUtil.printText("餐盒费");
        PrintUtil.setAbsolutePrintPosition(310);
        PrintUtil.printText(order.getPackageFee().toString());
        PrintUtil.nextLine();
        PrintUtil.printText("配送费");
        PrintUtil.setAbsolutePrintPosition(310);
        PrintUtil.printText(order.getFreightAmount().toString());
        PrintUtil.nextLine();
        PrintUtil.printText("优惠金额");
        PrintUtil.setAbsolutePrintPosition(310);
        // The discount line shows the promotion and coupon amounts combined, so 2 and 3 print as
        // 5.
        PrintUtil.printText((order.getPromotionAmount().add(order.getCouponAmount())).toString());
        PrintUtil.nextLine();
        PrintUtil.setAlignPosition(1);
        PrintUtil.printText("--------------------------------");
        PrintUtil.nextLine();
        PrintUtil.setFontSize(smallFontSize);
        PrintUtil.setAlignPosition(2);
        // The original total is printed at the small size, and the amount actually paid follows in
        // bold at the item size.
        PrintUtil.printText("原价:"+order.getTotalAmount()+"元");
        PrintUtil.nextLine();
        PrintUtil.setBold(1);
        PrintUtil.setFontSize(itemFontSize);
        PrintUtil.setAlignPosition(2);
        PrintUtil.printText("实收:"+order.getPayAmount()+"元");
        PrintUtil.nextLine();
        PrintUtil.setBold(0);
        PrintUtil.setFontSize(smallFontSize);

        PrintUtil.setAlignPosition(1);
        PrintUtil.printText("--------------------------------");
        PrintUtil.nextLine();
        PrintUtil.setAlignPosition(0);
        PrintUtil.setFontSize(itemFontSize);
        // Any run of 11 digits keeps its first 3 and last 4 digits with the middle 4 masked, so
        // 12345678901 prints as 123****8901. A phone without such a run is printed unchanged.
        String userPhone = order.getReceiverPhone().replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
        PrintUtil.printText(order.getReceiverName()+"  "+userPhone);
        PrintUtil.nextLine();
        PrintUtil.setAlignPosition(0);
        PrintUtil.setFontSize(itemFontSize);
        // The delivery address goes under the receiver's name at the item size, followed by a
        // blank line before the closing banner.
        PrintUtil.printText(order.getReceiverDetailAddress());
        PrintUtil.nextLine();
        PrintUtil.nextLine();
        PrintUtil.setAlignPosition(1);
        PrintUtil.setFontSize(smallFontSize);
        PrintUtil.printText("------------示例配送------------");
        PrintUtil.nextLine();
        PrintUtil.printText("--让您足不出户，衣食住行全到家--");
        PrintUtil.nextLine();
        PrintUtil.nextLine();
        PrintUtil.nextLine();
        PrintUtil.nextLine();
        PrintUtil.nextLine();
    }
}
