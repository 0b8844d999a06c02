/*
 * Holds one node of a rule tree. The node has an operator, some XML attributes and child entries;
 * each child is either a single descriptor bean or a nested SPSSMLDescriptorsBean. addDescript and
 * addDescriptor always append a child to their own typed list, and append it to ruleOrder only
 * when addToRule is true. ruleOrder fixes child order. It is the only list read by the text
 * exporters toUserForms, toUserFormList and toUserForm and by the XML writers write and
 * writeDescriptor, so a child added with addToRule false is kept but never exported. toUserForm
 * recurses through nested nodes via toUserFormR, and write recurses via writeDescriptor.
 */
package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Copyright("\r\n\r\n" +
		   "Licensed Materials - Property of Examplesoft\r\n" +
		   "\r\n" +
		   "Examplesoft Products: Text Analytics\r\n" +
		   "\r\n" +
		   "(C) Copyright Examplesoft Corp. 2003, 2011\r\n" +
		   "\r\n" +
		   "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" +
		   "Schedule Contract with Examplesoft Corp.\r\n" +
		   "\r\n")
public class SPSSMLDescriptorsBean {

	/**
    * operators used in XML.
    */
   public static final String OP_AND = "AND";
   /**
    * These strings are matched exactly, case-sensitively, against op with equals in toUserFormR;
    * only AND, SEQUENCE, TL and NOT change how the node is printed.
    */
   public static final String OP_OR  = "OR";
   public static final String OP_NAND = "NAND";
   public static final String OP_NOR  = "NOR";
   public static final String OP_NOT = "NOT";
   public static final String OP_SEQUENCE = "SEQUENCE";
   public static final String OP_TL = "TL";
	
   private boolean extracted = false;
   /**
    * Mixed list of AbstractSPSSMLDescriptorBean and SPSSMLDescriptorsBean entries, in the order
    * they were added with addToRule true. write casts any entry that is not an
    * AbstractSPSSMLDescriptorBean to SPSSMLDescriptorsBean, so no other kind of object may be
    * stored here. getRuleOrder hands out this same list, not a copy.
    */
   private List<Object> ruleOrder = new ArrayList<Object>();
   private String id = "";
   /**
    * Comma-separated terms that getDescriptorsList splits; with the empty default that method
    * returns null and write leaves out the descs attribute.
    */
   private String descs = "";
	public String op = "";
   /**
    * Changed only through setNbD, which also marks the node as a scoring descriptor.
    */
   private int nbD = 0;
   private boolean isScoringDescriptor = false;
   private String scope = "";

   /**
    * userDefined, validated and displayAsRule are written as XML attributes only when greater than
    * zero, so 0 or a negative value leaves the attribute out.
    */
   public int userDefined;

   public int validated;

   public int displayAsRule = 0;

   /**
    * Receives every bean passed to addDescript, whether or not it also went into ruleOrder.
    */
   public List<AbstractSPSSMLDescriptorBean> descripts = new ArrayList<AbstractSPSSMLDescriptorBean>();

   /**
    * Receives every nested node passed to addDescriptor, whether or not it also went into
    * ruleOrder.
    */
   public List<SPSSMLDescriptorsBean> descriptors = new ArrayList<SPSSMLDescriptorsBean>();

   public String getOp() {
      return op;
   }

   public void setOp(String string) {
      op = string;
   }

   public int getUserDefined() {
      return userDefined;
   }

   public void setUserDefined(int i) {
      userDefined = i;
   }

   public int getValidated() {
      return validated;
   }

   public void setValidated(int i) {
      validated = i;
   }

   public int getDisplayAsRule() {
      return displayAsRule;
   }

   public void setDisplayAsRule(int i) {
      displayAsRule = i;
   }

   /**
    * @param b
    * @param addToRule
    */
   public void addDescript(AbstractSPSSMLDescriptorBean b, boolean addToRule) {
      descripts.add(b);
      if (addToRule)
         ruleOrder.add(b);
   }

	public List<SPSSMLDescriptorsBean> getDescriptors() {
		return descriptors;
	}

