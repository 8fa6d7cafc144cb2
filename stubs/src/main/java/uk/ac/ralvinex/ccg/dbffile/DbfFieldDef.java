/*
 * Stand-in for the dBase library's DbfFieldDef (outside code that no registry serves): one field
 * of a dBase III table.
 */
package uk.ac.ralvinex.ccg.dbffile;

public class DbfFieldDef
{
    public StringBuffer fieldname;
    /** C character, N numeric, F float, L logical, D date (yyyyMMdd) */
    public char fieldtype;
    public int fieldlen;
    public int fieldnumdec;

    public DbfFieldDef(String fieldname, char fieldtype, int fieldlen, int fieldnumdec)
    {
        this.fieldname = new StringBuffer(fieldname);
        this.fieldtype = fieldtype;
        this.fieldlen = fieldlen;
        this.fieldnumdec = fieldnumdec;
    }
}
