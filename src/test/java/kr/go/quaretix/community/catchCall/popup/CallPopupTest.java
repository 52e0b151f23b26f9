package kr.go.quaretix.community.catchCall.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.net.http.PrefsCache;
import kr.go.quaretix.community.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.go.quaretix.community.Portal;

@RunWith(RobolectricTestRunner.class)
public class CallPopupTest
{
	private static final String KNOWN_HP = "01012345678";
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		Portal.start();
		app = RuntimeEnvironment.getApplication();
		// PrefsCache keeps the first context it is given; each test has a new application.
		Field instance = PrefsCache.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// so does the call listener, registered on the first application's phone
		ReflectionHelpers.setStaticField(receiverCall.class, "callListener", null);
	}

	private List<View> windows()
	{
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private ServiceController<CatchView> ring(String number)
	{
		Intent intent = new Intent(app, CatchView.class).putExtra("RECEIVER_NUMBER", number);
		return Robolectric.buildService(CatchView.class, intent).create().startCommand(0, 1);
	}

	private View shownPopup() throws InterruptedException
	{
		Portal.await(() -> !windows().isEmpty() && windows().get(0).getVisibility() == View.VISIBLE);
		return windows().get(0);
	}

	private String text(View popup, int id)
	{
		return ((TextView) popup.findViewById(id)).getText().toString();
	}

	@Test
	public void ringingBroadcastStartsCatchViewWithNumber() throws Exception
	{
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, KNOWN_HP);
		Portal.await(() -> shadowOf(app).peekNextStartedService() != null);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CatchView.class.getName(), started.getComponent().getClassName());
		assertEquals(KNOWN_HP, started.getStringExtra("RECEIVER_NUMBER"));
	}

	@Test
	public void knownNumberFillsPopupWithSaveEnabled() throws Exception
	{
		ring(KNOWN_HP);
		View popup = shownPopup();
		assertEquals("김민준", text(popup, R.id.xml_layout_row_dialog_catch_view_txt_name));
		assertEquals("주무관", text(popup, R.id.xml_layout_row_dialog_catch_view_txt_position));
		assertEquals("정보화담당관", text(popup, R.id.xml_layout_row_dialog_catch_view_txt_department));
		assertEquals("02-2100-1234", text(popup, R.id.xml_layout_row_dialog_catch_view_txt_tel));
		Button save = popup.findViewById(R.id.xml_layout_row_dialog_catch_view_btn_save);
		assertTrue(save.isEnabled());
		assertEquals("전화번호등록", save.getText().toString());
		assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications());
	}

	/** The device's contacts, holding one number. */
	public static class Contacts extends ContentProvider
	{
		static String number;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String arg : args)
				if (arg != null && arg.equals(number)) cursor.addRow(new Object[]{1, "x", number});
			return cursor;
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void numberAlreadyInContactsDisablesSave() throws Exception
	{
		Contacts.number = "02-2100-5678";
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ring("0221005678");
		View popup = shownPopup();
		assertEquals("이서연", text(popup, R.id.xml_layout_row_dialog_catch_view_txt_name));
		assertFalse(popup.findViewById(R.id.xml_layout_row_dialog_catch_view_btn_save).isEnabled());
	}

	@Test
	public void unknownNumberLeavesPopupHidden() throws Exception
	{
		ring("0299990000");
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, windows().get(0).getVisibility());
	}

	@Test
	public void popupPreferenceSkipsLookup() throws Exception
	{
		app.getSharedPreferences("localMemory", Context.MODE_PRIVATE).edit().putString("APP.IS_SERVICE_POPUP", "N").commit();
		ring(KNOWN_HP);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, windows().get(0).getVisibility());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void saveOpensContactInsertAndRemovesPopup() throws Exception
	{
		ring(KNOWN_HP);
		View popup = shownPopup();
		popup.findViewById(R.id.xml_layout_row_dialog_catch_view_btn_save).performClick();
		Intent insert = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
		assertEquals("김민준", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		ArrayList<ContentValues> rows = insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
		assertEquals("정보화담당관", rows.get(0).getAsString(ContactsContract.CommonDataKinds.Organization.DATA1));
		List<String> numbers = new ArrayList<>();
		for (ContentValues row : rows)
			if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(row.getAsString(ContactsContract.Data.MIMETYPE)))
				numbers.add(row.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
		assertEquals(List.of("02-2100-1234", "010-1234-5678"), numbers);
		assertTrue(windows().isEmpty());
	}

	@Test
	public void closeRemovesPopupAndDragMovesIt() throws Exception
	{
		ServiceController<CatchView> service = ring(KNOWN_HP);
		View popup = shownPopup();
		long t = SystemClock.uptimeMillis();
		popup.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		popup.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 31, -19, 0));
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
		assertEquals(30, params.x);
		assertEquals(-20, params.y);
		popup.findViewById(R.id.xml_layout_row_dialog_catch_view_btn_close).performClick();
		assertTrue(windows().isEmpty());
		service.destroy();
	}

	@Test
	public void belowOreoAClosedPopupComesBackOnTheNextCall() throws Exception
	{
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
		try
		{
			ServiceController<CatchView> service = ring(KNOWN_HP);
			shownPopup().findViewById(R.id.xml_layout_row_dialog_catch_view_btn_close).performClick();
			assertTrue(windows().isEmpty());
			service.startCommand(0, 2);
			shownPopup();
			service.destroy();
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void answeringClosesPopup() throws Exception
	{
		ServiceController<CatchView> service = ring(KNOWN_HP);
		shownPopup();
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		shadowOf(Looper.getMainLooper()).idle();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, KNOWN_HP);
		assertTrue(shadowOf(app).getNextStoppedService() != null);
		// the answer's own broadcast, as a phone sends one for each state, adds no second listener
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(phone), "phoneStateRegistrations")).size());
		service.destroy();
		assertTrue(windows().isEmpty());
	}
}
