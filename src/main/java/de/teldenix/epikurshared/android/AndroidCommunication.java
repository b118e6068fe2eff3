/*
 * Holds either a free text message or a person's name plus a room, and is Serializable so it can
 * travel as one object. The constructor used decides which form it has. setRoomName and setChild
 * only change how getFullInfo renders the name form.
 */
package de.teldenix.epikurshared.android;

import java.io.Serializable;

public class AndroidCommunication implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String WELCOME = "WELCOME";

	private String salutation = null;
	private String firstname = null;
	private String lastname = null;
	private String roomname = null;
	private String msg = null;
	private Integer index = null;
	private boolean isChild = false;

	public AndroidCommunication(Integer index, String msg) {
		this.msg = msg;
		this.index = index;
	}

	public AndroidCommunication(Integer index, String salutation, String firstname, String lastname) {
		this.index = index;
		this.salutation = salutation;
		this.firstname = firstname;
		this.lastname = lastname;
	}

	public String getRoomName() {
		return roomname;
	}

	public void setRoomName(String roomname) {
		this.roomname = roomname;
	}

	public Integer getIndex() {
		return index;
	}

	public String getSalutation() {
		return salutation;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getMsg() {
		return msg;
	}

	public void setChild(boolean isChild) {
		this.isChild = isChild;
	}

	/**
	 * A non-null msg is returned on its own. Otherwise, salutation "Frau", lastname "Meier" and
	 * room "3" with a line break give "Frau Meier", the system line separator, then "Bitte im Raum
	 * 3". For a child the first name replaces the salutation. Parts that were never set print as
	 * "null".
	 */
	public String getFullInfo(boolean withLineBreak) {
		if (msg != null)
			return msg;
		StringBuilder sb = new StringBuilder();
		if (isChild) {
			sb.append(getFirstname());
			sb.append(" ");
			sb.append(getLastname());
		} else {
			sb.append(getSalutation());
			sb.append(" ");
			sb.append(getLastname());
		}
		if (withLineBreak)
			sb.append(System.getProperty("line.separator"));
		sb.append(RAUM_TEXT + getRoomName());
		return sb.toString();
	}

	private static final String RAUM_TEXT = "Bitte im Raum ";
}
