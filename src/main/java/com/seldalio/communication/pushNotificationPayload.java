package com.seldalio.communication;

/** Body of a push message (Gson, keys = field names)
 */
public class pushNotificationPayload {

	public String title;
	public String text;
	public String sound;

	/** 0 none, 1 book again, 2 track, 3 view job, 4 refresh job
	 */
	public int seldalioAction;
	public int seldalioJob;
	public int seldalioStatus;
	public String seldalioUuid;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public String getSound() {
		return sound;
	}

	public int getSeldalioAction() {
		return seldalioAction;
	}

	public int getSeldalioJob() {
		return seldalioJob;
	}

	public int getSeldalioStatus() {
		return seldalioStatus;
	}

	public String getSeldalioUuid() {
		return seldalioUuid;
	}
}
