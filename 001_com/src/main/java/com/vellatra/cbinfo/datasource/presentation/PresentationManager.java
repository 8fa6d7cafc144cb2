/*
 * Caches Presentation objects by trimmed, lower-cased name and builds them from XML documents held
 * in a DocumentCache. The directory-based getPresentation reuses a cached entry only when the
 * cache reports the file unchanged and its version still equals the one the presentation was built
 * with. Otherwise it calls loadSinglePresentation, which fetches the document, discards any old
 * entry and stores a new one. Every public method except the constructor is synchronized, and
 * getInstance lazily creates one shared instance.
 */
package com.vellatra.cbinfo.datasource.presentation;

import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.xml.DocumentCache;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PresentationManager
{
	private HashMap presentations = null;
	//************************************************************************
	//*
	//*  static
	//*
	//************************************************************************
	private static PresentationManager instance = null;
	
	//************************************************************************
	//*
	//*  constructor and static instance methods
	//*
	//************************************************************************
	public static synchronized PresentationManager getInstance()throws Exception
	{
		if (instance == null)
		{
			instance = new PresentationManager();
		}
		return instance;
	}
	public PresentationManager()throws Exception
	{
		presentations = new HashMap();
	}

	public synchronized void loadSinglePresentation(String name, String filename, DocumentCache docCache)throws Exception
	{
		if (name == null)throw new Exception("Presentation name missing");
		// Names are normalised so that, for example, "Sales " and "sales" share one entry.
		name = name.trim().toLowerCase();
		filename = filename.trim();
		
		Document configNode = docCache.getDocument(filename);
		
		if (configNode == null)throw new Exception("Presentation file '"+filename+"' not found.");
		
		Node n = XMLTools2.getNode(configNode, "presentation");
		if (n == null)
		{
			throw  new Exception("Presentation file '"+filename+"' missing a 'presentation' element.");
		}
		// The old entry is dropped before the new one is built, so a failing construction leaves
		// the name unloaded and the next lookup tries to load it again.
		Presentation old = (Presentation)presentations.get(name);
		if (old != null)
		{
			old.remove();
			presentations.remove(name);
		}
		try
		{
			long version = docCache.getDocumentVersion(filename);
			Presentation presentation = new Presentation(n,version);
			presentations.put(name, presentation);
		}
		catch(Exception e)
		{
			// Wraps the error with the presentation name, keeping the cause and copying the
			// original stack trace.
			Exception newE = new Exception("Error in presentation '"+name+"'. "+e.toString(),e);
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}
	}
	
	public synchronized void clear()
	{
		if (presentations != null)presentations.clear();
	}
	public synchronized void remove()
	{
		// Each presentation is released before the map is cleared; any exception is swallowed and
		// the map is set to null regardless.
		try
		{
			if (presentations != null)
			{
				Iterator iterator = presentations.values().iterator();
				while(iterator.hasNext())
				{
					((Presentation)iterator.next()).remove();
				}
			}
			clear();
		}
		catch(Exception e)
		{
			
		}
		presentations = null;
	}
	public synchronized Presentation getPresentation(String presentationName, String presentationsDir, DocumentCache docCache)throws Exception
	{
		if (presentationName == null || presentationName.equals("")) 
		{
			throw new Exception("Presentation name is missing");
		}
		presentationName = presentationName.trim();
		
		String filename = null;
		// The file name uses the trimmed name in the caller's case, while the cache key is
		// lower-cased.
		filename = FileNames.getFilename(presentationsDir, presentationName, ".xml");

		if (isPresentationLoaded(presentationName) && !docCache.isModifiedDeletedNew(filename))
		{
			Presentation p = getPresentation(presentationName);
			// The version is checked even when the cache reports no change, so a document replaced
			// with a new version still triggers a reload.
			if (p.getPresentationVersion() != docCache.getDocumentVersion(filename))
			{
				loadSinglePresentation(presentationName, filename, docCache);
			}
		}
		else
		{
			loadSinglePresentation(presentationName, filename, docCache);
		}
		return getPresentation(presentationName);
	}
	public synchronized Presentation getPresentation(String presentationName)throws Exception
	{
		if (presentationName == null || presentationName.equals(""))
		{
			throw new Exception("Presentation name is missing");
		}
		// Lookup applies the same trim and lower-casing as loading, and an absent name throws.
		Presentation p  = (Presentation)presentations.get(presentationName.trim().toLowerCase());
		if (p == null)
		{
			throw new Exception("Presentation '"+presentationName+"' not defined");
		}
		return p;
	}
	public synchronized boolean isPresentationLoaded(String presentationName)throws Exception
	{
		try
		{
			// Any exception from the lookup, not only a missing name, is turned into false.
			getPresentation(presentationName);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
		
	}
	
}
