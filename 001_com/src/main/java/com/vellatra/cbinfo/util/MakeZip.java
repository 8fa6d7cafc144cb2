package com.vellatra.cbinfo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Tool to make zip files from directories, subdirectories or files.
 */
public class MakeZip
{
    // -----------------------------------------------
    //          Public methods
    // -----------------------------------------------
    public static void zip(String zipFrom, String zipFileNameAndPath, boolean recurse) throws Exception
    {
        // A directory is zipped with entries under its own name; a single file becomes one root
        // entry. The output file is created before the source is checked.
        ZipOutputStream zos = null;
        File f;
        int nfiles = 0;

        try
        {
            zos = new ZipOutputStream(new FileOutputStream(zipFileNameAndPath));

            f = new File(zipFrom);

            if (f.exists() && f.isDirectory())
            {
                nfiles = zipDir(f.getCanonicalPath(), zos, "", recurse);
            }
            else
            {
                nfiles = zipFile(zos, f, null);
            }
        }
        finally
        {
            if (zos != null)
            {
                // Also reached when an exception stopped the zip before any file was added. The
                // marker entry carries no data.
                if (nfiles == 0)
                {
                    // No file added to zip. Add empty directory so it will be
                    // managed by unzip...
                    String entryName = "empty-directory-marker";
                    ZipEntry anEntry = new ZipEntry(entryName);
                    zos.putNextEntry(anEntry);
                }
                zos.close();
            }
        }
    }

    // -----------------------------------------------
    //          Private methods
    // -----------------------------------------------
    /*
     * Recurse on the content of a directory and return the number of zipped files.
     * @param dir2zip: directory name and path
     * @param zos: output stream
     * @param parent: scanned directory parent path
     * @param recurse: recurse flag
     */
    private static int zipDir(String dir2zip, ZipOutputStream zos, String parent, boolean recurse) throws Exception
    {
        // create a new File object based on the directory we have to zip File
        File zipDir = new File(dir2zip);
        // get a listing of the directory content
        String[] dirList = zipDir.list();
        int nfiles = 0;

        // Entry paths start at the zipped directory's own name: zipping /data/in holding a.txt and
        // sub/b.txt gives "in/a.txt" and "in/sub/b.txt".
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
                // Only files are counted and written, so an empty subdirectory adds no entry.
                nfiles += zipDir(filePath, zos, parent, recurse);
                // loop again
                continue;
            }
            if (f.isDirectory())
            {
                continue;
            }
            // if we reached here, the File object F was not a directory
            nfiles += zipFile(zos, f, parent);
        }
        return nfiles;
    }

    /*
    * Add a file to the zip file.
    * @zos: zip output stream
    * @f: file to add to zip
    * @parent: parent directory
    * @return: number of added files (1)
    */
    private static int zipFile(ZipOutputStream zos, File f, String parent) throws IOException
    {
        // Copies the file through an 8 KB buffer.
        byte[] readBuffer = new byte[8192];
        int bytesIn = 0;

        FileInputStream fis = new FileInputStream(f);
        try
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

        // create a new zip entry
        ZipEntry anEntry = new ZipEntry(entryName);
        // place the zip entry in the ZipOutputStream object
        zos.putNextEntry(anEntry);
        // now write the content of the file to the ZipOutputStream
        while ((bytesIn = fis.read(readBuffer)) != -1)
        {
            zos.write(readBuffer, 0, bytesIn);
        }
        }
        finally
        {
            // close the Stream
            fis.close();
        }
        // Counts one per file entry; directories never get an entry of their own.
        return 1;
    }
}
