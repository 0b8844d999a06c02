package com.qualara.rosetta.spssml;

/**
 * Utility class for holding an attribute name/value pair for use in XML generators.
 */
@Copyright(value="\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class AttributeValuePair {
		
		
		/**
		 * Attribute
		 */
		protected String attribute = "";
			
		
		/**
		 * Value
		 */
		protected Object value = null;
		
		
		/**
		 * Constructor
		 * @param attribute The name of an attribute
		 * @param value The value of an attribute
		 */
		public AttributeValuePair(String attribute,Object value){
			this.attribute=attribute;
			this.value=value;
		}


		/**
		 * Returns the name of an attribute
		 * @return The name of an attribute
		 */
		public String getAttribute() {
			return attribute;
		}


		/**
		 * Sets the name of an attribute
		 * @param attribute The name of an attribute
		 */
		public void setAttribute(String attribute) {
			this.attribute = attribute;
		}


		/**
		 * Returns the value of an attribute
		 * @return The value of an attribute
		 */
		public Object getValue() {
			return value;
		}


		/**
		 * Sets the value of an attribute
		 * @param value The value of an attribute
		 */
		public void setValue(Object value) {
			this.value = value;
		}
		

		
		

}
