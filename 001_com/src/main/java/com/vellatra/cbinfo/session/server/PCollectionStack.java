package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.action.Count;
import com.vellatra.jdaf.xml.XmlBuilder;
import com.vellatra.jdaf.xml.XmlParser;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Vector;

/**
 * A stack or queue or PCollections can be populated with {@link PCollection} 
 * instances or a files containing such. Whether it's a stack or a queue depends
 * on the mode when constructed. One might want to push queries hits onto the
 * stack, get a count and then remove leaving the result empty.
 * A type of paging can be archieved using the queue approach.
 * <br>
 * When PCollection exceeds a certain size, they are exported / serialised
 * to a file and the handle to the filename of this instead is stored.
 * Files are indicated by the GLOBAL parameter:
 * </p>
 * cbinfo.ses.export.sessiondata 
 * </p>
 * The thrreshold for when the data is exported is also managed by the 
 * GLOBAL parameter:
 * </p>
 * cbinfo.ses.export.sessiondata.threshold 
 * </p> 
 * 
 */
public class PCollectionStack {
    
    private static final String UTF_8 = "UTF-8";

    public static int MODE_STACK = 1;
    public static int MODE_QUEUE = 2;
    
    private int mode = MODE_STACK;
    
    /**
     * Created on the first push and set back to null by clear. Each element is either an in-memory
     * PCollection or the String path of an exported file.
     */
    private Vector stack = null;
    
    /** 
     * When PCollection instances exceeds a certain row count threshold, they
     * Are exported / serialised to disk and returned in the stack as a file
     * name. This is controlled by the number of rows in the collection 
     * (and only the number). 
     * Take care that loading or exporting huge numbers of rows can have a 
     * (negative) effect of system performance. If one has to push larg
     * numbers of rows , tese should be exported.
     */
    private long rowCountExportThreshold = -1;
    private boolean supressMetatdata = false;
    
    
    /**
     * Constructor
     * @param mode Stack mode (LIFO) or Queue mode (FIFO).
     */
    public PCollectionStack(int mode){
        this.mode = mode;
    }

    /**
     * Constructs a stack.
     */
    public PCollectionStack(){
        mode = MODE_STACK;
    }
    
    /**
     * Clears the stack.
     * @throws Exception
     */
    public void clear() throws Exception {
        
        // Exported files are deleted before the elements are dropped, so temp files do not outlive
        // the stack.
        for (int i=0; stack != null && i<stack.size(); i++) {
            removeFile(stack.get(i));
        }
        if (stack != null) stack.clear();
        stack = null;
        
    }
    
    /**
     * Push a new PCollection to the stack/queue.
     * @param pcol
     * @return The position within the stack (base 0).
     * @throws Exception
     */
    public int push(PCollection pcol) throws Exception {
        
        if (stack == null) stack = new Vector();
        
        Object o = fromPCollection(pcol);
        stack.add(o);
        
        // The position is the index in the vector. Removing an element shifts all later positions
        // down by one.
        return stack.size()-1;
    }
    
    /**
     * In MODE_Stack it pops the the top message, in MODE_QUEUE it gets the oldest
     * and removes it.
     * 
     * @return The PCollection at first position in the stack or null if the stack
     * is empty.
     * @throws Exception
     */
    public PCollection pop() throws Exception {
        
        // Popping an empty stack returns null.
        if (stack == null || stack.size() <= 0) return null;
        
        int pos = getFirstPosition();
        // The element is read before it is removed, because remove deletes the export file that
        // get imports from.
        PCollection pcol = get(pos);
        
        remove(pos);       
        return pcol;
    }
    
    /**
     * @return The next PCollection in the stack or null. A call to pop retrieve
     * the same - without removing the instance from the stack.
     */
    public PCollection top() throws Exception {
        
        if (stack == null || stack.size() <= 0) return null;
        
        int pos = getFirstPosition();
        PCollection pcol = get(pos);
        
        return pcol;
    }
    
	/**
     * @param pos Index within the stack (base 0). Size is condensed after remove.
     * @return The PCollection at the given position (base 0).
     * @throws Exception
     */
    public PCollection get(int pos) throws Exception {
        
        // A pos at or beyond size returns null.
        if (stack != null && stack.size() > pos) {
            
            Object o = stack.get(pos);
            // An exported entry is re-read from its file on each call, giving a new PCollection
            // instance every time.
            PCollection pcol = toPCollection(o);
            return pcol;
            
        } else return null;
        
    }
    
    /**
     * 
     * @param pos The position of interest (base 0).
     * @return The filename at the given pos or null if the pos doesn't point at 
     * a filename. The returned filename can be loaded.
     * @throws Exception
     */
    public String getFilename(int pos) throws Exception {
     
        // Entries held in memory return null.
        if (stack != null && stack.size() > pos) {
            
            Object o = stack.get(pos);
            if (o instanceof String) return (String) o;

        }

        return null;
        
    }
    

    
    /**
     * Removes the element at the given position (rebuilding the stack).
     * @param pos Position to remove from held hence not (base 0).
     * @throws Exception
     */
    public void remove(int pos) throws Exception {
        
        if (stack != null && stack.size() > pos) {

            Object o = stack.get(pos);
            
            // The backing file is deleted before the entry leaves the vector.
            removeFile(o);
            
            stack.remove(pos);

        }
    }
    
    /**
     * @return The number of elements in the stack. Not the sum of rows in all 
     * the PCollections (but the number of PCollections).
     * @throws Exception
     */
    public int size() throws Exception {
        if (stack != null) return stack.size();
        else return 0;
    }
    
