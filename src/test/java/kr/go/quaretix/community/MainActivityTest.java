/*
 * Drives MainActivity under Robolectric and checks how its WebView shell behaves: start-up work,
 * URL routing, SSL and JavaScript dialogs, bridge callbacks sent as javascript: URLs, file
 * choosing, downloads, the back key, photos, cleanup and saved state. Each test calls launch to
 * build a fresh activity. Results are read through shadows: the last URL the WebView loaded, the
 * next intent the application started, and the latest dialog or toast. Much of the app's work is
 * posted to the paused main looper, so lastUrl and clickAlert idle it before reading. Two shadows
 * and a ContentProvider replace platform pieces the tests need to control.
 */
package kr.go.quaretix.community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import kr.go.quaretix.community.config.ServerUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * The start page MainActivity loads; the link tests expect a retUrl query added to it.
	 */
	private static final String LOGIN = ServerUrls.baseUrl + "/loginMobile.do";

	private Application app;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
	}

	private MainActivity launch(Intent intent)
	{
		// setup() runs create, start, post-create, resume and visible, so start-up work is done on
		// return. It also replaces the controller, activity and webView fields the other helpers
		// read.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView1);
		return activity;
	}

	private MainActivity launch()
	{
		return launch(null);
	}

	private String lastUrl()
	{
		// Idles first, so loads posted to the main looper have happened before the URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	private Intent nextStarted()
	{
		// Pops one intent from the application's started-activity queue. Several tests call it
		// once just to discard the StartActivity intent that launch leaves behind.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Runs the action with System.exit refused, and expects it to try to exit. */
	private static void refusingExit(Runnable action)
	{
		// checkPermission is opened up so that installing this manager and every other check pass;
		// only exit is refused.
		SecurityManager refuseExit = new SecurityManager()
		{
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		};
		System.setSecurityManager(refuseExit);
		try
		{
			// System.exit inside the action throws SecurityException here, which skips fail and is
			// caught below.
			action.run();
			fail("did not exit");
		}
		catch (SecurityException expected)
		{
		}
		finally
		{
			// Removed in finally, so no later test runs under the refusing manager.
			System.setSecurityManager(null);
		}
	}

	/**
	 * Writes a blank JPEG of the given size and, for a non-zero orientation, an EXIF orientation
	 * tag. Rotation handling can then be checked by the output's width and height.
	 */
	private static File jpeg(File file, int width, int height, int orientation) throws IOException
	{
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		if (orientation != 0)
		{
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
			exif.saveAttributes();
		}
		return file;
	}

	/** Decodes the image that photo_callback was given. */
	private Bitmap photoSent()
	{
		String url = lastUrl();
		assertTrue(url, url.startsWith("javascript:photo_callback('"));
		// Cuts the prefix and the closing "');" (three characters), leaving the Base64 JPEG the
		// activity sent.
		byte[] jpeg = Base64.decode(url.substring("javascript:photo_callback('".length(), url.length() - 3), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	private void clickAlert(int button)
	{
		// Clicks a button of the most recent AlertDialog, then idles so the work its listener
		// posted runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Loads the page as the WebView does when the page navigates. */
	private void visit(String url)
	{
		// Passes the URL through the app's routing and records it in the shadow history, so the
		// back-key handling finds pages to go back to.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		shadowOf(webView).pushEntryToHistory(url);
	}

	private TextView dialogView(int id)
	{
		// Looks the id up in the latest Dialog, which is the CustomDialog for page and bridge
		// dialogs; the result is null when that dialog's layout lacks the view.
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	/** Records whether the app turned on WebView debugging. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView
	{
		/**
		 * Static and null until the app calls setWebContentsDebuggingEnabled, so it keeps the last
		 * value across tests in one run.
		 */
		static Boolean debugging;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled)
		{
			debugging = enabled;
		}
	}

	@Test
	@Config(shadows = RecordingWebView.class)
	public void launchStartsStartScreenResetsBadgeAndLoadsLogin()
	{
		// A stale badge count of 5 and a posted notification let the test see launch clear both.
		app.getSharedPreferences("badgeCount", Context.MODE_PRIVATE).edit().putInt("badgeCount", 5).commit();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		notifications.notify(7, new Notification.Builder(app, "push").setSmallIcon(R.drawable.notify_icon_1).build());
		launch();
		// Launch cancels the notification shown before it, the one with id 7.
		assertEquals(0, shadowOf(notifications).size());
		Intent started = nextStarted();
		assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
		// The stored badge count is reset to 0; -1 would mean the key had been removed instead.
		assertEquals(0, app.getSharedPreferences("badgeCount", Context.MODE_PRIVATE).getInt("badgeCount", -1));
		assertEquals(LOGIN, lastUrl());
		// A device without test-keys gets no root warning dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Boolean.FALSE, RecordingWebView.debugging); // a release build

		// Built from the StartActivity intent recorded at launch, as the system would build it.
		StartActivity start = Robolectric.buildActivity(StartActivity.class, started).setup().get();
		assertFalse(start.isFinishing());
		// Three seconds covers StartActivity's 1.5-second delayed finish.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertTrue(start.isFinishing());
	}

	@Test
	public void rootedDeviceWarnsAndConfirmExits()
	{
		// A test-keys tag is the only device change this test makes before expecting the warning.
		ShadowBuild.setTags("release-keys,test-keys");
		launch();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("경고", shadowOf(warning).getTitle().toString());
		// The positive button must reach System.exit, which refusingExit refuses, and must also
		// finish the activity.
		refusingExit(() -> {
			warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		});
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linkExtraOpensLoginWithReturnUrlAtLaunchAndOnNewIntent() throws Exception
	{
		String link = ServerUrls.baseUrl + "/board/view.do?id=7&x=가";
		// The link is encoded whole as UTF-8, so '?', '&', '=' and the Korean character arrive
		// escaped inside retUrl.
		String expected = LOGIN + "?retUrl=" + URLEncoder.encode(link, "utf-8");
		launch(new Intent(app, MainActivity.class).putExtra("link", link));
		assertEquals(expected, lastUrl());

		launch();
		// newIntent delivers the link to the running activity, which must load the same login URL
		// as a cold start.
		controller.newIntent(new Intent(app, MainActivity.class).putExtra("link", link));
		assertEquals(expected, lastUrl());
	}

	@Test
	public void linksGoToTheirAppsAndOnlyPortalPagesLoadInTheWebView()
	{
		launch();
		nextStarted();
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// With checkActivities on, starting an intent that no activity matches throws, so only the
		// market link registered here can start. The intent: URL's own target has no handler, and
		// the result is the store page for its package.
		ComponentName market = new ComponentName("com.android.vending", "com.android.vending.Details");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(market);
		IntentFilter marketLinks = new IntentFilter(Intent.ACTION_VIEW);
		marketLinks.addCategory(Intent.CATEGORY_DEFAULT);
		marketLinks.addDataScheme("market");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(market, marketLinks);
		shadowOf(app).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
		assertEquals("market://details?id=com.example.scanner", nextStarted().getDataString());
		// Turned off again, so the tel, sms and browser intents below need no registered handlers.
		shadowOf(app).checkActivities(false);

		// Phone links open with ACTION_VIEW, and the number is kept unchanged.
		client.shouldOverrideUrlLoading(webView, "tel:0221001234");
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:0221001234", dial.getDataString());
		client.shouldOverrideUrlLoading(webView, "sms:01012345678");
		assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
		// Pages under ServerUrls.baseUrl load in the WebView and start no other activity.
		client.shouldOverrideUrlLoading(webView, ServerUrls.baseUrl + "/board/list.do");
		assertEquals(ServerUrls.baseUrl + "/board/list.do", lastUrl());
		assertNull(nextStarted());

		// Any other host goes to an outside viewer, and the WebView stays on the previous page.
		client.shouldOverrideUrlLoading(webView, "https://news.example.org/story");
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://news.example.org/story", browser.getDataString());
		assertEquals(ServerUrls.baseUrl + "/board/list.do", lastUrl());
	}

	/**
	 * Records which of proceed or cancel the app called; answer stays null if neither was called.
	 */
	static class RecordingSslHandler extends SslErrorHandler
	{
		String answer;
		@Override public void proceed() { answer = "proceed"; }
		@Override public void cancel() { answer = "cancel"; }
	}

	@Test
	public void badCertificateIsRefusedWhateverTheAnswer()
	{
		launch();
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// Each of the three ways out of the SSL question (positive, negative and the back key) is
		// checked to end in cancel. The error argument is null.
		RecordingSslHandler yes = new RecordingSslHandler();
		client.onReceivedSslError(webView, yes, null);
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals("cancel", yes.answer);

		RecordingSslHandler no = new RecordingSslHandler();
		client.onReceivedSslError(webView, no, null);
		clickAlert(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("cancel", no.answer);

		RecordingSslHandler back = new RecordingSslHandler();
		client.onReceivedSslError(webView, back, null);
		AlertDialog asking = ShadowAlertDialog.getLatestAlertDialog();
		// A back key on the dialog takes its cancel path, which must both cancel the handler and
		// close the dialog.
		asking.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("cancel", back.answer);
		assertFalse(asking.isShowing());
	}

	@Test
	public void pageAlertAndConfirmShowCustomDialogs()
	{
		launch();
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		AtomicReference<Boolean> answer = new AtomicReference<>();
		// The receiver sees confirmed results; the cancelled result is checked through its shadow
		// instead.
		JsResult.ResultReceiver receiver = result -> answer.set(result.getResult());
		JsResult cancelled = new JsResult(receiver);

		// onJsAlert returns true, so the WebView shows no dialog of its own. The app's dialog has
		// one button and no dialog_left_btn.
		assertTrue(chrome.onJsAlert(webView, LOGIN, "저장되었습니다.", new JsResult(receiver)));
		assertEquals("저장되었습니다.", dialogView(R.id.dialog_text).getText().toString());
		assertNull(dialogView(R.id.dialog_left_btn));
		dialogView(R.id.dialog_right_btn).performClick();
		assertTrue(answer.get());

		chrome.onJsConfirm(webView, LOGIN, "삭제할까요?", cancelled);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The left button cancels the JsResult and dismisses the dialog; the right one confirms
		// it.
		dialogView(R.id.dialog_left_btn).performClick();
		assertTrue(shadowOf(cancelled).wasCancelled());
		assertFalse(confirm.isShowing());
		answer.set(null);
		chrome.onJsConfirm(webView, LOGIN, "삭제할까요?", new JsResult(receiver));
		dialogView(R.id.dialog_right_btn).performClick();
		assertTrue(answer.get());
	}

	@Test
	public void bridgeDialogsCallThePageBack()
	{
		launch();
		// alertDialogNFC's single button only has to close the dialog.
		activity.alertDialogNFC("태그를 읽었습니다.");
		assertEquals("태그를 읽었습니다.", dialogView(R.id.dialog_text).getText().toString());
		dialogView(R.id.dialog_right_btn).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		activity.confirmDialogNFC("등록할까요?");
		dialogView(R.id.dialog_right_btn).performClick();
		assertEquals("javascript:confirm_callback();", lastUrl());

		activity.confirmDialogNFCComment("댓글을 등록할까요?");
		dialogView(R.id.dialog_left_btn).performClick();
		// Cancelling the comment dialog must load nothing new, so the last URL is still the
		// earlier confirm_callback.
		assertEquals("javascript:confirm_callback();", lastUrl());
		activity.confirmDialogNFCComment("댓글을 등록할까요?");
		dialogView(R.id.dialog_right_btn).performClick();
		assertEquals("javascript:confirm_callback_comment();", lastUrl());
	}

	/** The WebView provider's part: the picked file of a file chooser's result. */
	@Implements(WebChromeClient.FileChooserParams.class)
	public static class ShadowFileChooserParams
	{
		@Implementation
		protected static Uri[] parseResult(int resultCode, Intent data)
		{
			// Answers one URI only for RESULT_OK with a data URI, and null otherwise, which is
			// what the cancel case expects.
			return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
		}
	}

	@Test
	@Config(shadows = ShadowFileChooserParams.class)
	public void fileInputReturnsThePickedFileOrNull()
	{
		launch();
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		// Starts as an empty array, so a null afterwards shows the callback was really called.
		AtomicReference<Uri[]> picked = new AtomicReference<>(new Uri[0]);
		ValueCallback<Uri[]> callback = picked::set;

		// Params are null, so the app builds its own chooser around an ACTION_GET_CONTENT intent.
		chrome.onShowFileChooser(webView, callback, null);
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
		Uri file = Uri.parse("content://downloads/doc/12");
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
		assertArrayEquals(new Uri[]{file}, picked.get());

		chrome.onShowFileChooser(webView, callback, null);
		chooser = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled pick must still call back, with null.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertNull(picked.get());
	}

	@Test
	public void downloadGoesToDownloadManagerOrAsksForStorage()
	{
		launch();
		// The filename comes from the percent-encoded Content-Disposition value, decoded as UTF-8.
		// It becomes both the request title and the file name under Download.
		shadowOf(webView).getDownloadListener().onDownloadStart(ServerUrls.baseUrl + "/file/down.do?id=3", "agent",
				"attachment; filename=\"%EB%B3%B4%EA%B3%A0%EC%84%9C.pdf\"", "application/pdf", 100);
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(manager).getRequestCount());
		assertEquals("보고서.pdf", shadowOf(shadowOf(manager).getRequest(0)).getTitle().toString());
		assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getDestination().getPath().endsWith("/Download/보고서.pdf"));
		assertEquals("첨부파일을 다운로드중입니다.", ShadowToast.getTextOfLatestToast());

		// This second download, an ftp URL with no Content-Disposition, ends with a request for
		// WRITE_EXTERNAL_STORAGE.
		shadowOf(webView).getDownloadListener().onDownloadStart("ftp://host/a.pdf", "agent", null, "application/pdf", 1);
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	private void pressBack()
	{
		// Both the down and the up event are sent, as a real key press delivers them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backGoesBackThenAsksTwiceBeforeExiting()
	{
		launch();
		visit(LOGIN);
		visit(ServerUrls.baseUrl + "/board/list.do");
		pressBack();
		// With two pages in history, the back key goes back once and shows no exit toast.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertNull(ShadowToast.getTextOfLatestToast());

		// With a child view in the WebView, back removes the child instead of finishing.
		webView.addView(new View(activity));
		pressBack();
		assertEquals(0, webView.getChildCount());
		assertFalse(activity.isFinishing());

		// A fresh activity has no history, so the first back shows the exit toast and only the
		// second back finishes.
		launch();
		pressBack();
		assertEquals("뒤로 버튼을 한번 더 누르시면 프로그램이 종료 됩니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		pressBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deviceFactsGoToThePage()
	{
		launch();
		activity.callAppVersion();
		assertEquals("javascript:appVersion_callback('1');", lastUrl());
		activity.callDeviceId();
		assertEquals("javascript:deviceId_callback('');", lastUrl());

		activity.callPhoneNum();
		// Without READ_PHONE_NUMBERS the page gets the text null, and the permission is requested.
		assertEquals("javascript:phoneNum_callback('null');", lastUrl());
		assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_NUMBERS},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// Once the permission is granted, the number is read from TelephonyManager's line-1
		// number.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setLine1Number("+821012345678");
		activity.callPhoneNum();
		// The +82 prefix is replaced by a leading 0: +821012345678 becomes 01012345678.
		assertEquals("javascript:phoneNum_callback('01012345678');", lastUrl());
		shadowOf(phone).setLine1Number(null); // a SIM that reports no number
		activity.callPhoneNum();
		assertEquals("javascript:phoneNum_callback('null');", lastUrl());
	}

	/** The device's gallery: one image, with its file path in _data unless withPath is false. */
	public static class Gallery extends ContentProvider
	{
		/**
		 * Static, so the test can set the image before Robolectric instantiates the provider.
		 */
		static File image;
		static boolean withPath = true;

		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			// Without a path the only column is _ID, so a lookup of the _data column finds
			// nothing.
			MatrixCursor cursor = new MatrixCursor(new String[]{withPath ? MediaStore.Images.Media.DATA : MediaStore.Images.Media._ID});
			cursor.addRow(new Object[]{withPath ? image.getPath() : 1});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
		{
			// The same file is opened whatever the URI, so both gallery cases decode the same
			// JPEG.
			return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void galleryImageIsScaledTurnedAndSent() throws Exception
	{
		// An 80x40 image tagged ROTATE_90 must come back as 10x20: scaled to a quarter, 20x10, and
		// then turned a quarter turn.
		Gallery.image = jpeg(new File(app.getCacheDir(), "pick.jpg"), 80, 40, ExifInterface.ORIENTATION_ROTATE_90);
		// Registers the provider under the media authority, so the picked content URI reaches it.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		launch();
		activity.callGallery();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Bitmap sent = photoSent();
		assertEquals(10, sent.getWidth());
		assertEquals(20, sent.getHeight());

		// as on recent Android versions, the content URI has no file-path column: sent unturned
		Gallery.withPath = false;
		try
		{
			shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://media/external/images/media/1")));
			// Only the scaling remains, so 80 wide becomes 20 wide.
			assertEquals(20, photoSent().getWidth());
		}
		finally
		{
			Gallery.withPath = true;
		}
	}

	@Test
	public void cameraPhotoIsSavedBehindTheProviderAndSent() throws Exception
	{
		launch();
		activity.callPhoto();
		assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		shadowOf(activity).getNextStartedActivityForResult(); // the permission request

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// as on a phone, the public folders lie in the external storage root
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// A camera activity for ACTION_IMAGE_CAPTURE is registered, so the app finds one to start.
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
		activity.callPhoto();

		ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output is a content URI under the app's provider authority, not a file path.
		assertEquals("kr.go.quaretix.community.provider", output.getAuthority());
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		// Starting the camera must already have created exactly one file in DCIM/Camera, with a
		// timestamped JPEG_ name.
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("JPEG_\\d{8}_\\d{6}_.*\\.jpg"));

		// The camera's work is imitated by writing a 40x80 unrotated JPEG into that file. It must
		// come back as 10x20, a quarter of its size.
		jpeg(files[0], 40, 80, 0);
		// The result data is null, so the app must find the photo through the file it created.
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
		Bitmap sent = photoSent();
		assertEquals(10, sent.getWidth());
		assertEquals(20, sent.getHeight());
	}

	@Test
	public void tokenGoesToThePageAndToTheViewer()
	{
		launch();
		activity.callToken();
		// The same token is expected in this callback and later as the viewer's FUNIQUE_ID.
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		assertEquals("javascript:token_callback('" + token + "');", lastUrl());

		nextStarted();
		// The name is percent-decoded as UTF-8, and the path is appended to baseUrl with https
		// turned into http. The extension and the token pass through as extras.
		activity.viewImage("%EA%B3%B5%EB%AC%B8.hwp", "/files/2026/doc.hwp", "hwp");
		Intent viewer = nextStarted();
		assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("공문.hwp", viewer.getStringExtra("FFILENAME"));
		assertEquals(ServerUrls.baseUrl.replace("https", "http") + "/files/2026/doc.hwp", viewer.getStringExtra("FFILEPATH"));
		assertEquals("hwp", viewer.getStringExtra("FEXT"));
		assertEquals("YOUR_SERVICE_ID", viewer.getStringExtra("FSERVICE_ID"));
		assertEquals(token, viewer.getStringExtra("FUNIQUE_ID"));
	}

	@Test
	public void otherAppStartsOrOpensItsMarketPage()
	{
		launch();
		nextStarted();
		// A launcher activity is registered for one package; the absent package has none, so its
		// store page opens instead.
		ComponentName other = new ComponentName("com.example.mail", "com.example.mail.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, main);
		activity.callNewAppRunOrMarketMove("com.example.mail");
		// An installed app is started through the component of its launch intent.
		assertEquals(other, nextStarted().getComponent());

		activity.callNewAppRunOrMarketMove("com.example.absent");
		assertEquals("market://details?id=com.example.absent", nextStarted().getDataString());
	}

	@Test
	public void newWindowsOpenInTheBrowserAndClosedOnesAreRemoved()
	{
		launch();
		nextStarted();
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		// A hit test on an anchor supplies the link URL, which goes to an outside viewer.
		// onCreateWindow still returns false, so no window is made.
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://news.example.org/story"));
		assertFalse(chrome.onCreateWindow(webView, false, true, null));
		assertEquals("https://news.example.org/story", nextStarted().getDataString());

		// a script's window.open, with no link under the finger
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		assertFalse(chrome.onCreateWindow(webView, false, false, null));
		assertNull(nextStarted());

		WebView child = new WebView(activity);
		webView.addView(child);
		// Closing a child window removes it from the main WebView.
		chrome.onCloseWindow(child);
		assertEquals(0, webView.getChildCount());
	}

	private File cacheFiles() throws IOException
	{
		File nested = new File(app.getCacheDir(), "web/page.html");
		nested.getParentFile().mkdirs();
		nested.createNewFile();
		// A nested cache file and a session cookie give the cleanup something to delete at both
		// levels.
		CookieManager.getInstance().setCookie(ServerUrls.baseUrl, "JSESSIONID=abc");
		return nested;
	}

	@Test
	public void exitAndDestroyDeleteCacheAndSessionCookie() throws Exception
	{
		launch();
		File cached = cacheFiles();
		// Cleanup has to come before System.exit: the refused exit throws, so anything after it in
		// appExit never runs here.
		refusingExit(activity::appExit);
		assertFalse(cached.exists());
		assertNull(CookieManager.getInstance().getCookie(ServerUrls.baseUrl));
		assertTrue(activity.isFinishing());

		launch();
		cached = cacheFiles();
		// Destroying the activity without appExit must also delete the cache.
		controller.pause().stop().destroy();
		assertFalse(cached.exists());
	}

	@Test
	public void refusedPermissionToasts()
	{
		launch();
		// One denied result among three grants is enough for the refusal toast; -1 is
		// PERMISSION_DENIED.
		activity.onRequestPermissionsResult(0, new String[]{"a", "b", "c"}, new int[]{0, -1, 0});
		assertEquals("퍼미션이 거부되었습니다. 앱을 재실행 후 사용권한을 허용해주세요.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webViewStateIsSavedAndRestored()
	{
		launch();
		String page = ServerUrls.baseUrl + "/board/list.do";
		visit(page);
		Bundle state = new Bundle();
		// saveInstanceState must store the WebView's state, so a new activity set up with it
		// reopens the same page.
		controller.saveInstanceState(state);

		controller = Robolectric.buildActivity(MainActivity.class).setup(state);
		WebView restored = controller.get().findViewById(R.id.webView1);
		assertEquals(page, restored.getUrl());
	}

	@Test
	public void customDialogLayoutFollowsItsType()
	{
		launch();
		View.OnClickListener none = v -> { };
		CustomDialog two = new CustomDialog(activity, "제목", "내용", "취소", none, "확인", none);
		two.show();
		assertEquals("취소", ((TextView) two.findViewById(R.id.dialog_left_btn)).getText().toString());
		assertEquals("확인", ((TextView) two.findViewById(R.id.dialog_right_btn)).getText().toString());

		// Type 1 gives a one-button layout with text, and type 3 gives a layout without
		// dialog_text.
		CustomDialog one = new CustomDialog(activity, "제목", "내용", "확인", none, 1);
		one.show();
		assertNull(one.findViewById(R.id.dialog_left_btn));
		assertEquals("내용", ((TextView) one.findViewById(R.id.dialog_text)).getText().toString());

		CustomDialog empty = new CustomDialog(activity, "제목", "내용", "확인", none, 3);
		empty.show();
		assertNull(empty.findViewById(R.id.dialog_text));
	}

	@Test
	public void exifRotationIsReadForEachOrientation() throws Exception
	{
		int[][] cases = {{ExifInterface.ORIENTATION_ROTATE_90, 90}, {ExifInterface.ORIENTATION_ROTATE_180, 180},
				{ExifInterface.ORIENTATION_ROTATE_270, 270}, {0, 0}, {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 0}};
		for (int[] c : cases)
		{
			File image = jpeg(new File(app.getCacheDir(), "exif" + c[0] + ".jpg"), 8, 8, c[0]);
			// getExifRotation maps the EXIF orientation tag to degrees for the rotation step.
			assertEquals(c[1], MainActivity.getExifRotation(image.getPath()));
		}
		assertEquals(0, MainActivity.getExifRotation(new File(app.getCacheDir(), "missing.jpg").getPath()));
	}
}
