/*
 * Serializable SMS result in which delivery is an Integer count rather than a flag, plus receiver
 * number and optional error message. MainActivity's delivery handler sends it when after_20_1_0 is
 * false and after_4_17 is true.
 */
package de.teldenix.epikurshared.android;

import java.io.Serializable;

public  class SMSDeliveryReport2 implements Serializable {
	
	private static final long serialVersionUID = 2L;

	private String receiverNumber;
	private Integer smsDelivered;
	private String errorMessage;

	public SMSDeliveryReport2(String receiverNumber, Integer smsDelivered){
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
		// A null count yields false instead of throwing on unboxing. A count of 2 gives true; 0 or
		// -1 give false.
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
}
