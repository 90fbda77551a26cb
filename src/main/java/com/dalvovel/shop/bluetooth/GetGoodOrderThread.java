/*
 * Runs OrderPrint.getGoodOrder off the caller's thread; connectBle starts it after connecting, and
 * exceptions are only logged.
 */
package com.dalvovel.shop.bluetooth;

/**
 * 取待打印小票线程
 * */
public class GetGoodOrderThread extends Thread {

    @Override
    public void run() {
        try {
            OrderPrint.getGoodOrder();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
