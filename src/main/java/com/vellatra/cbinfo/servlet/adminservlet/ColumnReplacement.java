package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.jdaf.pcollection.RowList;

/**
 * Contains replacement values for a single column of a given rowlist.  This
 * is used to allow columns to be processed (e.g. for being written out as
 * html) without having to change the rowlist or allocate memory for copies.
 */
public class ColumnReplacement {
    private int col;
    private String[] values;
    private RowList rl;

    /**
     * Construct replacements for the given rowlist.
     */
    public ColumnReplacement(RowList rl, int col) {
        assert rl != null : "Null parameter not allowed";
        assert col >= 0 && col < rl.getMetadata().size();
        
        this.rl = rl;
        this.col = col;
        values = new String[rl.size()];
    }
    
    /** For accessing column code. */
    public int getColumn() {
        return col;
    }

    /** Get the replaced value for the given row. */
    public String getReplacement(int idx) {
        return values[idx];
    }
    
    public void setReplacement(int idx, String replace) {
        assert idx >= 0 && idx < rl.size();
        values[idx] = replace;
    }

    /** Set the replaced value and store 'filter' in the rowlist column. */
    public void setReplacement(int idx, String replace, String filter) {
        assert idx >= 0 && idx < rl.size();

        values[idx] = replace;
        rl.row(idx).column(col).set(filter);
    }
}
