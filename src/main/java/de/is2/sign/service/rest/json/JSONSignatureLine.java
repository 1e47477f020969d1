/*
 * Fixed once built, with getters only. Serialized, its keys are mx, my, lx and ly, which the
 * signing test compares in the stored pen data.
 */
package de.is2.sign.service.rest.json;

/**
 * One pen segment, moved to (mx, my) and drawn on to (lx, ly).
 */
public class JSONSignatureLine {

	private double mx;
	private double my;
	private double lx;
	private double ly;

	public JSONSignatureLine(double mx, double my, double lx, double ly) {
		this.mx = mx;
		this.my = my;
		this.lx = lx;
		this.ly = ly;
	}

	public double getMx() {
		return mx;
	}

	public double getMy() {
		return my;
	}

	public double getLx() {
		return lx;
	}

	public double getLy() {
		return ly;
	}
}
