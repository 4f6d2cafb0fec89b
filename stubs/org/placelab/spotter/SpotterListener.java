// Stand-in for Place Lab, which no registry serves: is handed each measurement of a spotter.
package org.placelab.spotter;

import org.placelab.core.Measurement;

public interface SpotterListener {
	public void gotMeasurement(Spotter spotter, Measurement measurement);

	public void spotterExceptionThrown(Spotter spotter, SpotterException e);
}
