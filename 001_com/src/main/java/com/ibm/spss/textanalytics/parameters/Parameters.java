package com.ibm.spss.textanalytics.parameters;

import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collection of parameters for a text service.
 *
 */
public class Parameters 
{
	private Map<String, List<List<String>>> attribute2values = new HashMap<String, List<List<String>>>();
	
	/**
	 * Returns the names of the attributes for which values have been specified.
	 * @return the names of the attributes.
	 */
	public Set<String> getAttributeNames()
	{
		return attribute2values.keySet();
	}
	
	/**
	 * Returns the number of time a value has been set for the attribute.
	 * @param attributeName Attribute name.
	 * @return the number of time a value has been set for the attribute.
	 */
	public int getNbInstances(String attributeName)
	{
		return attribute2values.get(attributeName).size();
	}
	
	/**
	 * Adds new value list for attribute
	 * @param attributeName Attribute name.
	 */
	void addValueList(String attributeName)
	{
		addAttribute(attributeName);
		List<List<String>> values = attribute2values.get(attributeName);		
		values.add(new ArrayList<String>());
		
	}

	/**
	 * Configured a new attribute.
	 * @param attributeName Attribute name.
	 */
	private void addAttribute(String attributeName) {
		if (!attribute2values.containsKey(attributeName))
		{
			List<List<String>> values = new ArrayList<List<String>>();
			attribute2values.put(attributeName, values);
		}
	}
	
	/**
	 * Adds a value to the current value list for the given attribute.
	 * @param attributeName Attribute name.
	 * @param value value to add.
	 */
	void addValueToCurrentList(String attributeName, String value)
	{
		addAttribute(attributeName);
		
		List<List<String>> values = attribute2values.get(attributeName);		
		List<String> values2 = values.get(values.size()-1);
		values2.add(value);
	}
	
	/**
	 * Returns the value for the given attribute.
	 * @param attributeName Attribute name.
	 * @return the value for the given attribute.
	 */
	public String getValue(String attributeName)
	{
		List<List<String>> values = attribute2values.get(attributeName);
		if (values == null || values.isEmpty())
			return "";
		
		List<String> values2 = values.get(0);
		if (values2 == null || values2.isEmpty())
			return "";
		
		return values2.get(0);
	}

	/**
	 * Returns the value for the given attribute as an Integer.
	 * @param attributeName Attribute name.
	 * @return the value for the given attribute as an Integer.
	 */
	public Integer getValueAsInteger(String attributeName)
	{
		String value = getValue(attributeName);
		if (value == null || value.isEmpty())
			return null;
		return Integer.parseInt(value);
	}
	
	/**
	 * Returns the value for the given attribute as a Boolean.
	 * @param attributeName Attribute name.
	 * @return the value for the given attribute as a Boolean.
	 * @throws ParameterException Exception while converting the value.
	 */
	public Boolean getValueAsBoolean(String attributeName) throws ParameterException
	{
		String value = getValue(attributeName);
		if (value == null || value.isEmpty())
			return null;
		
		try {
			return StringUtil.getBoolean(value);
		} catch (Exception e) {
			throw new ParameterException(e);
		}
	}
	
	/**
	 * Returns all the values configured for the specified attribute.
	 * @param attributeName Attribute name.
	 * @return All the values configured for the specified attribute.
	 */
	public List<List<String>>  getValues(String attributeName)
	{
		return attribute2values.get(attributeName);
	}
	
	/**
	 *	Returns String representation of the values configured.
	 */
	@Override
	public String toString()
	{
		return attribute2values.toString();
	}
}
