package com.vellatra.jdaf.xml;

import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.transform.Templates;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: DocumentCache</p>
 * <p>Description: A chache for xml documents.<br>
 * The class supports the xml tag &lt;include src="..."/&gt. including other xml files.<br>
 * DocumentCache supports local variables.<br>
 * Example: filename='[$(MyParameter)]</p>
 * <p>The class supports on the fly filtering of the document read from the file. See the setTextReplacer method
 * for more info. on that. In order for the filtering to work setProcessTags should be set to true.</p>
 */
public class DocumentCache {

    private static final JdafLogger logger = new JdafLogger(DocumentCache.class);

    private static final String ONLYCHILDNODES     = "onlychildnodes";
    private static final String IGNORE             = "ignore";
    private static final String COMMENT            = "comment";
    private static final String INCLUDE            = "include";
    private static final String NODES              = "nodes";
    private static final String SRC                = "src";
    private static final String MUSTEXIST          = "mustexist";

    private static DocumentCache instance = null;

    protected Hashtable fileInfo = null;

    protected String configDir = "";

    protected File tempDir = null;

    protected JDAFParam jdafParam = null;

    protected boolean processTags = true;

    protected boolean removeCommentNodes = true;

    protected boolean removeIgnoredNodes = true;

    protected long lastClearTime = 0;

    double processingTimeInSec = 0;

    protected double fileCheckProcessingTimeInSec = 0;

    protected long errorCount = 0;

    protected boolean isEmpty = true;

    protected TextReplacerInterface textReplacer = null;
    
    protected TextGuardInterface textGuard = null;
    
    protected TextWatchInterface textWatchBefore = null;
    
    protected TextWatchInterface textWatchAfter = null;

    protected FileWatchInterface fileWatch = null;

    protected ExpressionEvaluationInterface ignoreNodeEvaluator = null;

    protected Pattern xmlEncodingPattern = null;

    /** If this variable is set to true the cache will not check file dates meaning that all files will
     * always be returned from the cache.
     */
    protected boolean ignoreFileChanges = false;

    public static final int OK = 0;

    public static final int NOT_IN_CACHE = 1;

    public static final int NOT_FOUND = 2;

    public static final int MODIFIED_ON_DISK = 3;

    public static final int DELETED_ON_DISK = 4;

    public static final int ERROR = 5;

    private static long MINIMUM_CLEAR_INTERVAL_IN_MILLIS = 0L;

    private long deepCheckIntervalInSec = 5;

    public DocumentCache() {
        this(JDAFParam.getInstance());
    }

    public DocumentCache(int initialCapacity) {
        this(JDAFParam.getInstance(), initialCapacity);
    }

    /** Creates a new document cache object.
     * @param jdafParam       the local JDAFParam object
     */
    public DocumentCache(JDAFParam jdafParam) {
        this(jdafParam, 16);
    }

    /** Creates a new document cache object.
     * @param jdafParam       the global JDAFParam object
     * @param initialCapacity the initial capacity of internal hash tables
     */
    public DocumentCache(JDAFParam jdafParam, int initialCapacity) {
        this.jdafParam = jdafParam;
        this.fileInfo = new Hashtable(initialCapacity);
        xmlEncodingPattern = Pattern.compile("<?.*encoding\\s*\\=\\s*\"(.*)\".*?>");

        logger.ifverbose("Creating new instance of DocumentCache '" + this + "'");

        this.lastClearTime = System.currentTimeMillis();
    }

    public static DocumentCache getInstance() {
        return getInstance(16);
    }

    /**
     * Only the first call creates the instance. Arguments given to later calls are ignored.
     */
    public static synchronized DocumentCache getInstance(int initialCapacity) {
        if (instance == null) {
            instance = new DocumentCache(initialCapacity);
        }

        return instance;
    }

    public static synchronized DocumentCache getInstance(JDAFParam param, int initialCapacity) {
        if (instance == null) {
            instance = new DocumentCache(param, initialCapacity);
        }

        return instance;
    }

    public static synchronized DocumentCache getInstance(JDAFParam param) {
        if (instance == null) {
            instance = new DocumentCache(param);
        }

        return instance;
    }

    /** Returns true if the cache has no documents loaded.
     * @return
     */
    public boolean isEmpty() {
        // A cache whose table is null counts as empty.
        return this.fileInfo != null ? this.fileInfo.size() <= 0 : true;
    }

    /** Sets the processTags parameter for the cache. If true any tags like &lt;include&gt; is replaced with contents of the file given by the src attribute of the tag.
     * @param procesTags 
     */
    synchronized public void setProcessTags(boolean procesTags) {
        this.processTags = procesTags;
    }

    /** Sets the insertIncludes parameter for the cache. If true any tags like &lt<include&gt is replaced with contents of the file given by the src attribute of the tag.
     * This method calls setProcessTags.
     * @param insertIncludes
     */
    synchronized public void setInsertIncludes(boolean insertIncludes) {
        this.setProcessTags(insertIncludes);
    }

    /** If true nodes of type comment type are removed from the document
     * @param remove
     */
    synchronized public void setRemoveCommentNodes(boolean remove) {
        this.removeCommentNodes = remove;
    }

    /** The replacer replaces any text in each line loaded from the file with new text.<br>
     * Be careful doing this because it might be very expensive.<br>
     * The replacer is called with a parameter containing each line read from the file and must return a new String with replaced text.<br>
     * The replacer is only called if there is a <code>[</code> or <code>{{</code> in the text for the line.<br>
     *
     * The algorithm is:<br>
     *
     * If the replacer is set reading a document from a file is like this:<br>
     * <code>
     * StringBuffer xmlBuffer = new StringBuffer(2000);
     * Load all lines from the file filename.
     * Replace any params in the current line. const result is in string lineResult
     * String lineResult = replaceParams(line);
     * lineResult = replacer.replace(lineResult);
     * xmlBuffer.append(lineResult);
     * Continue with next line.
     * After all line are read append the xmlBuffer to a new temp file.
     * return temp. file.<br>
     * </code>
     * Instructs the cache to use the TextReplacerInterface replacer during reading of the file.
     * An existing replacer is replaced.
     * This method must be called synchronized externally. That is, no other thread must running when this method is used.
     * @param replacer
     */
    synchronized public void setTextReplacer(TextReplacerInterface replacer) {
        this.textReplacer = replacer;
    }

