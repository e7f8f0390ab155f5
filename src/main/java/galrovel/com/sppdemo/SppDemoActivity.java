/*
 * Minimal screen that starts SppDemoService as soon as it is created. It offers two click
 * handlers, one starting the service again and one sending a broadcast, and shows the coordinates
 * of the touches it receives.
 */
package galrovel.com.sppdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class SppDemoActivity extends Activity {

    TextView m_tvInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spp_demo);
		// Starts the service at launch; TestClick never reads its View argument, so null is
		// accepted.
		TestClick(null);

        m_tvInfo = findViewById(R.id.textView1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.spp_demo, menu);
		return true;
	}
	
	public void TestClick(View v) {
		Intent intent = new Intent("galrovel.com.sppdemo.SppDemoService");
		intent.setPackage(getPackageName());
		startService(intent);
	}
	
	public void TestClick222(View v) {
		Intent intent = new Intent("com.rtk.btnf23011.responseServer");
		sendBroadcast(intent);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float fX = event.getX();
        float fY = event.getY();

        // Only touches that no child view consumed reach this method.
        m_tvInfo.setText("X: " + fX + ", Y: " + fY);

        return super.onTouchEvent(event);
    }
}
