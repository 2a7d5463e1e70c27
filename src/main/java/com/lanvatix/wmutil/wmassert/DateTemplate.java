/*
 * Holds the date format of an @date placeholder, next to the location fields from Template.
 */
package com.lanvatix.wmutil.wmassert;

/**
 * An @date(FORMAT) placeholder.
 */
public class DateTemplate extends Template {

	private String dateFormat;

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
}
