/*
 * Holds the alternatives of an @possibleValues placeholder as an array, next to the start and end
 * locations from Template.
 */
package com.lanvatix.wmutil.wmassert;

/**
 * An @possibleValues(A~B~...) placeholder.
 */
public class PossibleValuesTemplate extends Template {

	private String[] possibleValues;

	public String[] getPossibleValues() {
		return possibleValues;
	}

	public void setPossibleValues(String[] possibleValues) {
		this.possibleValues = possibleValues;
	}
}