    public TextReplacerInterface getTextReplacer() {
        return this.textReplacer;
    }

    /** Set the evaluator for the ignore node attribute.
     * If set any node with the ignore attribute will be examined.
     * If the expression for the ignore attribute evaludates to true (e.g. var(onlywindows)) the node is removed from the document when read from disk and it will not be included in the dependency chain of the report.
     * @param ignoreNode
     */
    synchronized public void setIgnoreNodeEvaluator(ExpressionEvaluationInterface ignoreNode) {
        this.ignoreNodeEvaluator = ignoreNode;
    }

    public ExpressionEvaluationInterface getIgnoreNodeEvaluator() {
        return this.ignoreNodeEvaluator;
    }

    synchronized public void setParam(JDAFParam param) {
        this.jdafParam = param;
    }

    /** If this variable is set to true the cache will not check file dates meaning that all files will
     * always be returned from the cache.
     * @return
     */
    public boolean isIgnoreFileChanges() {
        return this.ignoreFileChanges;
    }

    /** If this variable is set to true the cache will not check file dates meaning that all files will
     * always be returned from the cache.
     */
    public void setIgnoreFileChanges(boolean ignoreFileChanges) {
        this.ignoreFileChanges = ignoreFileChanges;
    }

    /** Returns true if the file is modified on disk, is deleted on disk or if it does not exist in the cache.
     * @param filename
     * @return true if the file don't exist in the cache or the file is modified or deleted on disk.
     * @throws Exception if any error happens.
     */
    public boolean isDirty(String filename) throws Exception {
        return isModifiedDeletedNew(filename);
    }

    /** Returns true if the file is modified on disk, is deleted on disk or does not exist in cache.
     * @param filename
     * @return true if the file don't exist in the cache or the file is modified or deleted on disk.
     * @throws Exception if any error happens.
     */
    public boolean isModifiedDeletedNew(String filename) throws Exception {
        long start = System.currentTimeMillis();
        try {
            int status = getDocumentStatusInCache(filename);
            return (status == MODIFIED_ON_DISK || status == DELETED_ON_DISK || status == NOT_IN_CACHE);
        } finally {
            processingTimeInSec += (System.currentTimeMillis()-start)/1000.0;
        }
    }

    /** Returns true if the file is modified on disk or is deleted on disk.
     * @param filename
     * @return true if the file is modified or deleted on disk.
     * @throws Exception if any error happens.
     */
    public boolean isModifiedDeleted(String filename) throws Exception {
        long start = System.currentTimeMillis();
        try {
            int status = getDocumentStatusInCache(filename);
            return (status == MODIFIED_ON_DISK || status == DELETED_ON_DISK);
        } finally {
            processingTimeInSec += (System.currentTimeMillis()-start)/1000.0;
        }
    }

    /** Returns true if the cache indicates that the file does not exist in the cache.
     * This means that the file has either been removed or has not been load yet.
     * @param filename filename of the file to test.
     * @return true if the file does not exist in the cache, otherwise false is returned.
     * @throws Exception if any error happens.
     */
    public boolean isNew(String filename) throws Exception {
        long start = System.currentTimeMillis();
        try {
            int status = getDocumentStatusInCache(filename);

            return (status == NOT_IN_CACHE);
        } finally {
            processingTimeInSec += (System.currentTimeMillis()-start)/1000.0;
        }
    }

    /** Returns true if the file exists on disk and if it is modified on disk.
     * @param filename filename of the file to test.
     * @return true if the file exits on disk and if it is modified on disk otherwise the method returns false.
     * @throws Exception if any error happens.
     */
    public boolean isModified(String filename) throws Exception {
        long start = System.currentTimeMillis();
        try {
            int status = getDocumentStatusInCache(filename);

            return (status == MODIFIED_ON_DISK);
        } finally {
            processingTimeInSec += (System.currentTimeMillis()-start)/1000.0;
        }
    }

    /** Returns true if the file is deleted on disk.
     * @param filename filename of the file to test.
     * @return true if the file is deleted on disk
     * @throws Exception if any error happens.
     */
    public boolean isDeleted(String filename) throws Exception {
        long start = System.currentTimeMillis();
        try {
            int status = getDocumentStatusInCache(filename);

            return (status == DELETED_ON_DISK);
        } finally {
            processingTimeInSec += (System.currentTimeMillis()-start)/1000.0;
        }
    }

    /** Returns true if the file is deleted on disk or does not exist on disk (not found).
     * @param filename filename of the file to test.
     * @return true if the file is deleted on disk or does not exist on disk (not found).
     * @throws Exception if any error happens.
     */
    public boolean isDeletedNotFound(String filename) throws Exception {
        long start = System.currentTimeMillis();
        try {
            int status = getDocumentStatusInCache(filename);

            return (status == DELETED_ON_DISK || status == NOT_FOUND);
        } finally {
            processingTimeInSec += (System.currentTimeMillis()-start)/1000.0;
        }
    }

    /** Returns true if the file is neither found on disk nor in the cache.
     * @param filename filename of the file to test.
     * @return true if the file is not found
     * @throws Exception if any error happens.
     */
    public boolean isNotfound(String filename) throws Exception {
        long start = System.currentTimeMillis();
        try {
            int status = getDocumentStatusInCache(filename);

            return (status == NOT_FOUND);
        } finally {
            processingTimeInSec += (System.currentTimeMillis()-start)/1000.0;
        }
    }

    /**
     * Returns the time in milliseconds at which the entry was cached, or -1 if it is not cached.
     */
    synchronized public long getDocumentVersion(String filename) throws Exception {
        long start = System.currentTimeMillis();
        try {
            filename = this.normalizeFilename(filename);

            FileInfo fi = (FileInfo)this.fileInfo.get(filename);
            if (fi == null) {
                return -1L;
            } else {
                return fi.version;
            }
        } finally {
            processingTimeInSec += (System.currentTimeMillis()-start)/1000.0;
        }
    }

