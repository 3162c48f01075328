/*
 * Home screen fragment that inflates the home layout, puts the user's name in the parent
 * activity's drawer title, shows a badge with the count of active jobs, and routes booking
 * requests through a server resync when the application reports one is needed.
 */
package com.seldalio.seldalioShared;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalio.conf.UserInfo;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;

public class SeldalioSharedHomeFragment extends Fragment implements
		View.OnClickListener {

	Button buttonHomeFavAdd;
	Button buttonHomeBookJob;
	Button buttonHomePrevBookings;
	LinearLayout linSocialNet;
	ImageButton ibuttonHomeLogo;
	ImageButton ibFb;
	ImageButton ibTw;
	TextView tvHomeIndicator;
	boolean isFbShown = false;
	boolean isTwShown = false;

	AnimationSet aset;
	SeldalioSharedActivity parentActivity;

	@Override
	public void onClick(View v) {
	}

	/**
	 * Marks booking from splash as done first; if a resync is required, the quick flag is stored
	 * on the activity and the sync started, so booking runs after sync rather than here.
	 */
	private void startBooking(boolean quick) {
		LOG.i("BOOKER", "startBooking in home fragement *** quick booking ="
				+ quick);
		parentActivity.setBookingFromSplashDoneTrue();
		if (SeldalioSharedApplication.getInstance().isResyncRequired()) {
			parentActivity.setStartBookingAfterSync(quick);
			SeldalioSharedApplication.getInstance().SyncServer(parentActivity);
		} else {
			parentActivity.startBooking(quick);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// Without a container no view is inflated and null is returned.
		if (container == null) {
			return null;
		} else {
			view = inflater.inflate(R.layout.home, container, false);
			InitControls(view);
		}
		return view;
	}

	/**
	 * Badge shows the count as text and is hidden at zero; any exception is swallowed and the
	 * badge left as it was.
	 */
	public void setIndicator() {
		try {
			int cnt = JobBookings.getInstance().getActiveJobsCount();
			if (tvHomeIndicator != null) {
				tvHomeIndicator.setText("" + cnt);
				tvHomeIndicator.setVisibility(cnt > 0 ? View.VISIBLE
						: View.GONE);
			}
		} catch (Exception exp) {
		}
	}

	private void InitControls(View view) {
		setUserName();
	}

	private void setUserName() {
		String userName = UserInfo.getInstance().getUser().name;
		// Fails quietly, leaving the title unchanged, if the host activity is not a
		// SeldalioSharedActivity.
		try {
			((SeldalioSharedActivity) getActivity()).setDrawerTitle(userName);
		} catch (Exception e) {
		}
	}
}
