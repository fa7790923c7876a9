/*
 * When enabled, apply makes a new car for the racer's kart index and gives the racer that car and
 * its matrix, so racer must be set first.
 */
package unnamed;

import Coral.Math.Float.crlM44;

public class ModelBinder {
	public Racer racer;
	public boolean enabled;
	private Car car;
	private crlM44 matrix;

	public ModelBinder() {
	}

	/**
	 * Sets enabled from the argument.
	 */
	public ModelBinder(boolean enabled) {
		this();
		this.enabled = enabled;
	}

	public void reset() {
	}

	public void apply() {
		if (enabled) {
			car = Game.carFactory.createCar(racer.kartIndex);
			matrix = car.carMatrix;
			racer.setMatrix(matrix);
			racer.setCar(car);
		}
	}
}