    /** Returns the xml document for the given filename.
     * @param filename
     * @return the document found in the cache or if the file has been modified on disk the document is reloaded from disk and then added to the cache before it is returned.
     * @throws Exception if a physical error happens reading from disk.
     */
    public Document getDocument(String filename) throws Exception {
        return getDocument(filename, this.processTags);
    }

    /** Returns the xml document for the given filename.<br>
     * The document is returned without inserted include files.
     * @param filename
     * @return the document found in the cache or if the file has been modified on disk the document is reloaded from disk and then added to the cache before it is returned.
     * @throws Exception if a physical error happens reading from disk.
     */
    public Document getDocumentWithoutProcessing(String filename) throws Exception {
        // To make sure that the filename is loaded into the cache.
        // If not in cache load it into the cache.
        getDocument(filename, this.processTags);
        // The load above ensures that the entry exists. This returns the document as read, without
        // includes, even when the call above processed tags.
        filename = this.normalizeFilename(filename);
        FileInfo fi = (FileInfo)this.fileInfo.get(filename);
        if (fi != null) {
            synchronized(fi) {
                return fi.document;
            }
        }
        return null;
    }

    /** Returns the xml document for the given filename.<br>
     * The document is returned without inserted include files.<br>
     * Use the getDocument(filename, processtags) method instead of this.
     * @param filename
     * @return
     * @throws Exception
     */
    synchronized public Document getDocumentWithoutIncludes(String filename) throws Exception {
        return getDocumentWithoutProcessing(filename);
    }

    /** Gets the document with filename = filename from the cache.
     * If the document is not found or is modified on disk then the document is reloaded from disk and added to the cache.
     * @param filename
     * @param processTags if true inserts xml includes <include src="...">.
     * @return the document if exists in the cache otherwice null is returned.
     * @throws Exception
     */
    public Document getDocument(String filename, boolean processTags) throws Exception {
        long start = System.currentTimeMillis();

        try {
            filename = normalizeFilename(filename);

            FileInfo fi = (FileInfo)fileInfo.get(filename);
            // ERROR and NOT_FOUND are not handled here and fall through to return null.
            switch(cacheStatus(filename, doDeepCheck(fi, System.currentTimeMillis()))) {
                case OK:
                    if (processTags && fi != null && !fi.tagsProcessed) {
                        return reloadCachedDocument(filename, true);
                    }
                    return getCachedDocument(filename, processTags);
                case NOT_IN_CACHE:
                    if (this.fileWatch != null) this.fileWatch.watch(filename, 1);
                    return reloadCachedDocument(filename, processTags);
                case NOT_FOUND:
                    if (this.fileWatch != null) this.fileWatch.watch(filename, 3);
                    break;
                case MODIFIED_ON_DISK: // Document exist in cache but is modified on disk.
                    logger.ifdebug("File '" + filename + "' is modified.");
                    if (this.fileWatch != null) this.fileWatch.watch(filename, 1);
                    return reloadCachedDocument(filename, processTags);
                case DELETED_ON_DISK: // Document exist in cache but is deleted on disk.
                    if (this.fileWatch != null) this.fileWatch.watch(filename, 2);
                    logger.ifdebug("File '" + filename + "' is deleted.");
                    // After removal, the next lookup reports NOT_FOUND instead of DELETED_ON_DISK.
                    removeCachedDocument(filename);
                    return null;
            };
        } finally {
            processingTimeInSec += (System.currentTimeMillis()-start)/1000.0;
        }

        return null;
    }

    /** Gets the document with filename = filename from the cache.
     * If the document is not found then the method throws an exception.
     * @param filename filename of document to return
     * @return the document if exists in the cache otherwice null is returned.
     * @throws Exception if the file does not exist in the cache.
     */
    public Document getDocumentMustExist(String filename) throws Exception {
        Document result = getDocument(filename);
        if (result == null) {
            throw new Exception("File '" + filename + "' does not exist.");
        }
        return result;
    }

    /** Gets a copy of the document with filename = filename from the cache.
     * If the document is not found or is modified on disk then the document is reloaded from disk and added to the cache.
     * The method first get the document from the cache and then creates a clone of the document by using cloneNode(true).
     * @param filename
     * @return a copy of the document found in the cache or if the file has been modified on disk the document is reloaded from disk and then added to the cache before it is returned.
     * @throws Exception
     */
    public Document getDocumentCopy(String filename) throws Exception {
        Document doc = getDocument(filename);

        if (doc != null) {
            return (Document)doc.cloneNode(true);
        } else {
            return null;
        }
    }

    /** Removes the document from the cache.
     * @param filename
     * @throws Exception
     */
    public void removeDocumentFromCache(String filename) throws Exception {
        removeCachedDocument(filename);
    }

    /** Creates a template for the file filename and returns it.
     * @param filename
     * @return
     * @throws Exception
     */
    public Templates getTemplates(String filename) throws Exception {
        // To make sure that the filename is loaded into the cache.
        // If not in cache load it into the cache.
        getDocument(filename, this.processTags);

        long start = System.currentTimeMillis();
        try {
            filename = this.normalizeFilename(filename);
            FileInfo fi = (FileInfo)this.fileInfo.get(filename);
            if (fi == null) {
                return null;
            } else {
                synchronized(fi) {
                    if (fi.templates == null) {
                        // Templates are built once per cache entry from the processed document. A
                        // reload creates a new FileInfo, so the templates are built again.
                        fi.templates = XSLProcessor.createTemplates(fi.documentProcessed);
                    }
                }
                return fi.templates;
            }
        } finally {
            processingTimeInSec += (System.currentTimeMillis()-start)/1000.0;
        }
    }

    /** Returns a sorted vector of all document names in the cache.
     * @return
     */
    public Vector<String> getDocumentNames() {
        Vector<String> v = new Vector<String>();

        Enumeration k = this.fileInfo.keys();

        // Keys are sorted in their natural string order.
        List keyList = Collections.list(k);
        Collections.sort(keyList);
        Enumeration sortedEnum = Collections.enumeration(keyList);

        while (sortedEnum.hasMoreElements()) {
            Object o = sortedEnum.nextElement();
            if (o != null) {
                String key = o.toString();
                v.add(key);
            }
        }

        return v;
    }

