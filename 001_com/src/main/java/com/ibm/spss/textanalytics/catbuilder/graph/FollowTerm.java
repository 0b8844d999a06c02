/*
 * Models a leaf term identified only by its form string, optionally linked to a LeadTerm. It
 * records a document count, a component count and input/assignment flags, and always reports
 * itself as corpus attested. createHelperImage builds an SPSSML descriptor from the form, and
 * getHelperImage returns null until it has been called.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;

public final class FollowTerm
     implements
        ITerm
{
    
    private LeadTerm    lead       = null;
    
    private String      form       = null;
    private int   nbComponents = 0;
    /**
     * A value of -1 means the count is unset, and toString then omits it.
     */
    private int         nbDocs = -1;
    
    private boolean isOldlyAssigned = false;
    private boolean isSeenInInput = false;
    
    private SPSSMLTermDescriptorBean helperImage = null;
    
    public FollowTerm(String form)
    {
        this.form = form;
    }
    
    FollowTerm(String form, LeadTerm lead)
    {
        this(form);
        this.lead = lead;
    }
    /**
     * Only form and lead are copied, so the counts, flags and helper image start from their
     * defaults.
     */
    public FollowTerm(FollowTerm term)
    {
        this.form = term.form;
        this.lead = term.lead;
    }  
    
    @Override
    public String getForm()
    {
        return form;
    }
    
    public LeadTerm getLead()
    {
        return lead;
    } 
    public void setLead(LeadTerm lead)
    {
        this.lead = lead;
    }
    
    public int getNbDocs()
    {
        return nbDocs;
    }
    public void setNbDocs(int nbDocs)
    {
        this.nbDocs = nbDocs;
    }
    
    @Override
    public int getNbComponents()
    {
        return nbComponents;
    }
    @Override
    public int getNbConcepts()
    {
        // A follow term never counts concepts.
        return 0;
    }
    @Override
    public void setNbComponents(int nbComponents)
    {
        this.nbComponents = nbComponents;
    }
    @Override
    public boolean isLeaf()
    {
        return true;
    }

    // a follow term is always considered corpus attested
    @Override
    public boolean isCorpusAttested()
    {
    	return true;
    }
    
    @Override
    public void setSeenInInput()
    {
 	isSeenInInput = true;
    }
    @Override
    public void setOldlyAssigned()
    {
    	isOldlyAssigned = true;
    }   
    

	@Override
	public void createHelperImage()
	{
		// The form serves as both the text and the id, so two terms with the same form produce the
		// same id.
		SPSSMLTermBean tb = new SPSSMLTermBean();
		tb.setF(this.getForm());
		tb.setId(this.getForm());
		helperImage = new SPSSMLTermDescriptorBean();
		helperImage.setT(tb);
	}
	@Override
	public AbstractSPSSMLDescriptorBean getHelperImage()
	{ 
		return helperImage;
	}
 
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only form takes part in hashing and equality, so two FollowTerms with different leads or
        // counts but the same form are equal.
        result = prime * result + ((form == null) ? 0 : form.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FollowTerm other = (FollowTerm) obj;
        if (form == null)
        {
            if (other.form != null)
                return false;
        }
        else if (!form.equals(other.form))
            return false;
        return true;
    }
    @Override
    public String toString()
    {
        // For example, form "apple" with nbDocs 3 gives "apple (3)", while nbDocs -1 gives
        // "apple".
        StringBuilder b = new StringBuilder(form);
        if (getNbDocs() >= 0)
        {
            b.append(" (");
            b.append(getNbDocs());
            b.append(')');
        }
        return b.toString();
    } 
    @Override
	public boolean isBranch()
	{
		return false;
	}
}
