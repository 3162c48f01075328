package com.seldalio.common;

import java.io.Serializable;
import java.util.List;

/** Status of one job, as sent by the jobstatus and resolvestatus verbs
 */
public class Status implements Serializable {

	private static final long serialVersionUID = -1755019836614522951L;

	/** Job number
	 */
	public int job;

	/** -1 failed, 0 unresolved, 1 booked, 3 accepted, 4 arrived, 5 passenger on board, 6 completed, 7 cancelled
	 */
	public int status;

	/** 4 = card declined
	 */
	public int cancelReason;

	/** Predicted route: lat/lng deltas (divided by precision)
	 */
	public List<Integer> route;

	public double precision;

	/** Vehicle position
	 */
	public double latitude;

	public double longitude;

	/** Index of the next via
	 */
	public int nextStop;

	/** Minutes
	 */
	public int eta;

	public String driverName;

	public String driverBadge;

	public String driverPhone;

	public String driverImage;

	public String vehicle;

	public String vehicleReg;

	public boolean canShowDriverInfo;
}
