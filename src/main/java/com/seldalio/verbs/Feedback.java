/*
 * Exchanges job feedback under the "feedback" verb: the request carries the user ID, job and
 * answers, and the reply carries questions, answers and a thanks message.
 */
package com.seldalio.verbs;

import com.seldalio.common.Answer;
import com.seldalio.common.Question;

public class Feedback extends Verb {
	
	public feedbackRequest req;
	public feedbackResponse resp;
	
	public Feedback() {
		super("feedback");
		req = new feedbackRequest();
		resp = new feedbackResponse();
	}
	
	@Override
	public String request() {
		return JSONString(req);
	}
	
	@Override
	public Object response(String _resp) {
		return GetObject(_resp, feedbackResponse.class);
	}
	
	public class feedbackRequest {
		public int userID;
		public int job;
		public Answer[] answers;
	}
	
	public class feedbackResponse {
		public Question[] questions;
		public Answer[] answers;
		public String thanks;
	}
}