	/**
	 * Replaces only this list; ruleOrder is untouched, so nodes already in ruleOrder are still
	 * exported even if they are absent from the new list.
	 */
	public void setDescriptors(List<SPSSMLDescriptorsBean> list) {
		descriptors = list;
	}

	/**
	 * @param bean
	 * @param addToRule
	 */
	public void addDescriptor(SPSSMLDescriptorsBean bean, boolean addToRule) {
		descriptors.add(bean);
        if (addToRule)
            ruleOrder.add(bean);
	}

   public List<AbstractSPSSMLDescriptorBean> getDescripts() {
      return descripts;
   }

   public void setDescripts(List<AbstractSPSSMLDescriptorBean> list) {
      descripts = list;
   }

   public boolean isExtracted() {
      return extracted;
   }

   public void setExtracted(boolean b) {
      extracted = b;
   }

	public String getScope() {
      return scope;
   }

	public void setScope(String s) {
      scope = s;
   }

	public List<Object> getRuleOrder() {
		return ruleOrder;
	}

   public int getNbD() {
      return nbD;
   }

   /**
    * Setting the count also switches isScoringDescriptor on; only a later
    * setScoringDescriptor(false) turns it off again.
    */
   public void setNbD(int nb) {
      nbD = nb;
      isScoringDescriptor = true;
   }

   public boolean isScoringDescriptor() {
      return isScoringDescriptor;
   }

	public void setScoringDescriptor(boolean scoringDescriptor) {
		isScoringDescriptor = scoringDescriptor;
	}

	public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getDescs() {
      return descs;
   }

   /**
    * split a string of terms into a list of terms.<br/>
    * \, is a comma that belongs to one term.<br/>
    * if removeBackslashes=true, other \ are removed;
    * otherwise (removeBackslashes=false), other \ are kept.
    *
    * @param removeBackslashes
    * @return the trimmed terms, or null if there are no terms
    */
   public ArrayList<String> getDescriptorsList(boolean removeBackslashes) {
      // An empty descs yields null rather than an empty list, so callers must check for null.
      if(descs.isEmpty()) {
         return null;
      }
      ArrayList<String> lDescs = new ArrayList<String>();
      StringBuffer sb= new StringBuffer();
      // Records whether the previous character was a backslash. Any non-comma character clears it,
      // so a backslash escapes only a comma that follows it directly.
      boolean backslash = false;
      for(int ii=0;ii<descs.length();ii++) {
         char c = descs.charAt(ii);
         switch(c) {
            case ',':
               if(!backslash) {
                  // An unescaped comma ends a term, which is trimmed here. An empty piece between
                  // two commas is kept as an empty string.
                  lDescs.add(sb.toString().trim());
                  sb.setLength(0);
               } else {
                  /* the last character was a backslash; replace it with a comma */
                  if(!removeBackslashes && sb.length()>0) {
                     sb.setLength(sb.length()-1);
                  }
                  sb.append(c);
               }
               backslash = false;
               break;
            case '\\':
               backslash = true;
               if(!removeBackslashes) {
                  sb.append(c);
               }
               break;
            default:
               sb.append(c);
               backslash = false;
               break;
         }

      }
      // The last piece is added only when non-empty, so a final comma adds no extra term; a last
      // piece of only spaces is still added and trims to an empty string.
      if(sb.length()!=0) {
         lDescs.add(sb.toString().trim());
      }
      return lDescs;
   }


   public void setDescs(String descs) {
      this.descs = descs;
   }

   /**
    * Labels used by toUserForms: TERM for term beans, TYPE for type beans, SD for wildcard beans
    * and OTHER for nested groups.
    */
   public enum DescriptorType { TERM, TYPE, SD, OTHER }

   /**
    * Inner, non-static class, so each pair is bound to the SPSSMLDescriptorsBean instance that
    * creates it, as toUserForms does.
    */
   public class FormTypePair {
      public String form;
      public DescriptorType type;
   }

