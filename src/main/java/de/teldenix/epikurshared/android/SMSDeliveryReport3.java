/*
 * Serializable SMS result carrying the UUID that came with the SMS request, the receiver number,
 * an Integer delivered count and an optional error message. MainActivity's delivery handler sends
 * this form whenever after_20_1_0 is true. All fields stay changeable through setters after
 * construction.
 */
package de.teldenix.epikurshared.android;

import java.io.Serializable;
import java.util.UUID;

public  class SMSDeliveryReport3 implements Serializable {
	
	private static final long serialVersionUID = 3L;

	private UUID notificationId;
	private String receiverNumber;
	private Integer smsDelivered;
	private String errorMessage;

	public SMSDeliveryReport3(UUID notificationId, String receiverNumber, Integer smsDelivered){
		this.notificationId = notificationId;
		this.receiverNumber = receiverNumber;
		this.smsDelivered = smsDelivered;
	}
	
	public String getReceiverNumber() {
		return receiverNumber;
	}

	public void setReceiverNumber(String receiverNumber) {
		this.receiverNumber = receiverNumber;
	}

	/**
	 * 
	 * @return true, wenn SMS an den Handynetzbetreiber übergeben wurde; ansonsten false
	 */
	public Boolean isSmsDelivered() {
		// A null count gives false rather than a NullPointerException. Any count above zero, such
		// as 1, gives true.
		return smsDelivered!=null && smsDelivered>0;
	}

	public Integer getSmsDelivered() {
		return smsDelivered;
	}

	
	public void setSmsDelivered(Integer smsDelivered) {
		this.smsDelivered = smsDelivered;
	}

	
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public UUID getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(UUID notificationId) {
		this.notificationId = notificationId;
	}
}
