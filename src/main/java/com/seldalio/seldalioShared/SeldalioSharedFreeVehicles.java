/*
 * Polls the server for free vehicles around a center point and radius, stretching the gap between
 * requests to match measured reply time. A Timer ticks every second on its own thread;
 * FreeVehicleTimerTask asks canFire whether enough ticks have passed, send issues a ShowFree
 * request, and onTaskComplete parses the reply, re-rates latency and reports to the listener.
 */
package com.seldalio.seldalioShared;

import android.content.Context;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.ShowFree;

import java.util.Timer;
import java.util.TimerTask;

public class SeldalioSharedFreeVehicles implements AsyncTaskCompleteListener {
	public interface IFreeVehiclesListener {
		void OnFreeVehicleTick(boolean fire);

		void OnFreeVehicleList(ShowFree.FreeVehicleResponse response);
	}

	/**
	 * Each number is both the upper bound, in whole seconds, of a reply time for calcLatency and
	 * the count of one-second ticks canFire waits before the next request.
	 */
	public static enum CONNECTION_SPEED {
		UNKNOWN(-1), VERY_FAST(2), FAST(6), MEDIUM(10), SLOW(20), VERY_SLOW(30);

		private int value;

		private CONNECTION_SPEED(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static int getValue(CONNECTION_SPEED speed) {
			return speed.getValue();
		}

	}

	private CONNECTION_SPEED latency = CONNECTION_SPEED.MEDIUM;
	boolean isStopped = false;
	/**
	 * One-second ticks since the last request; reset only when canFire lets a request go.
	 */
	private long ticks = 0;
	private double centerLat = 0;
	private double centerLng = 0;
	private long startMilli;
	private Context context;
	private IFreeVehiclesListener freeVehiclesListener = null;
	FreeVehicleTimerTask timerTask;
	private Timer timer;
	private int radius;
	final int TICK_INTERVAL = 1;

	@Override
	public void onTaskComplete(String serverResponse) {
		LOG.i("Booker", "ShowFree :" + serverResponse);
		// Replies that arrive after stop are dropped without reaching the listener.
		if (isStopped)
			return;
		ShowFree getFreeVehicles = new ShowFree();
		Object obj = getFreeVehicles.response(serverResponse);

		// A null or error reply backs off to MEDIUM on Wi-Fi or SLOW otherwise and reports fire
		// true; an offline reply backs off furthest, to VERY_SLOW, and reports fire false.
		if ((obj == null) || getFreeVehicles.isErrorObj(obj)) {
			LOG.i("Booker", "ShowFree connection error");
			latency = SeldalioSharedApplication.getInstance().isWifiConnected() ? CONNECTION_SPEED.MEDIUM
					: CONNECTION_SPEED.SLOW;
			freeVehiclesListener.OnFreeVehicleTick(true);
		} else if (getFreeVehicles.isOfflineObj(obj)) {
			LOG.i("Booker", "ShowFree offline");
			latency = CONNECTION_SPEED.VERY_SLOW;
			freeVehiclesListener.OnFreeVehicleTick(false);
		} else {
			long duration = System.currentTimeMillis() - startMilli;
			// Integer division truncates, so 1999 ms counts as 1 s and rates VERY_FAST.
			duration = duration / 1000;
			calcLatency(duration);
			ShowFree.FreeVehicleResponse vehicles = (ShowFree.FreeVehicleResponse) obj;
			freeVehiclesListener.OnFreeVehicleList(vehicles);
		}
	}

	/**
	 * Picks the first bucket whose value is at least time: 7 s is over FAST's 6 and within
	 * MEDIUM's 10, so the next request waits 10 ticks; anything over 20 s is VERY_SLOW.
	 */
	private void calcLatency(long time) {
		if (time <= CONNECTION_SPEED.getValue(CONNECTION_SPEED.VERY_FAST)) {
			latency = CONNECTION_SPEED.VERY_FAST;
		} else if (time > CONNECTION_SPEED.getValue(CONNECTION_SPEED.VERY_FAST)
				&& time <= CONNECTION_SPEED.getValue(CONNECTION_SPEED.FAST)) {
			latency = CONNECTION_SPEED.FAST;
		} else if (time > CONNECTION_SPEED.getValue(CONNECTION_SPEED.FAST)
				&& time <= CONNECTION_SPEED.getValue(CONNECTION_SPEED.MEDIUM)) {
			latency = CONNECTION_SPEED.MEDIUM;
		} else if (time > CONNECTION_SPEED.getValue(CONNECTION_SPEED.MEDIUM)
				&& time <= CONNECTION_SPEED.getValue(CONNECTION_SPEED.SLOW)) {
			latency = CONNECTION_SPEED.SLOW;
		} else {
			latency = CONNECTION_SPEED.VERY_SLOW;
		}
	}

	private void send() {
		startMilli = System.currentTimeMillis();
		JsonReqRespHandler jsonHandler = new JsonReqRespHandler(this);
		ShowFree getFreeVehicles = new ShowFree();
		// Locks against updateParams so latitude, longitude and radius come from one update, since
		// send runs on the timer thread.
		synchronized (this) {
			getFreeVehicles.req.latitude = centerLat;
			getFreeVehicles.req.longitude = centerLng;
			getFreeVehicles.req.radius = radius;
		}
		jsonHandler.sendJSON(context, getFreeVehicles, false, null);
	}

	public SeldalioSharedFreeVehicles(Context context,
			IFreeVehiclesListener freeVehiclesListener) {
		this.context = context;
		this.freeVehiclesListener = freeVehiclesListener;
		isStopped = true;
	}

	public void start(double centerLat, double centerLng, int radius) {
		isStopped = false;
		this.centerLat = centerLat;
		this.centerLng = centerLng;
		this.radius = radius;
		timer = new Timer();
		// Guess used until a round trip is measured.
		latency = SeldalioSharedApplication.getInstance().isWifiConnected() ? CONNECTION_SPEED.FAST
				: CONNECTION_SPEED.MEDIUM;
		timerTask = new FreeVehicleTimerTask();
		// First tick runs at once, then every 1000 ms; ticks keeps its old count, so the first
		// request goes once that count reaches the latency value.
		timer.scheduleAtFixedRate(timerTask, 0, 1000);
	}

	public void updateParams(double centerLat, double centerLng, int radius) {
		synchronized (this) {
			this.centerLat = centerLat;
			this.centerLng = centerLng;
			this.radius = radius;
		}
	}

	public void stop() {
		// Set before cancelling so a reply still in flight is ignored.
		isStopped = true;
		if (timer != null) {
			timer.cancel();
			timerTask = null;
			timer = null;
		}
	}

	public boolean isRunning() {
		return !isStopped;
	}

	private class FreeVehicleTimerTask extends TimerTask {
		@Override
		public void run() {
			if (canFire()) {
				send();
			} else {
				// Ticks that don't send still notify the listener with fire true.
				freeVehiclesListener.OnFreeVehicleTick(true);
			}
		}
	}

	/**
	 * With latency FAST (6) this returns true on every sixth call and clears the count.
	 */
	private boolean canFire() {
		ticks++;
		boolean fire = false;
		if (!isStopped && ticks >= latency.getValue()) {
			fire = true;
			ticks = 0;
		}
		return fire;
	}
}
