/*
 * Serializable status snapshot of the sending app: version name, start time and three SMS
 * counters. It is filled either by the full constructor or by the no-argument constructor plus
 * setters, and it computes nothing itself.
 */
package de.teldenix.epikurshared.android;

import java.io.Serializable;
import java.util.Date;

public class AndroidStatusNotification implements Serializable  {
	private static final long serialVersionUID = -1786219057676812250L;

	private String versionName;
	private Date startTime;
	
	private int smsRequests;
	private int smsCount;
	private int smsErrors;

	public AndroidStatusNotification(){
	}

	/**
	 * Each argument goes through its setter, so any logic later added to a setter also applies to
	 * objects built here.
	 */
	public AndroidStatusNotification(String versionName, Date startTime, int smsRequests, int smsCount, int smsErrors){
		setVersionName(versionName);
		setStartTime(startTime);
		setSmsRequests(smsRequests);
		setSmsCount(smsCount);
		setSmsErrors(smsErrors);
	}
	
	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public Date getStartTime() {
		return startTime;
	}

	/**
	 * Keeps the caller's Date object itself rather than a copy, so later changes to that Date show
	 * up here.
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public int getSmsRequests() {
		return smsRequests;
	}

	public void setSmsRequests(int smsRequests) {
		this.smsRequests = smsRequests;
	}

	public int getSmsCount() {
		return smsCount;
	}

	public void setSmsCount(int smsCount) {
		this.smsCount = smsCount;
	}

	public int getSmsErrors() {
		return smsErrors;
	}

	public void setSmsErrors(int smsErrors) {
		this.smsErrors = smsErrors;
	}

}
