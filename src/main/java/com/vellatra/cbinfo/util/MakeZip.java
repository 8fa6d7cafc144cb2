package com.vellatra.cbinfo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip one or more files
 */

public class MakeZip
{

	private MakeZip()
	{

	}

	// ---------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------

	/**
	 * Zip one or more file(s)
	 *
	 * @param zipFrom            where the files shall be zipped from
	 * @param zipFileNameAndPath the name of the resulting file with or without path
	 * @param recurse            true to recurse sub directory
	 * @throws Exception
	 */
	public static synchronized void zip(String zipFrom, String zipFileNameAndPath, boolean recurse) throws Exception
	{

		ZipOutputStream zos = null;
		int nfiles = 0; // number of files added to the zip file
		boolean completed = false;

		try
		{
			zos = new ZipOutputStream(new FileOutputStream(zipFileNameAndPath));

			File f = new File(zipFrom);

			if (f.exists() && f.isDirectory())
			{
				nfiles = zipDir(f.getCanonicalPath(), zos, "", recurse);
			}
			else if (f.exists())
			{
				nfiles = zipFile(zos, f, null); // an ordinary file
			}
			completed = true;
		}
		finally
		{
			// a zip file needs at least one entry
			if (zos != null)
			{
				// ZipOutputStream refuses to close with no entries, so a marker entry is added.
				// This also runs after a failure, leaving a zip that holds only the marker; a failure
				// to add it then does not hide the first error.
				try
				{
					if (nfiles == 0)
					{ // no files
						String entryName = "empty-directory-marker";
						ZipEntry anEntry = new ZipEntry(entryName);
						zos.putNextEntry(anEntry);
					}
				}
				catch (IOException e)
				{
					if (completed)
					{
						throw e;
					}
				}
				finally
				{
					zos.close();
				}
			}
		}
	}

	private static int zipDir(String dir2zip, ZipOutputStream zos, String parent, boolean recurse) throws Exception
	{

		File zipDir = new File(dir2zip);
		String[] dirList = zipDir.list();

		int nfiles = 0; // number of files added to the zip file

		// The directory's own name becomes the root folder of the entries. Example: zipping
		// /data/out with a.txt and sub/b.txt gives out/a.txt and out/sub/b.txt.
		if (parent != null)
		{
			if (parent.equals(""))
			{
				parent = zipDir.getName();
			}
			else
			{
				parent = parent + "/" + zipDir.getName();
			}
		}

		for (int i = 0; i < dirList.length; i++)
		{
			File f = new File(zipDir, dirList[i]);

			if (f.isDirectory() && recurse)
			{
				String filePath = f.getPath();
				nfiles += zipDir(filePath, zos, parent, recurse);
			}
			else if (!f.isDirectory())
			{
				nfiles += zipFile(zos, f, parent);
			}
		}
		return nfiles;
	}

	/**
	 * Writes one entry under parent/name, or just name when parent is null, and returns 1 so
	 * callers can count entries.
	 */
	private static int zipFile(ZipOutputStream zos, File f, String parent) throws IOException
	{

		byte[] readBuffer = new byte[8192];
		int bytesIn = 0;

		try (FileInputStream fis = new FileInputStream(f))
		{
			String entryName = "";
			if (parent != null)
			{
				entryName = parent + "/" + f.getName();
			}
			else
			{
				entryName = f.getName();
			}

			ZipEntry anEntry = new ZipEntry(entryName);

			zos.putNextEntry(anEntry);

			while ((bytesIn = fis.read(readBuffer)) != -1)
			{
				zos.write(readBuffer, 0, bytesIn);
			}
		}

		return 1;
	}

	//==================================================================================================================
	//==================================================================================================================
	//==================================================================================================================

} // end class
