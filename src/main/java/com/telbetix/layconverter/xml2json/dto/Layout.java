/*
 * Root that holds a list of formats, created empty on the first getFmts call so callers can add to
 * it without a null check.
 */
package com.telbetix.layconverter.xml2json.dto;

import java.util.ArrayList;
import java.util.List;

public class Layout
{
    private List<LayoutFormat> fmts;

    public List<LayoutFormat> getFmts()
    {
        if(fmts == null)
        {
            fmts = new ArrayList<>();
        }
        return fmts;
    }

    public void setFmts(List<LayoutFormat> fmts)
    {
        this.fmts = fmts;
    }
}
