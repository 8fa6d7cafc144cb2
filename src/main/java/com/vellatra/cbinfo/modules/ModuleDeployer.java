/*
 * Applies one module's XML deploy specification to a Module and to the running system. deploy()
 * first copies the metadata elements under the `deploy` node into the Module. It then loads the
 * module's language resources and defines each `param` entry in the given CBInfoParam set. When
 * file operations are requested, it next runs the makedir, deletefile, copyfile and copydir
 * entries in that order. Paths in file entries are expanded with param.replaceLocalVars, so they
 * can use parameters defined earlier in the same call. Every single-file copy, including each file
 * inside a copied directory, goes through copyFileAndReplaceText. That method skips unchanged
 * files and can route content through a text-replaced temporary file.
 */
package com.vellatra.cbinfo.modules;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.language.LanguageBundle;
import com.vellatra.cbinfo.language.LanguageLoader;
import com.vellatra.cbinfo.servlet.adminservlet.AdminFileUtils;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.exception.CbinfoConfigurationException;
import com.vellatra.jdaf.expression.ParamAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModuleDeployer {

    private static final JdafLogger logger = new JdafLogger(ModuleDeployer.class);

    /**
     * Element and attribute names looked up in the deploy specification.
     */
    private static final String FILE = "file";
    private static final String DIR = "dir";
    private static final String MAKEDIR = "makedir";
    private static final String VERSION = "version";
    private static final String MINVERSION = "minversion";
    private static final String LASTUPDATED = "lastupdated";
    private static final String SINCE = "since";
    private static final String PARAM = "param";
    private static final String COPYFILE = "copyfile";
    private static final String COPYDIR = "copydir";
    private static final String DELETEFILE = "deletefile";
    private static final String DEPLOY = "deploy";
    private static final String ISEXPRESSION = "isexpression";
    private static final String NAME = "name";
    private static final String TOFILE = "tofile";
    private static final String TODIR = "todir";
    private static final String FROMFILE = "fromfile";
    private static final String FROMDIR = "fromdir";
    private static final String STOPONERROR = "stoponerror";
    
    /**
     * May be null; that is only detected when deploy() runs.
     */
    private Document deploySpec = null;
    private Module module = null;

    /**
     * Only stores its arguments; nothing is read from the specification until deploy() is called.
     */
    public ModuleDeployer( Module module, Document deploySpec ) throws Exception {
        this.deploySpec = deploySpec;
        this.module = module;
    }

    /** 
     * Here a module is 'deployed': module information, language resources and parameters
     * are read from the deploy specification, and the file operations are carried out.
     *
     * @param param The CBInfo parameter set 
     * @param docCache The cache for XML and XSLT documents
     * @param resourceBundle Localized resources used in the module.
     * @param doFileOperations Do physical file operation? I.e. make dir, copy file, delete file 
     * @param deploySpecPath Source recorded for the parameters defined here
     */
    public void deploy( CBInfoParam param, DocumentCache docCache, LanguageBundle resourceBundle,
                        boolean doFileOperations, String deploySpecPath ) throws Exception {
        if( deploySpec == null ) {
            throw new Exception("Deploy specification missing");
        }
        
        // Verbosity comes from the global parameter set, not from the param argument; either
        // jdaf.verbose or jdaf.debug turns it on.
        boolean isVerbose;
        if( GlobalRessources.getInstance().getCBInfoParam().getBooleanValue( "jdaf.verbose") || 
            GlobalRessources.getInstance().getCBInfoParam().getBooleanValue( "jdaf.debug") ) {
            isVerbose = true;
        } else {
            isVerbose = false;
        }
        boolean verbose =  isVerbose;
        Node deployNode = XMLTools2.getNode( deploySpec, DEPLOY );
        Node versionNode = XMLTools2.getNode( deployNode, VERSION );
        // Version changes only when the element exists. The metadata setters that follow run
        // unconditionally, so a missing element replaces any earlier value with whatever
        // getNodeValue returns for it.
        if( versionNode != null ) {
            module.setVersion( XMLTools2.getNodeValue( versionNode) );
        }
        module.setMinversion( XMLTools2.getNodeValue( deployNode, MINVERSION) );
        module.setLastupdated( XMLTools2.getNodeValue( deployNode, LASTUPDATED) );
        module.setSince( XMLTools2.getNodeValue( deployNode, SINCE) );
        module.setDescription( XMLTools2.getNodeValue( deployNode, "description") );
        module.setSalesName( XMLTools2.getNodeValue( deployNode, "salesname") );
        module.setSalesDescription( XMLTools2.getNodeValue( deployNode, "salesdescription") );
        Node stopOnErrorNode = XMLTools2.getNode( deployNode, STOPONERROR);
        // Changed only when the element is present; any text StringUtil.isTrue does not accept
        // sets the flag to false.
        if( stopOnErrorNode != null ) {
            boolean stopOnError = StringUtil.isTrue( XMLTools2.getNodeValue( stopOnErrorNode ));
            module.setStopOnError( stopOnError );
        }
        Node deprecatedNode = XMLTools2.getNode( deployNode, "deprecated");
        // Each deploy of a deprecated module logs a notice and increments the module manager's
        // count, so deploying the same module twice counts it twice.
        if( deprecatedNode != null && StringUtil.isTrue( XMLTools2.getNodeValue( deprecatedNode ))) {
            module.setDeprecated(); //set deprecated
            logger.notice( "Module '" + module.getModuleName() + "' ('" + module.getRootDir() +
                    "') is deprecated and should no longer be used" );
            GlobalRessources.getInstance().getModuleManager().incrementDeprecatedCount();
        }
        Node valueAddedNode = XMLTools2.getNode( deployNode, "valueadded");
        if( valueAddedNode != null && StringUtil.isTrue( XMLTools2.getNodeValue( valueAddedNode ))) {
            module.setValueAdded( true );
        }
        
        // Parameters are defined before any file operation, because the file paths below are
        // expanded against them.
        loadLanguage( param, docCache, resourceBundle );
        defineParameters( param, verbose, deploySpecPath );
        // Deletions run before copies, so a deletefile entry cannot remove a file that a copy in
        // this same deployment puts in place.
        if( doFileOperations ) {
            makeDirs( param, verbose );
            deleteFiles( param, verbose );
        }
        if( doFileOperations ) {
            copyFiles( param, verbose  );
            copyDirs( param, verbose );
        }
    }

    private void defineParameters( CBInfoParam param, boolean verbose, 
                                   String deploySpecPath ) throws Exception {
        Node deployNode = XMLTools2.getNode( deploySpec, DEPLOY );
        // Entries are processed in document order, so a later param can refer to one defined above
        // it.
        NodeList nl = XMLTools2.getNodeList( deployNode, PARAM );
        for( int i = 0; (nl != null) && (i < nl.getLength()); i++ ) {
            Node n = nl.item( i );
            String name = XMLTools2.getAttribute( n, NAME);
            // The name is registered even when its value is left unchanged below.
            CBInfoParam.addName( name );
            boolean hidden = StringUtil.isTrue( XMLTools2.getAttribute( n, "hidden"), false );
            if( hidden ) {
                param.setLocalHidden( name );
            }
            String description = XMLTools2.getAttribute( n, "description" );
            if( description != null ) {
                param.setLocalDescription( name, description );
            }
            boolean override = StringUtil.isTrue( XMLTools2.getAttribute( n, "override"), true );
            // A value is written when the name has no local value yet or when override is true. An
            // entry with override false leaves an existing value untouched.
            if( (param.getLocalStringValue( name) == null) || override ) {
                String value =  XMLTools2.getNodeValue( n);
                if( value == null ) {
                    value = ""; //an empty <param .../> gives an empty value
                }
                String isExprStr  = XMLTools2.getAttribute( n, ISEXPRESSION);
                boolean isExpr = StringUtil.isTrue( isExprStr );
                // The text is parsed as a StringExpression and evaluated against the current
                // parameter set, which includes parameters defined by earlier entries in this
                // loop.
                if( isExpr ) {
                    StringExpression expr = new StringExpression( value);
                    value = expr.evaluate( new ParamAdapter( param ));                        
                }
                String newValue = value;
                // Only under this legacy setting is the value run through replaceLocalVars before
                // storing; otherwise it is stored as is. The log line shows both forms.
                if( param.getLocalBooleanValue( "cbinfo.modules.parameter.expansion.oldstyle" ) ) { //legacy support
                    newValue = param.replaceLocalVars( value );
                }
                param.setLocalStringValue( name, newValue ); // Actual set parameter statement
                // Records which specification defined the parameter, using the path given to
                // deploy().
                param.setLocalSource( name, deploySpecPath );
                printlnverbose( "Defining parameter " + name + " = " + value + " (expands to '" + newValue + "')" );
            }
        }    
    }
    
    private void loadLanguage( CBInfoParam param, DocumentCache docCache, LanguageBundle resourceBundle ) throws Exception {
        LanguageLoader loader = new LanguageLoader( param, docCache );
        loader.loadFromModule( resourceBundle, module );
    }
    
    
    /**
     * Each copyfile entry needs both attributes. The charset is checked before anything is copied,
     * and both paths are expanded before the copy.
     */
    private void copyFiles( CBInfoParam param, boolean verbose) throws Exception {
        Node deployNode = XMLTools2.getNode( deploySpec, DEPLOY );
        NodeList nl = XMLTools2.getNodeList( deployNode, COPYFILE );
        boolean debug = GlobalRessources.getInstance().getCBInfoParam().getBooleanValue( "jdaf.debug");
        for( int i = 0; (nl != null) && (i < nl.getLength()); i++ ) {
            Node n = nl.item( i );
            String fromFile = XMLTools2.getAttribute( n, FROMFILE );
            String toFile = XMLTools2.getAttribute( n, TOFILE );
            boolean replaceText = StringUtil.isTrue( XMLTools2.getAttribute( n, "replacetext") );
            String charset = XMLTools2.getAttribute( n, "charset" );
            if( fromFile == null ) {
                throw new CbinfoConfigurationException( "Error deploying module: <copyfile> is is missing a 'fromfile' argument");
            }
            if( toFile == null ) {
                throw new CbinfoConfigurationException( "Error deploying module: <copyfile> is is missing a 'tofile' argument");
            }
            checkCharset( charset );
            fromFile = param.replaceLocalVars( fromFile );
            toFile = param.replaceLocalVars( toFile );
            // After expansion, a path still holding both '[' and ']' is treated as containing an
            // unresolved parameter and is rejected. For example, "x/[dir]/a.css" fails, while
            // "x/a[1.css" passes because it has only one bracket.
            if( ((fromFile.indexOf( "[") >= 0) && (fromFile.indexOf( "]") >= 0)) || 
                ((toFile.indexOf( "[") >= 0) && (toFile.indexOf( "]") >= 0)) ) {
                throw new Exception( "'fromfile' and 'tofile' must not contain '[' or ']'. Make sure that all parameters are resolved: fromfile='" +
                                     fromFile + "', tofile='" + toFile + "'");
            }
            copyFileAndReplaceText( fromFile, toFile, replaceText, verbose, debug, charset );
        }
    }

    /**
     * The comparison ignores case. Null is accepted and means no charset was given; the value is
     * then passed on as null.
     */
    private void checkCharset( String charset ) throws CbinfoConfigurationException {
        if( charset != null && !charset.equalsIgnoreCase( "ISO-8859-1") && !charset.equalsIgnoreCase( "UTF-8") ) {
            throw new CbinfoConfigurationException( "The value of the 'charset' attribute must be either 'utf-8' or 'iso-8859-1' (was: '" + charset + "')");
        }
    }
    
    private void copyDirs( CBInfoParam param, boolean verbose) throws Exception {
        // Any failure in this method, including one from a nested file copy, is rethrown as a
        // plain Exception. Its message is prefixed with "Directory copy error." and it keeps the
        // original stack trace, but not the original exception type. A file failure therefore
        // reads "Directory copy error. File copy error. ...".
        try {
            Node deployNode = XMLTools2.getNode( deploySpec, DEPLOY );
            NodeList nl = XMLTools2.getNodeList( deployNode, COPYDIR );
            boolean debug = GlobalRessources.getInstance().getCBInfoParam().getBooleanValue( "jdaf.debug");
            for( int i = 0; (nl != null) && (i < nl.getLength()); i++ ) {
                Node n = nl.item( i );
                String fromDir = XMLTools2.getAttribute( n, FROMDIR);
                String toDir = XMLTools2.getAttribute( n, TODIR);
                boolean replaceText = StringUtil.isTrue( XMLTools2.getAttribute( n, "replacetext") );
                final String charset = XMLTools2.getAttribute( n, "charset" );
                checkCharset( charset );
                
                // mustexist is read only when present, so the default is to create a missing
                // destination.
                boolean mustExist = false;
                if ( XMLTools2.getAttribute( n, "mustexist") != null ) {
                    mustExist = StringUtil.isTrue( XMLTools2.getAttribute( n, "mustexist") );
                }
                if( fromDir == null ) {
                    throw new Exception( "'fromdir' attribute missing");
                }
                if( toDir == null ) {
                    throw new Exception( "'todir' attribute missing");
                }
                fromDir = param.replaceLocalVars( fromDir );
                toDir = param.replaceLocalVars( toDir );
                if( ((fromDir.indexOf( "[") >= 0) && (fromDir.indexOf( "]") >= 0)) || 
                    ((toDir.indexOf( "[") >= 0) && (toDir.indexOf( "]") >= 0)) ) {
                    throw new Exception( "'fromdir' and 'todir' must not contain '[' or ']'. Make sure that all parameters are resolved fromdir=" +
                                         fromDir + ", todir=" + toDir );
                }
                // The source must already exist and must be a directory.
                File fd = new File( fromDir );
                if( !fd.exists() ) {
                    throw new Exception( "Source directory '" + fromDir + "' does not exist" );
                }
                if( !fd.isDirectory() ) {
                    throw new Exception( "Source '" + fromDir + "' must be a directory" );
                }
                File td = new File( toDir );
                // An existing destination must be a directory. A missing one is an error under
                // mustexist and is otherwise created with its parents.
                if( td.exists() ) {
                    if( !td.isDirectory() ) {
                        throw new Exception( "Destination '" + toDir + "' must be a directory" );
                    }
                } else {
                    if ( mustExist ) {
                        throw new Exception( "Destination directory '" + toDir + "' does not exist" );
                    } else {
                        AdminFileUtils.mkdirs( td );
                    }
                }
                copyDirectory( fd, td, replaceText, verbose, debug, charset );                
            }
        } catch( Exception e ) {
            String s = "Directory copy error. " + e.getMessage();
            Exception e2 = new Exception( s );
            e2.setStackTrace( e.getStackTrace() );                        
            throw e2;
        }
    }

    /**
     * Recursively mirrors src into dst. Each directory level is created when missing, and each
     * plain file is handed to copyFileAndReplaceText with the same options. Children are visited
     * in the order File.list returns them. The method is synchronized on this deployer instance.
     */
    private synchronized void copyDirectory( final File src, final File dst, boolean replaceText, boolean verbose, 
                                final boolean debug, final String charset ) throws Exception {
        if( src.isDirectory() ) {
            if( !dst.exists() ) {
                AdminFileUtils.mkdirs( dst );
            }
            String[] children = src.list();
            for( int i = 0; i < children.length; i++ ) {
                copyDirectory( new File( src, children[ i ] ), new File( dst, children[ i ] ), 
                               replaceText, verbose, debug, charset );
            }
        } else {
            copyFileAndReplaceText( src.getAbsolutePath(), dst.getAbsolutePath(), replaceText, verbose, debug, charset );
        }
    }

    private void copyFileAndReplaceText( String fromFile, String toFile, boolean replaceText, 
                                         boolean verbose, boolean debug, String charset ) throws Exception, IOException, FileNotFoundException {
        String tempFile = null;
        try {
            File from = new File( fromFile  );
            File to = new File( toFile );
            if( !from.exists() ) {
                throw new Exception( "File '" + fromFile + "' does not exist" );
            }
            if( !from.isFile() ) {
                throw new Exception( "File '" + fromFile + "' is not a plain file" );
            }
            // A copy is skipped only when the destination exists, has the same modification time
            // and length as the source, and no text replacement is requested. copyFile gives the
            // destination the source's timestamp, so redeploying an unchanged 1200-byte file the
            // second time matches on both and is skipped. With replacetext the copy always runs.
            if( to.exists() && (from.lastModified() == to.lastModified()) && 
                from.length() == to.length() && !replaceText ) {
                printlnverbose( "'" + fromFile + "' not changed. Skipping copy.");
            } else {
                if( replaceText ) {
                    // The document cache writes a text-replaced temporary copy. If it returns
                    // null, the original file is copied unchanged.
                    tempFile = GlobalRessources.getInstance().getDocumentCache().replaceTextAndCreateTempfile( 
                        from.getAbsolutePath(), 
                        charset, 
                        debug );
                    if( tempFile != null ) {
                        from = new File( tempFile );
                    }
                }
                // An existing destination is deleted before the copy, and the destination File is
                // recreated afterwards.
                if( to.exists() ) {
                    to.delete();
                    to = new File( toFile );
                }
                printlnverbose( "Copy from '" + fromFile + "' to '" + toFile + "'");
                copyFile( from, to );
            }
        } catch( Exception e ) {
            // Unlike copyDirs, the message uses the exception's toString, so it includes the
            // exception class name; the stack trace is kept.
            String s = "File copy error. " + e;
            Exception e2 = new Exception( s );
            e2.setStackTrace( e.getStackTrace() );                        
            throw e2;
        } finally {
            // The temporary file is removed whether the copy succeeded or failed.
            if( tempFile != null ) {
                File f = new File( tempFile );
                if( f.exists() ) {
                    f.delete();
                }
            }
        }
    }

    private void deleteFiles( CBInfoParam param, boolean verbose ) throws Exception {
        Node deployNode = XMLTools2.getNode( deploySpec, DEPLOY );
        NodeList nl = XMLTools2.getNodeList( deployNode, DELETEFILE );
        for( int i = 0; (nl != null) && (i < nl.getLength()); i++ ) {
            Node n = nl.item( i );
            String filename = XMLTools2.getAttribute( n, FILE);
            // Each file path is expanded first; a path that does not exist is skipped without any
            // message.
            filename = param.replaceLocalVars( filename);
            File file = new File( filename );
            if( file.exists() ) {
                printlnverbose( "Deleting '" + filename + "'");
                file.delete();
            }
        }
    }

    private void makeDirs( CBInfoParam param, boolean verbose ) throws Exception {
        Node deployNode = XMLTools2.getNode( deploySpec, DEPLOY );
        NodeList nl = XMLTools2.getNodeList( deployNode, MAKEDIR );
        for( int i = 0; (nl != null) && (i < nl.getLength()); i++ ) {
            Node n = nl.item( i );
            String dirName = XMLTools2.getAttribute( n, DIR);
            dirName = param.replaceLocalVars( dirName );
            // A line is logged only when AdminFileUtils.mkdirs returns a positive result.
            int res = AdminFileUtils.mkdirs( dirName );
            if( res > 0 ) {
                printlnverbose( "Creating '" + dirName + "'");
            }
        }
    }    
    
    /**
     * Static and synchronized, so only one file copy runs at a time across all deployers. Bytes
     * are moved in 8 KB blocks until read reports no more data.
     */
    private static synchronized void copyFile( File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
    
        try {
            in = new FileInputStream( src );
            out = new FileOutputStream( dst );
      
            // Transfer bytes from in to out
            byte[] buf = new byte[ 8192 ];
            int len;
            while( (len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            // This runs in the finally block, so the timestamp is copied even after a failed
            // transfer. It is what lets copyFileAndReplaceText recognise an unchanged destination
            // later.
            dst.setLastModified(src.lastModified());
        }
    }

    /**
     * Reflects the stoponerror element only after deploy() has read it; before that it returns the
     * Module's current flag.
     */
    public boolean isStopOnError() {
        return module.isStopOnError();
    }
    
    /**
     * Prefixes the message with the module name, and the logger's ifverbose method decides whether
     * it is written.
     */
    private void printlnverbose( String s ) throws Exception {
        logger.ifverbose("Module '" + module.getModuleName() + "'. " + s );
    }
}
