/*
 * Holds the admin console's version text as compile-time string constants: a version string, a
 * date string, a column-aligned changelog and a release table. Nothing here runs. The class only
 * supplies text to whatever reads these fields. The fields do not depend on each other, except
 * that the version and date strings equal the cells of the newest changelog row. Both long texts
 * are literals joined with +, and every row ends in "\n", so splitting on the newline gives one
 * row per entry, header first.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

/**
 * Only static constants are declared and no constructor is written, so the compiler supplies a
 * public no-argument one. An instance carries no state, and the fields are read through the class
 * name.
 */
public class AdminConsoleChangeLog {
    /**
     * Equals the version cell of the last changelog row, so appending a row means updating this
     * value and ADMIN_DATE with it. It is a static final String set from a literal, so Java treats
     * it as a constant variable and copies its text into each class that references it when that
     * class is compiled. Those classes must be recompiled to pick up a new value.
     */
    public static final String ADMIN_VERSION = "2.28.0";
    /**
     * Kept as text in the same year-month-day form as the changelog's date column, and equal to
     * the date of its last row. A reader gets a string and has to parse it if a date value is
     * needed. Because the year comes first, then a two-digit month and day, plain string
     * comparison of such values sorts them in calendar order.
     */
    public static final String ADMIN_DATE = "2017-01-27";

