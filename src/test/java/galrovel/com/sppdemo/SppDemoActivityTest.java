/*
 * Robolectric tests for the launcher screen: each test first opens the activity from the package's
 * launch intent, then checks the action bar and menu, the touch readout, the two buttons and the
 * manifest receiver that starts the service. Service starts are checked by action and package
 * through a shared helper. The receiver test sets the service's static start flag itself, because
 * that flag lives on across tests in the same process.
 */
package galrovel.com.sppdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SppDemoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SppDemoActivity activity;

    @Before
    public void openScreen() {
        // Resolving the launch intent proves the manifest names this activity as the launcher
        // before the screen is built with it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SppDemoActivity.class.getName(), launcher.getComponent().getClassName());
        activity = Robolectric.buildActivity(SppDemoActivity.class, launcher).setup().get();
    }

    /**
     * The service is started by action plus this app's package, not by class, so both parts are
     * checked.
     */
    private void assertServiceStarted(Intent started) {
        assertEquals("galrovel.com.sppdemo.SppDemoService", started.getAction());
        assertEquals(app.getPackageName(), started.getPackage());
    }

    @Test
    public void screenOpensBelowActionBarAndStartsService() {
        assertNotNull(activity.getActionBar());
        TextView info = activity.findViewById(R.id.textView1);
        // A throwaway popup menu stands in for the action bar menu; true means the activity asks
        // for its menu to be shown.
        assertTrue(activity.onCreateOptionsMenu(new PopupMenu(activity, info).getMenu()));
        assertServiceStarted(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void touchShowsPosition() {
        // A press at x 300, y 400 must be shown as float text, so the expected string carries
        // ".0".
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 400f, 0));
        assertEquals("X: 300.0, Y: 400.0", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void buttonsStartServiceAndSendResponseServer() {
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.textView1).getParent();
        // The start made during screen setup is cleared first, so the next assertion only sees a
        // start caused by the click.
        shadowOf(activity).clearStartedServices();
        // Children are found by position under the text view's parent: index 1 starts the service
        // and index 2 sends the responseServer broadcast.
        layout.getChildAt(1).performClick();
        assertServiceStarted(shadowOf(activity).getNextStartedService());

        layout.getChildAt(2).performClick();
        assertEquals("com.rtk.btnf23011.responseServer", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void receiverStartsServiceWithExtrasOnlyWhileStopped() {
        shadowOf(app).clearStartedServices();
        // The flag is static, so it is reset here to take the stopped branch.
        SppDemoService.m_bIsStart = false;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        // Broadcasts reach receivers only once the main looper runs, so it is drained before
        // starts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertServiceStarted(shadowOf(app).getNextStartedService());
        // The second start comes from the headset broadcast and must carry its connection state
        // on.
        Intent started = shadowOf(app).getNextStartedService();
        assertServiceStarted(started);
        assertEquals(BluetoothProfile.STATE_CONNECTED, started.getIntExtra(BluetoothProfile.EXTRA_STATE, -1));

        // With the flag set, the same boot broadcast must start nothing, so the queue stays empty.
        SppDemoService.m_bIsStart = true;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
