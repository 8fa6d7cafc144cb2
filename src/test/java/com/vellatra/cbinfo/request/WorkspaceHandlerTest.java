/*
 * Exercises the workspace handler on the site's workspace tables and the file handler's write
 * operation. The site is started with an updatepath parameter listing two directories, and a file
 * is placed in each. Creating, filling, searching and deleting workspaces is checked through both
 * the workspace handler and the datasource handler. A file write is expected to succeed into the
 * data files directory and to be denied into WEB-INF, which is not on the list.
 */
package com.vellatra.cbinfo.request;

import static com.vellatra.cbinfo.request.RequestSite.call;
import static com.vellatra.cbinfo.request.RequestSite.q;

import com.vellatra.jdaf.pcollection.RowList;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workspace handler on the shipped workspace tables (the embedded database), and the file
 * handler writing into the directory the settings allow.
 */
public class WorkspaceHandlerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// The bracketed names in the path are left for the site to resolve. keep.txt has empty
		// content, so its only role is to make the files directory exist before the write test.
		RequestSite.start("<param name=\"cbinfo.filehandler.updatepath\">[cbinfo.data.dir]/files;[cbinfo.wwwroot.dir]/WEB-INF/upload</param>\n",
				"WEB-INF/data/files/keep.txt", "", "WEB-INF/upload/notes.txt", "a note\n");
	}

	@Test
	public void workspacesAndTheirDrawings() throws Exception
	{
		call("workspace", "new-workspace", q("wrkspcid", "1", "name", "Trip", "owner", "anna"));
		call("workspace", "new-workspace", q("wrkspcid", "2", "name", "Work", "owner", "bo"));
		// A point is given as x!y. It lands in wrkspc_point_table, which is read back through the
		// datasource handler below.
		call("workspace", "add-to-workspace", q("wrkspcid", "1", "rltype", "point", "points", "575000!6223000", "label", "Start"));
		// The search is expected to find Trip from the partial name "Tri", and nothing else.
		RowList trips = call("workspace", "list-workspaces", q("search_wrkspc_name", "Tri")).toRowList();
		Assert.assertEquals(1, trips.size());
		Assert.assertEquals("anna", trips.row(0).column("owner").toString());
		Assert.assertEquals(1, call("workspace", "list-workspaces", q("search_wrkspc_owner", "bo")).toRowList().size());

		Assert.assertEquals("Start", call("datasource", "execute-command", q("datasource", "wrkspc_point_table", "command", "read"))
				.toRowList().row(0).column("label").toString());
		call("workspace", "delete-from-workspace", q("wrkspcid", "1", "geomtablename", "wrkspc_point"));
		// a read without rows answers nothing
		Assert.assertNull(call("datasource", "execute-command", q("datasource", "wrkspc_point_table", "command", "read")));
		call("workspace", "delete-workspace", q("wrkspcid", "2"));
		// Once workspace 2 is deleted, only workspace 1 is expected to remain.
		Assert.assertEquals(1, call("workspace", "list-workspaces", "").toRowList().size());
	}

	@Test
	public void fileIsWrittenOnlyIntoTheAllowedDirectory() throws Exception
	{
		File upload = RequestSite.root.resolve("WEB-INF/upload").toFile();
		File files = RequestSite.root.resolve("WEB-INF/data/files").toFile();
		// notes.txt is taken from tmppath, the upload directory, and written into path, the
		// allowed files directory. The byte check that follows confirms it was copied unchanged.
		call("file", "write", q("filenames", "notes.txt", "path", files.getPath(), "tmppath", upload.getPath()));
		Assert.assertEquals("a note\n", new String(Files.readAllBytes(new File(files, "notes.txt").toPath()), "UTF-8"));
		try
		{
			// The target here is WEB-INF, the parent of upload, which is not on the updatepath
			// list, so the write must fail with "denied" in its message.
			call("file", "write", q("filenames", "notes.txt", "path", upload.getParent(), "tmppath", upload.getPath()));
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("denied"));
		}
	}
}
