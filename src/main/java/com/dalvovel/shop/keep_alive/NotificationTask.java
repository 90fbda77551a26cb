/*
 * Reacts to posted notifications that belong to this app, matched by the posting package or by a
 * target_package extra. It drops ones whose content carries a send time more than 30 seconds old
 * and plays a sound chosen by the title. For the new-order title it also ignores repeats within 5
 * seconds and, when auto-take is on, starts printing over an open printer writer or reconnects to
 * a saved Bluetooth device. Settings come from the "hsps" preferences, with static BlueToothUtils
 * fields as defaults; exceptions are printed and swallowed.
 */
package com.dalvovel.shop.keep_alive;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.dalvovel.shop.bluetooth.AudioUtils;
import com.dalvovel.shop.bluetooth.BlueToothUtils;
import com.dalvovel.shop.bluetooth.ConnectThread;
import com.dalvovel.shop.bluetooth.GetGoodOrderThread;
import com.dalvovel.shop.bluetooth.PrintUtil;
import com.dalvovel.shop.util.DateUtils;
import com.dalvovel.shop.util.HttpUtil;

import java.util.Date;

/**
 * 开启监听服务
 */
public class NotificationTask extends NotificationListenerService
{

    String TAG = "NotificationTask";
    //上次新订单通知的时间
    private Long notificationTime=null;

