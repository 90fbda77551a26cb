/*
 * Binds to RemoteForegroundService on every start command, and when that binding is lost it starts
 * the remote service again and binds once more. The same Connection object is used for every bind
 * and for the unbind in onDestroy.
 */
package com.dalvovel.shop.keep_alive;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dalvovel.shop.IMyAidlInterface;

/**
 * Stays bound to RemoteForegroundService; when that binding drops it starts it and binds again.
 */
public class LocalForegroundService extends Service {
    /**
     * The stub's only method does nothing; onBind hands this binder to any client that binds here.
     */
    private final IBinder myBinder = new IMyAidlInterface.Stub() {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) {

        }
    };

    /**
     * Created once and reused, so unbindService receives the very object the binds were made with.
     */
    private Connection connection;

    class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //断开连接时重新开启并绑定远程服务
            startService(new Intent(LocalForegroundService.this, RemoteForegroundService.class));
            // onServiceDisconnected fires when the remote service's process goes away; starting it
            // and binding again with BIND_AUTO_CREATE brings it back.
            bindService();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    private void bindService() {
        if (connection == null) {
            connection = new Connection();
        }
        // BIND_AUTO_CREATE creates the remote service if it is not running when the bind is made.
        bindService(new Intent(this, RemoteForegroundService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, so repeated starts bind again with the same connection.
        bindService();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Null only if no start command ever came, in which case there is no binding to undo.
        if (connection != null) {
            unbindService(connection);
        }
        super.onDestroy();
    }
}
