/*
 * Serializable result for one SMS: receiver number, a delivered flag, and an error message that
 * only its setter fills. MainActivity's delivery handler sends this form when both after_20_1_0
 * and after_4_17 are false, mapping a count above zero to true.
 */
package de.teldenix.epikurshared.android;

import java.io.Serializable;

public  class SMSDeliveryReport implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String receiverNumber;
	private boolean smsDelivered;
	private String errorMessage;

	public SMSDeliveryReport(String receiverNumber, boolean smsDelivered){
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
	public boolean isSmsDelivered() {
		return smsDelivered;
	}

	public void setSmsDelivered(boolean smsDelivered) {
		this.smsDelivered = smsDelivered;
	}

	
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
