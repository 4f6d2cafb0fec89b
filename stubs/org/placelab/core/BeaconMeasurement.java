// Stand-in for Place Lab, which no registry serves: the access points seen in one WiFi scan.
package org.placelab.core;

public class BeaconMeasurement extends Measurement {
	private WiFiReading[] readings;

	public BeaconMeasurement(WiFiReading[] readings) {
		this.readings = readings;
	}

	public int numberOfReadings() {
		return readings.length;
	}

	public WiFiReading getReading(int i) {
		return readings[i];
	}
}
