/*
 * Requests status for a list of job IDs under the "jobstatus" verb and parses the reply into a
 * list of Status entries.
 */
package com.seldalio.verbs;

import com.seldalio.common.Status;

import java.util.ArrayList;
import java.util.List;

public class JobStatus extends Verb {
	
	public JobStatusRequest req;
	public JobStatusResponse resp;
	
	public JobStatus() {
		super("jobstatus");
		req = new JobStatusRequest();
		resp = new JobStatusResponse();
	}
	
	@Override
	public String request() {
		return JSONString(req);
	}
	
	@Override
	public Object response(String _resp) {
		return GetObject(_resp, JobStatusResponse.class);
	}
	
	public class JobStatusRequest {
		public List<Integer> job;
		public List<Integer> route;
		/**
		 * Only the job list is created; route stays null unless the caller sets it.
		 */
		public JobStatusRequest() {
			job = new ArrayList<Integer>();
		}
	}
	
	public class JobStatusResponse {
		public List<Status> status;
	}
}