    private int getDocumentStatusInCache(String filename) throws Exception {
        filename = normalizeFilename(filename);
        FileInfo fi = (FileInfo)fileInfo.get(filename);
        return cacheStatus(filename, doDeepCheck(fi, System.currentTimeMillis()));
    }

    private String normalizeFilename(String filename) throws Exception {
        if (filename == null) throw new Exception("Filename is null in DocumentCache");

        filename = filename.trim();

        // Change file separator
        if ('\\' != File.separatorChar) {
            // All separators are turned into the platform separator, so the same file gives the
            // same cache key whichever form the caller used.
            filename = StringUtil.replaceAllIgnoreCase(filename, "\\", File.separator);
        } else if ('/' != File.separatorChar) {
            filename = StringUtil.replaceAllIgnoreCase(filename, "/", File.separator);
        }

        // A relative name that resolves as a class resource keeps its name. Any other relative
        // name gets configDir put directly in front of it with no separator added, so configDir
        // must end in a separator.
        if (!(new File(filename).isAbsolute()) && !isResource(filename)) {
            filename = configDir + filename;
        }

        return filename;
    }

    private synchronized Document reloadCachedDocument(String filename, boolean insertIncludes) throws Exception {
        long start = System.currentTimeMillis();
        Document doc = null;
        try {
            if (isFile(filename)) {
                if (isDebug()) {
                    String s = "";
                    if (insertIncludes) {
                        s = " with includes";
                    }
                    logger.ifdebug("Reloading file '" + filename + "'" + s);
                }

                if (insertIncludes) {
                    Document baseDoc = readDocument(filename);
                    NodeList includesNl = XMLTools.getNodeList(baseDoc, "//" + INCLUDE);
                    boolean hasIncludes = ((includesNl != null) && (includesNl.getLength() > 0));
                    if (hasIncludes) {
                        Document docWithIncludes = XMLTools.createDomDocument();
                        // Children are imported one by one into a new document, so inserting
                        // includes never touches baseDoc, which is cached as the unprocessed
                        // version.
                        NodeList nl = baseDoc.getChildNodes();
                        for (int i = 0; nl != null && i < nl.getLength(); i++) {
                            Node n = docWithIncludes.importNode(nl.item(i), true);
                            docWithIncludes.appendChild(n);
                        }
                        // The entry has to exist before the includes are inserted, because
                        // addDependencyTo looks up the parent's FileInfo and loads the parent
                        // through getDocument. The unprocessed baseDoc is kept unchanged as the
                        // entry's document, and only the imported copy is modified.
                        setCachedDocument(filename, baseDoc, docWithIncludes);

                        // Comment and ignore removal run before the includes are inserted. Each
                        // included document has already been through the same steps when it was
                        // loaded with processTags true.
                        if (this.removeCommentNodes) {
                            removeCommentNodes(docWithIncludes);
                        }
                        removeIgnoredNodes(docWithIncludes);

                        hasIncludes = loadAndInsertIncludes(filename, docWithIncludes);
                        doc = docWithIncludes;
                    } else {
                        if (this.removeCommentNodes) {
                            removeCommentNodes(baseDoc);
                        }
                        removeIgnoredNodes(baseDoc);
                        setCachedDocument(filename, baseDoc, baseDoc);
                        doc = baseDoc;
                    }
                } else {
                    // Without tag processing, no comment or ignore removal is done, and document
                    // and documentProcessed are the same object.
                    doc = readDocument(filename);
                    setCachedDocument(filename, doc, doc);
                    ((FileInfo)fileInfo.get(filename)).tagsProcessed = false;
                }
            } else {
                if (isDebug()) {
                    logger.ifdebug("Reloading resource '" + filename + "'");
                }

                InputStream stream = getResourceStream(filename);
                if (stream != null) {
                    doc = XSLProcessor.buildDocument(stream);
                    if (doc != null) {
                        setCachedDocument(filename, doc, doc);
                    }
                }
            }
            // The load time is set after setCachedDocument, which resets it to 0. If the load
            // produced no entry, nothing is recorded.
            setLoadtime(filename, (System.currentTimeMillis()-start)/1000.0);
            return doc;
        } catch (Exception e) {
            errorCount ++;

            String msg = "Error loading document '" + filename + "'. " + e.getMessage();
            logger.ifverbose(msg);

            // Store error in cache in order to not reload file again.
            setCachedDocumentError(filename, ERROR, e.getMessage());

            // The wrapper carries the file name in its message but keeps the original stack trace,
            // so the trace points at the real failure.
            Exception wrapped = new Exception(msg, e);
            wrapped.setStackTrace(e.getStackTrace());
            throw wrapped;
        }
    }

    /**
     * The temp file is deleted whether or not parsing succeeds.
     */
    private Document readDocument(String filename) throws Exception {
        String newFilename = null;
        try {
            newFilename = processAndCreateTempFile(filename);
            Document doc = XSLProcessor.buildDocument(newFilename);

            return doc;
        } finally {
            if (newFilename != null) {
                File f = new File(newFilename);
                f.delete();
                f = null;
            }
        }
    }

    private boolean isFile(String filename) {
        File file = new File(filename);
        return (file.exists());
    }

    private boolean isResource(String filename) {
        try {
            InputStream stream = getResourceStream(filename);
            if (stream != null) {
                stream.close();
                return true;
            } else {
                return false;
            }
        } catch(Exception e) {
            return false;
        }
    }

    private InputStream getResourceStream(String filename) {
        File file = new File(filename);

        filename = file.getName();

        // Only the last name part is used, and it is looked up relative to this class's package,
        // because it has no leading slash.
        InputStream stream = getClass().getResourceAsStream(filename);

        return stream;
    }

