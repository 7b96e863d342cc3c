/*
 * Holds one row of a sectioned list: either a header row carrying only text (type SECTION) or an
 * item row carrying a job model (type ITEM), fixed at construction.
 */
package com.belbetix.mmg.Utility;

import com.belbetix.mmg.Model.Joblist_model;

import java.util.ArrayList;

public class Items
{
    public Joblist_model model;
    public String text ;
    public final int type;

    public int sectionPosition ;
    public int listPosition ;
    public ArrayList<Joblist_model> arrayList;

    public static final int SECTION = 1;
    public static final int ITEM = 0;

    public Items(int type,Joblist_model model)
    {
        this.type = type ;
        this.model= model;
    }

    public Items(int type,String text)
    {
        this.type = type ;
        this.text= text;
    }

    /**
     * Rows built with the model constructor never set text, so for them this returns null.
     */
    @Override
    public String toString() {
        return text;
    }
}
