/*
 * Calls OrderPrint.getGoodList with the stored URL and access token off the calling thread,
 * printing any IOException's stack trace instead of rethrowing it.
 */
package com.dalvovel.shop.bluetooth;

import java.io.IOException;

/**
 * 取类目商品线程
 * */
public class GetGoodListThread extends Thread {

    private String getGoodListUrl;
    private String xAccessToken;

    public GetGoodListThread(String getGoodListUrl,String xAccessToken){
        this.getGoodListUrl = getGoodListUrl;
        this.xAccessToken = xAccessToken;
    }

    @Override
    public void run() {
        try {
            OrderPrint.getGoodList(getGoodListUrl,xAccessToken);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
