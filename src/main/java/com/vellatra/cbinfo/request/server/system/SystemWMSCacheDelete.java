/*
 * Deletes one subdirectory of the WMS cache, named by the first column of the request input. The
 * base paths come from two configured cache directories: a trailing "persistent" or "transient" is
 * stripped from each canonical path to get a prefix. The input is rejected if it contains a ".."
 * segment or does not start with one of those two words. Otherwise the prefix is joined to the
 * input and the tree is removed recursively. Returns null when the target does not exist and
 * Column(true) after deletion.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemWMSCacheDelete extends SystemRequest
{
    public SystemWMSCacheDelete()
    {
    }

    public PCollection execute(SimpleRequest req) throws Exception
    {
	File persistentDir = new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.persistent.dir"));
	File transientDir = new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.transient.dir"));

	// A canonical path such as "/data/wmscache/persistent" becomes the prefix "/data/wmscache/",
	// and the relative input, which starts with "persistent", is appended to that prefix.
	String persistentprefix = AdminServletUtils.externalizePathName(persistentDir.getCanonicalPath());
	if (persistentprefix.endsWith("persistent"))
	{
	    persistentprefix = persistentprefix.substring(0, persistentprefix.lastIndexOf("persistent"));
	}
	String transientprefix = AdminServletUtils.externalizePathName(transientDir.getCanonicalPath());
	if (transientprefix.endsWith("transient"))
	{
	    transientprefix = transientprefix.substring(0, transientprefix.lastIndexOf("transient"));
	}

	// The input is split on both forward and back slashes, so any ".." segment, in either
	// separator style, is rejected before the path is built.
	String dirname = req.getInput().toRow().column(0).toString();
	// parent directory references would escape the cache directories
	for (String part : dirname.split("[/\\\\]"))
	{
	    if (part.equals("..")) throw new Exception("This path is not a part of the wmscache directories");
	}
	// indexOf(...)==0 means "starts with", so the first segment must begin with persistent or
	// transient.
	if (dirname.indexOf("persistent")==0)
	{
	    // With prefix "/data/wmscache/", the input "persistent/layer1" yields
	    // "/data/wmscache//persistent/layer1"; File collapses the duplicate separator.
	    dirname = persistentprefix + '/' + dirname;
	}
	else
	if (dirname.indexOf("transient")==0)
	{
	    dirname = transientprefix + '/' + dirname;
	}
	else
	{
	    throw new Exception("This path is not a part of the wmscache directories");
	}
	File dir = new File(dirname);
	if (!dir.exists()) return null;

	recurseDeleteWmsCacheDir(dir);

	return new Column(true);
    }

    /**
     * Removes entries depth-first and then the directory itself. If listFiles returns null, for
     * example for a non-directory or on an I/O error, the method returns without deleting
     * anything. The results of delete are ignored, so entries that cannot be removed are left
     * behind without any error.
     */
    protected void recurseDeleteWmsCacheDir(File dir)
    {
	File[] files = dir.listFiles();
	if (files==null) return;

	for (File f : files)
	{
	    if (f.isDirectory())
	    {
		recurseDeleteWmsCacheDir(f);
	    }
	    else
	    {
		f.delete();
	    }
	}
	dir.delete();
    }
}
