/*
 * Builds the AQL where-clause predicate for one slot of a SEQUENCE or WITHIN SENT pattern from an
 * SPSSML descriptor bean. A term becomes an equality test on the slot's concept column, a type
 * becomes an equality test on its type column, and a wildcard becomes a regex test on the concept
 * column. Descriptors beans with OR, AND or NOT are expanded by recursing into their children, so
 * nested groups become nested And/Or/Not calls. Unrecognised operators or bean classes are logged
 * and produce the text false.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLWildCardDescriptorBean;

import java.util.Iterator;
import java.util.List;

/**
 * Class to describe a slot used for building a SEQUENCE or WITHIN SENT operator
 * 
 * The slot is described using a bean (SPSSMLDescriptorsBean).
 * - Either directly a descriptor
 * - Or an operator (OR, AND, NOT) combining descriptors
 *
 */
public class AQLSlot {

	/**
	 * Either a single descriptor bean or an SPSSMLDescriptorsBean that groups children under an
	 * operator.
	 */
	private Object bean;
	private TaxonomyManager taxonomyManager;

	AQLSlot( TaxonomyManager taxonomyManager, Object bean) {
		this.taxonomyManager = taxonomyManager;
		this.bean = bean;
	}

	/**
	 * True only when the bean is a descriptors group whose op equals NOT, ignoring case; single
	 * descriptors always give false.
	 */
	public Boolean isNotOperator() {
		if( bean instanceof SPSSMLDescriptorsBean) {
			SPSSMLDescriptorsBean descriptors = (SPSSMLDescriptorsBean) bean;
			String op = descriptors.getOp();
			if( op.equalsIgnoreCase( "NOT")) return true;
		}	
		return false;
	}
		
	/**
	 * Retrieve the where clause for this slot
	 * @param slot: slot number (starting at 1). Set to -1, to get a generic clause for any slot
	 * @return: string with the where clause
	 */
	
	public String getWhereClause( int slot) {
		// Starts the recursion at this slot's own bean; the overload below is then called again
		// for each child bean.
		return getWhereClause( slot, bean);
	}
	
