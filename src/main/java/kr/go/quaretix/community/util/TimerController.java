/*
 * Schedules one-shot timers that call the registered callback once their delay in milliseconds
 * elapses. In ONLY_ONE mode each start first cancels all pending timers; in ALL mode they
 * accumulate. The timer list is static, so that cancellation reaches timers from every instance.
 */
package kr.go.quaretix.community.util;

import app.net.http.LogManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TimerController {

	private static ArrayList<Timer> timers = new ArrayList<Timer>();
	private SensingMode mode = SensingMode.ONLY_ONE;
	private TimerCallback listener = null;

	public enum SensingMode{
		ONLY_ONE,
		ALL
	}

	private void clearTimers(){
		LogManager.debug("[ExcuteController][clear]", new Exception());
		if(timers.size() != 0){
			for(int i =0 ;i < timers.size(); i++){

				timers.get(i).cancel();
				LogManager.debug("[ExcuteController][cancel] " + i, new Exception());
			}
			timers.clear();
		}
	}

	public TimerController setMode(SensingMode mode){
		LogManager.debug("[ExcuteController][init]", new Exception());
		this.mode = mode;
		return this;
	}

	public void startSensing(int delay){
		LogManager.debug("[ExcuteController][sensing]", new Exception());
		if(mode == SensingMode.ONLY_ONE){
			clearTimers();
		}
		// The timer schedules itself on construction, so it is already running here.
		timers.add(new ExpiringTimer(delay));
	}
	
	public void setListener(TimerCallback listener){
		this.listener = listener;
	}

	public interface TimerCallback{
		public void onExpired();
	}
	/**
	 * Reads the listener only when the task fires, so it may be set after startSensing but before
	 * expiry.
	 */
	private class ExpiringTimer extends Timer {
		TimerTask task;

		public ExpiringTimer(int delay) {
			task = new TimerTask() {
				@Override
				public void run() {
					LogManager.debug("[ExcuteController][run]", new Exception());
					listener.onExpired();
				}
			};
			schedule(task, delay);
		}
	}


}
