/*
 * Keeps loaded Presentation objects in a map and reloads them when their XML file changes.
 * getPresentation with a directory maps the name to a file through FileNames. It reloads when the
 * name is not yet loaded, when the document cache reports the file modified, deleted or new, or
 * when the stored version differs from the cache's current version, and then returns the map
 * entry. loadSinglePresentation requires a presentation element and releases any previous entry
 * before building the new one. Every public instance method is synchronized on the manager, and
 * getInstance lazily creates a single shared instance.
 */
package com.vellatra.cbinfo.datasource.presentation;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.xml.DocumentCache;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

//Caches presentations loaded from XML files, keyed by lower-case name.
public class PresentationManager {
	private HashMap presentations = null;
	private static PresentationManager instance = null;
	/**
	 * Lazy creation under the class lock gives one shared instance, although the public
	 * constructor still allows separate managers.
	 */
	public static synchronized PresentationManager getInstance() throws Exception {
		if (instance == null)
			instance = new PresentationManager();
		return instance;
	}
	public PresentationManager() throws Exception {
		presentations = new HashMap();
	}
	public synchronized void loadSinglePresentation(
	String name, String filename, DocumentCache docCache) 
	throws Exception {
		Document configNode = null;
		Node n = null;
		if (name == null) 
			throw new Exception("Presentation name missing");
		// Keys are trimmed and lower-cased, so " Sites" and "sites" share one entry.
		name = name.trim().toLowerCase();
		filename = filename.trim();
		configNode = docCache.getDocument(filename);
		if (configNode == null)
			throw new Exception("Presentation file '" + filename + "' not found.");
		if ((n = XMLTools2.getNode(configNode, "presentation")) == null)
			throw new Exception("Presentation file '" + filename + "' missing a 'presentation' element.");
			
		// The old entry is released and removed before the new one is built; if construction then
		// fails, the name has no entry and the next lookup triggers another load.
		Presentation old = (Presentation)presentations.get(name);
		if (old != null) {
			old.remove();
			presentations.remove(name);
		}
		try {
			// The version is read together with the document so getPresentation can later compare
			// it with the cache.
			long version = docCache.getDocumentVersion(filename);
			Presentation presentation = new Presentation(n, version);
			presentations.put(name, presentation);
		} catch (Exception e) {
			Exception newE = new Exception("Error in presentation '" + name + "'. " + e.toString(), e);
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}
	}
	
	public synchronized void clear() {
		if (presentations != null) 
			presentations.clear();
	}
	/**
	 * Releases every Presentation, swallows any exception, and leaves the map null.
	 */
	public synchronized void remove() {
		Iterator iterator = null;
		try {
			if (presentations != null) {				
				iterator = presentations.values().iterator();
				while (iterator.hasNext()) {
					((Presentation)iterator.next()).remove();
				}
			}
			clear();
		} catch (Exception e) {
			//Ignore
		}
		presentations = null;
	}
    
	/**
	 * A null or empty name returns a new, uncached empty Presentation instead of throwing.
	 */
	public synchronized Presentation getPresentation(String presentationName,
    String presentationsDir, DocumentCache docCache)
    throws Exception {
   	    
    	//update presentation if modified
    	if (presentationName == null || presentationName.equals(""))
    		return new Presentation();
    	presentationName = presentationName.trim(); 
    	String filename = null;
    	// The file name uses the trimmed name with its original case, whereas the map key is
    	// lower-cased.
    	filename = FileNames.getFilename(presentationsDir, presentationName, ".xml");
    	if ((!isPresentationLoaded(presentationName)) || (docCache.isModifiedDeletedNew(filename)))
    		loadSinglePresentation(presentationName, filename, docCache);
    	else {
    		Presentation p = getPresentation(presentationName);
    		
    		// This catches a changed document that the cache did not flag through
    		// isModifiedDeletedNew.
    		if (p.getPresentationVersion() != docCache.getDocumentVersion(filename)) {
    			loadSinglePresentation(presentationName, filename, docCache);
    		}
    	}
    
    	Presentation p = getPresentation(presentationName);
    	return p;		
   }
   
   public synchronized Presentation getPresentation(String presentationName) 
   	    throws Exception {
   	if (presentationName == null || presentationName.equals(""))
    	throw new Exception("Presentation name is missing");
   	// Lookup applies the same trim and lower-case normalization as loading, so names match
   	// case-insensitively.
   	Presentation p = (Presentation)presentations.get(presentationName.trim().toLowerCase());
   	if (p == null)
   		throw new Exception("Presentation '" + presentationName + "' not defined");
   	return p;
	}
	
	public synchronized boolean isPresentationLoaded(String presentationName) 
			throws Exception {
		// Any lookup failure, including a blank name, counts as not loaded.
		try {			
			getPresentation(presentationName);
			return true;
		}	catch (Exception e) {
			return false;
		}
	}
}
