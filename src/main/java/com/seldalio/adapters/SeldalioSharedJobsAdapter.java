/*
 * Lists bookings from the JobBookings singleton, either the active or the non-active ones as
 * chosen at construction. Rows are built in code, with reference and time, status, pickup and
 * dropoff on the left and a chevron on the right. The map's keys are copied into an array so that
 * positions map to job ids, and refreshData reloads the map and keys together. Rows are recycled
 * through a ViewHolder kept in the view's tag.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalio.seldalioShared.R;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;

import java.util.Map;

public class SeldalioSharedJobsAdapter extends BaseAdapter {

	Context context;
	Map<Integer, Job> jobList = null;
	boolean active;
	int padding, textColor;
	/**
	 * keys[i] is the job id shown at position i, in the map's iteration order.
	 */
	Integer[] keys;
	
	public SeldalioSharedJobsAdapter(Context context, boolean active) {
		this.context=context;
		this.active=active;
		
		if (active) jobList = JobBookings.getInstance().getActiveJobs();
		else jobList = JobBookings.getInstance().getNonActiveJobs();
		// The map is used here without a null check, so the constructor needs a non-null map;
		// refreshData does check.
		keys = jobList.keySet().toArray(new Integer[jobList.size()]);
		
		// 2 dp converted to whole pixels for the row and arrow padding.
		padding=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
		
		textColor=context.getResources().getColor(R.color.SeldalioSecondaryColor);
		
		Log.i("BOOKER", "ACTIVE_JOBS: " + getCount());
	}


	@Override
	public int getCount() {
		return (jobList==null) ? 0 : jobList.size();
	}


	@Override
	public Object getItem(int position) {
		Log.i("BOOKER", "JOB_ID = " + keys[position]);
		return jobList.get(keys[position]);
	}


	@Override
	public long getItemId(int position) {
		// The job id serves as the row id.
		return keys[position];
	}

    static class ViewHolder {  
    	TextView tvRefTime, tvStatus, tvPickup, tvDropoff;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
        if (convertView == null)  
        {    
           LinearLayout linear=new LinearLayout(context);
           linear.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
           linear.setOrientation(LinearLayout.HORIZONTAL);
           // Baseline alignment is off, so the columns are not shifted to line up their text
           // baselines.
           linear.setBaselineAligned(false);
           linear.setPadding(padding, padding, padding, padding);
           
           	LinearLayout sublinear=new LinearLayout(context);
           	// Zero width with weight 0.5, the only weighted child, gives the text column all the
           	// width the arrow column leaves.
           	sublinear.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
           	sublinear.setOrientation(LinearLayout.VERTICAL);
           	    		   
	    	   // One params object is shared by all four text lines.
	    	   LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    	   TextView tvRefTime=new TextView(context);
	    	   tvRefTime.setLayoutParams(layoutParams);
	    	   tvRefTime.setTextColor(textColor);
	    	   tvRefTime.setTypeface(null, Typeface.BOLD);
	    	   sublinear.addView(tvRefTime);
	    	   
	    	   TextView tvStatus=new TextView(context);
	    	   tvStatus.setLayoutParams(layoutParams);
	    	   tvStatus.setEllipsize(TextUtils.TruncateAt.END);
	    	   // One line with end ellipsis and horizontal scrolling cuts long text to a single
	    	   // row ending in an ellipsis.
	    	   tvStatus.setLines(1);
	    	   tvStatus.setHorizontallyScrolling(true);
	    	   tvStatus.setTextColor(textColor);
	    	   sublinear.addView(tvStatus);
	    	   
	    	   TextView tvPickup=new TextView(context);
	    	   tvPickup.setLayoutParams(layoutParams);
	    	   tvPickup.setEllipsize(TextUtils.TruncateAt.END);
	    	   tvPickup.setLines(1);
	    	   tvPickup.setHorizontallyScrolling(true);
	    	   tvPickup.setTextColor(textColor);
	    	   sublinear.addView(tvPickup);
	    	   
	    	   TextView tvDropoff=new TextView(context);
	    	   tvDropoff.setLayoutParams(layoutParams);
	    	   tvDropoff.setEllipsize(TextUtils.TruncateAt.END);
	    	   tvDropoff.setLines(1);
	    	   tvDropoff.setHorizontallyScrolling(true);
	    	   tvDropoff.setTextColor(textColor);
	    	   sublinear.addView(tvDropoff);
	    	   
           LinearLayout imgLinLay=new LinearLayout(context);
           imgLinLay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
           imgLinLay.setGravity(Gravity.CENTER);
           imgLinLay.setPadding(padding, padding, padding, padding);
           
           ImageView ivArrow=new ImageView(context);
           ivArrow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
           ivArrow.setImageResource(R.drawable.chevron_right);
           
           imgLinLay.addView(ivArrow);
           
           linear.addView(sublinear);
           linear.addView(imgLinLay);
           
           holder = new ViewHolder();
           holder.tvRefTime=tvRefTime;
           holder.tvStatus=tvStatus;
           holder.tvPickup=tvPickup;
           holder.tvDropoff=tvDropoff;
           
           convertView=linear;
           convertView.setTag(holder);
          
        } else {
        	// Recycled rows come from this method, so their tag is a ViewHolder.
        	holder = (ViewHolder) convertView.getTag();  
       	}
           	       		

        if (jobList!=null && jobList.size()>0) {
         Job job=jobList.get(keys[position]);
         if (job!=null) {
             String fmtBt;
             // An empty pickuptime shows bookedTime, or the asap string when bookedTime is null or
             // empty; otherwise the formatted pickup time is shown. pickuptime itself must not be
             // null.
             if (job.pickuptime.length()==0) {

            	 fmtBt=job.bookedTime;
            	 if (fmtBt==null || fmtBt.length()==0) fmtBt=context.getString(R.string.asap);

             } else fmtBt=job.getFormattedPickupTime(context);
        	 // Shown as the job id, a dash and the chosen time.
        	 holder.tvRefTime.setText(job.jobid + " - " + fmtBt);
        	 
        	 String st=context.getString(R.string.status) + " " + job.getStatusString(context);
        	 holder.tvStatus.setText(st);
        	 holder.tvPickup.setText(job.pickup.toString());
		 
        	 String doff=job.dropoff.toString();
        	 // An empty dropoff text is replaced by the no-dropoff message.
        	 if (doff.length()==0) doff=context.getString(R.string.no_dropoff_selected);
        	 holder.tvDropoff.setText(doff);
         }
        }

        return convertView;
	}
	
	
	public void refreshData() {
		if (active) jobList = JobBookings.getInstance().getActiveJobs();
		else jobList = JobBookings.getInstance().getNonActiveJobs();
		// When the new map is null, keys keeps its old contents but getCount returns 0.
		if (jobList!=null) keys = jobList.keySet().toArray(new Integer[jobList.size()]);
		notifyDataSetChanged();
	}

}
