/*
 * Starts SppDemoService on boot or on a headset connection-state change, and only while the
 * service's static m_bIsStart flag shows it is not already running.
 */
package galrovel.com.sppdemo;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "sppdemoMyReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (SppDemoService.m_bIsStart == false) {
			String action = intent.getAction();
			Log.d(TAG, "action = " + action);
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)  ||
				BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action) ) {
				Intent i = new Intent("galrovel.com.sppdemo.SppDemoService");
				i.setPackage(context.getPackageName());
				// The broadcast's extras, such as the headset state and device, are copied onto
				// the start intent.
				i.putExtras(intent);
				context.startService(i);
			}
		}
	}
}
