// Stand-in for EasyPermissions' AppSettingsDialog (pub.devrel.easypermissions): show() opens the app's
// system settings page for a result with DEFAULT_SETTINGS_REQ_CODE.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

public class AppSettingsDialog {
	public static final int DEFAULT_SETTINGS_REQ_CODE = 16061;

	final Activity activity;
	final Fragment fragment;

	AppSettingsDialog(Activity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	/**
	 * Opens the settings page at once, where EasyPermissions first shows a dialog asking the user
	 * to go there.
	 */
	public void show() {
		String pkg = activity != null ? activity.getPackageName() : fragment.getContext().getPackageName();
		Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null));
		if (activity != null)
			activity.startActivityForResult(i, DEFAULT_SETTINGS_REQ_CODE);
		else
			fragment.startActivityForResult(i, DEFAULT_SETTINGS_REQ_CODE);
	}

	public static class Builder {
		final Activity activity;
		final Fragment fragment;

		public Builder(Activity activity) {
			this.activity = activity;
			this.fragment = null;
		}

		public Builder(Fragment fragment) {
			this.activity = null;
			this.fragment = fragment;
		}

		public AppSettingsDialog build() {
			return new AppSettingsDialog(activity, fragment);
		}
	}
}
