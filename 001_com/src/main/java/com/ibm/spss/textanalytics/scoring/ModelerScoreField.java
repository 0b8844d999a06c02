/*
 * Describes one output column by name, storage kind and type string, with optional true and false
 * values. isFlag compares the type to "FLAG" ignoring case, so "flag" also counts, and
 * getDataModel sets true and false values only on flag columns.
 */
package com.ibm.spss.textanalytics.scoring;

public class ModelerScoreField {
	
	public enum Storage {
		STRING,
		BOOL,
		INT
	}
	
	static String Type_FLAG="FLAG";

	public ModelerScoreField(String name, Storage storage, String type)
	{
		this.name=name;
		this.storage=storage;
		this.type=type;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getType()
	{
		return type;
	}

	public Storage getStorage()
	{
		return storage;
	}

	public void setFalseValue(String falseValue)
	{
		this.falseValue=falseValue;
	}
	
	public String getFalseValue()
	{
		return falseValue;
	}

	public void setTrueValue(String trueValue)
	{
		this.trueValue=trueValue;
	}

	public String getTrueValue()
	{
		return trueValue;
	}

	public boolean isFlag()
	{
		return type.compareToIgnoreCase(Type_FLAG)==0;
	}
	
	private String name;
	private Storage storage;
	private String type;
	private String falseValue;
	private String trueValue;
}