   /**
    * Exports the rule into a list of String + types (term, type, wildcards...)
    */
   public List<FormTypePair> toUserForms()
   {
      // Walks ruleOrder only. Term forms are dropped when null or empty and nested-group forms
      // when empty, while type and wildcard forms are added as returned; entries of any other
      // class are ignored.
      List<Object> descriptors = getRuleOrder();
      List<FormTypePair> userForms = new ArrayList<FormTypePair>();

      for(Object descriptor: descriptors)
      {
          FormTypePair pair = new FormTypePair();

          if (descriptor instanceof SPSSMLTermDescriptorBean)
          {
              SPSSMLTermDescriptorBean tdBean = (SPSSMLTermDescriptorBean)descriptor;
              String userForm = tdBean.toUserForm();
              if (userForm != null && ! userForm.isEmpty())
              {
                  pair.form = userForm;
                  pair.type = DescriptorType.TERM;
                  userForms.add(pair);
              }
          }
          else
          {
              if (descriptor instanceof SPSSMLTypeDescriptorBean)
              {
                  SPSSMLTypeDescriptorBean ydBean = (SPSSMLTypeDescriptorBean)descriptor;
                  pair.form = ydBean.toUserForm();
                  pair.type = DescriptorType.TYPE;
                  userForms.add(pair);
              }
              else
              {
                  if (descriptor instanceof SPSSMLWildCardDescriptorBean)
                  {
                      SPSSMLWildCardDescriptorBean wcBean = (SPSSMLWildCardDescriptorBean)descriptor;
                      pair.form = wcBean.toUserForm();
                      pair.type = DescriptorType.SD;
                      userForms.add(pair);
                  }
                  else
                  {
                      if (descriptor instanceof SPSSMLDescriptorsBean)
                      {
                          SPSSMLDescriptorsBean descriptorsBean = (SPSSMLDescriptorsBean)descriptor;
                          String userForm = descriptorsBean.toUserForm();

                          if (! userForm.isEmpty())
                          {
                              pair.form = userForm;
                              pair.type = DescriptorType.OTHER;
                              userForms.add(pair);
                          }

                      }
                  }
              }
          }
      }
      return userForms;
   }

   /**
    * Exports the rule into a list of String, merely, without identifying the descriptor type...
    * <b>Note:</b> this produces the string that would belong to each of the groups, not the whole
    * rule.
    * For example, if you have multiple (simple) terms and types in the rule, this function would be producing
    * an array of one element per term, and one element per type. The whole array makes the rule not this one element.
    */
   public List<String> toUserFormList()
   {
      List<String> userForms = new ArrayList<String>();

      for(Object descriptor: ruleOrder)
      {
          // Unlike toUserForms, every ruleOrder entry adds one string, empty for an unknown kind,
          // so index i of the result matches index i of ruleOrder.
          String userForm = "";
          if (descriptor instanceof SPSSMLTermDescriptorBean)
          {
              SPSSMLTermDescriptorBean tdBean = (SPSSMLTermDescriptorBean)descriptor;
              userForm = tdBean.toUserForm();
          }
          else
          {
              if (descriptor instanceof SPSSMLTypeDescriptorBean)
              {
                  SPSSMLTypeDescriptorBean ydBean = (SPSSMLTypeDescriptorBean)descriptor;
                  userForm = ydBean.toUserForm();
              }
              else
              {
                  if (descriptor instanceof SPSSMLWildCardDescriptorBean)
                  {
                      SPSSMLWildCardDescriptorBean wcBean = (SPSSMLWildCardDescriptorBean)descriptor;
                      userForm = wcBean.toUserForm();
                  }
                  else
                  {
                      if (descriptor instanceof SPSSMLDescriptorsBean)
                      {
                          SPSSMLDescriptorsBean descriptorsBean = (SPSSMLDescriptorsBean)descriptor;
                          userForm = descriptorsBean.toUserForm();
                      }
                  }
              }
          }
          userForms.add(userForm);
      }
      return userForms;
   }

   public String toUserForm()
   {
       StringBuilder sb = new StringBuilder();

       // Starts with State.OTHER so the top node gets its normal brackets; the String returned by
       // toUserFormR is discarded because sb already holds the text.
       toUserFormR(sb, State.OTHER);

       return sb.toString();
   }

