package kr.go.quaretix.community;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import kr.go.quaretix.community.config.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void launchStartsStartScreenAndLoadsLogin()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
		WebView webView = activity.findViewById(R.id.webView1);
		assertEquals(ServerUrls.baseUrl + "/loginMobile.do", shadowOf(webView).getLastLoadedUrl());
	}
}
