// Stand-in for Place Lab, which no registry serves: a measurement taken by a spotter.
package org.placelab.core;

public abstract class Measurement {
}
