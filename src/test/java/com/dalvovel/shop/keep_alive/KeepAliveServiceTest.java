/*
 * Exercises the keep-alive services under Robolectric on the shared test application, after
 * TestSupport.reset() clears state before each test. Whether RemoteForegroundService stays in the
 * foreground depends on the business hours and status it reads from the "hsps" preferences. When
 * their bound connection drops, each of the local and remote services binds the other again. The
 * notification-cancelling service must stop itself, and ServiceUtils.isServiceRunning must match
 * class names against the ActivityManager's running list.
 */
package com.dalvovel.shop.keep_alive;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;

import com.dalvovel.shop.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * commit() writes synchronously, so the hours and status are in place before create() runs the
     * service's onCreate.
     */
    private RemoteForegroundService remoteService(String businessHours, String businessStatus) {
        app.getSharedPreferences("hsps", Context.MODE_PRIVATE).edit()
                .putString("businessHours", businessHours).putString("businessStatus", businessStatus).commit();
        return Robolectric.buildService(RemoteForegroundService.class).create().get();
    }

    @Test
    public void foregroundNotificationOnlyInBusinessHours() {
        // The hours are comma-separated HH:mm:ss-HH:mm:ss ranges; the second range spans nearly
        // the whole day, so with status "0" the service stays in the foreground.
        RemoteForegroundService open = remoteService("00:00:00-00:00:01,00:00:01-23:59:59", "0");
        assertFalse(shadowOf(open).isForegroundStopped());
        assertEquals("service", shadowOf(open).getLastForegroundNotification().getChannelId());

        // A whole-day range with status "1" still stops the foreground, so both the hours and the
        // status "0" must agree.
        assertTrue(shadowOf(remoteService("00:00:00-23:59:59", "1")).isForegroundStopped());
        // A one-second window at midnight is missed at any other test time; an empty hours string
        // is treated as closed too.
        assertTrue(shadowOf(remoteService("00:00:00-00:00:01", "0")).isForegroundStopped());
        assertTrue(shadowOf(remoteService("", "0")).isForegroundStopped());
    }

    /** Starts the service, drops the link it then binds, and checks that it bound again. */
    private void startThenDropLink(Service service) {
        ShadowApplication shadowApp = shadowOf(app);
        // A null intent is passed. Robolectric queues main-thread work, so the looper is idled
        // before the bound connections are read.
        service.onStartCommand(null, 0, 1);
        ShadowLooper.idleMainLooper();
        ServiceConnection connection = shadowApp.getBoundServiceConnections().get(0);
        // With this flag, unbindService also calls onServiceDisconnected on the connection, which
        // simulates the dropped link the service reacts to.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(true);
        app.unbindService(connection);
        ShadowLooper.idleMainLooper();
        // One connection, and the same object, means the service bound again through its existing
        // ServiceConnection rather than adding a second one.
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
        assertSame(connection, shadowApp.getBoundServiceConnections().get(0));
    }

    @Test
    public void remoteServiceBindsLocalAgainAndReentersForegroundWhenLinkDrops() {
        RemoteForegroundService service = remoteService("00:00:00-00:00:01", "0");
        // The service was created outside hours with the foreground stopped. The hours are widened
        // before the drop, so the foreground afterwards shows the hours are read again on
        // reconnect.
        app.getSharedPreferences("hsps", Context.MODE_PRIVATE).edit().putString("businessHours", "00:00:00-23:59:59").commit();
        startThenDropLink(service);
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void localServiceStartsAndBindsRemoteAgainWhenLinkDrops() {
        startThenDropLink(Robolectric.buildService(LocalForegroundService.class).create().get());
        // Besides binding again, the local service must explicitly start the remote one;
        // getNextStartedService returns the earliest start intent not yet consumed.
        assertEquals(RemoteForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void cancelNotificationServiceStopsItself() {
        Service service = Robolectric.buildService(RemoteForegroundService.CancelNotificationService.class).create().get();
        // The test expects notification id 10 for the foreground notification this service posts
        // before stopping itself.
        assertEquals(10, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void isServiceRunningFindsOnlyRunningServices() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocalForegroundService.class);
        // Only LocalForegroundService is reported as running, so the remote class name and an
        // empty name must both miss.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertTrue(ServiceUtils.isServiceRunning(app, LocalForegroundService.class.getName()));
        assertFalse(ServiceUtils.isServiceRunning(app, RemoteForegroundService.class.getName()));
        assertFalse(ServiceUtils.isServiceRunning(app, ""));
    }
}
