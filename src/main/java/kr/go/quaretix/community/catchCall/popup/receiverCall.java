/*
 * Turns call-state changes into CatchView starts and stops: a ringing call starts the service with
 * the caller's number once a timer fires, and going off-hook stops it. Because the listener is an
 * inner object of the first receiver instance, the state it needs across callbacks lives in that
 * instance's fields.
 */
package kr.go.quaretix.community.catchCall.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.net.http.LogManager;
import kr.go.quaretix.community.util.TimerController;

/**
 * The first broadcast registers a call-state listener, which then serves the process; later
 * broadcasts find it registered. When the phone rings, it starts CatchView with the incoming number.
 */
public class receiverCall extends BroadcastReceiver {

    private Intent serviceIntent = null;
    private Context context = null;
    /**
     * Last state handled; a callback that repeats it is ignored, and because it starts at IDLE an
     * initial IDLE report does nothing.
     */
    private int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set on RINGING and cleared by the timer callback right after it has started the service.
     */
    private CallRecord pendingCall = null;
    private enum CallDirection { RECEIVER, CALLER }
    /**
     * Delays the service start; its mode, callback and start call are all set again on each ring.
     */
    TimerController callFilter = new TimerController();
    /**
     * Static so it outlives this receiver instance; once it is set, every later broadcast returns
     * early, and the listener keeps using the first instance's context and fields.
     */
    private static PhoneStateListener callListener = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        System.out.println("check!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Kept so the listener can start and stop CatchView long after this broadcast has been
        // handled.
        this.context = context;

        LogManager.configure(context.getPackageName(), LogManager.LogMode.DEBUG, LogManager.LogVisibility.HIDE);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (callListener != null) {
            return;
        }
        callListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                if(lastState != state) {
                    LogManager.error("incomingNumber : " + incomingNumber, new Exception());
                    switch (state) {
                        // 통화 중 : 팝업을 닫는다.
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            LogManager.info("OFFHOOK", new Exception());
                            // Answering or placing a call stops CatchView, whose onDestroy
                            // detaches the overlay.
                            receiverCall.this.context.stopService(new Intent(receiverCall.this.context, CatchView.class));
                            break;

                        // 전화가 걸려오는 상태
                        case TelephonyManager.CALL_STATE_RINGING:
                            LogManager.info("RINGING", new Exception());
                            pendingCall = new CallRecord(CallDirection.RECEIVER, incomingNumber);

                            if (pendingCall != null) {
                                if (pendingCall.direction == CallDirection.RECEIVER) {
                                    callFilter.setMode(TimerController.SensingMode.ONLY_ONE);
                                    // The service is started only from the timer callback, not
                                    // directly on RINGING. The callback is set before the timer
                                    // starts, so the timer thread always finds it.
                                    callFilter.setListener(new TimerController.TimerCallback() {
                                        @Override
                                        public void onExpired() {
                                            PowerManager pm = (PowerManager) receiverCall.this.context.getSystemService(Context.POWER_SERVICE);
                                            // Wakes the screen for at most 5000 ms so the overlay
                                            // is visible on a sleeping device.
                                            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "My:Tag");
                                            wl.acquire(5000);

                                            serviceIntent = new Intent(receiverCall.this.context, CatchView.class);
                                            serviceIntent.putExtra("RECEIVER_NUMBER", pendingCall.number);


                                            // From Oreo on, a start from the background must use
                                            // startForegroundService, which CatchView answers by
                                            // calling startForeground.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                receiverCall.this.context.startForegroundService(serviceIntent);
                                            } else {
                                                receiverCall.this.context.startService(serviceIntent);
                                            }
                                            pendingCall = null;
                                        }
                                    });
                                    callFilter.startSensing(100);
                                }
                            }
                            break;

                        // 대기 상태
                        case TelephonyManager.CALL_STATE_IDLE:
                            LogManager.info("IDLE", new Exception());
                            break;
                    }
                    // Recorded for every distinct state, including states that have no case above.
                    lastState = state;
                }
            }

        };
        telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

        intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL");
    }

    /**
     * Direction and number of a ringing call waiting for the timer; only RECEIVER records are
     * created here.
     */
    private class CallRecord {

        public CallDirection direction;
        public String number;
        public CallRecord (CallDirection direction, String number) {
            this.direction	= direction;
            this.number		= number;
        }
    }
}
