/*
 * Holds the metadata and load state of one module. The module name, short directory name,
 * permission level and language file are set at construction. Version, dates, descriptions, flags
 * and sequence are filled in afterwards through setters; in the shown code ModuleDeployer copies
 * them from the module's deploy specification. A new Module starts with permission level "public"
 * and status "ok".
 */
package com.vellatra.cbinfo.modules;

import com.vellatra.cbinfo.security.PermissionUtil;
import com.tormeria.lib.util.StringUtils;

public class Module {

    private String moduleName = null;
    private String rootDir = null;  // just the short directory name of the module
    /**
     * Default level; the constructor replaces it only when given a non-null level that passes
     * validation, and remove() sets it to an empty string.
     */
    private String permissionLevel = "public";
    private String version = null;
    private String lastupdated = null;
    private String minversion = null;
    private String since = null;
    private String description = null;
    private String salesname = null;
    private String salesdescription = null;
    private boolean standard = false;
    private String status = "ok"; //ok = loaded ok, notloaded = module failed loading (module disabled)
    private String languageFile = null;
    private String loaderror = null;
    private boolean stopOnError = false; // Stop on deployment error
    private boolean deprecated = false; // Module is deprecated (but still included)
    private boolean valueadded = false; // Module is value-added
    /**
     * Left unassigned, so it reads 0 until setSequence is called.
     */
    private int sequence ; //ordering of the module

    /**
     * A non-null permission level is passed to PermissionUtil.validatePermissionLevel before it is
     * stored, and an exception from that call ends construction. A null level keeps the "public"
     * default.
     */
    public Module( String moduleName, String rootDir, String permissionLevel, String languageFile ) throws Exception {
        this.moduleName = moduleName;
        this.rootDir = rootDir;
        if( permissionLevel != null ) {                                            
            PermissionUtil.validatePermissionLevel( permissionLevel );
            this.permissionLevel = permissionLevel;
        }
        this.languageFile = languageFile;
    }

    public String getPermissionLevel() {
        return permissionLevel;
    }

    public String getRootDir() {
        return rootDir;
    }

    /**
     * Returns the same field as getModuleName.
     */
    public String getName() {
        return moduleName;
    }

    public String getModuleName() {
        return moduleName;
    }
    
    /**
     * Clears only the identity fields; all other metadata stays. Afterwards toString returns null,
     * because it returns the root directory.
     */
    public void remove() {
        moduleName = null;
        rootDir = null;
        permissionLevel = "";
    }
    
    public String getVersion() {
        return version;
    }
    
    public void setVersion( String version ) {
        this.version = version;
    }
    
    public String getLastupdated() {
        return lastupdated;
    }

    public void setLastupdated(String lastupdated) {
        this.lastupdated = lastupdated;
    }

    public String getMinversion() {
        return minversion;
    }

    public void setMinversion(String minversion) {
        this.minversion = minversion;
    }
    
    public String getSince() {
        return since;
    }

    public void setSince(String since) {
        this.since = since;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getSalesName() {
        return salesname;
    }
    
    public void setSalesName( String salesname ) {
        this.salesname = salesname;
    }
    
    public String getSalesDescription() {
        return salesdescription;
    }
    
    public void setSalesDescription( String description ) {
        this.salesdescription = description;
    }
    
    public String getStatus() {
        return status;
    }
    
    public void setStatus( String status ) {
        this.status = status;
    }
    
    public String getLanguageFile() {
        return languageFile;
    }
    
    public void setLanguageFile( String languageFile ) {
        this.languageFile = languageFile;
    }
    
    public String getLoadError() {
        return loaderror;
    }
    
    public void setLoadError( String loaderror ) {
        this.loaderror = loaderror;
    }
    
    /**
     * Stores the exception's toString text immediately followed by its stack trace text from
     * StringUtils.stackTraceToString, with no separator added. The argument must not be null,
     * since toString is called on it.
     */
    public void setLoadError( Throwable e ) {
        this.loaderror = e.toString() + StringUtils.stackTraceToString( e);        
    }
    
    public boolean isStopOnError() {
        return stopOnError;
    }
    
    public void setStopOnError( boolean stopOnError ) {
        this.stopOnError = stopOnError;
    }

    public boolean isDeprecated() {
        return deprecated;
    }
    
    public void setDeprecated( boolean deprecated ) {
        this.deprecated = deprecated;
    }
    
    /**
     * Can only turn the flag on; use the boolean overload to clear it.
     */
    public void setDeprecated() {
        setDeprecated( true );
    }
    
    public boolean isValueAdded() {
        return valueadded;
    }
    
    public void setValueAdded( boolean valueadded ) {
        this.valueadded = valueadded;
    }

    public int getSequence() {
        return sequence;
    }
    
    public void setSequence( int sequence ) {
        this.sequence = sequence;
    }

    
    public boolean isStandard() {
        return standard;
    }
    
    public void setStandard( boolean standard ) {
        this.standard = standard;
    }
    
    /**
     * Like setDeprecated(), this can only set the flag to true.
     */
    public void setStandard() {
        setStandard( true );
    }
    
    /**
     * Returns the short directory name, not the module name, so log text built from a Module shows
     * its directory.
     */
    public String toString() {
        return getRootDir();
    }
}
