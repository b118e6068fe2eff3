package de.teldenix.epikurshared.android;

/**
 * 
 * repräsentiert die verschiedenen Benutzerarten, die sich an Teldenix Serveranmelden können
 * 
 *
 */
public enum AndroidClientType {
	
	/*
	 * Benutzerart: Anwendung für die Aufrufanzeige im Wartezimmer
	 */
	TV_APP,

	/*
	 * Benutzerart: Anwendung für das Senden von SMS-Nachrichten
	 */	
	SMS_APP
}