	public String getWhereClause( int slot, Object bean) {

		StringBuffer buffer = new StringBuffer();

		String sSlot;

		// Slot -1 yields the placeholder text, so columns read X.concept<Slot>; slot 2 yields
		// X.concept2 and X.type2.
		if( slot == -1 ) { 
			sSlot = "<Slot>";
		} else{
			sSlot = Integer.toString( slot);
		}
		// The concept name comes from getT().getF(), or "Unreferenced" when getT() is null; for
		// concept foo in slot 2 this gives Equals('foo', GetText(X.concept2)).
		if( bean instanceof SPSSMLTermDescriptorBean) {
			// Escape single quote inside query when defining a Concept
			String concept = ((SPSSMLTermDescriptorBean)bean).getT() != null ? ((SPSSMLTermDescriptorBean)bean).getT().getF() : "Unreferenced";
			buffer.append("Equals('"+ TaxonomyManager.escapeColumn(concept) + "', GetText(X.concept" + sSlot + "))");
		} else if(  bean instanceof SPSSMLTypeDescriptorBean) {
			buffer.append( "Equals(GetText(X.type" + sSlot + "), '" + TaxonomyManager.escapeColumn(((SPSSMLTypeDescriptorBean)bean).getY().getName()) + "')");
		} else if(  bean instanceof SPSSMLWildCardDescriptorBean) {
			SPSSMLWildCardDescriptorBean wcBean = (SPSSMLWildCardDescriptorBean)bean;
			// The regex is written between slashes, so each slash inside it is escaped: a/b
			// becomes a\/b.
			String regexp = AQLWildCardConceptDescriptor.getWildCardRegexp( wcBean.getS(), wcBean.getAStar(), wcBean.getWStar() );
			buffer.append( "ContainsRegex(/" + regexp.replace( "/" , "\\/")  + "/, GetText(X.concept" + sSlot + "))");
		} else if( bean instanceof SPSSMLDescriptorsBean) {
			SPSSMLDescriptorsBean descriptors = (SPSSMLDescriptorsBean) bean;
			String op = descriptors.getOp();
			// Children from getDescriptors() come first, then those from getDescripts(); each is
			// converted recursively and separated by a comma and newline.
			if( op.equalsIgnoreCase( "OR")) {
				buffer.append( "Or(\n");
				int ii =0;
				List<SPSSMLDescriptorsBean> subDescriptors = descriptors.getDescriptors();
				Iterator<SPSSMLDescriptorsBean> itDescriptors = subDescriptors.iterator();
				while( itDescriptors.hasNext()) {
					SPSSMLDescriptorsBean descriptor = (SPSSMLDescriptorsBean) itDescriptors.next();
					buffer.append( getWhereClause( slot, descriptor));
					
					// Puts a separator after every child except the last in its own list.
					if( ii != subDescriptors.size() - 1 ) {
						buffer.append( ",\n");
					}
					ii = ii +1;
				}
				
				List<AbstractSPSSMLDescriptorBean> subDescripts = descriptors.getDescripts();
				// Joins the two lists only when both are non-empty. With only one list filled,
				// this stops a comma from dangling before the closing parenthesis.
				if( subDescriptors.size() != 0 && subDescripts.size() != 0 ) {
					buffer.append( ",\n");
				}
				ii = 0;
				Iterator<AbstractSPSSMLDescriptorBean> itDescripts = subDescripts.iterator();
				while( itDescripts.hasNext()) {
					AbstractSPSSMLDescriptorBean descriptor = (AbstractSPSSMLDescriptorBean) itDescripts.next();
					buffer.append( getWhereClause( slot, descriptor));
					
					if( ii != subDescripts.size() - 1 ) {
						buffer.append( ",\n");
					}
					ii = ii +1;
				}
				buffer.append(")");
				
			} else if( op.equalsIgnoreCase( "NOT")) {
				// Children of both lists are appended with no separator, so the result is well
				// formed only with a single child.
				buffer.append( "Not(");
				// Only one descriptor expected
				List<SPSSMLDescriptorsBean> subDescriptors = descriptors.getDescriptors();
				Iterator<SPSSMLDescriptorsBean> itDescriptors = subDescriptors.iterator();
				while( itDescriptors.hasNext()) {
					SPSSMLDescriptorsBean descriptor = (SPSSMLDescriptorsBean) itDescriptors.next();
					buffer.append( getWhereClause( slot, descriptor));
				}
				List<AbstractSPSSMLDescriptorBean> subDescripts = descriptors.getDescripts();
				Iterator<AbstractSPSSMLDescriptorBean> itDescripts = subDescripts.iterator();
				while( itDescripts.hasNext()) {
					AbstractSPSSMLDescriptorBean descriptor = (AbstractSPSSMLDescriptorBean) itDescripts.next();
					buffer.append( getWhereClause( slot, descriptor));
				}
				buffer.append(")");

			} else if( op.equalsIgnoreCase( "AND")) {
				// Builds the same way as OR, with And( as the wrapper.
				buffer.append( "And(\n");
				int ii =0;
				List<SPSSMLDescriptorsBean> subDescriptors = descriptors.getDescriptors();
				Iterator<SPSSMLDescriptorsBean> itDescriptors = subDescriptors.iterator();
				while( itDescriptors.hasNext()) {
					SPSSMLDescriptorsBean descriptor = itDescriptors.next();
					buffer.append( getWhereClause( slot, descriptor));
					
					if( ii != subDescriptors.size() - 1 ) {
						buffer.append( ",\n");
					}
					ii = ii +1;
				}
				List<AbstractSPSSMLDescriptorBean> subDescripts = descriptors.getDescripts();
				if( subDescriptors.size() != 0 && subDescripts.size() != 0 ) {
					buffer.append( ",\n");
				}
				ii = 0;
				Iterator<AbstractSPSSMLDescriptorBean> itDescripts = subDescripts.iterator();
				while( itDescripts.hasNext()) {
					AbstractSPSSMLDescriptorBean descriptor = (AbstractSPSSMLDescriptorBean) itDescripts.next();
					buffer.append( getWhereClause( slot, descriptor));
					if( ii != subDescripts.size() - 1 ) {
						buffer.append( ",\n");
					}
					ii = ii +1;
				}
				buffer.append(")");

			} else {
				// An unknown operator is logged, and the boolean false is appended as the text
				// false in place of a predicate.
				TaxonomyManager.getLogger().info("Operator not managed: " + op);
				buffer.append( false);
			}
		} else {
			// Any other bean class gets the same fallback of logging plus the text false.
			TaxonomyManager.getLogger().info("AQLSlot class not managed: " + bean.getClass().getName() );
			buffer.append( false);
		}
		return buffer.toString();
	}

}
