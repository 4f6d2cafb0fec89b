// Stand-in for Place Lab, which no registry serves, and for the WiFi card that it reads:
// the scans come from standard input, one line a scan, readings separated by blanks,
// each MAC=strength (strength 0 to 100); a blank line is a scan that sees no access point.
package org.placelab.spotter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Vector;

import org.placelab.core.BeaconMeasurement;
import org.placelab.core.WiFiReading;

public class WiFiSpotter implements Spotter {
	private Vector listeners = new Vector();
	private BufferedReader in;

	public void open() throws SpotterException {
		in = new BufferedReader(new InputStreamReader(System.in));
	}

	public void addListener(SpotterListener listener) {
		listeners.add(listener);
	}

	/**
	 * Hands each scan to every listener, in a thread of its own, until the end of input.
	 */
	public void startScanning() {
		new Thread("WiFiSpotter") {
			public void run() {
				try {
					String line;
					while ((line = in.readLine()) != null) {
						scan(line);
					}
				} catch (IOException e) {
					exceptionThrown(new SpotterException("Scanning ended: " + e));
				}
			}
		}.start();
	}

	private void scan(String line) {
		Vector readings = new Vector();
		String[] tokens = line.trim().split("\\s+");
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].equals(""))
				continue;
			int split = tokens[i].lastIndexOf('=');
			try {
				readings.add(new WiFiReading(tokens[i].substring(0, split),
						Integer.parseInt(tokens[i].substring(split + 1))));
			} catch (RuntimeException e) {
				exceptionThrown(new SpotterException("Unreadable reading '" + tokens[i] + "', expected MAC=strength"));
			}
		}
		BeaconMeasurement measurement = new BeaconMeasurement(
				(WiFiReading[]) readings.toArray(new WiFiReading[readings.size()]));
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			((SpotterListener) i.next()).gotMeasurement(this, measurement);
		}
	}

	private void exceptionThrown(SpotterException e) {
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			((SpotterListener) i.next()).spotterExceptionThrown(this, e);
		}
	}
}
