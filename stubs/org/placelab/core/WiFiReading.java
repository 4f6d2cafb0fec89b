// Stand-in for Place Lab, which no registry serves: one access point seen in a WiFi scan.
package org.placelab.core;

public class WiFiReading {
	private String id;
	private int normalizedSignalStrength;

	public WiFiReading(String id, int normalizedSignalStrength) {
		this.id = id;
		this.normalizedSignalStrength = normalizedSignalStrength;
	}

	/**
	 * @return the access point's MAC address
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the signal strength, 0 to 100
	 */
	public int getNormalizedSignalStrength() {
		return normalizedSignalStrength;
	}
}