    private synchronized int cacheStatus(String filename, boolean deepCheck) throws Exception {
        long start = System.currentTimeMillis();

        try {
            int rc = OK;

            filename = normalizeFilename(filename);

            // Get file information from singleton storage of file info.
            FileInfo fi = (FileInfo)fileInfo.get(filename);
            boolean inCache = (fi != null);

            // With ignoreFileChanges set, any cached entry reports OK, including one stored as an
            // error. For such an entry getCachedDocument returns a null document.
            if (inCache && ignoreFileChanges) {
                return OK;
            }

            File file = new File(filename);

            boolean exist = file.exists();
            // A name that exists only as a class resource counts as existing. This lets cached
            // resources report OK instead of DELETED_ON_DISK.
            if (!exist && isResource(filename)){
                // Resources just "exist" in the classloader.
                exist = true;
            }

            if (exist) {
                // The file exists on disk but is it cached in file info?
                if (inCache) {
                    // Found both on disk and in fileinfo - test date and time.
                    long fileLastModified = file.lastModified();

                    if (isDebug()) {
                        // ****************************** DEBUG *********************************
                        Date fileDate = new Date(fileLastModified);
                        Date cacheDate = new Date(fi.version);
                        logger.ifdebug("File '" + filename + "'. File date = "  + fileDate.toString() + ", cache date = " + cacheDate);
                    }
                    
                    // version holds the wall-clock time at which the entry was cached, not the
                    // file's own timestamp, so a file counts as modified only if its timestamp is
                    // later than that moment. A resource that is not on disk has a lastModified of
                    // 0, so it is never reported as modified.
                    if (fileLastModified > fi.version) {
                        rc = MODIFIED_ON_DISK;
                    } else if (fi.lastStatus == ERROR) {
                        rc =  ERROR;
                    } else {
                        rc =  OK;
                    }
                } else {
                    rc =  NOT_IN_CACHE;
                }
            } else { // !exist
                if (inCache) {
                    // Found in fileinfo and not on disk.
                    rc =  DELETED_ON_DISK;
                } else {
                    rc =  NOT_FOUND;
                }
            }

            // Check dependence
            if (fi != null &&  rc == OK  && deepCheck && fi.dependency != null) {
                logger.ifdebug("Dependency checking file '" + filename +"'");
                int dependencyRc = fi.dependency.getStatus();
                if (dependencyRc != ERROR) {
                    rc = dependencyRc;
                }
                // lastStatus is written only on a deep check. While it is not OK, doDeepCheck
                // keeps returning true, so the includes are checked on every lookup until they
                // settle.
                fi.lastStatus = rc;
                if (rc == OK) {
                    fi.lastDeepCheck = System.currentTimeMillis();
                }
            }
            return rc;
        } finally {
            fileCheckProcessingTimeInSec += (System.currentTimeMillis()-start)/1000.0;
        }
    }

    /** Returns true if dependency over includes should be checked. This happens
     * if the document has dependencies and either the last status is not OK (0) or
     * the deep check interval has passed since the last dependency check.
     * A document not in the cache is always checked.
     * @param fi
     * @param time
     * @return true if dependency should be checked otherwice false
     * @throws Exception
     */
    private boolean doDeepCheck(FileInfo fi, long time) throws Exception {
        boolean check = true;
        if (fi != null) {
            synchronized(fi) {
                // The comparison is strict. Example: with an interval of 5 s and lastDeepCheck at
                // 100000 ms, a call at 105000 ms skips the check and a call at 105001 ms runs it.
                // An entry without dependencies is never deep-checked, and a null entry always is.
                check =  (fi.dependency != null && (fi.lastStatus != OK || (time - this.deepCheckIntervalInSec*1000) > fi.lastDeepCheck));
            }
        }
        return check;
    }

    private Document getCachedDocument(String filename, boolean processTags) throws Exception {
        FileInfo fi = (FileInfo)fileInfo.get(filename);
        if (fi != null) {
            synchronized(fi) {
                if (processTags) {
                    return fi.documentProcessed;
                } else {
                    return fi.document;
                }
            }
        }
        return null;
    }

    synchronized private void setCachedDocumentError(String filename, int status, String errorText) throws Exception {
        // Remove the old entry including its dependency and version information.
        removeCachedDocument(filename);

        FileInfo fi = new FileInfo();

        fileInfo.put(filename, fi);

        fi.filename = filename;
        fi.lastDeepCheck = System.currentTimeMillis();
        fi.version = System.currentTimeMillis();
        fi.lastStatus = status;
        fi.loadtime = 0;
        fi.errorText = errorText;
    }

    synchronized private void setCachedDocument(String filename, Document doc, Document docWithInlcudes) throws Exception {
        // Remove the old entry including its dependency and version information.
        removeCachedDocument(filename);

        FileInfo fi = new FileInfo();

        fileInfo.put(filename, fi);

        fi.filename = filename;
        fi.document = doc;
        fi.documentProcessed = docWithInlcudes;
        fi.lastDeepCheck = System.currentTimeMillis();
        fi.version = System.currentTimeMillis();
        fi.lastStatus = OK;
        fi.loadtime = 0;
    }

    private void setLoadtime(String filename, double loadtime) throws Exception {
        filename = normalizeFilename(filename);
        FileInfo fi = (FileInfo)fileInfo.get(filename);
        if (fi != null) {
            fi.loadtime = loadtime;
        }
    }

    /** Returns the load time in seconds for the give file.
     * @param filename name of file
     * @return the load time in seconds if file exists in cache, otherwise 0 is returned.
     * @throws Exception
     */
    public double getLoadtime(String filename) throws Exception {
        filename = normalizeFilename(filename);
        FileInfo fi = (FileInfo)fileInfo.get(filename);
        if (fi != null) {
            return fi.loadtime;
        }

        return 0;
    }

    /** Returns the status code of the given filename.
     * @param filename
     * @return the internal status code for the given filename.
     * @throws Exception
     */
    public int getStatus(String filename) throws Exception {
        filename = normalizeFilename(filename);

        FileInfo fi = (FileInfo)fileInfo.get(filename);

        if (fi != null) {
            return fi.lastStatus;
        }

        // Returns -1 if the file is not cached, and getStatusText maps that to an empty string.
        return -1;
    }

