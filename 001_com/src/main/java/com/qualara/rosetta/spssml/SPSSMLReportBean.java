package com.qualara.rosetta.spssml;

/**
 * Bean for the report element (name, cpu, value, comment) of a text service.
 */
public class SPSSMLReportBean {
	protected String name = "";
	protected int cpu;
	protected int value;
	protected String comment = "";

	public void setName(String name) {
		this.name = name;
	}

	public void setCpu(int cpu) {
		this.cpu = cpu;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
