package com.seldalio.conf;

public class SeldalioDefs {

	/** Main screen pages, in the order of SeldalioSharedActivity.getFragmentList()
	 */
	public static final int FRAG_POS_HOME = 0;
	public static final int FRAG_POS_PREV_BOOKINGS = 1;
	public static final int FRAG_POS_FAV_ADD = 2;
	public static final int FRAG_POS_SETTINGS = 3;
	public static final int FRAG_POS_ABOUT = 4;

	/** Max length of a favourite's title made from its address
	 */
	public static final int FAV_ADD_LABEL_LENGTH = 20;

	/** Max addresses asked for in a search
	 */
	public static final int ADDRESS_TEXT_MATCH_LIMIT = 20;

	/** GPS fix good enough to stop searching
	 */
	public static final float GPS_SEARCH_ACCURACY_PRECISION_METERS = 50.0f;
	public static final long GPS_SEARCH_TIMEOUT_INTERVAL_MILLISECS = 20000;

	/** Location updates
	 */
	public static final long LOCATION_UPDATE_TIME_INTERVAL_MILLISECS = 5000;
	public static final float LOCATION_UPDATE_DISTANCE_INTERVAL_METERS = 10.0f;

	/** Resync with the server after this many minutes
	 */
	public static final int SERVER_SYNC_INTERVAL_MINS = 30;
}