    /** Returns the status text of the file.
     * @param filename
     * @return Ok, Not in cache, Not found, Modified on disk, Deleted on disk, Error
     * @throws Exception
     */
    public String getStatusText(String filename) throws Exception {
        switch (this.getStatus(filename)) {
            case OK:
                return "Ok";
            case NOT_IN_CACHE:
                return "Not in cache";
            case NOT_FOUND:
                return "Not found";
            case MODIFIED_ON_DISK:
                return "Modified on disk";
            case DELETED_ON_DISK:
                return "Deleted on disk";
            case ERROR:
                return "Error";
            default:
                return "";
        }
    }

    /** If the status is ERROR this methods returns the
     * error description of the error.
     * @param filename
     * @return null if the file is not in the cache or has no error, otherwise the error text of the document.
     * @throws Exception
     */
    public String getErrorText(String filename) throws Exception {
        filename = normalizeFilename(filename);
        FileInfo fi = (FileInfo)fileInfo.get(filename);

        if (fi != null) {
            return fi.errorText;
        } else {
            return null;
        }
    }

    synchronized public void removeCachedDocument(String filename) throws Exception {
        filename = normalizeFilename(filename);
        FileInfo fi = (FileInfo)fileInfo.get(filename);
        if (fi != null) {
            synchronized(fi) {
                fi.dependency = null;
                fi.document = null;
                fi.documentProcessed = null;
                fi.templates = null;
                
                if (fi.dependency != null) {
                    fi.dependency.clear();
                    fi.dependency = null;
                }
                
                fi.dependency = null;
                fi.filename = null;
    
                // remove the FileInfo record.
                fileInfo.remove(filename);
            }
        }
    }

    synchronized public void clearCache() throws Exception {
        // With an interval of 0, a clear happens whenever at least one millisecond has passed
        // since the last clear. A clear also resets errorCount.
        if (System.currentTimeMillis() - lastClearTime > MINIMUM_CLEAR_INTERVAL_IN_MILLIS) {
            fileInfo.clear();
            this.lastClearTime = System.currentTimeMillis();
            this.errorCount = 0L;
        } else {
            logger.ifverbose("Did not clear the cache. It is not " + MINIMUM_CLEAR_INTERVAL_IN_MILLIS/100.0 + " seconds since last clear.");
        }
    }

    synchronized public void addDependencyTo(String parentFileName, String childFileName) throws Exception {
        parentFileName = normalizeFilename(parentFileName);
        childFileName = normalizeFilename(childFileName);

        Document doc = getDocument(parentFileName);
        if (doc == null) return;

        FileInfo fi = (FileInfo)fileInfo.get(parentFileName);
        if (fi != null) {
            synchronized(fi) {
                if (fi.dependency == null) {
                    fi.dependency = new Dependency(this);
                    fi.dependency.parentFilename = parentFileName;
                }
                fi.dependency.addIncludes(childFileName);
            }
        }
    }

    private boolean isDebug() {
        return jdafParam.getLocalBooleanValue("jdaf.debug");
    }

    /** Processes a file and returns the name of a temp. file holding the processed contents.<br>
     * Local variables are replaced and, if set, the text replacer is applied to each line.<br>
     * The caller is responsible for deleting the temp. file.
     * @param filename
     * @return
     * @throws Exception
     */
    public String processAndCreateTempFile(String filename) throws Exception {
        logger.ifdebug("Reading file '" + filename + "'");

        XmlReader xmlReader = null;
        try {
            xmlReader = new XmlReader(new File(filename));
            
            // An unknown encoding name makes Charset.forName throw before any temp file is
            // created.
            String encoding = xmlReader.getEncoding();
            Charset charset = null;
            
            if (encoding != null) {
                charset = Charset.forName(encoding);
            }
            

            boolean debug = isDebug();
            return replaceTextAndCreateTempfile(filename, charset, debug);
        } finally {
            if (xmlReader != null) {
                xmlReader.close();
            }
        }    
    }
    
    /** Replace local variables in a text file and save the result in a temporary file.
     * @param filename Name of the file.
     * @param charset The character set used in the file.
     * @param debug
     * @return The filename of the temporary file.
     * @throws IOException
     * @throws FileNotFoundException
     * @throws IllegalCharsetNameException 
     * @throws Exception 
     */
    public String replaceTextAndCreateTempfile(String filename, String charset, boolean debug) throws IOException, FileNotFoundException, IllegalCharsetNameException, Exception {
        Charset cs = null;
        if (charset != null) {
            cs = Charset.forName(charset);
        }
        return replaceTextAndCreateTempfile(filename, cs, debug);
    }
            