    /**
     * Plain-text table whose header row names five columns. Alignment relies only on runs of
     * spaces, so it lines up only in a monospaced view that keeps whitespace; nothing here pads or
     * measures the cells. An entry longer than one line continues on following rows whose date and
     * version cells are blank, and a row with a blank date belongs to the date above it. Because
     * the whole expression is built from literals, the compiler folds it into one constant, and
     * the trailing "" adds nothing. Escaped \" marks put double quotes inside rows, and text such
     * as "Configuration > Modules" holds characters HTML treats specially wherever the text is
     * placed into a page.
     */
    public static final String changelog =
            "Date        SpM        Version   Ini  Description\n" +
                    "2011-05-25  2.0.0                XYZ  Created.\n" +
                    "2011-09-07                            Added call to reloadIfNeeded() at the start of every GET.\n" +
                    "2011-09-08                            Separated AdminServlet2 jquery files from the main site.  Admin Console-specific\n" +
                    "                                      files are stored under \"/js/standard/jquery/admin\".\n" +
                    "2011-09-09                            Switched back to using the main jquery file.  Uses the latest version of all files,\n" +
                    "                                      indicated by lack of a version number.\n" +
                    "2011-09-19                            Disabled support for plain text passwords.\n" +
                    "2011-10-20                            Reorganised tabs to a new structure. \n" +
                    "2011-11-07                            Updated to use new global copyright string.\n" +
                    "2011-11-14                            Updated DownloadSiteHandler to handle jquery delayed rendering problem.\n" +
                    "2011-12-23                            Updated MakeZip in cbinfo.util to use a locally modified copy of ZipOutputStream that\n" +
                    "                                      allows empty archives to be created (which is perfectly valid according to the ZIP\n" +
                    "                                      spec.).\n" +
                    "2012-01-02                            Added a \"source\" map to LanguageBundle so that the source of each text can be traced.\n" +
                    "                                      Added tooltips showing the pathnames of files listed on the Modules page.\n" +
                    "2012-02-27                            Now uses a local URL(Param)Encoder.\n" +
                    "2012-03-02                            Added support for displaying the Tomcat version number under \"Versions\" (and in \"Parameters\").\n" +
                    "2012-03-16             1.9.12         Added support for showing the Windows system environment (under \"Environment\").\n" +
                    "2012-03-30             1.9.13         Added relative redirects so AdminConsole2 is independent of the actual URL used.\n" +
                    "2012-04-11             1.9.14         Now shows the Tomcat and JVM version as well as VM size on the top bar.  Also added logo links.\n" +
                    "2012-04-17             1.9.15         Show JVM architecture too.  Now sets architecture and tomcat version in CBInfoParam instead of\n" +
                    "                                      AdminServlet2.\n" +
                    "2012-04-30             1.9.16         Added numerical string sorting for RowLists.  All Admin Console rowlists are now sorted\n" +
                    "                                      using this collator.\n" +
                    "2012-05-03             1.9.17         Added \"Reload Site\" button to top bar (v. useful).\n" +
                    "                                      Added changelog command.\n" +
                    "2012-05-08                 1.9.18     Added support for viewing Tomcat configuration files.\n" +
                    "                       Added support for viewing SpatialMap configuration files.\n" +
                    "2012-05-09  1.9.19     Added support for showing the current Tomcat log.\n" +
                    "2012-05-10  1.9.20     Moved \"Status\" from \"Monitoring\" to \"System\" and made it the default command.\n" +
                    "2012-05-11  1.9.21     Added button for redirecting to the Tomcat Manager console.\n" +
                    "                       Now filters out \"tomcat-users.xml\" from the Tomcat configuration listing.\n" +
                    "2012-05-29  1.9.24     Added an \"access log\" command.\n" +
                    "2012-06-01  1.9.26     Site configuration reload now includes a timestamp for when reload occurred.\n" +
                    "2012-06-12  1.9.27     Improved RowList filtering and html-escaping code.\n" +
                    "2012-06-14  1.9.28     Added error handling for unknown web commands back again.  Added a \"Clear WMS cache\"\n" +
                    "                       button to topbar.\n" +
                    "2012-06-18  2.0.1      Added support for viewing PM and SFS log files.\n" +
                    "2012-06-21  2.1.0      Removed \"Clear WMS cache\" button again.\n" +
                    "2012-06-28  2.2.0      Added a \"Go To Login Page\" button to the password hasher form.\n" +
                    "2012-07-30  2.2.1      Fixed RowList filtering bug in Configuration > Datasources.\n" +
                    "2012-08-23  2.3.0      Added commands for redirecting to the Permission Manager.\n" +
                    "                       Added command to show the SFS configuration file.\n" +
                    "                       Added command to display the release history.\n" +
                    "                       Updated MapServer debugging handler to use log level 5 as the default.\n" +
                    "                       Fixed bug in Tomcat log handler that would sometimes show an older log file.\n" +
                    "                       Added JVM version, architecture and memory to System > Versions and removed them\n" +
                    "                       from topbar.  Added site name and remote IP address to topbar instead.\n" +
                    "2012-08-24  2.3.1      Fixed argument handling of SystemReloadSite and SystemWMSCacheClear so that calls\n" +
                    "                       through pages are handled correctly (used by SSM 2.8.x)\n" +
                    "2012-08-25  2.3.2      Removed check for parameters on all system request handlers that don't take any\n" +
                    "                       arguments.  This check broke request calls made through pages.  Request handlers\n" +
                    "                       that do take arguments have not been fixed, but will have to be updated on a\n" +
                    "                       demand basis.\n" +
                    "                       Fixed sorting bug in AccessLogHandler.  Fixed NPE in DatasourcesHandler.\n" +
                    "                       Now catches exceptions from CBInfo so that the admin console keeps running even if\n" +
                    "                       SpatialMap is dead.  Note that parameters need to be loaded correctly in order that\n" +
                    "                       admin console login works (need to read password parameter).\n" +
                    "2012-08-30  2.3.3      Removed \"Licences\" button (not in use yet).\n" +
                    "2012-09-06  2.4.0      Added a sequence number to the SpatialMap log listing so that it can be sorted better.\n" +
                    "2012-09-07  2.5.0      Added parameter \"cbinfo.admin.sfs.conf.dir\" that specifies the SFS configuration\n" +
                    "                       directory.\n" +
                    "2012-09-10  2.6.0      Added support for showing file date and size when displaying text files.\n" +
                    "2012-09-20  2.7.0      Now displays the end of log files (using a \"#bottom\" anchor).\n" +
                    "                       Switched to using cbinfo parameters for specifying PM and Tomcat Manager urls.\n" +
                    "                       Added support for displaying the site and installation logs.\n" +
                    "2012-09-21             Fixed bug in SpatialMap log viewer.\n" +
                    "2012-09-22             Added support for displaying the generated SFS GML schemas.\n" +
                    "2012-10-05             Added support for displaying the SFS startup status file.\n" +
                    "2012-10-21             Added tooltips to the topbar image links.\n" +
                    "2012-11-15  2.8.0      Added commands for showing the restart, export, and import logs of a site.\n" +
                    "2012-11-20             Added roles \"admin2\" and \"admin3\".\n" +
                    "2012-11-23             Removed the Tomcat Manager redirect (being phased out)\n" +
                    "2012-12-03  2.8.1_1    Fixed incorrect sort order for \"Exception\" log.\n" +
                    "                       Added \"Java Vendor\" field to \"Versions\" tab\n" +
                    "2012-12-05  2.8.1_3    Fixed a bug where the password used to try to log in with would show up in the query\n" +
                    "                       string.  Also made the message text RED\n" +
                    "            2.8.1_4    Made \"admin\" the default login name.  Removed SSM download buttons.\n" +
                    "2012-12-06  2.8.1_5    Added commands for displaying the installation and site bin directories.\n" +
                    "2012-12-12  2.8.1_6    Increased the size of the Servlet response buffer from 16384 to 32768 bytes\n" +
                    "                       (was getting IllegalStateExceptions because of this).\n" +
                    "2012-12-13  2.9.0_7    Re-enabled the link to the Tomcat Manager.\n" +
                    "2013-01-29  2.9.0_1    Fixed bug where password hashes with trailing '$' markers would not work.\n" +
                    "                       Improved the display of memory usage on the topbar.  Now shows current/peak/max\n" +
                    "                       memory (with a tooltip explaining the numbers).\n" +
                    "2013-02-05  2.9.0_2    Removed the Windows Codepage field from the 'Environment' command and added it to\n" +
                    "                       'Versions' instead (cleaner).\n" +
                    "                       Added more checks to 'System > Status'.  Now warns if the windows codepage is set\n" +
                    "                       incorrectly, as well as if the Java property 'file.encoding' is bad.\n" +
                    "2013-02-19  2.9.0_3    Added support for executing pages in the PageStat command.\n" +
                    "                       Renamed the \"Admin\" tab to \"Tools\".\n" +
                    "2013-03-01  2.9.0_4    Don't include \"stdout_*\" files when finding the newest tomcat log file.\n" +
                    "2013-03-11  2.9.0_5    Renamed \"Current Log\" to \"SpatialMap Log\" to reduce confusion.\n" +
                    "2013-03-12  2.9.0_6    Now clears cookies when login validation fails.  This is usually because of a server\n" +
                    "                       restart.\n" +
                    "2013-03-13  2.9.0_7    Added command for viewing the public temp. file directory (/tmp).\n" +
                    "2013-03-18  2.9.0_8    Added command for viewing the Tomcat lib directory.\n" +
                    "                       Added a new pane for SFS-related commands.\n" +
                    "2013-04-08  2.10.0     Set the site download prefix to \"cbinfo.site.host\".\n" +
                    "                       Added the Tomcat Manager link back again.\n" +
                    "2013-04-29  2.11.0     Reduced the login delay from 30 to 5 seconds.\n" +
                    "                       Now trims usernames and passwords when checking (already trimmed upon generation).\n" +
                    "2013-05-14             Added command to display library licences (moved to separate directory).\n" +
                    "2013-05-19             Added command to redirect to GeoServer.\n" +
                    "2013-05-23             Only supply a default login name if no secondary login has been defined.\n" +
                    "2013-05-28  2.11.0_6   Added support for showing the /classes directory of SpatialMap.\n" +
                    "            2.11.0_7   Added check for Strong Crypto in SystemSystemHealth.\n" +
                    "2013-05-29  2.11.0_8   Added support for viewing the SSM SFS conf cache file.\n" +
                    "                                    Added support for viewing the GeoServer log files.\n" +
                    "2013-06-13          2.12.0_1        Made the \"SpatialMap Admin Console\" title line a link, useful for opening new tabs.\n" +
                    "2013-06-14          2.12.0_2        Fixed the 'Unlimited Strength Crypto' check.\n" +
                    "2013-08-14  3.5.0   2.13.0_1        Made the 'status' page the default, when no command is specified (only applies when\n" +
                    "                                    password checking is disabled, 'status' is already the default page when logging in).\n" +
                    "2013-09-09  3.5.0   2.13.0_2        Now shows which modules are deprecated under Configuration > Modules.\n" +
                    "2013-09-13  3.5.0   2.13.0          Release.\n" +
                    "2013-09-26  3.5.1   2.14.0_1        Radically reduced the delay times after failed logins (really annoying).\n" +
                    "2013-09-29          2.14.0_2        Improved contents of topbar.\n" +
                    "2013-10-15  3.5.2   2.15.0          Fixed silly bug where the console would crash if [cbinfo.site.header] was\n" +
                    "2013-10-16                          Configuration > Modules: now boldfaces all non-standard modules.\n" +
                    "2013-10-18                          Now shows the cumulative file size for directory listings.\n" +
                    "2013-11-18  3.6.0   2.16.0          Added command for showing the contents of the version/hotfixes directory.\n" +
                    "2013-12-02                          Added tooltip to 'RmtIp' that shows the internal IP and port of the server.\n" +
                    "2013-12-18                          Added commands for showing MapServer resource files.\n" +
                    "2014-01-16          2.17.0     XYZ  Extended the 'Profiles' command to show permissionlevels, etc.\n" +
                    "2014-01-23                          Extended Configuration/Texts to show the expanded form of texts too.\n" +
                    "2014-02-10                          Added command to display the MapServer EPSG file.\n" +
                    "2014-03-03                          Added command to redirect to the SiteInspector.\n" +
                    "2014-08-22  3.7.2   2.18.0     XYZ  Added command to redirect to the Spatial Suite documentation.\n" +
                    "                                    Split off 'Apps' from 'Suite'.  Added command to view ISAPI configuration\n" +
                    "                                    and log files.  Removed the 'Reload' command from the 'System' tab.\n" +
                    "2014-10-01                          Don't generate links to Redirect endpoints.\n" +
                    "                                    Now reports debug status of endpoints.\n" +
                    "2014-10-28  3.8.0   2.19.0          Now reports endpoint types for endpoints.  Added WMS GetCapabilities\n" +
                    "                                    links to Configuration > Profiles.  Added a redirect to /pm/testconfiguration.\n" +
                    "                                    under Apps.\n" +
                    "2014-12-02                          Moved 'Logs' tab to the far right.\n" +
                    "2015-01-29  3.8.2   2.20.0          Added admin4 and admin5 users.\n" +
                    "2015-02-19  3.8.3                   Switched to using relative URLs when logging in to the admin console.\n" +
                    "2015-04-15  3.9.0   2.21.0          Now filters out gzip-compressed files from log file listings.\n" +
                    "2015-05-20  3.9.1   2.22.0          Added checks for TEMPPATH in mapfiles.  Now reports free disk space on\n" +
                    "                                    the C drive on Windows.\n" +
                    "2015-07-29  3.9.2   2.23.0          Fixed misspelled PGCLIENTENCODING environment variable.\n" +
                    "2016-01-14  3.10.2  2.24.0          Added HOSTNAME to Versions page.\n" +
                    "2016-02-21  3.11.0  2.25.0          Added support for viewing IIS access logs.\n" +
                    "                                    Now displays the HOSTNAME in the top bar.\n" +
                    "                                    Changed hard TO from 8 to 24 hours, soft TO from 2 to 8 hours.\n" +
                    "2016-11-09  3.12.0  2.26.0          Added a 'Pages' command.\n" +
                    "2016-12-12  3.12.1  2.27.0          Now reports the permission level of endpoints and datasources.\n" +
                    "2017-01-27  3.12.2  2.28.0          Various fixes and improvements.\n" +
                    "";

