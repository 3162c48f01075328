package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bookingserver.BookingServer;
import com.seldalio.seldalioShared.R;
import com.seldalio.verbs.Register;
import com.seldalio.verbs.Verb;
import com.seldalio.verbs.Wrapper;

/*
 * Stand-in for the phone that hosts the app: Robolectric plays Android here. It starts the
 * booking-server stand-in, starts the app from its manifest's MAIN/LAUNCHER intent (Robolectric
 * creates the real Application from the manifest), lets the main looper and the clock run while
 * the app works, opens each screen the app starts, hands results back, and prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	public static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** the intents the app sent outside itself (calls, browser...) */
	public static final List<Intent> outside = new ArrayList<>();
	public static boolean quiet = false;
	static Toast toast;

	/** Starts the app with the user of an earlier run (-Dhost.newInstall=true: as newly installed). */
	@Test
	public void start() throws Exception {
		BookingServer.start(port());
		if (!Boolean.getBoolean("host.newInstall"))
			signedInUser("Ann Smith", "ann@example.com", "07700900123", "secret12");
		// the phone's user allows location and storage, and its GPS has a fix (in London unless -Dhost.lat/-Dhost.lng)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();
		run(3000);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(Double.parseDouble(System.getProperty("host.lat", "51.5034")));
		l.setLongitude(Double.parseDouble(System.getProperty("host.lng", "-0.1276")));
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		run(Long.getLong("host.millis", 20000));
		print(top());
	}

	/** The port of the booking server that the app's settings name (R.string.server_url). */
	public static int port() {
		return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
	}

	/** The data an earlier run left on the phone: a user registered and verified on the server, kept by the app. */
	public static void signedInUser(String name, String email, String phone, String password) throws Exception {
		Register r = new Register();
		r.req.name = name;
		r.req.email = email;
		r.req.phone = phone;
		r.req.password = password;
		r.req.phase = 0;
		Register.RegisterResponse resp = (Register.RegisterResponse) r.response(post(r));
		r.req.phase = 2;
		r.req.userID = resp.userID;
		r.req.smsCode = BookingServer.start(port()).lastSmsCode;
		resp = (Register.RegisterResponse) r.response(post(r));
		r.req.updatewithCurrent();
		resp.updatewithCurrent();
	}

	/** sends a verb to the booking server as the app's transport does, and returns the reply */
	public static String post(Verb v) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + "/SmartSrvISAPI.dll?" + v.verbName()).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(new Wrapper(v).request().getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Starts the app as the phone's launcher does. */
	public static Activity launch() {
		stack.clear();
		outside.clear();
		Context app = RuntimeEnvironment.getApplication();
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Lets the main looper and the clock run for ms, opening the screens the app starts and closing those it finishes. */
	public static Activity run(long ms) {
		ThreadPoolExecutor net = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (long t = 0; t < ms; t += 100) {
			// the app's requests in flight finish first, as on a quick network (10 s at most)
			for (int i = 0; i < 1000 && (i == 0 || net.getActiveCount() > 0); i++)
				try { Thread.sleep(5); } catch (InterruptedException e) { }
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			step();
		}
		return top();
	}

	static void step() {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// An intent for another package is only recorded and logged, where a phone would open
			// another app to handle it.
			if (next.getComponent() == null
					|| !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				outside.add(next);
				log("(outside the app) " + next);
				continue;
			}
			print(top());
			// The stack is cleared whenever this flag is set, while Android honours
			// FLAG_ACTIVITY_CLEAR_TASK only together with FLAG_ACTIVITY_NEW_TASK.
			if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
				while (!stack.isEmpty())
					close(stack.remove(stack.size() - 1));
			open(next);
		}
		while (!stack.isEmpty() && top().isFinishing()) {
			ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
			close(c);
			if (!stack.isEmpty()) {
				Activity done = c.get();
				try {
					shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				} catch (RuntimeException notForResult) { }
				stack.get(stack.size() - 1).restart().resume();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		for (int i = stack.size() - 2; i >= 0; i--)	// finished under the screen on top: ended too
			if (stack.get(i).get().isFinishing())
				close(stack.remove(i));
	}

	static Activity open(Intent intent) {
		if (!stack.isEmpty()) {
			// The screen below is paused and stopped before the new one is created, while Android
			// stops it only after the new screen has resumed.
			if (!top().isFinishing())
				stack.get(stack.size() - 1).pause().stop();
		}
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
			stack.add(controller);
			controller.setup();
			shadowOf(Looper.getMainLooper()).idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static void close(ActivityController<? extends Activity> c) {
		if (!c.get().isDestroyed())
			c.pause().stop().destroy();
	}

	/** Prints the screen: the activity's name, the texts it shows, and the dialog over it. */
	public static void print(Activity a) {
		if (a == null || quiet)
			return;
		StringBuilder sb = new StringBuilder("== " + a.getClass().getSimpleName() + " ==");
		texts(a.getWindow().getDecorView(), sb);
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast)
			sb.append("\n  [toast] ").append(ShadowToast.getTextOfLatestToast());
		toast = ShadowToast.getLatestToast();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			sb.append("\n  [dialog]");
			texts(d.getWindow().getDecorView(), sb);
		}
		log(sb.toString());
	}

	static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0)
			sb.append("\n  ").append(((TextView) v).getText().toString().trim().replace('\n', ' '));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	static void log(String s) {
		if (!quiet)
			System.out.println(s);
	}
}