    /** Replace local variables in a text file and save the result in a temporary file.
     * @param filename Name of the file.
     * @param charset The character set used in the file.
     * @param debug
     * @return The filename of the temporary file.
     * @throws IOException
     * @throws FileNotFoundException
     * @throws Exception 
     */
    public String replaceTextAndCreateTempfile(String filename, Charset charset, boolean debug) throws IOException, FileNotFoundException, Exception {
        File temp = null;
        if (tempDir != null) {
            checkTempDir();
            temp = File.createTempFile("jdaf_doccache_", ".xml", tempDir);
        } else {
            temp = File.createTempFile("jdaf_doccache_", ".xml");
        }
        // readDocument deletes the temp file as soon as parsing is done.

        FileReader fr = null;
        FileWriter fw = null;
        BufferedReader br = null;
        BufferedWriter bw = null;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        boolean written = false;
        try {
            if (charset == null) {
                // When no encoding is found, ISO-8859-1 is used. The same charset is used for
                // reading and for writing the temp file, so the parser sees the same encoding the
                // source declared.
                charset = Charset.forName("ISO-8859-1");
            }

            fis = new FileInputStream(filename);
            isr = new InputStreamReader(fis, charset);
            br = new BufferedReader(isr);

            fos = new FileOutputStream(temp.getAbsolutePath());
            osw = new OutputStreamWriter(fos, charset);
            bw = new BufferedWriter(osw);
            
            // The guard is reset once per file, so any state it keeps applies to a single file
            // only.
            if (this.textGuard != null) {
                textGuard.reset();
            }

            boolean eof = false;
            int lineNumber = 0;
            while (!eof) {
                String s = br.readLine();
                if (s == null) {
                    eof = true;
                    continue;
                }
                // Line numbers count source lines, including lines that the guard later skips.
                lineNumber++;
                
                if (this.textWatchBefore != null) {
                    this.textWatchBefore.watch(s, lineNumber, filename);
                }
                
                // Replace local variables
                String replaced = jdafParam.replaceLocalVars(s);
                
                // The guard decides on the text after local variables are replaced, not on the raw
                // line. A skipped line is left out of the temp file entirely.
                if (this.textGuard != null && !textGuard.use(replaced)) {
                    if (debug) {
                        logger.ifdebug("Skipping line: " + s);
                    }
                    continue;
                }
                
                // Only lines that may contain replaceable markers are passed to the replacer.
                if (textReplacer != null && (replaced.indexOf("[") > -1 || replaced.indexOf("{{") > -1)) {
                    replaced = textReplacer.replace(replaced, filename);
                }
                
                if (this.textWatchAfter != null) {
                    // This watcher is given the original line, not the replaced text.
                    this.textWatchAfter.watch(s, lineNumber, filename);
                }
                
                // Every line ends with CR LF, whatever line endings the source file uses.
                bw.write(replaced + "\r\n");

                if (debug && !s.equals(replaced)) {
                    logger.ifdebug("Replacing params - before: " + s);
                    logger.ifdebug("Replacing params - after : " + replaced);
                }

            }

            written = true;
        } finally {

            if (br != null) { br.close(); br = null; }
            // The buffered writer must be closed before the output stream, so its buffered text is
            // flushed to the file first. Each reader or writer closes the stream under it, and the
            // later close calls on those streams have no further effect.
            if (bw != null) { bw.close(); bw = null; }

            if (fr != null) { fr.close(); fr = null; }
            if (fw != null) { fw.close(); fw = null; }

            if (fis != null) { fis.close(); fis = null; }
            if (isr != null) { isr.close(); isr = null; }

            if (fos != null) { fos.close(); fos = null; }
            if (osw != null) { osw.close(); osw = null; }
            if (!written) { temp.delete(); }
        }

        return temp.getAbsolutePath();
    }

    private boolean loadAndInsertIncludes(String filename, Document doc) throws Exception {
        boolean hasIncludes = false;
        NodeList nl = XMLTools.getNodeList(doc, "//" + INCLUDE);
        if (nl == null || nl.getLength() == 0) {
            return hasIncludes;
        }

        int count = nl.getLength();

        // count is taken once, before any node is replaced or removed.
        for (int i = 0; nl != null && (i < count); i++) {
            Node oldNode = nl.item(i);
            if (oldNode != null) {
                hasIncludes = true;
                String mustExistStr = XMLTools.getAttribute(oldNode, MUSTEXIST, XMLTools.OPTIONAL);
                // mustexist defaults to true. Only a value that is present, not empty and not true
                // allows a missing include.
                boolean mustExist = mustExistStr == null || StringUtil.isTrue(mustExistStr) || mustExistStr.equals("");
                String source = XMLTools.getAttribute(oldNode, SRC);
                String xpathExpr = XMLTools.getAttribute(oldNode, NODES, XMLTools.OPTIONAL);
                boolean onlyChildNodes = StringUtil.isTrue(XMLTools.getAttribute(oldNode, ONLYCHILDNODES, XMLTools.OPTIONAL));
                // onlychildnodes without a nodes expression selects the children of the included
                // document's root element.
                if (onlyChildNodes && (xpathExpr == null || xpathExpr.equals(""))) {
                    xpathExpr = "/*/*";
                }
                logger.ifdebug("Including file '" + replaceWrongSeparators(source) +"'");

                source = normalizeFilename(source);

                // The include is loaded with tags processed, so nested includes are resolved
                // recursively before it is inserted.
                Document newDoc = getDocument(source, true);
                if (newDoc == null) {
                    if (mustExist) {
                        throw new Exception("Include file '" + replaceWrongSeparators(source) +"' does not exist.");
                    }
                } else {
                    Node newNode = null;
                    Node parentNode = oldNode.getParentNode();

                    // Each matched node is inserted before the include element, in match order,
                    // and then the include element is removed. If nothing matches, the include
                    // element simply disappears.
                    if (xpathExpr != null && !xpathExpr.trim().equals("")) {
                        NodeList newNodeList = XMLTools.getNodeList(newDoc, xpathExpr);

                        for (int nlCount = 0; nlCount < newNodeList.getLength(); nlCount++) {
                            newNode = newNodeList.item(nlCount);
                            newNode = doc.importNode(newNode, true);
                            parentNode.insertBefore(newNode, oldNode);
                        }
                        parentNode.removeChild(oldNode);
                    } else {
                        // Without an expression, the include element is replaced by the first
                        // child node of the included document.
                        newNode = newDoc.getFirstChild();
                        newNode = doc.importNode(newNode, true);
                        oldNode.getParentNode().replaceChild(newNode, oldNode);
                    }

                    // This records the include so that changes to it are found by the deep check
                    // of this file. A circular include throws here.
                    addDependencyTo(filename, source);
                }
            }
        }

        return hasIncludes;
    }

    private void removeCommentNodes(Document doc) throws Exception {
        // This selects elements named comment, and each one is removed with its whole subtree.
        NodeList nl = XMLTools.getNodeList(doc, "//" + COMMENT);
        if (nl == null || nl.getLength() == 0) {
            return;
        }

        int count = nl.getLength();

        for (int i = 0; nl != null && (i < count); i++) {
            Node n = nl.item(i);
            if (n != null) {
                // Remove the node together with its children.
                Node parentNode = n.getParentNode();
                if (parentNode != null) {
                    parentNode.removeChild(n);
                }
            }
        }
    }