    /**
     * Release table whose header row names four columns: a date, two version columns and a
     * comment, with the comment cell left empty on many rows. The text ends with an extra "\n",
     * giving one blank final line. "x\n\n".split("\n") yields just ["x"], because String.split
     * drops trailing empty strings, whereas reading line by line returns an empty last line that a
     * consumer has to skip. Like changelog, it is a compile-time constant folded from literals and
     * copied into referencing classes.
     */
    public static final String releasehistory =
            "Date        SpatialMap   Admin Console   Comments\n" +
                    "2012-06-07  2.7.0        ??              First official release (as /admin)\n" +
                    "2012-06-22  2.7.1        2.1.0           \n" +
                    "2012-09-14  2.8.0        2.6.0           Spatial Suite 3.0.0\n" +
                    "2012-10-26  2.9.0        2.7.0           Spatial Suite 3.1.0\n" +
                    "2012-11-26  2.9.1        2.8.0           Spatial Suite 3.1.1\n" +
                    "2013-04-02  2.10.0       2.9.0_8         Spatial Suite 3.2.0\n" +
                    "2013-04-09  2.10.1       2.10.0          Spatial Suite 3.2.1\n" +
                    "2013-05-31  2.11.0       2.11.0          Spatial Suite 3.3.0\n" +
                    "2013-06-18  2.11.1       2.12.0          Spatial Suite 3.3.1\n" +
                    "2013-08-09  3.4.0        2.12.0\n" +
                    "2013-09-13  3.5.0        2.13.0\n" +
                    "2013-10-14  3.5.1        2.14.0\n" +
                    "2013-11-06  3.5.2        2.15.0\n" +
                    "2014-03-21  3.6.0        2.17.0\n" +
                    "2014-04-28  3.6.1        2.17.0\n" +
                    "2014-05-23  3.6.2        2.17.1\n" +
                    "2014-06-27  3.7.0        2.17.1\n" +
                    "2014-07-10  3.7.1        2.17.1\n" +
                    "2014-10-10  3.7.2        2.18.0\n" +
                    "\n";
}
