/*
 * Three serializable beans for the data-management tests nest one inside another: a Hospital holds
 * Doctor objects, and a Doctor holds Phone objects. Each class has a public no-argument
 * constructor and a getter and setter for every field.
 */
package com.lanvatix.wmutil.datamanagement;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Beans of the tests: a hospital holds doctors, a doctor holds phone numbers.
 */
public class Entities {

	public static class Hospital implements Serializable {
		private String name;
		private Doctor[] doctors;

		public Hospital() {
		}

		/**
		 * Varargs: a hospital built from only a name stores an empty doctors array.
		 */
		public Hospital(String name, Doctor... doctors) {
			this.name = name;
			this.doctors = doctors;
		}

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Doctor[] getDoctors() { return doctors; }
		public void setDoctors(Doctor[] doctors) { this.doctors = doctors; }
	}

	public static class Doctor implements Serializable {
		private String name;
		/**
		 * Integer rather than int, so visits and rating stay null until set.
		 */
		private Integer visits;
		private Integer rating;
		private Date lastVisit;
		/**
		 * The array that the doctors.numbers levels of FilterBy, GroupBy and CloneBy work on.
		 */
		private Phone[] numbers;
		/**
		 * A single nested Phone, reached by dotted field paths such as mainNumber.type.
		 */
		private Phone mainNumber;
		/**
		 * BigDecimal keeps sums exact, as in 1.50 + 2.25 = 3.75 in the aggregation test.
		 */
		private BigDecimal fee;

		public Doctor() {
		}

		public Doctor(String name, Phone... numbers) {
			this.name = name;
			this.numbers = numbers;
		}

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Integer getVisits() { return visits; }
		public void setVisits(Integer visits) { this.visits = visits; }
		public Integer getRating() { return rating; }
		public void setRating(Integer rating) { this.rating = rating; }
		public Date getLastVisit() { return lastVisit; }
		public void setLastVisit(Date lastVisit) { this.lastVisit = lastVisit; }
		public Phone[] getNumbers() { return numbers; }
		public void setNumbers(Phone[] numbers) { this.numbers = numbers; }
		public Phone getMainNumber() { return mainNumber; }
		public void setMainNumber(Phone mainNumber) { this.mainNumber = mainNumber; }
		public BigDecimal getFee() { return fee; }
		public void setFee(BigDecimal fee) { this.fee = fee; }
	}

	public static class Phone implements Serializable {
		private String type;
		private String value;
		/**
		 * Not set by the constructors; the CloneBy and Diff tests write it.
		 */
		private String status;

		public Phone() {
		}

		public Phone(String type, String value) {
			this.type = type;
			this.value = value;
		}

		public String getType() { return type; }
		public void setType(String type) { this.type = type; }
		public String getValue() { return value; }
		public void setValue(String value) { this.value = value; }
		public String getStatus() { return status; }
		public void setStatus(String status) { this.status = status; }
	}
}
