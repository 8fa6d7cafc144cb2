/*
 * Copies rows into new metadata in which long column names are shortened, keeping the names
 * distinct. The metadata is built once, from the first row seen, and reused for every later row
 * and list. A list is copied only if some name was shortened; otherwise the same list is returned.
 * Composites give null.
 */
package com.vellatra.jdaf.pcollection.action;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

/**
 * Truncates column names longer than the specified length
 * and appends the column index to them
 */
public class TruncateColumnNames extends Action {
	
	private int nameLength = 0;
	private RowMetadata rmNew = null;
	private boolean doTruncate = false;

  public TruncateColumnNames() {
  }
  
  public TruncateColumnNames(Action actionBefore) {
    super(actionBefore);
  }

  protected PCollection doAction(Row r) {
  	Row rNew = r;
  	if (r != null) {
  		if (rmNew == null)
  			createNewRowMetadata(r);
  		rNew = rmNew.createRow();
  		for (int i=0; i<r.size(); i++)
	      	rNew.column(i).setObject(r.column(i).toObject());    			
  	}
    return rNew;
  }

  protected PCollection doAction(RowList l) {
  	RowList lNew = l;
  	if (l != null) {
	  	if (rmNew == null && l.size() > 0)
  			createNewRowMetadata(l.row(0));
	  	// When no name was shortened, doTruncate stops the loop at once and lNew stays the input
	  	// list; the new list is created at the first row.
	  	for (int i=0; doTruncate && i<l.size(); i++) {
	  		Row rNew = (Row)doAction(l.row(i));
	  		if (i == 0)
	  			lNew = rmNew.createRowList();
	  		lNew.add(rNew);
	  	}
  	}
    return lNew;
  }

  protected PCollection doAction(PComposite c) {
    return null; 
  }

	public void setNameLength(int nameLength) {
		this.nameLength = nameLength;
	} 

	private void createNewRowMetadata(Row r) {
		doTruncate = false;
		rmNew = new RowMetadata(r.getMetadata().getName(),0);
		RowMetadata rm = r.getMetadata();
		for (int i=0; i<rm.size(); i++) {
			String n = rm.column(i).getName();
  		// A name longer than nameLength keeps its first nine characters plus the column index,
  		// zero-padded to two digits. Example: "customer_address" at index 3 with nameLength 8
  		// becomes "customer_03".
  		if (n.length() > nameLength) {
  			n = n.substring(0,Math.min(9, n.length()));
  			if (i >= 10)
  				n+= i;
  			else
  				n+= "0"+i;
  			doTruncate = true;
  		}
  		ColumnMetadata cmNew = new ColumnMetadata(n,rm.column(i).getType().getIndex());
  		rmNew.add(cmNew);
		}		
	}
}