    @Override
    public void onNotificationPosted(StatusBarNotification statusBar)
    {
        try{
            SharedPreferences preferences;
            // Uses the module's context when one is set so both paths read the same "hsps"
            // preferences file; otherwise falls back to this service's own context.
            if(KeepAliveModule.context!=null){
                preferences = KeepAliveModule.context.getSharedPreferences("hsps", Context.MODE_PRIVATE);
            }else{
                preferences = getSharedPreferences("hsps", Context.MODE_PRIVATE);
            }
            // Loaded only while the static token is null; the "" default makes it non-null, so
            // later calls never reread preferences even if the token is saved afterwards.
            if(HttpUtil.xAccessToken==null){
                HttpUtil.xAccessToken = preferences.getString("xAccessToken","");
            }
            Bundle extras = statusBar.getNotification().extras;
            Log.e("应用通知", statusBar.toString());
            String targetPackage = extras.getString("target_package");
            // getPackageName() is the receiver, so a missing target_package (null) just fails this
            // test instead of throwing.
            if (statusBar.getPackageName().equals(getPackageName()) || getPackageName().equals(targetPackage))
            {
                //应用通知
                String notificationTitle = extras.get("android.title") == null ? "" : extras.getString("android.title");
                // A missing title or text becomes "", so the title comparisons and the split below
                // never see null for an absent key.
                String notificationContent = extras.get("android.text") == null ? "" : extras.getString("android.text");
                Log.e("本应用通知", notificationTitle+","+notificationContent);
                //检查此条消息是否已经过期，过期则舍弃
                String[] fields = notificationContent.split("/");
                // The content is read as "/"-separated fields with the send time second, e.g.
                // "X/T" gives ["X","T"]; content without "/" skips the staleness check and is
                // always handled.
                if (fields.length > 1)
                {
                    //时间是第二个字段
                    String sendTime = fields[1];
                    Date sendDate = DateUtils.strToDate(sendTime);
                    Date now = new Date();
                    //查询消息推送时长间隔,订单时间和当前时间的间隔
                    long interval = DateUtils.diffSeconds(sendDate, now);
                    Log.e(TAG, "消息发送时长:" + sendTime + ",间隔：" + interval);
                    // The bound is in seconds, so a message 31 s old is dropped. This early return
                    // also skips super.onNotificationPosted at the end.
                    if (interval > 30)
                    {
                        Log.e(TAG, "消息超时送达，舍弃");
                        return;
                    }
                }
                //根据通知类型播放不同的音频
                int flag=0;
                if("华盛新订单".equals(notificationTitle)){

                    //标识是否和上次的通知超过5秒,过短的时间认定是消息重复推送
                    if(notificationTime==null){
                        // The first new-order notification this instance sees is always accepted;
                        // notificationTime is per instance, so a recreated service starts over.
                        flag=1;
                        notificationTime=new Date().getTime();
                    }else{
                        long time=new Date().getTime();
                        // The window is measured from the last accepted notification, not the last
                        // received one: accepted at 1000 ms, then 5500 ms gives 4500 ≤ 5000 and is
                        // dropped without moving the time, then 7000 ms gives 6000 and is
                        // accepted.
                        if((time-notificationTime)<=5000){
                            flag=0;
                        }else{
                            flag=1;
                            notificationTime=time;
                        }
                    }
                    if(flag != 0){
                        AudioUtils.playSound("https://audio.example/audio/%E6%96%B0%E8%AE%A2%E5%8D%95.mp3");
                        // The accepted notification is removed from the status bar once its sound
                        // has been started.
                        cancelNotification(statusBar.getKey());
                        Log.e(TAG, "PrintUtil.mmWriter="+PrintUtil.mmWriter);
                        Log.e(TAG, "数据库保存的autoTakeOrder="+preferences.getString("autoTakeOrder", "未知数据"));
                        Log.e(TAG, "BlueToothUtils.autoTakeOrder="+BlueToothUtils.autoTakeOrder);
                        Log.e(TAG, "经过转换的autoTakeOrder="+preferences.getString("autoTakeOrder", String.valueOf(BlueToothUtils.autoTakeOrder)));
                        // The stored preference wins; the static field is only the default when
                        // the key is absent, and only the exact string "true" enables auto-take.
                        String autoTakeOrder = preferences.getString("autoTakeOrder", String.valueOf(BlueToothUtils.autoTakeOrder));
                        Log.e(TAG, "autoTakeOrder="+autoTakeOrder);
                        if(autoTakeOrder.equals("true")){
                            //检查蓝牙连接，进行订单打印
                            if(PrintUtil.mmWriter!=null){
                                Log.e(TAG, "开始进行打印");
                                // A non-null printer writer is taken as an existing Bluetooth
                                // connection, so printing starts right away on a new thread.
                                new GetGoodOrderThread().start();
                            }else{
                                Log.e(TAG, "数据库保存的openBluetooth="+preferences.getString("openBluetooth", "未知数据"));
                                Log.e(TAG, "BlueToothUtils.openBluetooth="+BlueToothUtils.openBluetooth);
                                Log.e(TAG, "经过转换的openBluetooth="+preferences.getString("openBluetooth", String.valueOf(BlueToothUtils.openBluetooth)));
                                // Without a connection, a reconnect is tried only when Bluetooth
                                // is enabled in preferences (or by the static default).
                                if(preferences.getString("openBluetooth", String.valueOf(BlueToothUtils.openBluetooth)).equals("true")){
                                    //尝试连接上次的蓝牙设备
                                    String deviceAddress = preferences.getString("currentDeviceAddress",BlueToothUtils.currentDeviceAddress);
                                    // An empty saved address means no device was configured, so a
                                    // prompt sound plays instead of a connection attempt.
                                    if(deviceAddress.equals("")){
                                        AudioUtils.playSound("https://voice.example/bluetooth-voice/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E6%9C%AA%E9%85%8D%E7%BD%AE.mp3");
                                    }else{
                                        // This path only starts the connection; it does not start
                                        // GetGoodOrderThread for the current order.
                                        new ConnectThread(deviceAddress).start();
                                    }
                                }
                            }
                        }
                    }else{
                        Log.e("舍弃通知", notificationTitle+","+notificationContent);
                        // Repeats inside the 5 s window are cancelled silently, with no sound.
                        cancelNotification(statusBar.getKey());
                    }

                }else if("华盛退款单".equals(notificationTitle)){
                    // The other titles only play a sound; they are neither de-duplicated nor
                    // cancelled.
                    AudioUtils.playSound("https://audio.example/audio/%E7%94%A8%E6%88%B7%E7%94%B3%E8%AF%B7%E9%80%80%E6%AC%BE.mp3");
                }else if("华盛取消单".equals(notificationTitle)){
                    AudioUtils.playSound("https://audio.example/audio/%E8%AE%A2%E5%8D%95%E8%A2%AB%E7%94%A8%E6%88%B7%E5%8F%96%E6%B6%88.mp3");
                }else if("华盛异常单".equals(notificationTitle)){
                    AudioUtils.playSound("https://audio.example/audio/%E8%AE%A2%E5%8D%95%E5%BC%82%E5%B8%B8.mp3");
                }else if("华盛预订单".equals(notificationTitle)){
                    AudioUtils.playSound("https://audio.example/audio/%E9%A2%84%E8%AE%A2%E5%8D%95.mp3");
                }
            }
        }catch(Exception e){
            // Only the message is printed, with no newline or stack trace.
            System.err.print(e.getMessage());
        }
        super.onNotificationPosted(statusBar);
    }
}
