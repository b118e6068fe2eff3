package de.teldenix.epikurshared.android;

import java.io.Serializable;
import java.util.UUID;

/**
 * Request from the server. With a receiverNumber it asks for an SMS with the message as text;
 * without one the message is "getStatus" or a connected message. The SMSDeliveryReport3 for it
 * carries the same notificationId.
 */
public class AndroidNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	private UUID notificationId;
	private String receiverNumber;
	private String message;

	public AndroidNotification(UUID notificationId, String receiverNumber, String message){
		this.notificationId = notificationId;
		this.receiverNumber = receiverNumber;
		this.message = message;
	}

	public UUID getNotificationId() {
		return notificationId;
	}

	public String getReceiverNumber() {
		return receiverNumber;
	}

	public String getMessage() {
		return message;
	}
}
