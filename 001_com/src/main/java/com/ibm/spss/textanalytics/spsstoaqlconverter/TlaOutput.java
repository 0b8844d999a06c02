package com.ibm.spss.textanalytics.spsstoaqlconverter;

/**
 * One output of a TLA pattern: its rank (num) and its value, slots separated by \t,
 * e.g. "$1\t#1\t$3\tPositive"
 */
public class TlaOutput {

	private String value;
	private String num;

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getNum() {
		return num;
	}
	public void setNum(String num) {
		this.num = num;
	}

	/**
	 * An empty or "null" output produces nothing
	 */
	public boolean isValid() {
		return value != null && !value.trim().isEmpty() && !value.trim().equalsIgnoreCase("null");
	}
}
