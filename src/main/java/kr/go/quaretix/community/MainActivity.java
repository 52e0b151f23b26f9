/*
 * Hosts the portal's web pages in one WebView and connects them to device features. onCreate
 * launches StartActivity, resets the badge count and notifications, checks for root, and
 * configures the WebView. That setup adds a navigation client, a download listener and a chrome
 * client that shows page dialogs with CustomDialog and opens file pickers. It then loads the
 * mobile login URL built from an optional "link" extra. Page scripts call the @JavascriptInterface
 * methods, and answers go back as javascript: URLs posted through the shared handler. Request
 * codes 100, 200, 300 and 400 finish the camera, gallery and file-picker flows in
 * onActivityResult, while onKeyDown and onBackPressed share exit and lastBackPressTime to need a
 * double back press before quitting.
 */
package kr.go.quaretix.community;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import android.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.Task;

import com.google.firebase.messaging.FirebaseMessaging;
import kr.go.quaretix.community.config.ServerUrls;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

// 메인액티비티
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity
{
	/**
	 * Set to this in onCreate and null before it; used as the dialog owner and for package-name
	 * lookups.
	 */
	private Context context;
	private String latestVersion;
	/**
	 * Filled with versionName at the end of onCreate; showUpdateDialog compares it as a string.
	 */
	private String currentVersion;
	/**
	 * Pending file-picker answers that WebView waits on; onActivityResult delivers each one once
	 * and then clears the field so it is never answered twice.
	 */
	private ValueCallback<Uri> singleFileCallback;
	private ValueCallback<Uri[]> multiFileCallback;
	private VersionChecker versionChecker;
	/**
	 * Holds a "file:"-prefixed absolute path set by createImageFile; request 100 in
	 * onActivityResult prefers it over the returned intent's data.
	 */
	private String cameraImagePath;
	/**
	 * The most recently shown CustomDialog; click listeners read this field when clicked, so they
	 * dismiss whichever dialog is current at that moment.
	 */
	private CustomDialog dialog;
	private WebView webView;
	/**
	 * Created with the activity on the main thread, so posted Runnables run on the UI thread; the
	 * bridge methods are called on a WebView background thread and must post before touching
	 * webView.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays null until callToken succeeds; viewImage forwards it as FUNIQUE_ID.
	 */
	private String fcmToken = null;

	/**
	 * Armed by onKeyDown on top-level pages or when there is no history; onBackPressed does
	 * nothing while it is false.
	 */
	private boolean exit;

	/**
	 * Cancelled in onDestroy when non-null.
	 */
	AsyncTask<Void, Void, Void> backgroundTask;

	public MainActivity()
	{
		// 업데이트 확인 결과 처리
		new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				latestVersion = versionChecker.version;
				showUpdateDialog(latestVersion, currentVersion);
			}
		};
	}

	/**
	 * Decides per URL whether the WebView loads it, another app handles it, or the browser opens
	 * it.
	 */
	private class MainWebViewClient extends WebViewClient
	{
		// intent:, tel:, sms: 스킴 처리
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Intent intent = null;
			if (url.startsWith("intent:"))
			{
				final int customUrlEndIndex = url.indexOf("#Intent;");
				if (customUrlEndIndex < 0)
				{
					return false;
				}
				else
				{
					try
					{
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						if (intent != null)
						{
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							intent.setSelector(null);
							startActivity(intent);
						}
					}
					catch (ActivityNotFoundException e)
					{
						// intent is non-null here, because ActivityNotFoundException only comes
						// from startActivity after parseUri succeeded.
						final String packagename = intent.getPackage();
						if (packagename != null && !packagename.equals(""))
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
						}
					}
					catch (URISyntaxException e)
					{
						e.printStackTrace();
					}
				}

				// true is returned even when parsing failed, so the raw intent: URL is never
				// loaded as a page.
				return true;
			}
			else if (url.startsWith("tel:"))
			{
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
			else if (url.startsWith("sms:"))
			{
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			}
			else if (Uri.parse(ServerUrls.baseUrl).getHost().equals(Uri.parse(url).getHost()))
			{
				view.loadUrl(url);
				return true;
			}
			else
			{
				// 포털 밖의 페이지는 앱 기능(JS 객체)에 닿지 않도록 브라우저로 연다.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}

			// Reached for tel:, sms: and foreign hosts; true tells the WebView not to load the URL
			// itself.
			startActivity(intent);
			return true;
		}

		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler sslHandler, SslError error)
		{
			//안전하지 않는 SSL일 경우 응답함수
			//AlertDialog로 사용자에게 알리고, 어느 버튼이든 연결은 sslHandler.cancel(); 로 끊는다.
			final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this.context);
			builder.setMessage("SSL인증서가 안전하지 않습니다. 웹사이트 관리자에게 문의하세요.");

			builder.setPositiveButton("yes", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					sslHandler.cancel();
				}

			});
			builder.setNegativeButton("no", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					sslHandler.cancel();
				}

			});
			// The back key is acted on only at ACTION_UP; returning true consumes it, and other
			// keys fall through to the dialog.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
					{
						sslHandler.cancel();
						dialog.dismiss();
						return true;
					}

					return false;
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(final int requestCode, final int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// Only RESULT_OK and RESULT_CANCELED are handled; any other result code leaves pending
		// callbacks untouched.
		if (resultCode == RESULT_OK)
		{
			// Camera result: the file written by createImageFile is used when cameraImagePath is
			// set; otherwise the returned intent's data is used and its path is resolved through
			// the media store.
			if (requestCode == 100)
			{ // 카메라 촬영

				Uri results;
				String picPath;
				if (cameraImagePath != null)
				{
					results = Uri.parse(cameraImagePath);
					// For example, "file:/storage/.../DCIM/Camera/JPEG_x.jpg" becomes
					// "/storage/.../DCIM/Camera/JPEG_x.jpg" for ExifInterface, while results keeps
					// the file: URI for the content resolver.
					picPath = cameraImagePath.replaceAll("file:", ""); //file:를 붙였으므로 지워준다.
				}
				else
				{
					results = intent.getData();
					picPath = getRealPathFromUri(intent.getData());
				}
				callbackPhoto(results, picPath);
			}
			else if (requestCode == 200)
			{ // 앨범선택
				// Gallery result: the image is decoded at inSampleSize 4, so each side is
				// quartered (4000x3000 becomes 1000x750). It is then rotated by EXIF, re-encoded
				// as JPEG at quality 100, and Base64'd with newlines removed so it fits in one
				// single-quoted JS string. Any failure is only logged, and the page gets no
				// callback.
				try
				{
					AssetFileDescriptor asset = super.getContentResolver().openAssetFileDescriptor(intent.getData(), "r");
					BitmapFactory.Options bmoptions = new BitmapFactory.Options();

					bmoptions.inSampleSize = 4;
					Bitmap bitmap = BitmapFactory.decodeFileDescriptor(asset.getFileDescriptor(), null, bmoptions);
					asset.close();
					String picPath = getRealPathFromUri(intent.getData()); // path 경로
					// getRealPathFromUri gives null when the provider has no file-path column; the
					// image is then left unrotated.
					int exifDegree = picPath == null ? 0 : getExifRotation(picPath);
					bitmap = rotateBitmap(bitmap, exifDegree);
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
					byte[] byteArray = byteArrayOutputStream.toByteArray();
					String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT).replaceAll("\n", "");
					callback(encodedImage);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// 단일 파일 선택 콜백 처리
			else if (requestCode == 300)
			{
				// Single-file picker result; null is sent when no intent came back.
				if (singleFileCallback == null)
				{
					return;
				}
				Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();

				singleFileCallback.onReceiveValue(result);
				singleFileCallback = null;
			}
			// 5.0+ 파일 관리자 실행에 대한 콜백 처리
			else if (requestCode == 400)
			{
				if (multiFileCallback == null)
				{
					return;
				}
				// parseResult turns the returned intent into a Uri array; the field is cleared so
				// the next onShowFileChooser starts fresh.
				multiFileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
				multiFileCallback = null;
			}
		}
		else if (resultCode == RESULT_CANCELED)
		{
			// 단일 파일 선택 콜백 처리
			if (requestCode == 300)
			{
				singleFileCallback.onReceiveValue(null);
				singleFileCallback = null;
			}
			// 5.0+ 파일 관리자 실행에 대한 콜백 처리
			else if (requestCode == 400)
			{
				multiFileCallback.onReceiveValue(null);
				multiFileCallback = null;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		long tempTime = System.currentTimeMillis();   // 종료를 위한 System Time 변수 선언  
		long intervalTime = tempTime - lastBackPressTime; // 현재 시간에서 백키 눌렀을때 저장된 시간을 빼서 저장  

		// Timing example: last=0, press at t=5000 gives interval 5000, so the toast shows and last
		// becomes 5000. A press at t=5600 gives 600, so the app quits. A press at t=6200 gives
		// 1200, so the toast shows again. exit is reset after the toast, so the quitting press
		// also needs onKeyDown to arm it again.
		if (exit)
		{
			// 첫번째에 클릭했을 때 안내 메시지를 띄운다.  
			if (intervalTime > 1000)
			{
				Toast.makeText(getBaseContext(), "뒤로 버튼을 한번 더 누르시면 프로그램이 종료 됩니다.", Toast.LENGTH_LONG).show();
				lastBackPressTime = tempTime;
				exit = false;
			}
			else
			{
				// 두번째로 클릭했을 때 종료한다.  
				webView.clearCache(true);
				super.onBackPressed();
				ActivityCompat.finishAffinity(this);
			}
		}
	}

	/**
	 * Starts at 0, so the first press always has a large interval and shows the toast.
	 */
	private long lastBackPressTime;

	/**
	 * A null or empty link gives the bare login URL; otherwise the link is URL-encoded as retUrl,
	 * so "/board/view.do?id=3" becomes "?retUrl=%2Fboard%2Fview.do%3Fid%3D3".
	 */
	private String buildLoginUrl(final String link)
	{
		System.out.println("link : " + link);
		final String LOGIN_BASE_URL = ServerUrls.baseUrl + "/loginMobile.do";
		String openURL = LOGIN_BASE_URL;
		try
		{
			if (link != null && !link.equals(""))
				openURL = LOGIN_BASE_URL + "?retUrl=" + URLEncoder.encode(link, "utf-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		System.out.println("openURL : " + openURL);
		return openURL;
	}

	private void showUpdateDialog(final String latestVer, final String currentVer)
	{

		// Nothing is shown for a null or empty latest version. Versions compare as strings
		// character by character, so "1.2.0" against "1.3.0" shows the dialog. The dialog cannot
		// be cancelled; its only button finishes this activity and opens the store page for this
		// package.
		if (latestVer != null && !latestVer.equals(""))
		{
			if (currentVer.compareTo(latestVer) < 0)
			{
				final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				alert.setCancelable(false);
				alert.setPositiveButton("확인", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						MainActivity.this.finish();
						final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						MainActivity.this.startActivity(intent);
					}
				});
				alert.setMessage("최신버전의 앱이 등록되었습니다. 업데이트를 위해 마켓으로 이동합니다.");
				alert.show();
			}
		}
	}

	/*
	업데이트 버전 체크
	*/
	class VersionChecker extends Thread
	{
		private String version;
	}

	// getExifRotation 와 rotateBitmap 함수는 비트맵 이미지 회전시키기 위한 함수임.
	public static synchronized int getExifRotation(final String imgPath)
	{
		// An unreadable file, a missing tag (read as -1), or any value other than the three
		// rotations (for example flips or normal) gives 0.
		ExifInterface exif;
		try
		{
			exif = new ExifInterface(imgPath);
		}
		catch (final IOException e)
		{
			Log.e("ERROR", "cannot read exif");
			e.printStackTrace();
			exif = null;
		}

		if (exif != null)
		{
			final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

			if (orientation != -1)
			{
				// We only recognize a subset of orientation tag values.
				switch (orientation)
				{
					case ExifInterface.ORIENTATION_ROTATE_90:
						return 90;

					case ExifInterface.ORIENTATION_ROTATE_180:
						return 180;

					case ExifInterface.ORIENTATION_ROTATE_270:
						return 270;
				}
			}
		}
		return 0;
	}

	public static synchronized Bitmap rotateBitmap(Bitmap bitmap, final int degrees)
	{
		// Rotation is about the image centre with filtering on. When createBitmap returns a new
		// bitmap the input is recycled, so callers must use only the returned bitmap. On
		// OutOfMemoryError, degree 0 or a null bitmap, the input comes back unchanged.
		if (degrees != 0 && bitmap != null)
		{
			final Matrix m = new Matrix();
			m.setRotate(degrees, (float) bitmap.getWidth() / 2,
					(float) bitmap.getHeight() / 2);
			try
			{
				final Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), m, true);
				if (bitmap != converted)
				{
					bitmap.recycle();
					bitmap = converted;
				}
			}
			catch (final OutOfMemoryError e)
			{
				// We have no memory to rotate. Return the original bitmap.
			}
		}

		return bitmap;
	}

	// rooting check
	private static boolean hasTestKeys()
	{
		// A build tagged test-keys was signed with test keys rather than release keys.
		final String tags = Build.TAGS;
		return tags != null && tags.contains("test-keys");
	}

	/**
	 * Returns true at the first path in the fixed list that exists.
	 */
	private static boolean hasSuFiles()
	{
		final String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
				"/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
				"/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
		for (final String path : paths)
		{
			if (new File(path).exists()) return true;
		}
		return false;
	}

	private static boolean hasSuCommand()
	{
		// Runs which on su; any line of output means su was found. Any failure, including a
		// missing which binary, counts as not rooted, and the process is destroyed in finally
		// either way.
		final String[] commands = {"/system/xbin/which", "su"};
		Process process = null;
		try
		{
			process = Runtime.getRuntime().exec(commands);
			return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() != null;
		}
		catch (final Throwable t)
		{
			return false;
		}
		finally
		{
			if (process != null) process.destroy();
		}
	}

	/**
	 * Deletes files recursively under the app cache directory when given null, but keeps the
	 * directories themselves. Session cookies are removed on every call, recursive calls included.
	 * If listFiles returns null, the resulting exception is swallowed and the call simply stops.
	 */
	private void deleteCacheFiles(File dirPath)
	{
		if (dirPath == null) dirPath = getCacheDir();
		final File fileList[] = dirPath.listFiles();
		try
		{
			CookieManager.getInstance().removeSessionCookie();

			for (int i = 0; i < fileList.length; i++)
			{
				if (fileList[i].isDirectory())
				{
					deleteCacheFiles(fileList[i]);
				}
				else
				{
					fileList[i].delete();
				}
			}

		}
		catch (final Exception e)
		{
		}
	}

	private File createImageFile() throws IOException
	{
		// The name becomes "JPEG_" plus a yyyyMMdd_HHmmss stamp and "_", followed by the random
		// digits createTempFile adds and ".jpg". mkdir creates only the final Camera folder.
		final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		final String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

		if (!storageDir.exists())
		{
			storageDir.mkdir();
		}

		final File image = File.createTempFile(imageFileName, ".jpg", storageDir);

		// Side effect that onActivityResult relies on, so this must run before the camera is
		// launched.
		cameraImagePath = "file:" + image.getAbsolutePath();

		return image;
	}

	private String getPhoneNumber()
	{
		// 권한 확인
		final TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		final int SDK_INT = Build.VERSION.SDK_INT;
		// Android Q and later need READ_PHONE_NUMBERS, and M through P need READ_PHONE_STATE. When
		// it is missing, a request with code 0 is made and null is returned at once, so the page
		// must ask again after the user grants it.
		if (SDK_INT >= Build.VERSION_CODES.M)
		{
			if (SDK_INT >= Build.VERSION_CODES.Q)
			{
				if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED)
				{
					final String[] permissioninfo = {
							Manifest.permission.READ_PHONE_NUMBERS
					};
					ActivityCompat.requestPermissions(MainActivity.this, permissioninfo, 0);
					return null;
				}
			}
			else
			{
				if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
				{
					final String[] permissioninfo = {
							Manifest.permission.READ_PHONE_STATE
					};
					ActivityCompat.requestPermissions(MainActivity.this, permissioninfo, 0);
					return null;

				}
			}
		}

		final String line1Number = mgr.getLine1Number();
		if (line1Number == null)
		{
			return null;
		}
		// Turns the country prefix into a domestic leading zero, for example "+821000000000"
		// becomes "01000000000".
		return line1Number.replace("+82", "0");
	}

	public static String getAppVersionName(final Context context)
	{
		// Returns "" when the package lookup fails.
		String versionName = "";
		try
		{
			final PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = i.versionName;
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionName;
	}

	public static boolean isDeviceRooted()
	{
		// Short-circuits in order, so the su process is spawned only when the tag and file checks
		// both find nothing.
		return hasTestKeys() || hasSuFiles() || hasSuCommand();
	}

	private void onTokenReceived(final Task<String> task)
	{
		// A failed fetch is only logged, and the page gets no callback.
		if (!task.isSuccessful())
		{
			System.out.println("Fetching FCM registration token failed " + task.getException());
			return;
		}
		// Get new FCM registration token
		fcmToken = task.getResult();
		webView.loadUrl("javascript:token_callback('" + fcmToken + "');");
	}


	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// Launches StartActivity on top before this activity's own setup runs.
		startActivity(new Intent(getApplicationContext(), StartActivity.class));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// Remote WebView debugging is on only in debuggable builds.
			WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FLAG_SECURE blocks screenshots and the recent-apps preview of this window.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_main);
		context = this;

		// Every launch resets the stored badge count to 0 and clears all of this app's
		// notifications.
		final SharedPreferences sp = getSharedPreferences("badgeCount", Activity.MODE_PRIVATE);
		final SharedPreferences.Editor ed = sp.edit();
		ed.putInt("badgeCount", 0);
		ed.commit();

		final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();

		// 루팅 탐지
		if (isDeviceRooted())
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("경고");
			builder.setMessage("현재 스마트폰은 루팅이 된것으로 확인됩니다. 이 앱은 루팅된 기기에서는 실행되지 않습니다.");
			builder.setCancelable(false);
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					appExit();
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();
		}

		// WebView 설정
		webView = (WebView) findViewById(R.id.webView1);
		// set and getSettings() refer to the same settings object.
		WebSettings set = webView.getSettings();

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// With multiple windows supported, window.open and target links go to onCreateWindow
		// below.
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setTextZoom(100);

		// JS 객체 연결
		webView.addJavascriptInterface(this, "MainActivity");

		set.setDomStorageEnabled(true);

		webView.setWebViewClient(new MainWebViewClient());
		// The guessed file name is URL-decoded, so "report%20v2.pdf" becomes "report v2.pdf", and
		// saved under the public Downloads folder. Any exception leads to a storage permission
		// request with code 110. That download is not retried, so the user has to tap again after
		// granting.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				try {
					DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
					req.setMimeType(mimeType);
					req.addRequestHeader("User-Agent", userAgent);
					req.setDescription("Downloading file");

					String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
					String decodeFileName = URLDecoder.decode(fileName, "UTF-8");

					req.setTitle(decodeFileName);

					req.allowScanningByMediaScanner();
					req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, decodeFileName);
					DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
					dm.enqueue(req);
					Toast.makeText(getApplicationContext(), "첨부파일을 다운로드중입니다.", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					// 권한허가 부분
					if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							// 이곳에 권한이 왜 필요한지 설명하는 Toast나 dialog를 띄워준 후, 다시 권한을 요청한다.
							Toast.makeText(getBaseContext(), "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
							ActivityCompat.requestPermissions(MainActivity.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
						} else {
							// 최초로 권한을 요청하는 경우(단말기에서 permission요청을 한번도 한 적이 없는 경우) 안드로이드 시스템의 권한요청 dialog를 보여준다.
							Toast.makeText(getBaseContext(), "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
							ActivityCompat.requestPermissions(MainActivity.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
						}
					}
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onCreateWindow(final WebView view, final boolean dialog, final boolean userGesture, final Message resultMsg)
			{
				// Instead of creating a child window, the link under the touch is opened in
				// another app. false is returned, so no new WebView is made. With no link under
				// the touch, nothing opens.
				final WebView.HitTestResult result = view.getHitTestResult();
				final String data = result.getExtra();
				if (data == null)
				{
					return false;
				}
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
				return false;
			}

			@Override
			public void onCloseWindow(final WebView window)
			{
				// Removes the closed window's view from webView.
				webView.removeView(window);
			}

			@Override
			public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result)
			{
				// Returning true means the page's script stays blocked until result.confirm() runs
				// on the button click.
				final View.OnClickListener okListener = new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						result.confirm();
						dialog.dismiss();
					}

				};
				dialog = new CustomDialog(MainActivity.this, "알림", message, "확인", okListener, 1);
				dialog.getWindow().setGravity(Gravity.CENTER);
				dialog.show();
				return true;
			}

			@Override
			public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result)
			{
				// Cancel makes the page's confirm() return false, and confirm makes it return
				// true.
				final View.OnClickListener cancelListener = new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						result.cancel();
						dialog.dismiss();
					}

				};

				final View.OnClickListener confirmListener = new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						result.confirm();
						dialog.dismiss();
					}

				};
				dialog = new CustomDialog(MainActivity.this, "알림", message, "취소", cancelListener, "확인", confirmListener);
				dialog.getWindow().setGravity(Gravity.CENTER);
				dialog.show();
				return true;
			}
			
			//For Android 5.0+

			@Override
			public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback,
											 final WebChromeClient.FileChooserParams fileChooserParams)
			{
				Log.d("MainActivity", "5.0+");
				// Callback 초기화 (중요!)
				if (multiFileCallback != null)
				{
					multiFileCallback.onReceiveValue(null);
					multiFileCallback = null;
				}

				multiFileCallback = filePathCallback;

				// Any openable file type; the choice arrives in onActivityResult under code 400.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				startActivityForResult(Intent.createChooser(intent, "File Chooser"), 400);
				return true;
			}


		}); // WebView 웹 컨텐츠 처리를 위한 chrome client

		final Intent intent = getIntent();
		String link = "";
		if (intent != null)
		{
			// getString gives null when no link extra exists; buildLoginUrl treats that like an
			// empty link.
			final Bundle bun = intent.getExtras();
			if (bun != null)
			{
				link = bun.getString("link");
			}
		}
		final String openURL = buildLoginUrl(link);
		// Only on a fresh start; after recreation onRestoreInstanceState restores the page
		// instead.
		if (savedInstanceState == null)
			webView.loadUrl(openURL);

		currentVersion = getAppVersionName(context);
	}

	// 앱 종료 스크립트
	@JavascriptInterface
	public void appExit()
	{
		// Clears cache files and session cookies, finishes the task, then ends the process;
		// nothing after System.exit runs. Pages can call this too.
		deleteCacheFiles(null);
		finishAffinity();
		System.runFinalization();
		System.exit(0);
	}

	// 현재 버전 스크립트 callback
	@JavascriptInterface
	public void callAppVersion()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Sends the integer versionCode, not the versionName kept in currentVersion.
					final int vercode = MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionCode;
					webView.loadUrl("javascript:appVersion_callback('" + vercode + "');");
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	// DeviceId 스크립트
	@JavascriptInterface
	public void callDeviceId()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The page always receives an empty string.
					final String imei = "";
					webView.loadUrl("javascript:deviceId_callback('" + imei + "');");
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}

		});
	}

	// 갤러리 스크립트 callback
	@JavascriptInterface
	public void callGallery()
	{
		// The picked image comes back through onActivityResult under code 200.
		final Intent gallaryIntent = new Intent();
		gallaryIntent.setAction(Intent.ACTION_PICK);
		gallaryIntent.setType("image/*");
		startActivityForResult(gallaryIntent, 200);

	}

	// 앱 실행 또는 마켓 이동
	@JavascriptInterface
	public void callNewAppRunOrMarketMove(final String packageType)
	{
		// getApplicationInfo throws when the package is not installed. A null launch intent also
		// makes startActivity throw inside the try. Both cases open the store page for packageType
		// instead.
		final PackageManager pm = getPackageManager();
		try
		{
			pm.getApplicationInfo(packageType, PackageManager.GET_META_DATA);
			final Intent intent = pm.getLaunchIntentForPackage(packageType);
			startActivity(intent);
		}
		catch (final Exception e)
		{
			final Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + packageType));
			startActivity(intent);
		}

	}

	// 핸드폰 번호 callback
	@JavascriptInterface
	public void callPhoneNum()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// A null number reaches the page as the text 'null'.
					final String phoneNum = getPhoneNumber();
					webView.loadUrl("javascript:phoneNum_callback('" + phoneNum + "');");
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}

		});
	}

	// 카메라 촬영 스크립트 callback
	@JavascriptInterface
	public void callPhoto() throws IOException
	{
		// On M and later, missing CAMERA or storage permission triggers a request with code 1 and
		// an early return, so the page must call again. With no camera app it returns silently.
		// Otherwise the photo is written through the FileProvider authority packageName +
		// ".provider". Below M no output file is set.
		final Intent cameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// 마쉬멜로우 이상버전부터 권한을 물어본다
			if ((ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
					(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
			{
				final String[] permissioninfo = {
						Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				ActivityCompat.requestPermissions(MainActivity.this, permissioninfo, 1);
				return;
			}
			cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if (cameraIntent.resolveActivity(getPackageManager()) == null)
			{
				return;
			}
			final File file = createImageFile();
			if (file == null)
			{
				return;
			}
			final Uri photoURI = FileProvider.getUriForFile(MainActivity.this, context.getPackageName() + ".provider", file);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		}
		startActivityForResult(cameraIntent, 100);
	}

	// FCM token
	@JavascriptInterface
	public void callToken()
	{
		// Asynchronous; the token reaches the page later through onTokenReceived.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onTokenReceived(task));
	}

	// 앨범콜백접근
	@JavascriptInterface
	public void callback(final String pickedPhotoUri)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The Base64 text holds only letters, digits, '+', '/' and '=', so it fits in
					// the single-quoted literal.
					webView.loadUrl("javascript:photo_callback('" + pickedPhotoUri + "');");
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	// 카메라 촬영 콜백 접근
	@JavascriptInterface
	public void callbackPhoto(final Uri results, final String imagePath)
	{
		try
		{
			// Same decode, rotate and encode steps as the gallery result, using the "file:" URI
			// from createImageFile; any failure is only printed and the page gets no callback.
			AssetFileDescriptor asset = super.getContentResolver().openAssetFileDescriptor(results, "r");

			BitmapFactory.Options bmoptions = new BitmapFactory.Options();
			bmoptions.inSampleSize = 4;

			Bitmap bitmap = BitmapFactory.decodeFileDescriptor(asset.getFileDescriptor(), null, bmoptions);
			asset.close();
			int exifDegree = imagePath == null ? 0 : getExifRotation(imagePath.replaceAll("file:", ""));
			bitmap = rotateBitmap(bitmap, exifDegree);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
			byte[] byteArray = byteArrayOutputStream.toByteArray();
			final String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT).replaceAll("\n", "");
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					webView.loadUrl("javascript:photo_callback('" + encodedImage + "');");
				}
			});
		}
		catch (final Exception e)
		{
			System.out.println("예외 발생!!!");
		}
	}

	@JavascriptInterface
	public void alertDialogNFC(final String msg)
	{
		// One-button notice; the button only closes the dialog.
		final View.OnClickListener cancelListener = new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				dialog.dismiss();
			}

		};

		dialog = new CustomDialog(MainActivity.this, "알림", msg, "확인", cancelListener, 1);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
	}

	@JavascriptInterface
	public void confirmDialogNFC(final String msg)
	{
		// Cancel only closes the dialog; confirm calls the page's confirm_callback on the UI
		// thread.
		final View.OnClickListener cancelListener = new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				dialog.dismiss();
			}

		};

		final View.OnClickListener confirmListener = new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							webView.loadUrl("javascript:confirm_callback();");
						}
						catch (final Exception e)
						{
							e.printStackTrace();
						}
					}

				});
				dialog.dismiss();
			}

		};
		dialog = new CustomDialog(MainActivity.this, "알림", msg, "취소", cancelListener, "확인", confirmListener);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();

	}

	@JavascriptInterface
	public void confirmDialogNFCComment(final String msg)
	{
		// Same as confirmDialogNFC, except confirm calls confirm_callback_comment.
		final View.OnClickListener cancelListener = new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				dialog.dismiss();
			}

		};

		final View.OnClickListener confirmListener = new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							webView.loadUrl("javascript:confirm_callback_comment();");
						}
						catch (final Exception e)
						{
							e.printStackTrace();
						}
					}

				});

				dialog.dismiss();
			}

		};
		dialog = new CustomDialog(MainActivity.this, "알림", msg, "취소", cancelListener, "확인", confirmListener);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();

	}

	@JavascriptInterface
	public void viewImage(final String fFileName, final String imgPath, final String fExt) {
		String FFileName = fFileName;
		String decodePath = ServerUrls.baseUrl.replace("https","http");
		try {
			FFileName = URLDecoder.decode(FFileName, "UTF-8");
		} catch (Exception e) {
			System.out.println("예외발생");
		}
		System.out.println("filepath : "+imgPath);
		System.out.println("filename : "+FFileName);
		System.out.println("ext : "+fExt);
		System.out.println("deviceid : "+ fcmToken);
		String decodeFilePath = decodePath+imgPath;

		// 뷰어 실행
		Intent intent     = new Intent(this, ViewerActivity.class);
		
		intent.putExtra("FFILENAME",FFileName);                   // 뷰어 파일 이름
		intent.putExtra("FFILEPATH",decodeFilePath);            // 뷰어 파일 주소
		intent.putExtra("FEXT",fExt);                               // 뷰어 파일 확장자

		intent.putExtra("FSERVICE_ID","YOUR_SERVICE_ID");                    // 서비스 아이디
		// fcmToken is null here until callToken has succeeded.
		intent.putExtra("FUNIQUE_ID",fcmToken);                    // 디바이스 고유 아이디
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Open child windows are removed first. Pages whose URL contains one of the listed paths
		// arm exit. The other listed matches step back two history entries. Any other page steps
		// back one entry and returns true without calling super, so that press never reaches
		// onBackPressed. The checks are substring matches, so "/main.do" also matches
		// "/mobile/main.do".
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			System.out.println("canGoBack()");
			if (webView.getChildCount() > 0) {
				webView.removeAllViews();
			} else if (webView.getUrl().contains("/mobile/main.do") ||
					webView.getUrl().contains("/mobile/intro.do") ||
					webView.getUrl().contains("/login.do") ||
					webView.getUrl().contains("/main.motion") ||
					webView.getUrl().contains("/main.do") ||
					webView.getUrl().contains("/logoutMobile.do") ||
					webView.getUrl().contains("/loginMobile.do") ||
					webView.getUrl().contains("/index.jsp")) {
				exit = true;
			} else if (webView.getUrl().contains("/edc/") ||
					webView.getUrl().contains("blog.naver.com/sampleblog?")) {
				webView.goBackOrForward(-2);
			} else {
				exit = false;
				webView.goBack();
				return true;
			}
		} else if((keyCode == KeyEvent.KEYCODE_BACK) && !webView.canGoBack()){
			// With no history and no child windows, exit is armed and super passes the press on to
			// onBackPressed.
			if (webView.getChildCount() > 0) {
				webView.removeAllViews();
			} else {
				System.out.println("!canGoback()");
				exit = true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		String link = "";
		if (intent != null)
		{
			Bundle bun = intent.getExtras();
			if (bun != null)
			{
				link = bun.getString("link");
			}
		}
		// Every delivered intent reloads the login URL with its link, replacing the current page.
		final String openURL = buildLoginUrl(link);
		webView.loadUrl(openURL);
		super.onNewIntent(intent);
	}

	// 권한 요청 콜백
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
	{
		boolean granted = true;
		System.out.println("requestCode : " + requestCode);
		// Only code 0 is evaluated; for codes 1 and 110 granted stays true and no toast appears.
		switch (requestCode)
		{
			case 0:
				for (int i = 0; i < grantResults.length; i++)
				{
					System.out.println("grandResult[" + i + "] : " + grantResults[i]);
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
					{
						// A denial at the first or last index counts only below Android R, while
						// one in between always counts. getPhoneNumber asks for a single
						// permission, so [DENIED] on API 30 leaves granted true.
						if (i == 0 || i == grantResults.length - 1)
						{
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
							{
								granted = false;
								continue;
							}
						}
						else
						{
							granted = false;
						}
					}
				}
		}

		if (!granted)
		{
			Toast.makeText(this, "퍼미션이 거부되었습니다. 앱을 재실행 후 사용권한을 허용해주세요.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		// Restores the page history saved in onSaveInstanceState, which is why onCreate skips its
		// first load when state exists.
		webView.restoreState(savedInstanceState);

	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		webView.saveState(outState);

	}

	@Override
	public void onDestroy() {

		if (backgroundTask != null) {
			backgroundTask.cancel(true);
		}

		super.onDestroy();
		// Cache files and session cookies are cleared after the activity is torn down.
		deleteCacheFiles(null);
	}

	// gallery 이미지의 실제 경로 조회 (파일 경로 열이 없으면 null)
	public String getRealPathFromUri(final Uri uri) {
		// loadInBackground runs the query on the calling thread, and only the first row is read.
		final CursorLoader loader = new CursorLoader(getApplicationContext(), uri, null, null, null, null);
		final Cursor cursor = loader.loadInBackground();
		final int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		final String result = column_index < 0 ? null : cursor.getString(column_index);
		cursor.close();
		return result;
	}
}
