package com.seldalio.common;

/** Feedback answer to one Question
 */
public class Answer {

	public int qID;

	public float aRate;

	public String aText;
}