   /**
    * SEQ tells a child that its parent is a term list, which suppresses the child's default round
    * brackets.
    */
   private enum State { SEQ, OTHER };

   /**
    * Appends this node's text to sb and returns the whole buffer. With children printed as a and
    * b: OR gives (a|b), AND gives (a&b), SEQUENCE gives a+b, TL gives [a|b], and NOT gives
    * !((a|b)). With a single child only TL keeps its brackets, so AND gives a, TL gives [a], NOT
    * gives !(a) and SEQUENCE gives a+.
    */
   private String toUserFormR(StringBuilder sb, State state)
   {

       // The | separator stays for OR, NAND, NOR, NOT, TL and any unrecognised operator.
       char displayOp = '|';
       // no brackets for the children of a term list
       char leftBracket = state == State.SEQ ? '\0' : '(';
       // '\0' marks "no bracket"; the checks below compare against it and never append it.
       char rightBracket = state == State.SEQ ? '\0' : ')';

       // Reset so that only a TL node passes SEQ to its children; grandchildren of a term list get
       // round brackets again.
       state = State.OTHER;

       if ( op.equals(SPSSMLDescriptorsBean.OP_NOT) )
       {
           sb.append('!');
           sb.append('(');
       }
       else
       {
           if ( op.equals(SPSSMLDescriptorsBean.OP_AND))
           {
               displayOp = '&';
           }
           else
           {
               if (  op.equals(SPSSMLDescriptorsBean.OP_SEQUENCE))
               {
                   displayOp = '+';
                   // Sequences never get round brackets, whatever the parent state.
                   leftBracket = '\0';
                   rightBracket = '\0';
               }
               else
               {
                   if (  op.equals(SPSSMLDescriptorsBean.OP_TL))
                   {
                       leftBracket = '[';
                       rightBracket = ']';
                       // Children of a term list receive SEQ. For example, TL over AND(a,b) and c
                       // prints as [a&b|c], with no parentheses around a&b.
                       state = State.SEQ;
                   }
               }
           }
       }

       /* brackets are only written around more than one child,
          except for term lists, which always get them
       */
       if ( (leftBracket == '[' || ruleOrder.size()>1) && leftBracket != '\0' )
       {
           sb.append(leftBracket);
       }

       int i = 0;
       for(Object descriptor: ruleOrder)
       {
           // The separator goes before every child except the first.
           if ( i++ > 0 )
           {
               sb.append(displayOp);
           }
           if (descriptor instanceof SPSSMLTermDescriptorBean)
           {
               SPSSMLTermDescriptorBean tdBean = (SPSSMLTermDescriptorBean)descriptor;
               tdBean.toUserForm(sb);
           }
           else
           {
               if (descriptor instanceof SPSSMLTypeDescriptorBean)
               {
                   SPSSMLTypeDescriptorBean ydBean = (SPSSMLTypeDescriptorBean)descriptor;
                   ydBean.toUserForm(sb);
               }
               else
               {
                   if (descriptor instanceof SPSSMLWildCardDescriptorBean)
                   {
                       SPSSMLWildCardDescriptorBean wcBean = (SPSSMLWildCardDescriptorBean)descriptor;
                       wcBean.toUserForm(sb);
                   }
                   else
                   {
                       if (descriptor instanceof SPSSMLDescriptorsBean)
                       {
                           SPSSMLDescriptorsBean descriptorsBean = (SPSSMLDescriptorsBean)descriptor;
                           // The child gets OTHER unless this node is a term list.
                           descriptorsBean.toUserFormR(sb, state);
                       }
                   }
               }
           }
       }

       if ( (rightBracket == ']' || ruleOrder.size()>1) && rightBracket != '\0' )
       {
           sb.append(rightBracket);
       }
       if ( op.equals(SPSSMLDescriptorsBean.OP_NOT) )
       {
           // A NOT node is therefore always wrapped as !( ... ), whether or not the inner brackets
           // were written.
           sb.append(')'); // termination of the not(
       }
       if ( op.equals(SPSSMLDescriptorsBean.OP_SEQUENCE))
       {
           // A one-child sequence gets +. after the child, for example a+., so it still reads as a
           // sequence.
           if ( ruleOrder.size() == 1 ) {
               sb.append(displayOp);
               sb.append('.');
           }
       }

       return sb.toString();
   }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        write(buf);

