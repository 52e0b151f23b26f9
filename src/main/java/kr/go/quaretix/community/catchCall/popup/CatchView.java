/*
 * Shows a draggable overlay card with a caller's directory details while the phone rings, and lets
 * the user add that person to the device contacts. onCreate inflates and styles the card once per
 * service instance and, below Oreo, attaches it to the window manager. From Oreo on,
 * onStartCommand first enters the foreground with a notification and then attaches or updates the
 * window. Each start hides the card, resets the shared CallData record, and, when a cached
 * preference reads "empty", looks the number up on the server in the background. A found record
 * fills the views, checks the contacts, starts a photo download and shows the card; the buttons,
 * hidePopup and onDestroy detach it, with viewAdded tracking whether it is attached.
 */
package kr.go.quaretix.community.catchCall.popup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.http.ApiClient;
import app.net.http.LayoutBuilder;
import app.net.http.LogManager;
import app.net.http.PrefsCache;
import app.net.http.ScaleTable;

import kr.go.quaretix.community.config.ServerUrls;
import kr.go.quaretix.community.util.ContactLookup;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import kr.go.quaretix.community.MainActivity;
import kr.go.quaretix.community.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CatchView extends Service {

    /**
     * Set wherever the window is first attached; the drag listener moves the window through this
     * reference.
     */
    private WindowManager windowManager = null;
    /**
     * Position and flags of the overlay window; x and y are offsets from the top-center anchor and
     * are rewritten by every drag move.
     */
    private WindowManager.LayoutParams layoutParams = null;
    private View popupView = null;
    private ImageView pictureView = null;
    private TextView positionView = null;
    private TextView departmentView = null;
    private TextView telView = null;
    private TextView hpView = null;
    private TextView nameView = null;
    private Button saveButton = null;

    /**
     * True while popupView is attached to the window manager; it decides between addView and
     * updateViewLayout, and every removal path clears it so the next start attaches the view
     * again.
     */
    private boolean viewAdded = false;
    /**
     * Window offset captured at ACTION_DOWN; each ACTION_MOVE adds the finger's total travel since
     * the touch began to this, not the step since the previous event.
     */
    private int startWindowX;
    private int startWindowY;
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN, the reference point that every later
     * move is measured from.
     */
    private float touchStartX;
    private float touchStartY;

    /**
     * Holds the current caller's record in static fields, so one record is shared by the service,
     * both background tasks and the click handler; each start overwrites it through reset.
     */
    private static class CallData
    {
        /**
         * Copied from the preference cache in onStartCommand; the server lookup runs only when it
         * equals "empty".
         */
        public static String status;
        public static String phoneNumber;
        public static String name;
        public static String position;
        public static String department;
        /**
         * Backslashes are stripped from the server value before use; a null or the text "null"
         * means there is no photo.
         */
        public static String photoUrl;
        public static String tel;
        public static String hp;

        /**
         * Decoded photo set by the download task; the save button adds it to the new contact only
         * when it is non-null.
         */
        public static Bitmap photo;

        /**
         * Sets status to "N", every string to empty and photo to null, so nothing from an earlier
         * call reaches this one when the lookup is skipped or fails.
         */
        public static void reset()
        {
            status = "N";
            phoneNumber = "";
            name = "";
            position = "";
            department = "";
            photoUrl = "";
            tel = "";
            hp = "";
            photo = null;
        }
    }

    /**
     * Builds the card a single time per service instance; every later start reuses these same
     * views and only changes their contents and visibility.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("CatchView", "catch onCreate()");

        // Logging and the preference cache are set up before anything reads them; PrefsCache.init
        // runs only when no instance exists yet.
        LogManager.configure(this.getPackageName(), LogManager.LogMode.RELEASE, LogManager.LogVisibility.HIDE);
        if (PrefsCache.getInstance() == null) PrefsCache.init(this.getApplicationContext());

        ScaleTable.scale(10f);

        LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view becomes the root of its own overlay window
        // rather than part of an activity layout.
        popupView = inflate.inflate(R.layout.layout_row_dialog_catch_view, null);
        RelativeLayout layerBody = popupView.findViewById(R.id.xml_layout_row_dialog_catch_view_ly_layerbody);

        pictureView = popupView.findViewById(R.id.xml_layout_row_dialog_catch_view_imgv_pictrue);
        pictureView.setBackgroundResource(R.drawable.background_color_ly_round);
        LinearLayout bodyContent = popupView.findViewById(R.id.xml_layout_row_dialog_catch_view_ly_bodycontent);

        nameView = popupView.findViewById(R.id.xml_layout_row_dialog_catch_view_txt_name);
        nameView.setTextColor(Color.parseColor("#000000"));
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        nameView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

        positionView = popupView.findViewById(R.id.xml_layout_row_dialog_catch_view_txt_position);
        positionView.setTextColor(Color.parseColor("#666666"));
        positionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        positionView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

        departmentView = popupView.findViewById(R.id.xml_layout_row_dialog_catch_view_txt_department);
        departmentView.setTextColor(Color.parseColor("#666666"));
        departmentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        departmentView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

        telView = popupView.findViewById(R.id.xml_layout_row_dialog_catch_view_txt_tel);
        telView.setTextColor(Color.parseColor("#666666"));
        telView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        telView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

        hpView = popupView.findViewById(R.id.xml_layout_row_dialog_catch_view_txt_hp);
        hpView.setTextColor(Color.parseColor("#666666"));
        hpView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        hpView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

        saveButton = (Button) popupView.findViewById(R.id.xml_layout_row_dialog_catch_view_btn_save);
        saveButton.setOnClickListener(clickListener);
        saveButton.setTextColor(Color.parseColor("#ffffff"));
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        saveButton.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

        Button closeButton = (Button) popupView.findViewById(R.id.xml_layout_row_dialog_catch_view_btn_close);
        closeButton.setBackgroundResource(R.drawable.selector_color_btn_blue);
        closeButton.setOnClickListener(clickListener);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        closeButton.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        closeButton.setTextColor(Color.parseColor("#ffffff"));
        closeButton.setText("X");

        // Display size in pixels: the width makes the overlay span the whole screen, and the
        // height drives the section heights set below.
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Each builder is attached to one view before its size and margins are set on it.
        LayoutBuilder layerBodybuilder = LayoutBuilder.getInstance();
        LayoutBuilder closeBtn = LayoutBuilder.getInstance();
        LayoutBuilder saveBtn = LayoutBuilder.getInstance();
        LayoutBuilder picture = LayoutBuilder.getInstance();
        LayoutBuilder contentBody = LayoutBuilder.getInstance();

        layerBodybuilder.attach(layerBody);
        // Heights are integer fractions of the display height. For example, a 1920-pixel-high
        // screen gives a 640 body, a 384 picture and 480 content.
        layerBodybuilder.setSize(ViewGroup.LayoutParams.MATCH_PARENT, height / 3);
        layerBodybuilder.setPadding(5.0f, 5.0f, 5.0f, 5.0f);

        picture.attach(pictureView);
        picture.setSize(ViewGroup.LayoutParams.WRAP_CONTENT, height / 5);
        picture.setMargin(0.0f, 0.0f, 50.0f, 0.0f);

        closeBtn.attach(closeButton);
        closeBtn.setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeBtn.setMargin(30.0f, 0.0f, 50.0f, 20.0f);

        saveBtn.attach(saveButton);
        saveBtn.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        saveBtn.setMargin(50.0f, -20.0f, 30.0f, 20.0f);

        contentBody.attach(bodyContent);
        contentBody.setSize(ViewGroup.LayoutParams.WRAP_CONTENT, height / 4);
        contentBody.setMargin(50.0f, 20.0f, 50.0f, 10.0f);
        // Touches on the card that its buttons do not take are used to drag the overlay window.
        popupView.setOnTouchListener(dragListener);

        // 오레오 이상에서는 onStartCommand 에서 창을 붙인다.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below Oreo the overlay uses TYPE_PHONE; it never takes focus, and touches outside it
            // pass to the windows behind, so the ringing screen stays usable.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            // Anchored at top center with zero offset and the full screen width; the drag listener
            // later moves x and y relative to this anchor.
            layoutParams.gravity = Gravity.CENTER | Gravity.TOP;
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.width = width;

            windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

            // viewAdded is still false on a freshly created instance, so this step always adds the
            // view here.
            if (viewAdded == false) {
                windowManager.addView(popupView, layoutParams);
                viewAdded = true;
            } else {
                windowManager.updateViewLayout(popupView, layoutParams);
            }
        }
    }

    /**
     * Runs when the service is stopped, for example by the receiver when a call goes off-hook, and
     * detaches the overlay if it is still attached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // popupView is set to null so later code skips removing it again; a window that X or save
        // already removed is not removed twice.
        if (popupView != null && viewAdded) {
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).removeView(popupView);

            popupView = null;
        }

        viewAdded = false;
    }

    /**
     * The service is only ever started, never bound; returning null refuses any bind request.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Expects the incoming number under the RECEIVER_NUMBER extra; it attaches the window, hides
     * the card, and shows it only after the lookup finds a registered record.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("CatchView", "onStartCommand()");
        if (PrefsCache.getInstance() == null) PrefsCache.init(this.getApplicationContext());

        // From Oreo on, a service started with startForegroundService must call startForeground
        // promptly, so the notification is posted before any window work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            PendingIntent pi;
            int flag;
            // Android 12 and later require a PendingIntent to declare its mutability, so
            // FLAG_IMMUTABLE is added there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            // Tapping the notification opens MainActivity; the fixed request code together with
            // FLAG_UPDATE_CURRENT reuses the same PendingIntent on every start.
            pi = PendingIntent.getActivity(context, 99999, new Intent(context, MainActivity.class), flag);

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Created again on each start; creating a channel whose id already exists keeps the
            // settings the user has chosen for it.
            NotificationChannel mChannel = new NotificationChannel("test", "callback", NotificationManager.IMPORTANCE_LOW);  //IMPORTANCE_NONE 표시 x, IMPORTANCE_MAX 항상표시
            if (nm != null) {
                mChannel.setShowBadge(false);
                nm.createNotificationChannel(mChannel);
                Notification notification = new Notification.Builder(context, "test")
                        .setSmallIcon(R.drawable.notify_icon_1)
                        .setContentTitle("직원소통시스템 서비스")
                        .setContentText("직원소통시스템이 작동중입니다.")
                        .setAutoCancel(true)
                        .setContentIntent(pi)
                        .setWhen(System.currentTimeMillis())
                        .build();
                // Notification id 1 marks the service as foreground; this only happens when the
                // NotificationManager lookup returned non-null.
                this.startForeground(1, notification);
            }
            nm.cancelAll();

            Log.d("CatchView", "서비스 가동");

            // From Oreo on, an overlay must use TYPE_APPLICATION_OVERLAY; FLAG_SHOW_WHEN_LOCKED is
            // added so the card can also appear over the lock screen.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            int height = dm.heightPixels;

            layoutParams.gravity = Gravity.CENTER | Gravity.TOP;
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.width = width;

            windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

            // A repeated start while the card is still attached only reapplies these fresh params,
            // which also resets any drag offset back to the top center.
            if (viewAdded == false) {
                windowManager.addView(popupView, layoutParams);
                viewAdded = true;
            } else {
                windowManager.updateViewLayout(popupView, layoutParams);
            }
        } else if (viewAdded == false) {
            // Below Oreo onCreate added the window; a popup closed since then is added again.
            windowManager.addView(popupView, layoutParams);
            viewAdded = true;
        }

        // Hidden until the lookup succeeds, so a number the server does not know never shows an
        // empty card; the window stays attached but GONE.
        popupView.setVisibility(View.GONE);

        // reset runs before the new number is stored, so the number is the only filled field if
        // the lookup is skipped or fails.
        CallData.reset();
        CallData.phoneNumber = intent.getStringExtra("RECEIVER_NUMBER");

        final PrefsCache cache = PrefsCache.getInstance();
        cache.open();
        CallData.status = cache.getString("APP.IS_SERVICE_POPUP");

        // Any other stored value skips the lookup entirely and leaves the card hidden for this
        // call.
        if(CallData.status.equals("empty"))
        {
            // The request runs off the main thread; onPostExecute touches the views, which Android
            // allows only on the main thread.
            new AsyncTask<String, String, Object[]>() {
                @Override
                protected Object[] doInBackground(String... strings) {

                    Object[] result = null;
                    try {
                        LogManager.info("[requestServerForCall][처리중...]", new Exception());
                        // "phonenum" carries the incoming number and "sdkVersion" the platform
                        // level, sent as GET parameters; the result array is then read by
                        // ApiClient.ResultField index.
                        String[] key = new String[]{"phonenum", "sdkVersion"};
                        String[] val = new String[]{CallData.phoneNumber, Build.VERSION.SDK_INT + ""};
                        result = ApiClient.sendRequest(
                                "행정포털등록조회",
                                ServerUrls.searchUserInfoUrl,
                                key,
                                val,
                                ApiClient.HttpMethod.GET);
                    } catch (ConnectException e) {
                        System.out.println("예외 발생!!!123");
                    } catch (Exception e) {
                        System.out.println("예외 발생!!!456");
                    }
                    // Null here after any exception makes onPostExecute log a communication
                    // failure and leave the card hidden.
                    return result;
                }

                @Override
                protected void onPostExecute(Object[] result) {
                    super.onPostExecute(result);

                    LogManager.info("[requestServerForCall][완료]", new Exception());
                    if (result == null) {
                        LogManager.error("[" + CatchView.this.getPackageName() + "] 통신이 실패하였습니다.", new Exception());
                    } else {
                        // Only HTTP 200 is parsed; any other code logs the server's message and
                        // leaves the card hidden.
                        if((int)result[ApiClient.ResultField.CODE.getValue()] == HttpURLConnection.HTTP_OK) {
                            LogManager.debug("정상", new Exception());
                            try {
                                Log.e("first", "첫번째 : " + result[ApiClient.ResultField.CONTENTS.getValue()]);
                                // CONTENTS holds the response body as a String; a body that is not
                                // JSON or lacks a required key jumps to the JSONException handler,
                                // which shows the raw body in a toast.
                                JSONObject jsonObj = new JSONObject((String)result[ApiClient.ResultField.CONTENTS.getValue()]);
                                System.out.println("toString : " + jsonObj.toString());
                                // When isexist is false the number is not registered, and the card
                                // stays hidden.
                                if(jsonObj.getBoolean("isexist"))
                                {
                                    LogManager.info("행정포털에 등록된 정보", new Exception());

                                    jsonObj = jsonObj.getJSONObject("data");

                                    CallData.name = jsonObj.getString("name");
                                    CallData.position = jsonObj.getString("position");
                                    CallData.department = jsonObj.getString("department");
                                    CallData.photoUrl = jsonObj.getString("picurl").replace("\\", "");
                                    CallData.tel = jsonObj.getString("tel");
                                    CallData.hp = jsonObj.getString("hp");

                                    // 일반 전화번호나 모바일 번호 중 하나라도 연락처에 있으면 등록 버튼을 막는다.
                                    int isNexist = 1;
                                    // getString returns the text "null" for a JSON null, so that
                                    // string is treated the same as no number and the contact
                                    // lookup is skipped.
                                    if(CallData.tel != null && !CallData.tel.equals("null")) {
                                        long numberCount = ContactLookup.countContactsByPhone(CatchView.this.getApplicationContext().getContentResolver(), CallData.tel);
                                        if(numberCount > 0) isNexist = 0;
                                    }

                                    if(CallData.hp != null && !CallData.hp.equals("null")) {
                                        long numberCount = ContactLookup.countContactsByPhone(CatchView.this.getApplicationContext().getContentResolver(), CallData.hp);
                                        if(numberCount > 0) isNexist = 0;
                                    }

                                    positionView.setText(CallData.position);
                                    departmentView.setText(CallData.department);
                                    telView.setText(CallData.tel);
                                    hpView.setText(CallData.hp);
                                    nameView.setText(CallData.name);

                                    // Neither number found in the contacts gives an enabled blue
                                    // button; a match on either, for example an unmatched tel but
                                    // a matched hp, gives a gray disabled button, so the save
                                    // handler runs only for a new contact.
                                    if(isNexist == 1)
                                    {
                                        saveButton.setEnabled(true);
                                        saveButton.setText("전화번호등록");
                                        saveButton.setBackgroundResource(R.drawable.selector_color_btn_blue);
                                    } else {
                                        saveButton.setEnabled(false);
                                        saveButton.setText("연락처에 정보가 있습니다.");
                                        saveButton.setBackgroundResource(R.drawable.selector_color_btn_gray);
                                    }

                                    // Without a photo URL the blank drawable is shown and
                                    // CallData.photo stays null, so saving adds no photo row.
                                    if(CallData.photoUrl == null || CallData.photoUrl.equals("null")) {
                                        CallData.photo = null;
                                        pictureView.setImageResource(R.drawable.blank);
                                    } else {
                                        // Started from onPostExecute, on the main thread as
                                        // AsyncTask.execute requires; it reads CallData.photoUrl
                                        // only when it runs in the background.
                                        new AsyncTask<String, String, Bitmap>() {

                                            @Override
                                            protected Bitmap doInBackground(String... strings) {
                                                URL url;
                                                Bitmap bitmap = null;
                                                HttpURLConnection conn = null;

                                                try {
                                                    url = new URL(CallData.photoUrl);
                                                    conn = (HttpURLConnection) url.openConnection();
                                                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), 10 * 1024);

                                                    // On OutOfMemoryError, decoding is retried at half
                                                    // width and height (inSampleSize 2), so 800x600
                                                    // becomes 400x300, a quarter of the pixels. The
                                                    // first try consumed the stream, so the photo is
                                                    // fetched again.
                                                    try {
                                                        bitmap = BitmapFactory.decodeStream(bis);
                                                    } catch (OutOfMemoryError error) {
                                                        bis.close();
                                                        conn.disconnect();
                                                        conn = (HttpURLConnection) url.openConnection();
                                                        bis = new BufferedInputStream(conn.getInputStream(), 10 * 1024);
                                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                                        options.inSampleSize = 2;
                                                        bitmap = BitmapFactory.decodeStream(bis, new Rect(), options);
                                                    }

                                                    // On the success path, closing the stream and
                                                    // disconnecting release the connection; the
                                                    // IOException path below only disconnects.
                                                    bis.close();
                                                    conn.disconnect();
                                                    return bitmap;
                                                } catch (IOException e) {
                                                    System.out.println("예외 발생!!!");
                                                    if (conn != null) conn.disconnect();
                                                    // Any IOException, including one during the second
                                                    // fetch, yields null, which the blank drawable then
                                                    // stands for.
                                                    return null;
                                                }
                                            }

                                            @Override
                                            protected void onPostExecute(Bitmap bitmap) {
                                                // Stored even when null, so a failed download leads
                                                // the save button to add no photo to the contact.
                                                CallData.photo = bitmap;
                                                if(bitmap == null) pictureView.setImageResource(R.drawable.blank);
                                                else pictureView.setImageBitmap(bitmap);
                                            }
                                        }.execute();
                                    }
                                    // The card is shown as soon as the text is set; the picture
                                    // fills in later, when the download task finishes.
                                    popupView.setVisibility(View.VISIBLE);
                                } else {
                                    LogManager.info("행정포털에 등록되지 않은 정보", new Exception());
                                }
                            } catch (JSONException e1) {
                                LogManager.error("// JSON 형식 에러 발생 //", new Exception());
                                Log.e("asdf", "e1.printStackTrace() : " + e1.toString());
                                System.out.println("예외 발생!!!");
                                Toast.makeText(getApplicationContext(), (String)result[ApiClient.ResultField.CONTENTS.getValue()], Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            LogManager.error("[" + CatchView.this.getPackageName() + "] " + result[ApiClient.ResultField.MESSAGE.getValue()], new Exception());
                        }
                    }
                }
            }.execute();
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Handles both buttons by view id; each path detaches the window and clears viewAdded, but the
     * service itself keeps running until it is stopped.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.xml_layout_row_dialog_catch_view_btn_close :
                    // removeView runs whenever popupView is non-null; the button can only be
                    // pressed while the window is attached.
                    if (popupView != null) {
                        // removing the view
                        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(popupView);
                    }
                    viewAdded = false;
                    break;

                case R.id.xml_layout_row_dialog_catch_view_btn_save :
                    // Opens the system insert-contact screen prefilled with the caller's data,
                    // where the user still confirms the save; NEW_TASK is needed because a service
                    // has no task of its own.
                    Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

                    // Each ContentValues becomes one data row of the new contact, identified by
                    // its MIMETYPE.
                    ArrayList<ContentValues> myContacts = new ArrayList<ContentValues>();

                    ContentValues organizationRow = new ContentValues();
                    organizationRow.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                    // Organization DATA1 is the company field and DATA4 the title, so the
                    // department fills the company slot and the position fills the title.
                    organizationRow.put(ContactsContract.CommonDataKinds.Organization.DATA1, CallData.department);
                    organizationRow.put(ContactsContract.CommonDataKinds.Organization.DATA4, CallData.position);
                    myContacts.add(organizationRow);

                    if(CallData.photo != null && !CallData.photo.equals("null")) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Compressed to JPEG at quality 80 in memory; the resulting bytes become
                        // the contact's photo row.
                        CallData.photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);

                        ContentValues photoRow = new ContentValues();
                        photoRow.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                        photoRow.put(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());
                        myContacts.add(photoRow);
                    }
                    // tel is saved as a work number and hp as a mobile number; each is skipped
                    // when it is null or the text "null".
                    if(CallData.tel != null && !CallData.tel.equals("null")) {
                        ContentValues telRow = new ContentValues();
                        telRow.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                        telRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, CallData.tel);
                        telRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                        myContacts.add(telRow);
                    }
                    if(CallData.hp != null && !CallData.hp.equals("null")) {
                        ContentValues hpRow = new ContentValues();
                        hpRow.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                        hpRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, CallData.hp);
                        hpRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                        myContacts.add(hpRow);
                    }

                    intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, myContacts);
                    // The caller's name goes in as the display name of the new contact, separately
                    // from the data rows.
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, CallData.name);

                    // The overlay is detached right after the contact screen is launched, so it
                    // does not cover that screen.
                    startActivity(intent);
                    if (popupView != null) {
                        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(popupView);
                    }
                    viewAdded = false;
                    break;
            }
        }
    };

    /**
     * Moves the overlay window with the finger. Example: the window is at x=0, y=0 and the finger
     * goes down at (500, 300) and moves to (560, 420); that gives dx 60 and dy 120, so the window
     * moves to x=60, y=120.
     */
    private View.OnTouchListener dragListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();

                    startWindowX = layoutParams.x;
                    startWindowY = layoutParams.y;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // The cast truncates fractional pixels, so each move lands on whole-pixel
                    // offsets.
                    int dx = (int)(event.getRawX() - touchStartX);
                    int dy = (int)(event.getRawY() - touchStartY);

                    layoutParams.x = startWindowX + dx;
                    layoutParams.y = startWindowY + dy;

                    windowManager.updateViewLayout(popupView, layoutParams);
                    break;
                }
            }
            // Always consumes the event, so the ACTION_MOVE events that follow a down keep
            // arriving here.
            return true;
        }
    };

    /**
     * Detaches the overlay the same way the close button does and leaves the service running.
     */
    public void hidePopup() {
        if (popupView != null) {
            // removing the view
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(popupView);
        }
        viewAdded = false;
    }
}
