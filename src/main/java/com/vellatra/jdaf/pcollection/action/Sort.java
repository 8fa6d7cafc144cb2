/*
 * Sorts a RowList in place by up to 32 sort keys. Each key is a column, given by index or by name,
 * with a direction and an optional custom column comparator. Keys live in parallel arrays
 * (orderIdx, orderName, orderAsc, orderFunc) indexed by key position, with count holding the
 * number in use. doAction(RowList) first turns names into indexes and drops unknown ones;
 * quickSort then sorts with the Compare comparator, which reads the same arrays. A single Row
 * passes through unchanged, and a composite is sorted child by child.
 */
package com.vellatra.jdaf.pcollection.action;

import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.Comparator;

public class Sort extends Action {

  private static final long serialVersionUID = 1L;
	
  private static final JdafLogger logger = new JdafLogger(Sort.class);

	/**
	 * Orders two columns by their string forms through
	 * NumericStringCompare.numericStringCompareNull instead of the column's own compare.
	 */
	public class NumericStringCompareInterface implements CompareColumns {
		@Override
		public int compare(Column a, Column b) {
			String as = a.toString();
			String bs = b.toString();
			return NumericStringCompare.numericStringCompareNull(as, bs);
		}		
	}
	
	protected static boolean showStat = false;

	protected final static long quicksortMethod = 2;

	/**
	 * Capacity of the key arrays; keys added after it is reached are silently ignored.
	 */
	private final int max = 32;
	protected int count = 0;
	/**
	 * A value of -1 marks a key given by name, whose index is resolved later from the list
	 * metadata.
	 */
	protected int[] orderIdx = new int[max];
	private String[] orderName = new String[max];
	protected boolean[] orderAsc = new boolean[max];
	protected CompareColumns[] orderFunc = new CompareColumns[max];
	protected long depth = 0;
	protected long maxDepth = 0;

	public Sort() {
		clear();
	}


	public Sort(Action actionBefore) {
		super(actionBefore);
		clear();
	}


	/**
	 * Resets every key slot to its empty state: index -1, empty name, no comparator and ascending.
	 */
	public void clear() {
		for (int i = 0; i < max; i++) {
			orderIdx[i] = -1;
			orderName[i] = "";
			orderFunc[i] = null;
			orderAsc[i] = true;
		}
		count = 0;
		depth = 0;
		maxDepth = 0;
	}


	public void addColumn(int i, boolean ascending) {
		addColumn(i,ascending,null);
	}	

	public void addColumnAsc(int i) {
		addColumn(i,true);
	}	
	
	public void addColumnDesc(int i) {
		addColumn(i,false);
	}
	
	public void addColumnNumericStringAsc(int i) {
		addColumnNumericString(i,true);
	}	
	
	public void addColumnNumericStringDesc(int i) {
		addColumnNumericString(i,false);
	}	
	
	
	public void addColumnNumericString(int i,boolean ascending) {
		addColumn(i,ascending,new NumericStringCompareInterface());
	}

	public void addColumnNumericString(String name,boolean ascending) {
		addColumn(name,ascending,new NumericStringCompareInterface());
	}
	
	public void addColumn(int i, boolean ascending, CompareColumns orderFunction) {
		// Negative indexes are ignored because -1 is the marker for keys given by name.
		if (i < 0 || count >= max)
			return;
		orderIdx[count] = i;
		orderAsc[count] = ascending;
		orderFunc[count] = orderFunction;
		count++;
	}
	
	public void addColumnAsc(int i,CompareColumns orderFunction) {
		addColumn(i,true,orderFunction);
	}	
		
	public void addColumnDesc(int i,CompareColumns orderFunction) {
		addColumn(i,false,orderFunction);
	}
	
	public void addColumnAsc(String name) {
		addColumn(name,true);
	}	
		
	public void addColumnDesc(String name) {
		addColumn(name,false);
	}
	
