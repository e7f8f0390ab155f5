package galrovel.com.sppdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.PipedInputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in Robolectric as a phone would: opens the launcher activity, creates the service
 * that it asks for, with one headset connected whose name and address come from the system
 * properties rtk.name and rtk.address, and prints the screen and the bytes the device receives.
 */
@RunWith(RobolectricTestRunner.class)
public class SppDemoStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(System.getProperty("rtk.address"));
        shadowOf(headset).setName(System.getProperty("rtk.name"));
        shadowOf(headsetProfile()).addConnectedDevice(headset);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        Intent started = shadowOf(activity).getNextStartedService();
        Service service = Robolectric.buildService(
                Class.forName(app.getPackageManager().resolveService(started, 0).serviceInfo.name).asSubclass(Service.class),
                started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Screen: " + activity.getTitle());
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.textView1).getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            System.out.println("  [" + ((TextView) layout.getChildAt(i)).getText() + "]");
        }
        System.out.print("Device " + headset.getName() + " received:");
        for (byte b : received(service, 8)) {
            System.out.printf(" %02x", b);
        }
        System.out.println();
    }

    /** Turns Bluetooth on and hands out an empty headset profile proxy to whoever asks for one. */
    static BluetoothHeadset headsetProfile() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothHeadset profile = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, profile);
        return profile;
    }

    /** Waits for the service's link socket, if it has a link, then for the bytes that the device receives on it. */
    static byte[] received(Service service, int bytes) throws Exception {
        Object link = ReflectionHelpers.getField(service, "mConnectThread");
        BluetoothSocket socket = null;
        for (int i = 0; i < 100 && link != null && socket == null; i++, Thread.sleep(50)) {
            socket = ReflectionHelpers.getField(link, "mmSocket");
        }
        if (socket == null) {
            return new byte[0];
        }
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        for (int i = 0; i < 100 && sink.available() < bytes; i++) {
            Thread.sleep(50);
        }
        byte[] packet = new byte[sink.available()];
        sink.read(packet);
        return packet;
    }
}