        return buf.toString();
    }

    /**
     * Emits a descriptors element. String attributes appear only when non-null and non-empty,
     * HTML-encoded; numeric ones appear only when positive. For example, op AND, id r1 and
     * validated 0 give <descriptors op="AND" id="r1">. Children follow in ruleOrder order: null
     * entries are skipped, beans are written by their own write, and nested groups by
     * writeDescriptor.
     */
    public void write(StringBuffer buf)
	{
        buf.append("<descriptors");
        if ( getOp() != null && getOp().length() > 0 )
            buf.append(" op=\""+ XMLUtils.encodeHTMLCharacters(getOp()) +"\"");
        if ( getId() != null && getId().length() > 0 )
            buf.append(" id=\""+ XMLUtils.encodeHTMLCharacters(getId()) +"\"");
        if ( getDescs() != null && getDescs().length() > 0 )
            buf.append(" descs=\""+ XMLUtils.encodeHTMLCharacters(getDescs()) +"\"");
        if ( getScope() != null && getScope().length() > 0 )
            buf.append(" scope=\""+ XMLUtils.encodeHTMLCharacters(getScope()) +"\"");
        if ( getValidated() > 0 )
            buf.append(" validated=\""+ getValidated() +"\"");
        if ( getUserDefined() > 0 )
            buf.append(" userDefined=\""+ getUserDefined() +"\"");
        if ( getDisplayAsRule() > 0 )
            buf.append(" displayAsRule=\""+ getDisplayAsRule() +"\"");
        buf.append(">\n");
        Iterator<Object> ruleOrderIterator = getRuleOrder().iterator();
        while ( ruleOrderIterator.hasNext() ) {
            Object o = ruleOrderIterator.next();
            if ( o == null ) {
                continue;
            }
            if ( o instanceof AbstractSPSSMLDescriptorBean ) {
                ((AbstractSPSSMLDescriptorBean)o).write(buf);
            }
            else {
                ((SPSSMLDescriptorsBean)o).writeDescriptor(buf, true);
            }
        }
        buf.append("</descriptors>\n");
    }

    /**
     * Writes a nested group with the same element and attributes as write, recursing into its own
     * children through writeDescriptor again.
     */
    private void writeDescriptor(StringBuffer buf, boolean rule)
	{
	    buf.append("<descriptors");
            if ( getOp() != null && getOp().length() > 0 )
                buf.append(" op=\""+ XMLUtils.encodeHTMLCharacters(getOp()) +"\"");
            if ( getId() != null && getId().length() > 0 )
                buf.append(" id=\""+ XMLUtils.encodeHTMLCharacters(getId()) +"\"");
            if ( getDescs() != null && getDescs().length() > 0 )
                buf.append(" descs=\""+ XMLUtils.encodeHTMLCharacters(getDescs()) +"\"");
            if ( getScope() != null && getScope().length() > 0 )
                buf.append(" scope=\""+ XMLUtils.encodeHTMLCharacters(getScope()) +"\"");
            if ( getValidated() > 0 )
                buf.append(" validated=\""+ getValidated() +"\"");
            if ( getUserDefined() > 0 )
                buf.append(" userDefined=\""+ getUserDefined() +"\"");
            if ( getDisplayAsRule() > 0 )
                buf.append(" displayAsRule=\""+ getDisplayAsRule() +"\"");
            buf.append(">\n");
            
    	Iterator<Object> ruleOrderIterator = getRuleOrder().iterator();
    	while ( ruleOrderIterator.hasNext() ) {
    		Object o = ruleOrderIterator.next();
    		if ( o instanceof AbstractSPSSMLDescriptorBean ) {
    			((AbstractSPSSMLDescriptorBean)o).write(buf);
    		}
    		else {
    			((SPSSMLDescriptorsBean)o).writeDescriptor(buf, true);
    		}
    	}
		buf.append("</descriptors>\n");
    }
}