	public void addColumn(String name, boolean ascending) {
		addColumn(name,ascending,null);
	}
	
	public void addColumn(String name, boolean ascending, CompareColumns orderFunction) {
		// An empty name is ignored, since orderName holds the empty string for keys given by
		// index.
		if (name.equals(""))
			return;
		if (count >= max)
			return;
		orderName[count] = name;
		orderAsc[count] = ascending;
		orderFunc[count] = orderFunction;
		count++;
	}

	protected PCollection doAction(Row r) {
		return r;
	}

	protected PCollection doAction(RowList rl) {
    if (rl == null || rl.size() < 2)
      return rl;
    // Resolves names and compacts the key arrays in one pass, with idx as the next write slot.
    // Example: keys "a", 2 and "zz", where only "a" exists at index 0, give orderIdx {0, 2, -1}
    // and count 2. Resolved indexes stay stored, so later calls reuse them without a name lookup.
    int newCount = count;
    int idx = 0;
		boolean colnotfound = false;
    for (int i = 0; i < count; i++) {
      int oi = orderIdx[i];
      if (oi < 0) {
        oi = rl.metadata().columnIndex(orderName[i]);
        if (oi < 0) {
            logger.error("Column name '"+orderName[i]+"' does not exist");
						colnotfound = true;
						newCount--;
						continue;
				}
      }
      orderIdx[idx] = oi;
      orderName[idx] = orderName[i];
      orderAsc[idx] = orderAsc[i];
      orderFunc[idx] = orderFunc[i];
      idx++;
    }
    for (int i = idx; i < count; i++)
      orderIdx[i] = -1;
    count = newCount;
    
		if (colnotfound) {
			StringBuilder sb = new StringBuilder();
			sb.append("Available columns are: ");
			for (int i = 0; i < rl.metadata().size(); i++) {
				if (i > 0)
					sb.append(", ");				
				sb.append(rl.metadata().column(i).getName());
			}
			if (rl.metadata().size() == 0)
				sb.append("<none>");			
			logger.error(sb.toString());
		}
    
		return quickSort(rl);
	}

	protected PCollection doAction(PComposite c) {
		// Each child is sorted through the overload for its type; the results are discarded and
		// the composite itself is returned.
		for (int i = 0; i < c.size(); i++)
			doAction(c.get(i));
		return c;
	}


	  
	public RowList quickSort(RowList rl) {
	    final long start = System.currentTimeMillis();
	    try {
	    	rl.sort(new Compare());
		    if (showStat)
		    	System.out.println("Quicksort "+quicksortMethod+"" +"  N="+rl.size()+
		    			"  Depth="+maxDepth+"  Elapsed="+((System.currentTimeMillis() - start)/1e3)+" sec.");
		    return rl;
	    } catch (Throwable e){
		    System.out.println("Quicksort "+quicksortMethod+"" +"  N="+rl.size()+
	    			"  Depth="+maxDepth+"  Elapsed="+((System.currentTimeMillis() - start)/1e3)+" sec.");
	    	logger.error(e);
	    	throw new Error(e.getMessage());
	    }
	  }

	
	/**
	 * Compares rows key by key in the order the keys were added and returns at the first key that
	 * differs, negating the result for descending keys; rows equal on every key give 0.
	 */
	protected class Compare implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			Row r1 = (Row) o1;
			Row r2 = (Row) o2;			
			for (int i = 0; i < count; i++) {
				int c = 0;
				int oi = orderIdx[i];
				Column c1 = r1.column(oi);
				Column c2 = r2.column(oi);
				if (orderFunc[i] != null)
					c = orderFunc[i].compare(c1, c2);
				else
					c = c1.compare(c2);
				if (c!=0) {
					if (orderAsc[i])
						return c;
					else
						return -c;
				}
			}
			return 0;
		}
	}	

	public interface CompareColumns {
		public int compare(Column a,Column b);
	}

}