    private void removeIgnoredNodes(Document doc) throws Exception {
        if (this.ignoreNodeEvaluator == null) return;
        
        // Only elements that carry an ignore attribute are visited. When no evaluator is set, the
        // attributes are left in place.
        NodeList nl = XMLTools.getNodeList(doc, "//*[@" + IGNORE + "]");
        if (nl == null || nl.getLength() == 0) {
            return;
        }

        int count = nl.getLength();

        for (int i = 0; nl != null && (i < count); i++) {
            Node n = nl.item(i);
            if (n != null) {
                String ignoreStr = XMLTools.getAttribute(n, IGNORE);
                if(this.ignoreNodeEvaluator.evaluate(new Predicate(ignoreStr))) {
                    // Remove the node together with its children.
                    Node parentNode = n.getParentNode();
                    if (parentNode != null) {
                        parentNode.removeChild(n);
                    }
                } else {
                    // Remove the ignore attribute from the node.
                    n.getAttributes().removeNamedItem(IGNORE);
                }
            }
        }
    }

    /** *****************************************************************
     *
     *
     * private classes
     *
     *
     * ***************************************************************** */
    private class Dependency {
        /**
         * Each FileInfo that has includes owns one Dependency. includes holds normalized file
         * names, without duplicates.
         */
        private DocumentCache cache = null;
        public Vector includes = null;
        String parentFilename = null;

        public Dependency(DocumentCache cache) {
            this.cache = cache;
        }

        public void clear() {
            this.cache = null;

            if (this.includes != null) {
                this.includes.clear();
                this.includes = null;
            }
        }

        public void addIncludes(String filename) throws Exception {
            if (this.includes == null) {
                this.includes = new Vector();
            }

            // The circular check runs before the duplicate check, so an include that is already
            // recorded is still tested.
            if (isCircularReference(filename)){
                throw new Exception("Circular reference to includefile '" + filename + "'");
            }

            // Dont add duplicates.
            for (int i = 0; i < this.includes.size(); i++) {
                String include = (String)this.includes.get(i);
                if (include != null) {
                    if (include.equals(filename)) return; // Dont add duplicates
                }
            }

            this.includes.add(filename);
        }

        public Vector getIncludes() {
            return includes;
        }

        /** Returns 0 (OK) if all includes are Ok or the status of the first include file, which is not Ok.
         * @return
         * @throws Exception
         */
        int getStatus() throws Exception {
            for (int i = 0; includes != null && i < includes.size(); i++) {
                // cacheStatus is synchronized on the cache, and this call re-enters the same lock
                // from within cacheStatus.
                int stat = cache.cacheStatus((String)includes.get(i), true);

                if (stat != OK) {
                    return stat;
                }
            }

            return OK;
        }

        private boolean isCircularReference(String filename) {
            return parentFilename != null && (parentFilename.equals(filename) || isCircularReference(parentFilename, filename));
        }

        /**
         * This reports true if filename1 can be reached from filename2 by following the recorded
         * includes of the cached entries.
         */
        private boolean isCircularReference(String filename1, String filename2) {
            FileInfo fi = (FileInfo)fileInfo.get(filename2);

            if (fi != null && fi.dependency != null) {
                synchronized(fi) {
                    for (int i = 0; fi.dependency.getIncludes() != null && i < fi.dependency.getIncludes().size(); i++) {
                        String includeFile = (String)(fi.dependency.getIncludes()).get(i);

                        // We have a circular reference
                        if (filename1.equals(includeFile)) {
                            return true;
                        }

                        boolean result = isCircularReference(filename1, includeFile);
                        if (result == true) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

    public String getTempDir() throws Exception {
        if (tempDir != null) {
            return tempDir.getCanonicalPath();
        } else {
            return null;
        }
    }

    public void setTempDir(String dir) throws Exception {
        this.tempDir = new File(dir);
        checkTempDir();
    }

    private void checkTempDir() throws Exception {
        if (tempDir != null && !tempDir.exists()) {
            // mkdir creates only the last directory level, so the parent must already exist.
            tempDir.mkdir();
            logger.warn("Temp. dir '" + tempDir.getCanonicalPath() + "' does not exist. Creating temp. dir.");
        }
    }

    /** *****************************************************************
     *
     *
     * private classes
     *
     *
     * ***************************************************************** */
    private class FileInfo {
        String filename = null;

        Document document = null;
        Document documentProcessed = null;
        boolean tagsProcessed = true;

        Templates templates = null;

        long lastDeepCheck = 0;

        /**
         * version is the time in milliseconds at which the entry was cached, and lastDeepCheck is
         * the time of the last deep check that found everything OK.
         */
        long version = 0;
        int lastStatus = OK;

        Dependency dependency = null;

        double loadtime = 0.0;

        String errorText = null;
    }

    public TextGuardInterface getTextGuard() {
        return textGuard;
    }

    public void setTextGuard(TextGuardInterface textGuard) {
        this.textGuard = textGuard;
    }

    public TextWatchInterface getTextWatchBefore() {
        return textWatchBefore;
    }

    public void setTextWatchBefore(TextWatchInterface textWatch) {
        this.textWatchBefore = textWatch;
    }

    public TextWatchInterface getTextWatchAfter() {
        return textWatchAfter;
    }

    public void setTextWatchAfter(TextWatchInterface textWatch) {
        this.textWatchAfter = textWatch;
    }

    public FileWatchInterface getFileWatch() {
        return fileWatch;
    }

    public void setFileWatch(FileWatchInterface fileWatch) {
        this.fileWatch = fileWatch;
    }

    /** Returns the total number of errors detected during the cache's life.
     * @return
     */
    public long getErrorCount() {
        return errorCount;
    }

    /** Returns the total processing time in seconds (counted as an accumelated value).<br> 
     * The value cannot be used as an exact total processing time since the time is added from several methods that may call each other.
     * @return
     */
    public double getProcessingTimeInSec() {
        return processingTimeInSec;
    }

    public double getFileCheckProcessingTimeInSec() {
        return fileCheckProcessingTimeInSec;
    }

    public long getDeepCheckIntervalInSec() {
        return deepCheckIntervalInSec;
    }

    public void setDeepCheckIntervalInSec(long secs) {
        this.deepCheckIntervalInSec = secs;
    }

    /**
     * This is used only for log and error messages: backslashes are shown as forward slashes.
     */
    private static String replaceWrongSeparators(String path) {
        if (path.indexOf('\\') >=0 ) {
            return path.replace('\\', '/');
        } else {
            return path;
        }
    }
}
