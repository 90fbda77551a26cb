/*
 * Keeps a foreground service alive and tied to LocalForegroundService: every start command binds
 * to it, and when that binding drops this service re-enters the foreground and binds again.
 * onCreate builds the AIDL binder returned to clients and enters the foreground. On Android O and
 * later the ongoing notification stays only while the current time falls inside a business-hours
 * range read from preferences and businessStatus is not "1". Older versions use an empty
 * Notification, and JELLY_BEAN_MR2 and later also start CancelNotificationService with the same id
 * 10.
 */
package com.dalvovel.shop.keep_alive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalvovel.shop.IMyAidlInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RemoteForegroundService extends Service {
    private MyBinder myBinder;
    /**
     * Created once and reused for every bind, so onDestroy can unbind the same object.
     */
    private Connection connection;

    /**
     * Only disconnection matters here; connecting needs no action.
     */
    class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //断开连接时重新开启前台服务并重新绑定本地服务
            startService();
            // Rebinds through the shared Connection, so the next disconnect triggers the same
            // recovery.
            bindService();
        }
    }

    /**
     * basicTypes does nothing; the stub only gives clients an IBinder to bind to.
     */
    class MyBinder extends IMyAidlInterface.Stub {

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        myBinder = new MyBinder();
        // This calls the private no-argument startService below, not Context.startService(Intent).
        startService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    private void startService() {
        Log.i("RemoteForegroundService", "远程进程开启");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder;
            //更新通知
            SharedPreferences preferences;
            if(KeepAliveModule.context!=null){
                builder = new NotificationCompat.Builder(KeepAliveModule.context, "service");
                preferences = KeepAliveModule.context.getSharedPreferences("hsps", Context.MODE_PRIVATE);
            }else{
                builder = new NotificationCompat.Builder(this, "service");
                preferences = getSharedPreferences("hsps", Context.MODE_PRIVATE);
            }
            String businessHours = preferences.getString("businessHours", "");
            String businessStatus = preferences.getString("businessStatus", "");
            Log.i("营业时间", businessHours);
            Log.i("营业状态", businessStatus);
            boolean isInBusiness = false;
            // Status "1" skips the hours check, so isInBusiness stays false and the notification
            // is removed below.
            if (!businessStatus.equals("1")) {
                //分割营业时间
                String[] fields;
                if (businessHours.contains(",")) {
                    fields = businessHours.split(",");
                } else {
                    fields = new String[]{businessHours};
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                // Zero-padded 24-hour "HH:mm:ss" strings sort like times, so compareTo works:
                // "08:00:00-22:00:00" at "12:30:00" matches. Both bounds are exclusive, and a
                // range whose end is before its start matches no time.
                String nowTime = simpleDateFormat.format(new Date());
                for (String timeLine : fields) {
                    // Entries without "-" are ignored; with several "-", only the first two pieces
                    // are used.
                    if (timeLine.contains("-")) {
                        String beginTime = timeLine.split("-")[0];
                        String endTime = timeLine.split("-")[1];
                        if (beginTime.compareTo(nowTime) < 0 && endTime.compareTo(nowTime) > 0) {
                            isInBusiness = true;
                            break;
                        }
                    }
                }
            }
            // The channel is created before startForeground so the builder's "service" channel id
            // exists; IMPORTANCE_NONE keeps it silent.
            NotificationChannel channel = new NotificationChannel("service", "service", NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            //创建前台通知
            startForeground(10, builder
                    .setOngoing(true)
                    .setContentTitle("运行状态")
                    .setContentText("后台运行中")
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory("service").build());
            //打烊通知就关闭
            if (!isInBusiness) {
                // Removes the notification and leaves foreground state, but the service itself
                // keeps running.
                stopForeground(true);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(10, new Notification());
            // The helper enters the foreground with the same id 10 and then stops itself.
            startService(new Intent(this, CancelNotificationService.class));
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(10, new Notification());
        }
    }

    private void bindService() {
        if (connection == null) {
            connection = new Connection();
        }
        // BIND_AUTO_CREATE creates LocalForegroundService if it is not running.
        bindService(new Intent(this, LocalForegroundService.class), connection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command binds again, always through the same Connection.
        bindService();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A non-null connection means bindService was called, so there is a registration to undo.
        if (connection != null) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    /**
     * Enters the foreground in onCreate with id 10, the id the outer service uses, then
     * immediately stops itself.
     */
    public static class CancelNotificationService extends Service {
        @Override
        public void onCreate() {
            super.onCreate();
            startForeground(10, new Notification());
            stopSelf();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
