/*
 * Holds the admin console's release notes and version identifiers as public static string
 * constants, with no methods or state beyond them. Callers read the fields directly. The two text
 * tables are newline-separated blocks whose columns are padded with spaces, so they line up only
 * in a monospaced display that keeps whitespace. Because each field is final and built only from
 * literals, each is a compile-time constant.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

/**
 * Admin Console changelog.
 */
public class ChangeLog {
	/**
	 * One string made by joining literals with +, where every literal ends in a newline, so each
	 * literal becomes one line of the log. The header sets three columns, and entries pad with
	 * spaces so the description always starts at the same offset. A line with nothing in the first
	 * two columns continues the entry above it, and a row with a blank version column has no
	 * number of its own. New entries belong before the closing whitespace-only lines, must keep
	 * that padding and must end in a newline, or the next literal runs onto the same line.
	 */
	public static final String changelog =
"Changes     Ver.     Description\n" +
"2011-05-25  2.0.0    Created.\n" +
"2011-09-07           Added call to reloadIfNeeded() at the start of every GET.\n" +
"2011-09-08           Separated AdminServlet2 jquery files from the main site.  Admin Console-specific\n" +
"                     files are stored under \"/js/standard/jquery/admin\".\n" +
"2011-09-09           Switched back to using the main jquery file.  Uses the latest version of all files,\n" +
"                     indicated by lack of a version number.\n" +
"2011-09-19           Disabled support for plain text passwords.\n" +
"2011-10-20           Reorganised tabs to a new structure. \n" +
"2011-11-07           Updated to use new global copyright string.\n" +
"2011-11-14           Updated DownloadSiteHandler to handle jquery delayed rendering problem.\n" +
"2011-12-23           Updated MakeZip in cbinfo.util to use a locally modified copy of ZipOutputStream that\n" +
"                     allows empty archives to be created (which is perfectly valid according to the ZIP\n" +
"                     spec.).\n" +
"2012-01-02           Added a \"source\" map to LanguageBundle so that the source of each text can be traced.\n" +
"                     Added tooltips showing the pathnames of files listed on the Modules page.\n" +
"2012-02-27           Now uses a local URL(Param)Encoder.\n" +
"2012-03-02           Added support for displaying the Tomcat version number under \"Versions\" (and in \"Parameters\").\n" +
"2012-03-16  1.9.12   Added support for showing the Windows system environment (under \"Environment\").\n" +
"2012-03-30  1.9.13   Added relative redirects so AdminConsole2 is independent of the actual URL used.\n" +
"2012-04-11  1.9.14   Now shows the Tomcat and JVM version as well as VM size on the top bar.  Also added logo links.\n" +
"2012-04-17  1.9.15   Show JVM architecture too.  Now sets architecture and tomcat version in CBInfoParam instead of\n" +
"                     AdminServlet2.\n" +
"2012-04-30  1.9.16   Added numerical string sorting for RowLists.  All Admin Console rowlists are now sorted\n" +
"                     using this collator.\n" +
"2012-05-03  1.9.17   Added \"Reload Site\" button to top bar (v. useful).\n" +
"                     Added changelog command.\n" +
"2012-05-08  1.9.18   Added support for viewing Tomcat configuration files.\n" +
"                     Added support for viewing SpatialMap configuration files.\n" +
"2012-05-09  1.9.19   Added support for showing the current Tomcat log.\n" +
"2012-05-10  1.9.20   Moved \"Status\" from \"Monitoring\" to \"System\" and made it the default command.\n" +
"2012-05-11  1.9.21   Added button for redirecting to the Tomcat Manager console.\n" +
"                     Now filters out \"tomcat-users.xml\" from the Tomcat configuration listing.\n" +
"2012-05-29  1.9.24   Added an \"access log\" command.\n" +
"2012-06-01  1.9.26   Site configuration reload now includes a timestamp for when reload occurred.\n" +
"2012-06-12  1.9.27   Improved RowList filtering and html-escaping code.\n" +
"2012-06-14  1.9.28   Added error handling for unknown web commands back again.  Added a \"Clear WMS cache\"\n" +
"                     button to topbar.\n" +
"2012-06-18  2.0.1    Added support for viewing PM and SFS log files.\n" +
"2012-06-21  2.1.0    Removed \"Clear WMS cache\" button again.\n" +
"2012-06-28  2.2.0    Added a \"Go To Login Page\" button to the password hasher form.\n" +
"2012-07-30  2.2.1    Fixed RowList filtering bug in Configuration > Datasources.\n" +
"2012-08-23  2.3.0    Added commands for redirecting to the Permission Manager.\n" +
"                     Added command to show the SFS configuration file.\n" +
"                     Added command to display the release history.\n" +
"                     Updated MapServer debugging handler to use log level 5 as the default.\n" +
"                     Fixed bug in Tomcat log handler that would sometimes show an older log file.\n" +
"                     Added JVM version, architecture and memory to System > Versions and removed them\n" +
"                     from topbar.  Added site name and remote IP address to topbar instead.\n" +
"2012-08-24  2.3.1    Fixed argument handling of SystemReloadSite and SystemWMSCacheClear so that calls\n" +
"                     through pages are handled correctly (used by SSM 2.8.x)\n" +
"2012-08-25  2.3.2    Removed check for parameters on all system request handlers that don't take any.\n" +
"                     arguements.  This check broke request calls made through pages.  Request handlers\n" +
"                     that do take arguments have not been fixed, but will have to be updated on a\n" +
"                     demand basis.\n" +
"                     Fixed sorting bug in AccessLogHandler.  Fixed NPE in DatasourcesHandler.\n" +
"                     Now catches exceptions from CBInfo so that the admin console keeps running even if\n" +
"                     SpatialMap is dead.  Note that parameters need to be loaded correctly in order that\n" +
"                     admin console login works (need to read password parameter).\n" +
"2012-08-30  2.3.3    Removed \"Licences\" button (not in use yet).\n" +
"2012-09-06  2.4.0    Added a sequence number to the SpatialMap log listing so that it can be sorted better.\n" +
"2012-09-07  2.5.0    Added parameter \"cbinfo.admin.sfs.conf.dir\" that specifies the SFS configuration\n" +
"                     directory.\n" +
"2012-09-10  2.6.0    Added support for showing file date and size when displaying text files.\n" +
"2012-09-20  2.7.0    Now displays the end of log files (using a \"#bottom\" anchor).\n" +
"                     Switched to using cbinfo parameters for specifying PM and Tomcat Manager urls.\n" +
"                     Added support for displaying the site and installation logs.\n" +
"2012-09-21           Fixed bug in SpatialMap log viewer.\n" +
"2012-09-22           Added support for displaying the generated SFS GML schemas.\n" +
"2012-10-05           Added support for displaying the SFS startup status file.\n" +
"2012-10-21           Added tooltips to the topbar image links.\n" +
"2012-11-15  2.8.0    Added commands for showing the restart, export, and import logs of a site.\n" +
"2012-11-20           Added roles \"admin2\" and \"admin3\".\n" +
"2012-11-23           Removed the Tomcat Manager redirect (being phased out)\n" +
"                     \n" +
"                     \n";
    /**
     * Nothing ties this to the changelog text: it is a separate literal, and its suffix after the
     * underscore appears in no changelog row, so a new release means editing both places by hand.
     * As a compile-time constant, its value is copied into any class that reads it when that class
     * is compiled, so those classes must be rebuilt to pick up a change.
     */
    public static final String ADMIN_VERSION = "2.8.0_3";
    /**
     * Companion to ADMIN_VERSION with the same compile-time copying, so a new value here is seen
     * only by readers compiled after the change.
     */
    public static final String ADMIN_DATE = "";

	/**
	 * A second aligned table, separate from the changelog, that pairs each release of the wider
	 * product with the admin console version shipped with it, plus a comment. Columns are padded
	 * so the admin version always starts under its header, and a blank cell still keeps its
	 * padding so later columns stay aligned. The final literal is a lone newline, so the text ends
	 * with an empty line.
	 */
	public static final String releasehistory =
"Date        SpatialMap   Admin Console   Comments\n" +
"2012-06-07  2.7.0        ??              First official release (as /admin)\n" +
"2012-06-22  2.7.1        2.1.0           \n" +
"2012-09-14  2.8.0        2.6.0           Spatial Suite 3.0.0\n" +
"2012-10-26  2.9.0        2.7.0           Spatial Suite 3.1.0\n" +
"\n";
}
