/*
 * Robolectric tests for the service's link to a Bluetooth headset named "RTK-Remote". Each test
 * sets up a headset, starts the service, then moves the main looper clock forward to reach the
 * delayed start after one second and the rebuild after twenty. The link thread is read from a
 * private field by reflection. Each packet the device receives is compared with eight bytes built
 * from the display size and pointer speed. Headset, configuration, settings and request broadcasts
 * are then shown to resend, rebuild or drop the link.
 */
package galrovel.com.sppdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SppDemoServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Turns Bluetooth on and installs an empty headset proxy that the service will query for
     * connected devices.
     */
    private final BluetoothHeadset profile = SppDemoStart.headsetProfile();
    private final BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    private ServiceController<SppDemoService> controller;

    /** Names the headset, connects it when asked, then starts the service as the activity does. */
    private void start(String name, boolean connected) {
        shadowOf(headset).setName(name);
        if (connected) {
            shadowOf(profile).addConnectedDevice(headset);
        }
        // The flag is static and outlives earlier tests, so it is cleared to let the start go
        // ahead.
        SppDemoService.m_bIsStart = false;
        controller = Robolectric.buildService(SppDemoService.class).create().startCommand(0, 1);
    }

    /**
     * Runs every main-looper task that falls due within the given time, which is how the service's
     * delayed steps are reached.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the service's private link thread; null means no link.
     */
    private Object link() {
        return ReflectionHelpers.getField(controller.get(), "mConnectThread");
    }

    /**
     * Waits up to one second for the thread to end, so a slow shutdown is not reported as a thread
     * still alive.
     */
    private static void assertClosed(Object link) throws InterruptedException {
        ((Thread) link).join(1000);
        assertFalse(((Thread) link).isAlive());
    }

    /**
     * Returns an empty array when there is no socket, so a missing link fails the compare with a
     * clear difference.
     */
    private byte[] received() throws Exception {
        return SppDemoStart.received(controller.get(), 8);
    }

    private byte[] packet(int speed) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        int w = metrics.widthPixels, h = metrics.heightPixels;
        // Width and height go low byte first; a width of 320 gives 0x40 then 0x01, and a speed of
        // -3 gives 0xFD.
        return new byte[] {'X', (byte) w, (byte) (w >> 8), 'Y', (byte) h, (byte) (h >> 8), 'P', (byte) speed};
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling delivers the broadcast to the service's receivers before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void request(String request) {
        broadcast(new Intent("galrovel.com.sppdemo.requestsvr").putExtra("Request", request));
    }

    private void headsetState(int state) {
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
    }

    @Test
    public void rtkHeadsetGetsLinkAfterOneSecond() throws Exception {
        start("RTK-Remote", true);
        assertEquals(ADDRESS, app.getSharedPreferences(SppDemoService.PREF, Context.MODE_PRIVATE)
                .getString(SppDemoService.PREF_MAC, null));
        // At 999 ms the thread already exists but has not been started; it runs once the full
        // second has passed.
        advance(999);
        assertFalse(((Thread) link()).isAlive());
        advance(1);
        assertArrayEquals(packet(0), received());
    }

    @Test
    public void bluetoothOffEndsLinkThreadWithoutCrash() throws Exception {
        start("RTK-Remote", true);
        // Bluetooth is turned off before the delayed start, so the thread fails to connect and
        // must end without an uncaught exception.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Throwable[] crash = new Throwable[1];
        ((Thread) link()).setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        advance(1000);
        assertClosed(link());
        assertNull(crash[0]);
    }

    @Test
    public void otherHeadsetGetsNoLink() throws Exception {
        start("Other", true);
        advance(1000);
        assertNull(link());
        // A headset under another name gets no link, and no address is saved.
        assertFalse(app.getSharedPreferences(SppDemoService.PREF, Context.MODE_PRIVATE).contains(SppDemoService.PREF_MAC));
    }

    @Test
    public void headsetBroadcastsBuildAndDropLink() throws Exception {
        start("RTK-Remote", false);
        assertNull(link());
        // The proxy is told about the device before the broadcast, so the service sees a connected
        // headset when it checks.
        shadowOf(profile).addConnectedDevice(headset);
        headsetState(BluetoothProfile.STATE_CONNECTED);
        advance(1000);
        assertArrayEquals(packet(0), received());

        Object link = link();
        // Removing the device first keeps the proxy in line with the disconnect broadcast; the
        // link is dropped at once, without waiting.
        shadowOf(profile).removeDevice(headset);
        headsetState(BluetoothProfile.STATE_DISCONNECTED);
        assertNull(link());
        assertClosed(link);
    }

    @Test
    public void configurationAndSpeedChangesResendPacket() throws Exception {
        start("RTK-Remote", true);
        advance(1000);
        assertArrayEquals(packet(0), received());
        broadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertArrayEquals(packet(0), received());

        // Idling lets the settings observer see the new pointer speed and send a packet with the
        // new speed byte.
        Settings.System.putInt(app.getContentResolver(), "pointer_speed", -3);
        shadowOf(Looper.getMainLooper()).idle();
        byte[] sent = received();
        assertArrayEquals(packet(-3), sent);
        assertEquals((byte) 0xFD, sent[7]);
    }

    @Test
    public void timerRebuildsLinkEveryTwentySeconds() throws Exception {
        start("RTK-Remote", true);
        advance(1000);
        Object first = link();
        received();
        // Together with the first second this reaches 19 s, so the link is still the same object.
        advance(18000);
        assertSame(first, link());
        // At 20 s after start the old thread is replaced and closed, and the new link sends its
        // packet one second later.
        advance(1000);
        assertNotSame(first, link());
        assertClosed(first);
        advance(1000);
        assertArrayEquals(packet(0), received());
    }

    @Test
    public void requestsvrDropsOrRebuildsLink() throws Exception {
        start("RTK-Remote", true);
        advance(1000);
        received();
        Object first = link();
        // A request without the Request extra leaves the link as it was and logs an error.
        request(null);
        assertSame(first, link());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SppDemoService");
        assertEquals(Log.ERROR, logs.get(logs.size() - 1).type);

        // CONNECT drops the link, and nothing rebuilds it until the timer fires 20 s after the
        // request.
        request("CONNECT");
        assertNull(link());
        assertClosed(first);
        advance(19000);
        assertNull(link());
        advance(1000);
        Object timed = link();
        assertNotNull(timed);

        // DISCONNECT replaces the link with a new thread, which starts one second later.
        request("DISCONNECT");
        assertNotSame(timed, link());
        advance(1000);
        assertArrayEquals(packet(0), received());
    }

    @Test
    public void destroyUnregistersAndDropsLink() throws Exception {
        start("RTK-Remote", true);
        advance(1000);
        received();
        Object link = link();
        controller.destroy();
        assertClosed(link);
        assertFalse(SppDemoService.m_bIsStart);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("galrovel.com.sppdemo.requestsvr")).isEmpty());
        // A zero next task time means destroy left no delayed start or timer pending on the main
        // looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void destroyBeforeDelayedStartStartsNothing() {
        start("RTK-Remote", true);
        // Destroying before the one-second start must leave nothing to build a link later.
        controller.destroy();
        advance(1000);
        assertNull(link());
    }
}
