/*
 * Models one named parameter with a status and an ordered list of value beans. The constructors
 * fill that list with one to four values or with every string of a given list, and the copy
 * constructor copies each value bean. write serialises the bean into a param element, leaving the
 * status out when it is empty and letting each value write itself. getXML builds a separate string
 * form from the first value only, and encodeXML is a standalone static helper for escaping XML
 * characters.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

public class SPSSMLParamBean {
	/**
	 * getVal reads position 0 of this list, so the first value added counts as the main value.
	 */
	protected List<SPSSMLValBean> vals = new ArrayList<SPSSMLValBean>();
	protected String name="";
    protected String status = "";

	public SPSSMLParamBean(){
		super();
	}
	/**
	 * Copy constructor: copies the name, the status and each value.
	 */
	public SPSSMLParamBean(SPSSMLParamBean c){
		super();
		this.status = c.getStatus();
		this.name = c.getName();
		for( SPSSMLValBean val : c.getVals() ){
			this.vals.add( new SPSSMLValBean( val ) );
		}
	} 

	/**
	 * Builds a parameter with exactly one value; status stays the empty string, so write will
	 * leave it out.
	 */
	public SPSSMLParamBean(String name, String val){
                super();
		this.name = name;
                SPSSMLValBean valb = new SPSSMLValBean();
                valb.setV(val);
                this.vals.add(valb);
	}

	/**
	 * An empty list gives a parameter with no values, and getVal on it then throws
	 * IndexOutOfBoundsException.
	 */
	public SPSSMLParamBean(String name, ArrayList<String> vals) {
		super();
                this.name = name;
                for (int i = 0; i < vals.size(); i++) {
			SPSSMLValBean valb = new SPSSMLValBean();
                	valb.setV(vals.get(i));
                	this.vals.add(valb);
		}
        }

	public SPSSMLParamBean(String name, String val, String val2){
 	               super();
               	this.name = name;
               	SPSSMLValBean valb = new SPSSMLValBean();
               	valb.setV(val);
               	this.vals.add(valb);
				valb = new SPSSMLValBean();
               	valb.setV(val2);
               	this.vals.add(valb);
        }

	public SPSSMLParamBean(String name, String val, String val2, String val3){
                super();
                this.name = name;
                SPSSMLValBean valb = new SPSSMLValBean();
                valb.setV(val);
                this.vals.add(valb);
                valb = new SPSSMLValBean();
                valb.setV(val2);
                this.vals.add(valb);
				valb = new SPSSMLValBean();
                valb.setV(val3);
                this.vals.add(valb);
        }

	public SPSSMLParamBean(String name, String val, String val2, String val3, String val4){
                super();
                this.name = name;
                SPSSMLValBean valb = new SPSSMLValBean();
                valb.setV(val);
                this.vals.add(valb);
                valb = new SPSSMLValBean();
                valb.setV(val2);
                this.vals.add(valb);
				valb = new SPSSMLValBean();
                valb.setV(val3);
                this.vals.add(valb);
				valb = new SPSSMLValBean();
                valb.setV(val4);
                this.vals.add(valb);
        }

	public String getStatus(){ return this.status; }
    public void setStatus(String s){ this.status = s; }

	public void addVal(SPSSMLValBean val){
        this.vals.add(val);
    }

	public String getName(){
		return this.name;
	}

	public void setName(String s){
		this.name = s;
	}

	public List<SPSSMLValBean>  getVals(){
		return this.vals;
	}

	public void setVals(List<SPSSMLValBean> vals){
		this.vals = vals;
	}

	/**
	 * Returns only the first value's V; later values are ignored and an empty list throws
	 * IndexOutOfBoundsException.
	 */
	public String getVal(){
		return this.vals.get(0).getV();
	}
	

/**
 * doParam true uses the tag name "param" and false uses "parameter"; only the value from getVal is
 * included, so any further values are left out.
 */
public String getXML(boolean doParam){
		String retparam="param";
		if (!doParam){
			retparam="parameter";
		}
		
		return " <"+retparam+" name=\" +"+name+">\n<val v="+this.getVal()+" /> \n  </"+retparam+"param>\n";
	}

/**
 * Replaces the five characters <, >, &, ' and " with their entities and copies every other
 * character unchanged. For example, "a&b<c" becomes "a&amp;b&lt;c". An ampersand that already
 * begins "&amp;" (in any letter case) is copied as it is, so "&amp;" stays "&amp;" rather than
 * becoming "&amp;amp;". Other entities are not recognised, so "&lt;" becomes "&amp;lt;".
 */
public static String encodeXML(String unencodedString){
   StringBuffer encodedString = new StringBuffer("");
   for (int i = 0; i < unencodedString.length(); i++) {
        switch (unencodedString.charAt(i)) {
          case '<' :
             encodedString.append("&lt;");
             break;
          case '>' :
             encodedString.append("&gt;");
             break;
          case '&' :
	   //if ampersand is already encoded, keep this character as is
	   if (unencodedString.substring(i).length()>=5){
		String string=unencodedString.substring(i,i+5);
		if (string.equalsIgnoreCase("&amp;")){
 	          encodedString.append((unencodedString.charAt(i)));
		  break;
		}
	    }
	    encodedString.append("&amp;");
             break;
          case '\'' :
             encodedString.append("&apos;");
             break;
          case '"' :
             encodedString.append("&quot;");
             break;
          default :
             encodedString.append((unencodedString.charAt(i)));
             break;
          }
       }
       return encodedString.toString();
  } 

/**
 * Appends the name and status as they are, without passing them through encodeXML, and then lets
 * each value bean append itself in list order between the opening and closing param tags.
 */
public void write(StringBuffer buf){
  buf.append("<param name=\""+this.getName()+"\"");
  // The status attribute is written only when status is non-empty; a status set to null makes this
  // line throw NullPointerException.
  if(!status.isEmpty()){
    buf.append(" status=\""+this.getStatus()+"\"");
  }
  buf.append(">\n");
  for(SPSSMLValBean e:this.getVals()){
    e.write(buf);
  }
  buf.append("</param>\n");
}
}
