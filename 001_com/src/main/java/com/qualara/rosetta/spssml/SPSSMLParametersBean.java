/*
 * Groups parameter beans under a name and an optional status. write serialises the group as a
 * parameters element that wraps each parameter's own write output, in list order.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

public class SPSSMLParametersBean {
	protected List<SPSSMLParamBean> params = new ArrayList<SPSSMLParamBean>();
	protected String name="";
    protected String status = "";

public SPSSMLParametersBean(){
}

/**
 * Makes a deep copy: each parameter is rebuilt through its copy constructor, which also copies
 * each value, so the two beans share no lists.
 */
public SPSSMLParametersBean(SPSSMLParametersBean c){
	super();
	this.name = c.getName();
	this.status = c.getStatus();
	for( SPSSMLParamBean param : c.getParams() ){
		this.params.add( new SPSSMLParamBean( param ) );
	}
}

public void addParam(SPSSMLParamBean param){
                this.params.add(param);
        }

public String getStatus(){ return this.status; }
public void setStatus(String s){ this.status = s; }

public String getName(){
		return this.name;
	}

public void setName(String s){
this.name = s;
}

public List<SPSSMLParamBean> getParams(){
return this.params;
}

public void setParams(List<SPSSMLParamBean> params){
	this.params = params;
}

/**
 * Convenience form that fills a fresh buffer through write(StringBuffer) and returns its text.
 */
public String write(){
	StringBuffer buff=new StringBuffer();
	this.write(buff);
	return buff.toString();
}

public void write(StringBuffer buf){
  // The status attribute is added only when status is non-empty, so a default bean produces a bare
  // name attribute.
  buf.append("<parameters name=\""+this.getName()+"\"" +
		  	(status.isEmpty() ? "" : " status=\"" +  status + "\"") + ">\n");
  for(SPSSMLParamBean e:this.getParams()){
    e.write(buf);
  }
  buf.append("</parameters>\n");
}
}
