// Stand-in for Place Lab, which no registry serves: a source of measurements.
package org.placelab.spotter;

public interface Spotter {
	public void open() throws SpotterException;

	public void addListener(SpotterListener listener);

	public void startScanning();
}
