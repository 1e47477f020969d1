/*
 * All values except page are fractions of the page. With x0 0.1 and w 0.3 on a page 600 units
 * wide, the field spans from 60 to 240. The signing test expects w 0.3 in the stored signature.
 */
package de.is2.sign.service.rest.json;

/**
 * Where a signature field lies on its page, in parts of the page's width and height.
 */
public class JSONPagePosition {

	/**
	 * The page index as the server sends it; nothing here checks its range.
	 */
	private int page;
	private double x0;
	private double y0;
	private double w;
	private double h;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public double getX0() {
		return x0;
	}

	public void setX0(double x0) {
		this.x0 = x0;
	}

	public double getY0() {
		return y0;
	}

	public void setY0(double y0) {
		this.y0 = y0;
	}

	public double getW() {
		return w;
	}

	public void setW(double w) {
		this.w = w;
	}

	public double getH() {
		return h;
	}

	public void setH(double h) {
		this.h = h;
	}
}
