// Stand-in for EasyPermissions (pub.devrel.easypermissions), done through the support library: checks and
// asks for permissions, and passes the answer to the callbacks and the @AfterPermissionGranted methods.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EasyPermissions {
	public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
		void onPermissionsGranted(int requestCode, List<String> perms);
		void onPermissionsDenied(int requestCode, List<String> perms);
	}

	public static boolean hasPermissions(Context context, String... perms) {
		for (String p : perms)
			if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED)
				return false;
		return true;
	}

	// the rationale is not shown: the system is asked at once
	public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
		ActivityCompat.requestPermissions(host, perms, requestCode);
	}

	public static void requestPermissions(Fragment host, String rationale, int requestCode, String... perms) {
		host.requestPermissions(perms, requestCode);
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
		List<String> granted = new ArrayList<String>(), denied = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++)
			(grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
		for (Object r : receivers) {
			if (r instanceof PermissionCallbacks && !granted.isEmpty())
				((PermissionCallbacks) r).onPermissionsGranted(requestCode, granted);
			if (r instanceof PermissionCallbacks && !denied.isEmpty())
				((PermissionCallbacks) r).onPermissionsDenied(requestCode, denied);
			if (!granted.isEmpty() && denied.isEmpty())
				runAnnotatedMethods(r, requestCode);
		}
	}

	// permanently denied: the system will no longer show its request for it
	public static boolean somePermissionPermanentlyDenied(Activity host, List<String> perms) {
		for (String p : perms)
			if (!ActivityCompat.shouldShowRequestPermissionRationale(host, p))
				return true;
		return false;
	}

	public static boolean somePermissionPermanentlyDenied(Fragment host, List<String> perms) {
		for (String p : perms)
			if (!host.shouldShowRequestPermissionRationale(p))
				return true;
		return false;
	}

	// calls each no-argument method of the receiver (and its superclasses) marked with this request code;
	// as in the real library, a failure is logged, not thrown
	static void runAnnotatedMethods(Object receiver, int requestCode) {
		for (Class<?> c = receiver.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods()) {
				AfterPermissionGranted a = m.getAnnotation(AfterPermissionGranted.class);
				if (a == null || a.value() != requestCode)
					continue;
				try {
					m.setAccessible(true);
					m.invoke(receiver);
				} catch (Exception e) {
					Log.e("EasyPermissions", "runDefaultMethod", e);
				}
			}
	}
}
