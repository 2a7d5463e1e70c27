package com.lanvatix.wmutil.wmassert;

/**
 * A placeholder of the expected string and the region it covers in the found string.
 */
public class Template {

	private int startLocation;
	private int endLocation;

	public int getStartLocation() {
		return startLocation;
	}

	public void setStartLocation(int startLocation) {
		this.startLocation = startLocation;
	}

	public int getEndLocation() {
		return endLocation;
	}

	public void setEndLocation(int endLocation) {
		this.endLocation = endLocation;
	}
}
