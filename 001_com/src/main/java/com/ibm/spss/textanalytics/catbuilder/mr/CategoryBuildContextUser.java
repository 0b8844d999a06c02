/*
 * Gives subclasses one shared CategoryBuildContext and forwards the link-reader, repository,
 * parameter and close calls to it, so the context owns the readers and connections. The
 * no-argument constructor leaves the context field null, so setContext or a subclass constructor
 * must assign it before any forwarding method runs; otherwise those calls throw
 * NullPointerException.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;

public class CategoryBuildContextUser
{
    /**
     * Protected so subclass constructors can assign it directly; every delegating method below
     * dereferences it.
     */
    protected CategoryBuildContext context;

    public CategoryBuildContextUser()
    {

    }

    public LinkReader getTermLinkReader()
    {
        return context.getTermLinkReader();
    }

    public void openTermLinkReader()
    {
        context.openTermLinkReader();
    }

    public void closeTermLinkReader()
    {
        context.closeTermLinkReader();
    }

    public void setTermLinkReader(LinkReader linkReader)
    {
        context.setTermLinkReader(linkReader);
    }

    public LinkReader getTLLinkReader()
    {
        return context.getTLLinkReader();
    }

    public void openTLLinkReader()
    {
        context.openTLLinkReader();
    }

    public void closeTLLinkReader()
    {
        context.closeTLLinkReader();
    }

    public void setTlLinkReader(LinkReader tlLinkReader)
    {
        context.setTlLinkReader(tlLinkReader);
    }

    public CategoryBuildContext getContext()
    {
        return context;
    }

    public void setContext(CategoryBuildContext context)
    {
        this.context = context;
    }

    public String getRepository()
    {
        return context.getRepository();
    }

    public CategoryBuilderAPI.CategoryParams getParams()
    {
        return context.getParams();
    }

    public void setParams(CategoryBuilderAPI.CategoryParams params) throws CategoryBuilderException
    {
        context.setParams(params);
    }

    /**
     * Delete context resources (connections)
     */
    public void close() {
       // Releases what the context holds; CategoryBuilder_MR.buildCategories calls context.close()
       // itself once serialization is done.
       context.close();
    }
}
