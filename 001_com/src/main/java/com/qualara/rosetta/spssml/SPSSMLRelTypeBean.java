package com.qualara.rosetta.spssml;

/**
 * Bean for the rel element.
 */

@Copyright
(
		"\r\n\r\n" +
		"Licensed Materials - Property of IBM\r\n" +
		"\r\n" +
		"IBM SPSS Products: Text Analytics\r\n" +
		"\r\n" +
		"(C) Copyright IBM Corp. 2003, 2011\r\n" +
		"\r\n" +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" +
		"Schedule Contract with IBM Corp.\r\n" +
		"\r\n"
)

public class SPSSMLRelTypeBean extends SPSSMLTypeXSTypeBean
{
}
