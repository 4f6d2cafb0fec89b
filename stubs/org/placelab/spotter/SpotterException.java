// Stand-in for Place Lab, which no registry serves: a spotter's failure.
package org.placelab.spotter;

public class SpotterException extends Exception {
	private static final long serialVersionUID = 1L;

	public SpotterException(String message) {
		super(message);
	}
}
