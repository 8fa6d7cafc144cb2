/*
 * Opens a named file as a row iterator and picks the reader from the file extension. Before any
 * reader is built, the canonical, lower-cased path is checked against the semicolon-separated
 * entries of the cbinfo.expression.allowedfilepaths parameter; when that parameter is unset, any
 * path passes. Spreadsheets go through XLSIterator, csv, dmp and log files through a stream table,
 * shp files through SHPIterator, and xml files through the document cache into a memory table. Any
 * other extension yields null.
 */
package com.vellatra.cbinfo.datasource.expression.functions;

import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.impl.memory.XmlFileTable;
import com.vellatra.cbinfo.datasource.impl.shapefile.SHPIterator;
import com.vellatra.cbinfo.datasource.impl.stream.CsvFileTable;
import com.vellatra.cbinfo.datasource.impl.stream.STREAMIterator;
import com.vellatra.cbinfo.datasource.impl.xls.XLSIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnAddIterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnRemoveIterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnRenameIterator;
import com.vellatra.cbinfo.datasource.iterators.ColumnUpdateIterator;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;

import java.util.Properties;

import org.w3c.dom.Document;

public class File extends AbstractDatasourceFunction {

    public File() {
        super("file");
    }

    @Override
    public Object evaluateUserdefined(Object[] parm, ValueInterface v) throws ExprException {
        validate(parm, 1, "filename[, geometrycol]");
        try {
            String filename = (String) parm[0];
            // The geometry column is taken only when the second argument is a String; any other
            // value leaves it null.
            String geoCol = (parm.length > 1 && (parm[1] instanceof String ) ? (String) parm[1] : null);

            // check if the filename to be accessed is allowed -------------------------------------
            String filePaths = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.expression.allowedfilepaths");
            String [] fp = (filePaths!=null ? filePaths.split(";") : null);
            
            java.io.File f = new java.io.File(filename);
            // The canonical path resolves relative parts such as .. before the prefix test. Both
            // sides are lower-cased and get normalised separators, so the comparison ignores case.
            String n = (f!=null ? f.getCanonicalPath().toString() : null);
            n=FileNames.replaceWrongSeparators(n).toLowerCase();
            
            boolean filenameOk = true;
            // Once an allow list is configured, the file must lie under at least one entry, and
            // the loop stops at the first match.
            if(fp !=null && n !=null){
                filenameOk=false;
                for (String p: fp){
                    p=p.trim().toLowerCase();
                    p=FileNames.replaceWrongSeparators(p);
                    if(isWithinPath(n, p)){
                        filenameOk =true;
                        break;
                    }
                }
            }

            if(!filenameOk){
                throw new Exception("Access not allowed. Filename '" + filename + "' does not match the allowed filepaths defined by the " +
                                    "cbinfo.expression.allowedfilepaths" + " parameter");
            }
            
            Iterator iter = null;
            
            // Extensions are compared on the lower-cased name, so REPORT.XLSX also takes this
            // branch.
            if (filename.toLowerCase().endsWith(".xls") || filename.toLowerCase().endsWith(".xlsx") || filename.toLowerCase().endsWith(".xlsm")) {
                iter= new XLSIterator(filename,true,true);

                // The named column is moved aside as geoCol_temp, any existing shape_wkt is
                // dropped, and a geometry column shape_wkt is added and filled with ToGeometry of
                // the moved column. The temporary column is then removed. For example, with geoCol
                // wkt, shape_wkt is computed from wkt_temp and only shape_wkt remains.
                if(geoCol!=null){
                    String newName = geoCol+"_temp";
                    Properties columnRenames = new Properties();
                    columnRenames.put(geoCol, newName);
                    SpatialIterator iter2 = new ColumnRenameIterator(iter, columnRenames);
                    iter2 = new ColumnRemoveIterator(iter2, new String[] {"shape_wkt"});
                    iter2 = new ColumnAddIterator(iter2, "shape_wkt", "geometry");
                    iter2 = new ColumnUpdateIterator(iter2, "shape_wkt", "ToGeometry(" + newName + ")");
                    iter2 = new ColumnRemoveIterator(iter2, new String[] {newName});
                    return iter2;
                }
                
                return iter;
            }

            if (filename.toLowerCase().endsWith(".csv") || filename.toLowerCase().endsWith(".dmp")|| filename.toLowerCase().endsWith(".log")) {
                iter = new STREAMIterator(new CsvFileTable(filename), geoCol);
                return iter;
            }

            if (filename.toLowerCase().endsWith(".shp")){
               iter =new SHPIterator(filename, null);
               return iter;
            }
            
            if (filename.toLowerCase().endsWith(".xml")){
                // load xml file
                Document doc = GlobalRessources.getInstance().getDocumentCache().getDocument(filename);

                if(doc==null){
                    throw new Exception("File does not exist '" + filename + "'");
                }
                // Rows are read from the /table root element of the document.
                XmlFileTable table = new XmlFileTable(XMLTools2.getNode(doc, "/table"));
                // create memory datasource
                iter=new MEMSpatialIterator(table.getRowList(), geoCol, true);
                return iter;
             }

            return (iter);
        } catch (Exception e) {
             throwException(null, e);
        }
        return (null);
    }

    /**
     * Returns true when path equals base or continues with a separator right after it. So base
     * c:/data accepts c:/data/x.csv but rejects c:/database/x.csv, because the character after the
     * prefix is b. An empty base, or one already ending in a separator, matches any path that
     * starts with it.
     */
    private static boolean isWithinPath(String path, String base) {
        if (!path.startsWith(base)) {
            return false;
        }
        if (base.isEmpty() || path.length() == base.length() || base.endsWith("/") || base.endsWith("\\")) {
            return true;
        }
        char c = path.charAt(base.length());
        return c == '/' || c == '\\';
    }
}
