package com.seldalio.common;

/** Feedback question, as sent by the feedback verb
 */
public class Question {

	public int qID;

	public int qOrder;

	public String qText;

	/** 0 required rating, 1 free text, other rating
	 */
	public int qType;
}