    /**
     * Gets the position of the first element that will popped or returned.
     * @return In QUEUE mode 0 is returned (base 0) and in STACK mode the last
     * position (size - 1) is returned.
     */
    private int getFirstPosition() {
        
        int pos;

        // Any mode other than MODE_STACK behaves as a queue (FIFO).
        if (mode == MODE_STACK) {
            pos = stack.size()-1; 
        } else {
            pos = 0;
        }
        
        return pos;
        
    }
    
    /**
     * Exports a PCollection to a temp file and return the filename.
     * @param pcol The PCollection to export (usually because it's too large to 
     * to be loaded in memory).
     * @return The fully qualified filename of the temp file.
     * @throws Exception
     */
    private String exportPCollection(PCollection pcol) throws Exception {
        
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

        // Exports go to the directory named by cbinfo.temp.dir. createTempFile gives each export a
        // unique name starting with "exp" and ending in ".xml".
        File dir = new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue
            ("cbinfo.temp.dir"));
  
        File file = File.createTempFile("exp", ".xml", dir);
        String fileName = file.getAbsolutePath();
        
        XmlBuilder builder = new XmlBuilder();
        builder.setHeader(true, false, null);
        // Null cells are written using the cbinfo.output.nullvalue text.
        builder.setNullValue(param.getLocalStringValue("cbinfo.output.nullvalue"));
        builder.setEncoding(UTF_8);
        // The same flag suppresses both row metadata and datatypes.
        builder.setSuppressRowMetadata(this.supressMetatdata);
        builder.setSuppressDatatypes(this.supressMetatdata);
        
        BufferedWriter writer = builder.createWriter(file);
        // The writer is closed even if building fails. The exception then propagates out of push,
        // and nothing is added to the stack.
        try {
            builder.buildPCollection(pcol, writer);
        } finally {
            if (writer != null) writer.close();
        }
        
        return fileName;
        
    }
    
    /**
     * Reconstructs a PCollection from exported data in the given file.
     * @param fileName Fully qualified filename of the file to load (from).
     * @return The PCollection loaded (or null if the file is missing).
     * @throws Exception
     */
    private PCollection importPCollection(String fileName) throws Exception {
        
        File file = new File(fileName);
        // An export file that no longer exists yields null instead of an exception.
        if (!file.exists()) return null;
        
        XmlParser parser = new XmlParser();
        
        parser.parse(file);
        
        PCollection pcol = parser.getPCollection();
        
        return pcol;
        
    }
    
    /**
     * Removes the file associated with the Object o.
     * @param o Object that is a PCollection or a filename of a .xml file
     * @throws Exception
     */
    private void removeFile(Object o) throws Exception {
        
        // In-memory entries have no file, and missing files are ignored.
        if (o instanceof String) {
           
            File file = new File((String) o);
            if (file.exists()) file.delete();
            file = null;
            
        }
        
    }
    
    /**
     * To allow for large PCollections exports are stored on disks. Whether 
     * the PCollection passed is actually exported is controlled by GLOBAL props.
     * @param pcol The PCollection to evaluate whether to export.
     * @return If exported, the filename of the exported file (as a string)
     * otherwise the PCollection is simply returned.
     * @throws Exception
     */
    private Object fromPCollection(PCollection pcol) throws Exception {
        
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
        
        // Export happens only when this global flag is on. Otherwise every collection stays in
        // memory, whatever the threshold.
        boolean doExport = param.getLocalBooleanValue("cbinfo.ses.export.sessiondata");
        
        if (doExport) {

            long threshold = rowCountExportThreshold;
            
            // The default instance threshold of -1 defers to the global threshold. An instance
            // threshold of 0 exports everything without consulting it.
            if (threshold < 0) {
                threshold = param.getLocalLongValue("cbinfo.ses.export.sessiondata.threshold");
            }
            
            if (threshold <= 0) {
                // nothing fits the <= 0 --> export all
                return exportPCollection(pcol);
            }
            Count count = new Count();
            count.execute(pcol);

            // The comparison is inclusive. With a threshold of 1000, 999 rows stay in memory and
            // 1000 rows are exported.
            if (count.getRowCount() >= threshold) return exportPCollection(pcol);
            
        }
        
        return pcol;

    }
    
    /**
     * Gets a PCollection from a hit in the stack. The hit can be a PCollection
     * instance (small sets) or a filename (in case the set was exported
     * because it was too large).
     * @param o Object to get the PCollection from. Either a PCollection 
     * instance (returned) or a filename. If the object is a filename,
     * the file is imported and the PCollection returned.
     * @return The PCollection referred by the given Object.
     * @throws Exception
     */
    private PCollection toPCollection(Object o) throws Exception {
       
        if (o instanceof String) return importPCollection((String) o);
        // Anything that is not a String is cast to PCollection.
        return (PCollection) o;
        
    }

    /**
     * Method gets number of rows in PCollection that triggers an export.
     * @return Returns the rowCountExportThreshold.
     */
    public long getRowCountExportThreshold() {
        return this.rowCountExportThreshold;
    }

    /**
     * Method sets the PCollection row treshold for when an export is 
     * initiated. The treshold only takes effect if the GLOBAL session
     * export parameter is turned on (see class description).
     * @param exportThreshold The rowCountExportThreshold to set.
     */
    public void setRowCountExportThreshold(long exportThreshold) {
        this.rowCountExportThreshold = exportThreshold;
    }

    /**
     * When exports are made the property causes any meta data to be skipped
     * and only rows are exported.
     * @return Returns the supressMetatdata.
     */
    public boolean isSupressMetatdata() {
        return this.supressMetatdata;
    }

    /**
     * When exports are made the property causes any meta data to be skipped
     * and only rows are exported.
     * @param supressMetatdata The supressMetatdata to set.
     */
    public void setSupressMetatdata(boolean supressMetatdata) {
        this.supressMetatdata = supressMetatdata;
    }
    
}
