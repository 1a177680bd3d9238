/*
 * Checks how ReceiverUpdateWeather reacts to three triggers: the provider starting up, a
 * connectivity broadcast, and its own repeating alarm. Each test sets up the trigger and calls
 * deliver() to run the queued broadcasts on Robolectric's main looper. It then reads the shadow
 * AlarmManager and the shadow application's queue of started services. The expected outcome is a
 * 15-minute elapsed-realtime alarm, a start of the update service with command 63, both, or
 * neither.
 */
package com.miui.providers.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Reaches ReceiverUpdateWeather only through broadcasts, as Android does. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverUpdateWeatherTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // The flag is static, so it is cleared here to stop one test's run from changing what the
        // next test sees.
        ReceiverUpdateWeather.sIsStarted = false;
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Delivers queued broadcasts; the System.exit(0) that ends each onReceive is refused. */
    @SuppressWarnings("removal")
    private static void deliver() {
        // Without this, the System.exit(0) at the end of onReceive would end the test JVM.
        // checkExit turns the exit into a SecurityException, and the empty checkPermission lets
        // every other check pass, including the setSecurityManager(null) in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // An exit aborts idle() while later messages are still queued, so idling repeats until
            // the queue is really empty.
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                try {
                    shadowOf(Looper.getMainLooper()).idle();
                } catch (SecurityException exited) {
                    // onReceive has run to its end.
                }
            }
        } finally {
            System.setSecurityManager(null);
        }
    }

    private void startProvider() {
        // The query is made only to bring the provider up; its cursor is never read.
        app.getContentResolver().query(Uri.parse("content://weather/raw"), null, null, null, null);
        deliver();
    }

    private void assertServiceAsked() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.miui.weather2/com.miui.weather2.service.UpdateService",
                started.getComponent().flattenToString());
        // The default of 0 makes a missing extra fail as well as a wrong one.
        // getNextStartedService also removes the intent, so the next call sees the next start or
        // null.
        assertEquals(63, started.getIntExtra("service_cmd", 0));
    }

    @Test
    public void providerStartSetsRepeatingAlarm() {
        long now = SystemClock.elapsedRealtime();
        startProvider();
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // With the clock at T, the alarm must first fire at T + 900000 ms and then repeat every
        // 900000 ms.
        assertEquals(now + 15 * 60 * 1000, alarm.getTriggerAtMs());
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void providerStartWithoutNetworkAsksService() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        startProvider();
        assertNull(alarms.peekNextScheduledAlarm());
        assertServiceAsked();
    }

    @Test
    public void connectivityChangeSetsOrCancelsAlarm() {
        // There is no EXTRA_NO_CONNECTIVITY here, so the receiver treats the network as connected:
        // one alarm and one service start.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        deliver();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertServiceAsked();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        deliver();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void alarmTickAsksService() {
        startProvider();
        // startProvider alone starts no service, so the start checked below comes from the alarm's
        // broadcast.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        deliver();
        assertServiceAsked();
    }
}
