package de.teldenix.epikurshared.android;

import java.io.Serializable;

/**
 * Registration that a client writes first after connecting: its local address and what kind of
 * client it is.
 */
public class AndroidClient implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ip;
	private int port;
	private AndroidClientType androidAppType;

	public AndroidClient(String ip, int port){
		this.ip = ip;
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public AndroidClientType getAndroidAppType() {
		return androidAppType;
	}

	public void setAndroidAppType(AndroidClientType androidAppType) {
		this.androidAppType = androidAppType;
	}
}
