/*
 * Extends AbstractSPSSMLDescriptorBean with three raw lists, cds, tds and yds, that start empty.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

public class SPSSMLPatternDescriptorBean extends AbstractSPSSMLDescriptorBean{
	protected List cds=new ArrayList();
	protected List tds=new ArrayList();
	protected List yds=new ArrayList();

}
