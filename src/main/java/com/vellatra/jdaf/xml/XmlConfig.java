package com.vellatra.jdaf.xml;

import org.w3c.dom.Document;

/**
 * Base of an object configured by one XML file that is read through a DocumentCache. It
 * remembers the cache version of the document it was last given, so isChanged tells whether the
 * file has been changed or reloaded since.
 */
public class XmlConfig {

	private String filename = null;

	private long version = -1L;

	public XmlConfig() throws Exception {
	}

	public XmlConfig(String filename) throws Exception {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * @return the document of the file from the cache (null if the file does not exist).
	 */
	public Document getDocument(DocumentCache docCache) throws Exception {
		Document doc = docCache.getDocument(filename);
		version = docCache.getDocumentVersion(filename);
		return doc;
	}

	/**
	 * @return a copy of the document that the caller may change.
	 */
	public Document getDocumentCopy(DocumentCache docCache) throws Exception {
		Document doc = getDocument(docCache);
		return doc == null ? null : (Document) doc.cloneNode(true);
	}

	/**
	 * @return true if the file is changed, deleted or not yet loaded on disk, or if the cache holds
	 *         another version of it than the one last returned by getDocument.
	 */
	public boolean isChanged(DocumentCache docCache) throws Exception {
		return docCache.isModifiedDeletedNew(filename) || docCache.getDocumentVersion(filename) != version;
	}

	/**
	 * Forgets the version read, so isChanged is true from now on; the file stays in the cache.
	 */
	public void remove() throws Exception {
		version = -1L;
	}
}
