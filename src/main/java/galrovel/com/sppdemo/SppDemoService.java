/*
 * Keeps an RFCOMM serial link open to a connected Bluetooth headset whose name begins with "RTK-"
 * and pushes the screen size and pointer speed over it. onStartCommand requests the HEADSET
 * profile proxy. The proxy callback and headset broadcasts pick the device, and startSendTo
 * replaces mConnectThread and starts it one second later. While the headset stays connected,
 * SPPreconnect reruns startSendTo every 20 seconds, rebuilding the link each time. Configuration
 * changes, pointer_speed changes and each newly opened link call sendDeviceInfo, which writes an
 * 8-byte packet through the current ConnectThread.
 */
package galrovel.com.sppdemo;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class SppDemoService extends Service {
	
	private static final String TAG = "SppDemoService";
	
    private static final UUID SerialPortServiceClass_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Set in onCreate and cleared in onDestroy; MyReceiver reads it so it does not start a service
     * that is already running.
     */
    public static boolean m_bIsStart = false;
    /**
     * Built on the service's main thread, so the reconnect and delayed-start runnables run on the
     * same thread as the receivers and the proxy callback.
     */
    Handler m_Handler = new Handler();
    
    private ConnectThread mConnectThread;
    
	/**
	 * Channel that ConnectThread.run tries first; getInsecureSocket overwrites it with each
	 * channel it attempts.
	 */
	private int lastWorkablePort = 1 ;
	/**
	 * Assigned in onStartCommand and read by sendDeviceInfoTask to measure the display.
	 */
	WindowManager wm = null;
	public static final String PREF = "LAST_HFP";
	public static final String PREF_MAC = "MACADDRESS";
	
	/**
	 * Last headset device picked from the proxy or a broadcast; SPPreconnect and both request
	 * actions reuse it.
	 */
	private BluetoothDevice	bdEXTRA_DEVICE = null;
	private final int RECONNECT_DELAY= 1000*20;
	
	@Override
	public IBinder onBind(Intent intent) {
        return null;
	}
	
    BluetoothHeadset mBluetoothHeadset =null;
    final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
		
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
        	if (profile == BluetoothProfile.HEADSET)  {
        		Log.d(TAG, "onServiceConnected");
        		mBluetoothHeadset = (BluetoothHeadset) proxy;
        		
        		List<BluetoothDevice> listdevices = mBluetoothHeadset.getConnectedDevices();
        		// A device is picked only when exactly one headset is connected; with none or
        		// several, the service waits for a state-change broadcast instead.
        		if(listdevices.size() == 1) {
        			bdEXTRA_DEVICE =  listdevices.get(0);
        			if (mBluetoothHeadset.getConnectionState(bdEXTRA_DEVICE) == BluetoothProfile.STATE_CONNECTED) {
        				startSendTo(bdEXTRA_DEVICE);
        				// Removing the runnable before posting it keeps at most one SPPreconnect
        				// pending.
        				m_Handler.removeCallbacks(SPPreconnect);
        				m_Handler.postDelayed(SPPreconnect, RECONNECT_DELAY);
        			}
        		}
        	}
        }
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET)
                mBluetoothHeadset = null;
        }
    };
	
	@Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        m_bIsStart = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction("galrovel.com.sppdemo.requestsvr");
        
    	registerReceiver(mReceiver, filter);
    	
    	getContentResolver().registerContentObserver(Settings.System.getUriFor("pointer_speed"), true, mSpeedObserver);
    	
        if (mConnectThread != null) {
        	mConnectThread.cancel();
        	mConnectThread = null;
        }
       
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");

		if (mConnectThread == null) {
	        // The proxy is requested only while no connection thread exists. Its answer arrives
	        // later on mProfileListener, so mBluetoothHeadset stays null until then.
	        BluetoothAdapter.getDefaultAdapter().getProfileProxy(SppDemoService.this, mProfileListener, BluetoothProfile.HEADSET);
	        wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		}
	        
		return super.onStartCommand(intent, flags, startId);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action = "+action);
            
            if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            	// Any pending periodic reconnect is dropped first; the branches below re-arm it
            	// only when they start a connection.
            	m_Handler.removeCallbacks(SPPreconnect);
                Log.d(TAG, "BluetoothHeadset.EXTRA_STATE = "+intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1));
                
                // Broadcasts that arrive before the proxy callback do nothing beyond the removal
                // above.
                if(mBluetoothHeadset != null) {
                	
                	List<BluetoothDevice> listdevices = mBluetoothHeadset.getConnectedDevices();
            		if(listdevices.size() == 1) {
            			bdEXTRA_DEVICE =  listdevices.get(0);
                	Log.d(TAG, "mBluetoothHeadset.getConnectionState(bdEXTRA_DEVICE) = "+mBluetoothHeadset.getConnectionState(bdEXTRA_DEVICE));
                	
                	
                		if (mBluetoothHeadset.getConnectionState(bdEXTRA_DEVICE) == BluetoothProfile.STATE_CONNECTED) {
                			startSendTo(bdEXTRA_DEVICE);
                			m_Handler.postDelayed(SPPreconnect, RECONNECT_DELAY);
                		}
                	}
                	else {
                		// With zero or several connected devices, the broadcast decides. A
                		// CONNECTED state adopts the broadcast's device, while any other state
                		// cancels the link for the stored device, not the broadcast's.
                		if ( intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED) {
                			bdEXTRA_DEVICE = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                			startSendTo(bdEXTRA_DEVICE);
                			m_Handler.postDelayed(SPPreconnect, RECONNECT_DELAY);
                		}
                		else {
                			cancelSendTo(bdEXTRA_DEVICE);
                		}
                	}
                }
            } else if(Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                    Log.d(TAG, "    ACTION_CONFIGURATION_CHANGED ");
                    sendDeviceInfo();
            } else if(action.equals("galrovel.com.sppdemo.requestsvr")){
            	String strRequest = intent.getStringExtra("Request");
            	if(strRequest!=null){
	            	// CONNECT stops the link for the stored device and restarts the 20 s timer, so
	            	// SPPreconnect reopens the link on its next run if the headset still reports
	            	// connected.
	            	if(strRequest.equals("CONNECT")){
	            		Log.d("examplecowork","galrovel.com.sppdemo.requestsvr strRequest = CONNECT");
	            		cancelSendTo(bdEXTRA_DEVICE);
	            		
	            		m_Handler.removeCallbacks(SPPreconnect);
	    				m_Handler.postDelayed(SPPreconnect, RECONNECT_DELAY);
	            	}
	            	else if(strRequest.equals("DISCONNECT")){
	            		Log.d("examplecowork","galrovel.com.sppdemo.requestsvr strRequest = DISCONNECT");
	            		try {
							// Blocks the receiver's thread for 500 ms before reopening the link
							// for the stored device.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	            		startSendTo(bdEXTRA_DEVICE);
	            		
	            		m_Handler.removeCallbacks(SPPreconnect);
	    				m_Handler.postDelayed(SPPreconnect, RECONNECT_DELAY);
	            	}
            	}else{
            		Log.e(TAG,"galrovel.com.sppdemo.requestsvr strRequest = null");
            	}
            }
            
        }
    };
    
    /**
     * Fires on changes to the system pointer_speed setting and, as registered in onCreate, to its
     * descendant URIs, so the new speed reaches the device.
     */
    private ContentObserver mSpeedObserver = new ContentObserver(new Handler()) {
		@Override
        public void onChange(boolean selfChange) {
			Log.d(TAG, "mSpeedObserver onChange");

			sendDeviceInfo();
		}
    };
    
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();

		// The receiver, the observer, the profile proxy and both pending runnables are released so
		// that nothing fires after the service is gone.
		unregisterReceiver(mReceiver);
		getContentResolver().unregisterContentObserver(mSpeedObserver);
		BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
		m_Handler.removeCallbacks(SPPreconnect);
		m_Handler.removeCallbacks(runDelayConnect);
		
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Cleared last so that MyReceiver can start the service again.
		m_bIsStart = false;
	}
	
	Runnable runDelayConnect = new Runnable() {
		public void run() {
			// Starts whichever thread is current when it fires. A Thread can be started only once,
			// so startSendTo, cancelSendTo and onDestroy remove any pending post before replacing
			// or cancelling it.
			mConnectThread.start();
		}
	};
	
    Runnable SPPreconnect = new Runnable() {
		public void run() {
			
			// The link is rebuilt only while the proxy exists and reports the stored device as
			// connected. Either way the next run is scheduled 20 s later, so the timer keeps going
			// until something removes it.
			if (mBluetoothHeadset != null && mBluetoothHeadset.getConnectionState(bdEXTRA_DEVICE) == BluetoothProfile.STATE_CONNECTED){
				startSendTo(bdEXTRA_DEVICE);
			}
			m_Handler.removeCallbacks(SPPreconnect);
			m_Handler.postDelayed(SPPreconnect, RECONNECT_DELAY);
		}
	};

    private void startSendTo(BluetoothDevice bdEXTRA_DEVICE) {
    	// Null devices are rejected, as are devices with no name or a name not starting with
    	// "RTK-"; in those cases any current thread is left untouched.
    	if (bdEXTRA_DEVICE == null) {
    		Log.e(TAG, "startSendTo bdEXTRA_DEVICE == null");
    		return;
    	}
    	
    	Log.d(TAG, "startSendTo");
    	
    	String strEXTRA_DEVICE_Name = bdEXTRA_DEVICE.getName();
    	if (strEXTRA_DEVICE_Name != null)
    	{
    		if(strEXTRA_DEVICE_Name.startsWith("RTK-")) {
				
				SharedPreferences sp = getSharedPreferences(PREF, Context.MODE_PRIVATE);
				String strlastMacAddress = null;

				if (sp.contains(PREF_MAC)) {
					strlastMacAddress = sp.getString(PREF_MAC, null);
				}

				String strCurMacAddress = bdEXTRA_DEVICE.getAddress();
				
				if (strCurMacAddress != null) {

					// The address is written only when it differs from the stored one, so the
					// preference holds the last RTK device seen.
					if (strlastMacAddress == null ||!strCurMacAddress.equals(strlastMacAddress)) {
						
						sp.edit().putString(PREF_MAC, strCurMacAddress).commit();
					} 
					
				}

				// cancel returns only after the old thread has closed its socket, so the new
				// thread is built after that.
				if (mConnectThread != null) {
					mConnectThread.cancel();
					mConnectThread = null;
				}

				mConnectThread = new ConnectThread(bdEXTRA_DEVICE);
				// The thread is not started here; runDelayConnect starts it one second later.
				m_Handler.removeCallbacks(runDelayConnect);
				m_Handler.postDelayed(runDelayConnect, 1000);
			}
    	}
    }
    
    private void cancelSendTo(BluetoothDevice bdEXTRA_DEVICE) {
    	Log.d(TAG, "cancelSendTo");
    	// Only a thread built for the same device is stopped; a null or different device leaves
    	// the link open. The pending delayed start is removed first, so a thread that never ran is
    	// not started later.
    	if (mConnectThread != null ) {
    		
    		if (bdEXTRA_DEVICE != null)
    		{
    			if (mConnectThread.isSameDevice(bdEXTRA_DEVICE) == true) {
    				m_Handler.removeCallbacks(runDelayConnect);
    				mConnectThread.cancel();
    				mConnectThread = null;
    			}
    		}
    	}
    }
	
	/**
	 * Each instance owns one RFCOMM socket. run opens it, sends the device info once, holds it
	 * open until cancel sets bCancel, then closes it. mmOutStream acts as the handshake: it is
	 * non-null while the link is open and set back to null after closing, which is what cancel
	 * waits for and what write checks.
	 */
	private class ConnectThread extends Thread {
		private BluetoothSocket mmSocket = null;
		private volatile OutputStream mmOutStream = null;
		private InputStream mmInputStream = null;
		
		BluetoothDevice mBdDevice = null;
		private volatile boolean bCancel = false;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device) {
			Log.d(TAG, "New ConnectThread");

			mmDevice = device;
			// The device is looked up again by address through the default adapter; sockets are
			// opened on this copy, while isSameDevice compares against the device passed in.
			mBdDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress());

			if (mBdDevice == null) {
				Log.e(TAG, "Failed to get mBdDevice");
			}
		}

		public void run() {
			// Tries the last attempted channel first, then the loop below, whose bounds make it
			// try channel 1 only.
			mmSocket = getInsecureSocket(mBdDevice, lastWorkablePort);
			if (mmSocket == null) {
				for (int port = 1; port <= 1 ; port++) {
						if (mmSocket != null)
							break;
						mmSocket = getInsecureSocket(mBdDevice, port);
						if (mmSocket != null) {
							Log.d(TAG, "getInsecureSocket mmSocket = "+ mmSocket + " at port " + port);
							break;
						}
					}
				}

			// With no socket the thread ends with mmOutStream still null, so a later cancel
			// returns at once.
			if (mmSocket == null) {
				return;
			}

			try {
				mmOutStream = mmSocket.getOutputStream();
				mmInputStream = mmSocket.getInputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
				e.printStackTrace();
			}

			// The task writes through mConnectThread, which is this thread unless startSendTo has
			// replaced it since.
			sendDeviceInfo();
			
			// Polls every 500 ms, keeping the socket open with nothing read from it until cancel
			// sets bCancel.
			while (bCancel != true) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			try {
				mmOutStream.flush();
				mmOutStream.close();
				mmInputStream.close();
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
			// Cleared only after the socket is closed, which releases the wait loop in cancel.
			mmOutStream = null;
		}

		public void cancel() {
			bCancel = true;
			
			// Waits in 50 ms steps on the caller's thread, the main thread for every call shown.
			// The wait can last up to one 500 ms poll of run plus the close time.
			while (mmOutStream != null) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public boolean isSameDevice(BluetoothDevice device) {
			return device.equals(mmDevice);
		}

		public void write(byte[] pb) {
			Log.d(TAG, "ConnectThread write");
			// Before the socket opens or after it closes, writes are skipped without notice;
			// IOExceptions are only printed.
			if (mmOutStream != null) {
				try {
					Log.d(TAG, "ConnectThread mmOutStream.write(pb)");
					mmOutStream.write(pb);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private int getSpeed(int defaultValue) {
	    int speed = defaultValue;
	    // Falls back to defaultValue when the setting does not exist.
	    try {
	        speed = Settings.System.getInt(getContentResolver(), "pointer_speed");
	    } catch(Settings.SettingNotFoundException snfe) { }
	    return speed;
	}
	
	/**
	 * Opens an insecure RFCOMM socket on the given channel through the hidden
	 * createInsecureRfcommSocket method, reached by reflection. When that call fails null is
	 * returned; on connect failure the socket is closed and null returned.
	 */
	BluetoothSocket getInsecureSocket(BluetoothDevice bd, int port) {
		BluetoothSocket s = null;
		Log.d(TAG,"getInsecureSocket port = "+port);

		try {
			Method m = bd.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
			s = (BluetoothSocket) m.invoke(bd, port);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		if (s == null) {
			return null;
		}

		try {
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			s.connect();
		} catch (IOException connectException) {
			// Unable to connect; close the socket and get out
			connectException.printStackTrace();
			try {
				s.close();
			} catch (IOException closeException) {
				Log.e(TAG, "unable to close() socket during connection failure", closeException);
			}
			s = null;
		}

		// Also reached after a failed connect, so the next ConnectThread starts from this channel
		// either way.
		lastWorkablePort = port;
		return s;
	}
	
	/**
	 * Takes the same steps as getInsecureSocket but through createRfcommSocket, without cancelling
	 * discovery and without updating lastWorkablePort.
	 */
	BluetoothSocket getNormalSocket(BluetoothDevice bd, int port) {
		BluetoothSocket s = null;
		Log.d(TAG,"getNormalSocket portt = "+port);

		try {
			Method m = bd.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
			s = (BluetoothSocket) m.invoke(bd, port);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		if (s == null) {
			return null;
		}

		try {
			s.connect();
		} catch (IOException connectException) {
			// Unable to connect; close the socket and get out
			connectException.printStackTrace();
			try {
				s.close();
			} catch (IOException closeException) {
				Log.e(TAG, "unable to close() socket during connection failure", closeException);
			}
			s = null;
		}

		return s;
	}
	

	private WindowManager getWindowManager() {
		return (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	}
	private void sendDeviceInfo() {
		// Each call builds a new task because an AsyncTask instance can be executed only once; the
		// string argument is ignored.
		new sendDeviceInfoTask().execute("");
	}
	
	private class sendDeviceInfoTask extends AsyncTask<String, Integer, Long> {
		protected Long doInBackground(String... params) {

			DisplayMetrics displayMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(displayMetrics);
			int scrWidth = displayMetrics.widthPixels;
			int scrHeight = displayMetrics.heightPixels;
			int iPointerSpeed = getSpeed(0);
			
			Log.d(TAG, "sendDeviceInfo");
			Log.d(TAG, "scrWidth = "+scrWidth);
			Log.d(TAG, "scrHeight = "+scrHeight);
			Log.d(TAG, "getSpeed = "+iPointerSpeed);
    	
			// Packet layout: 'X', width low byte, width high byte, 'Y', height low byte, height
			// high byte, 'P', speed as one byte. For a 1080x2340 screen and speed -2 it is 58 38
			// 04 59 24 09 50 FE in hex. Dimensions above 65535 keep only their low 16 bits.
			byte[] pb = new byte[8];
			pb[0] = 'X';
			pb[1] = (byte) (0xFF & scrWidth);
			pb[2] = (byte) (0xFF & (scrWidth >> 8));
			pb[3] = 'Y';
			pb[4] = (byte) (0xFF & scrHeight);
			pb[5] = (byte) (0xFF & (scrHeight >> 8));
			pb[6] = 'P';
			pb[7] = (byte) iPointerSpeed;

			// Read into a local so that the main thread resetting mConnectThread to null cannot
			// take effect between the null check and the write.
			ConnectThread connectThread = mConnectThread;
			if (connectThread != null) {
				connectThread.write(pb);
			} else {
				Log.d(TAG, "mConnectThread == null");
			}

			return null;
		}
	}
}
