/*
 * Builds MainActivity through its full setup and lets the main looper run two seconds of posted
 * work. It then prints the WebView's last loaded URL, plus any alert dialog message, custom dialog
 * text or toast it finds.
 */
package kr.go.quaretix.community;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Starts the app as a phone would (the manifest's launcher activity) under Robolectric and prints
 * what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	@Test
	public void launch()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Advances the paused main looper's clock, so delayed posts scheduled during setup run
		// before anything is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		WebView webView = activity.findViewById(R.id.webView1);
		System.out.println("[screen] WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
		if (ShadowAlertDialog.getLatestAlertDialog() != null)
			System.out.println("[screen] dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The custom dialog is reported only while it is showing and only if its layout has a
		// dialog_text view; a dialog type without one is skipped.
		if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_text) != null)
			System.out.println("[screen] dialog: " + ((TextView) dialog.findViewById(R.id.dialog_text)).getText());
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("[screen] toast: " + ShadowToast.getTextOfLatestToast());
	}
}
