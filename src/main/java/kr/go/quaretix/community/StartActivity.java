/*
 * Inflates the start layout and posts a delayed finish to the creating thread's looper, so the
 * screen always closes itself.
 */
package kr.go.quaretix.community;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Start screen shown over MainActivity while it loads; it closes itself after a short delay.
 */
public class StartActivity extends Activity
{
	/**
	 * Delay in milliseconds; MainActivityTest idles three seconds and expects the screen to be
	 * finishing by then.
	 */
	private static final long SHOW_MILLIS = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				finish();
			}
		}, SHOW_MILLIS);
	}
}
