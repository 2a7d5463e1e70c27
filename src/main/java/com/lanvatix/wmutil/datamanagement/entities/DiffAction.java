/*
 * One action of a Diff: the field to set and the value expression to resolve for it.
 */
package com.lanvatix.wmutil.datamanagement.entities;

public class DiffAction {

	private String field;
	private String value;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
