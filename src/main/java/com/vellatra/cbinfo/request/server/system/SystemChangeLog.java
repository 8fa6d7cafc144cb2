/*
 * Builds a fixed release history as plain text and returns it as the result of a system request.
 * execute appends a header row and then one or more lines per release to a StringBuilder, ending
 * every appended literal with a newline, and wraps the finished string in a single Column. The
 * request argument is never read and no fields are kept, so every call yields identical text and
 * calls may come in any order. Alignment rests entirely on counted spaces inside the string
 * literals, and the column offsets change between groups of entries, so a new entry should copy
 * the spacing of the entries just above it.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * Returns the console's release history as one block of preformatted text. Columns are aligned
 * with spaces only, so they line up only in a monospaced display.
 */
public class SystemChangeLog extends SystemRequest {
	/**
	 * Takes no arguments and sets nothing, since the class declares no fields; all output comes
	 * from constant literals in execute.
	 */
	public SystemChangeLog() {
	}

	/**
	 * The request is not read, so the result is the same on every call.
	 */
	@Override
	public PCollection execute(SimpleRequest req) throws Exception {

		// The builder is created on each call, so separate calls never share a buffer. Because
		// every appended literal ends in a newline, the finished text ends with one and no entry
		// runs into the next.
		StringBuilder sb = new StringBuilder();
		// This header sets the column layout: date, SpM release, version, initials, description.
		// Continuation lines are indented with spaces up to the description column.
		sb.append("Date        SpM        Version   Ini  Description\n");
		// Entries run oldest first. New ones go at the end, each ending with "\n" so the next
		// entry starts on its own line.
		sb.append("2011-05-25  2.0.0                ABC  Created.\n");
		// An entry with no release number or initials leaves those columns empty. The
		// ten-character date is followed by 28 spaces, so the description still starts at offset
		// 38, where the header places its Description title (12 + 11 + 10 + 5 = 38).
		sb.append("2011-09-07                            Added call to reloadIfNeeded() at the start of every GET.\n");
		sb.append("2011-09-08                            Separated AdminServlet2 jquery files from the main site.  Admin Console-specific\n");
		// Continuation rows carry no date and start with 38 spaces, so the text reads as part of
		// the entry above. Nothing wraps automatically; long descriptions are broken by hand into
		// separate appends.
		sb.append("                                      files are stored under \"/js/standard/jquery/admin\".\n");
		sb.append("2011-09-09                            Switched back to using the main jquery file.  Uses the latest version of all files,\n");
		sb.append("                                      indicated by lack of a version number.\n");
		sb.append("2011-09-19                            Disabled support for plain text passwords.\n");
		sb.append("2011-10-20                            Reorganised tabs to a new structure. \n");
		sb.append("2011-11-07                            Updated to use new global copyright string.\n");
		sb.append("2011-11-14                            Updated DownloadSiteHandler to handle jquery delayed rendering problem.\n");
		sb.append("2011-12-23                            Updated MakeZip in cbinfo.util to use a locally modified copy of ZipOutputStream that\n");
		sb.append("                                      allows empty archives to be created (which is perfectly valid according to the ZIP\n");
		sb.append("                                      spec.).\n");
		// An escaped quote in a literal prints as a single character, so a quoted word prints as
		// the word plus two quote marks. Count alignment by the printed text, not by the length of
		// the source literal.
		sb.append("2012-01-02                            Added a \"source\" map to LanguageBundle so that the source of each text can be traced.\n");
		sb.append("                                      Added tooltips showing the pathnames of files listed on the Modules page.\n");
		sb.append("2012-02-27                            Now uses a local URL(Param)Encoder.\n");
		sb.append("2012-03-02                            Added support for displaying the Tomcat version number under \"Versions\" (and in \"Parameters\").\n");
		// When the Version column is filled, the date is followed by 13 spaces to reach offset 23.
		// The version and its padding then run to offset 38: 1.9.12 is six characters, so nine
		// spaces follow it.
		sb.append("2012-03-16             1.9.12         Added support for showing the Windows system environment (under \"Environment\").\n");
		sb.append("2012-03-30             1.9.13         Added relative redirects so AdminConsole2 is independent of the actual URL used.\n");
		sb.append("2012-04-11             1.9.14         Now shows the Tomcat and JVM version as well as VM size on the top bar.  Also added logo links.\n");
		sb.append("2012-04-17             1.9.15         Show JVM architecture too.  Now sets architecture and tomcat version in CBInfoParam instead of\n");
		sb.append("                                      AdminServlet2.\n");
		sb.append("2012-04-30             1.9.16         Added numerical string sorting for RowLists.  All Admin Console rowlists are now sorted\n");
		sb.append("                                      using this collator.\n");
		sb.append("2012-05-03             1.9.17         Added \"Reload Site\" button to top bar (v. useful).\n");
		sb.append("                                      Added changelog command.\n");
		sb.append("2012-05-08                 1.9.18     Added support for viewing Tomcat configuration files.\n");
		sb.append("                       Added support for viewing SpatialMap configuration files.\n");
		// From this entry on, the release number follows the date after two spaces, at offset 12,
		// and the description begins at offset 23 rather than 38. Continuation rows in this group
		// are indented by 23 spaces to match.
		sb.append("2012-05-09  1.9.19     Added support for showing the current Tomcat log.\n");
		sb.append("2012-05-10  1.9.20     Moved \"Status\" from \"Monitoring\" to \"System\" and made it the default command.\n");
		sb.append("2012-05-11  1.9.21     Added button for redirecting to the Tomcat Manager console.\n");
		sb.append("                       Now filters out \"tomcat-users.xml\" from the Tomcat configuration listing.\n");
		sb.append("2012-05-29  1.9.24     Added an \"access log\" command.\n");
		sb.append("2012-06-01  1.9.26     Site configuration reload now includes a timestamp for when reload occurred.\n");
		sb.append("2012-06-12  1.9.27     Improved RowList filtering and html-escaping code.\n");
		sb.append("2012-06-14  1.9.28     Added error handling for unknown web commands back again.  Added a \"Clear WMS cache\"\n");
		sb.append("                       button to topbar.\n");
		sb.append("2012-06-18  2.0.1      Added support for viewing PM and SFS log files.\n");
		sb.append("2012-06-21  2.1.0      Removed \"Clear WMS cache\" button again.\n");
		sb.append("2012-06-28  2.2.0      Added a \"Go To Login Page\" button to the password hasher form.\n");
		sb.append("2012-07-30  2.2.1      Fixed RowList filtering bug in Configuration > Datasources.\n");
		sb.append("2012-08-23  2.3.0      Added commands for redirecting to the Permission Manager.\n");
		sb.append("                       Added command to show the SFS configuration file.\n");
		sb.append("                       Added command to display the release history.\n");
		sb.append("                       Updated MapServer debugging handler to use log level 5 as the default.\n");
		sb.append("                       Fixed bug in Tomcat log handler that would sometimes show an older log file.\n");
		sb.append("                       Added JVM version, architecture and memory to System > Versions and removed them\n");
		sb.append("                       from topbar.  Added site name and remote IP address to topbar instead.\n");
		// This single literal holds two rows. The embedded newline ends the first, and the 23
		// spaces after it indent the continuation, so the output matches what two separate appends
		// would give.
		sb.append("2012-08-24  2.3.1      Fixed argument handling of SystemReloadSite and SystemWMSCacheClear so that calls\n                       through pages are handled correctly (used by SSM 2.8.x)\n");
		sb.append("2012-08-25  2.3.2      Removed check for parameters on all system request handlers that don't take any\n");
		sb.append("                       arguments.  This check broke request calls made through pages.  Request handlers\n");
		sb.append("                       that do take arguments have not been fixed, but will have to be updated on a\n");
		sb.append("                       demand basis.\n");
		sb.append("                       Fixed sorting bug in AccessLogHandler.  Fixed NPE in DatasourcesHandler.\n");
		sb.append("                       Now catches exceptions from CBInfo so that the admin console keeps running even if\n");
		sb.append("                       SpatialMap is dead.  Note that parameters need to be loaded correctly in order that\n");
		sb.append("                       admin console login works (need to read password parameter).\n");
		sb.append("2012-08-30  2.3.3      Removed \"Licences\" button (not in use yet).\n");
		sb.append("2012-09-06  2.4.0      Added a sequence number to the SpatialMap log listing so that it can be sorted better.\n");
		sb.append("2012-09-07  2.5.0      Added parameter \"cbinfo.admin.sfs.conf.dir\" that specifies the SFS configuration\n");
		sb.append("                       directory.\n");
		sb.append("2012-09-10  2.6.0      Added support for showing file date and size when displaying text files.\n");
		sb.append("2012-09-20  2.7.0      Now displays the end of log files (using a \"#bottom\" anchor).\n");
		sb.append("                       Switched to using cbinfo parameters for specifying PM and Tomcat Manager urls.\n");
		sb.append("                       Added support for displaying the site and installation logs.\n");
		// A date with no release number is followed by thirteen spaces. That places the
		// description at offset 23, just as the padded release number does in the other entries of
		// this group.
		sb.append("2012-09-21             Fixed bug in SpatialMap log viewer.\n");
		sb.append("2012-09-22             Added support for displaying the generated SFS GML schemas.\n");
		sb.append("2012-10-05             Added support for displaying the SFS startup status file.\n");
		sb.append("2012-10-21             Added tooltips to the topbar image links.\n");
		sb.append("2012-11-15  2.8.0      Added commands for showing the restart, export, and import logs of a site.\n");
		sb.append("2012-11-20             Added roles \"admin2\" and \"admin3\".\n");
		sb.append("2012-11-23             Removed the Tomcat Manager redirect (being phased out)\n");
		// Release numbers here can run longer than six characters, so the padding after them
		// shrinks to keep the description at 23. 2.8.1_1 is seven characters, and four spaces
		// bring it to 12 + 7 + 4 = 23.
		sb.append("2012-12-03  2.8.1_1    Fixed incorrect sort order for \"Exception\" log.\n");
		sb.append("                       Added \"Java Vendor\" field to \"Versions\" tab\n");
		sb.append("2012-12-05  2.8.1_3    Fixed a bug where the password used to try to log in with would show up in the query\n");
		sb.append("                       string.  Also made the message text RED\n");
		// An entry without a date fills the date column with twelve spaces, so its release number
		// still lands at offset 12.
		sb.append("            2.8.1_4    Made \"admin\" the default login name.  Removed SSM download buttons.\n");
		sb.append("2012-12-06  2.8.1_5    Added commands for displaying the installation and site bin directories.\n");
		sb.append("2012-12-12  2.8.1_6    Increased the size of the Servlet response buffer from 16384 to 32768 bytes\n");
		sb.append("                       (was getting IllegalStateExceptions because of this).\n");
		sb.append("2012-12-13  2.9.0_7    Re-enabled the link to the Tomcat Manager.\n");
		sb.append("2013-01-29  2.9.0_1    Fixed bug where password hashes with trailing '$' markers would not work.\n");
		sb.append("                       Improved the display of memory usage on the topbar.  Now shows current/peak/max\n");
		sb.append("                       memory (with a tooltip explaining the numbers).\n");
		sb.append("2013-02-05  2.9.0_2    Removed the Windows Codepage field from the 'Environment' command and added it to\n");
		sb.append("                       'Versions' instead (cleaner).\n");
		sb.append("                       Added more checks to 'System > Status'.  Now warns if the windows codepage is set\n");
		sb.append("                       incorrectly, as well as if the Java property 'file.encoding' is bad.\n");
		sb.append("2013-02-19  2.9.0_3    Added support for executing pages in the PageStat command.\n");
		sb.append("                       Renamed the \"Admin\" tab to \"Tools\".\n");
		sb.append("2013-03-01  2.9.0_4    Don't include \"stdout_*\" files when finding the newest tomcat log file.\n");
		sb.append("2013-03-11  2.9.0_5    Renamed \"Current Log\" to \"SpatialMap Log\" to reduce confusion.\n");
		sb.append("2013-03-12  2.9.0_6    Now clears cookies when login validation fails.  This is usually because of a server\n");
		sb.append("                       restart.\n");
		sb.append("2013-03-13  2.9.0_7    Added command for viewing the public temp. file directory (/tmp).\n");
		sb.append("2013-03-18  2.9.0_8    Added command for viewing the Tomcat lib directory.\n");
		sb.append("                       Added a new pane for SFS-related commands.\n");
		sb.append("2013-04-08  2.10.0     Set the site download prefix to \"cbinfo.site.host\".\n");
		sb.append("                       Added the Tomcat Manager link back again.\n");
		sb.append("2013-04-29  2.11.0     Reduced the login delay from 30 to 5 seconds.\n");
		sb.append("                       Now trims usernames and passwords when checking (already trimmed upon generation).\n");
		sb.append("2013-05-14             Added command to display library licences (moved to separate directory).\n");
		sb.append("2013-05-19             Added command to redirect to GeoServer.\n");
		sb.append("2013-05-23             Only supply a default login name if no secondary login has been defined.\n");
		sb.append("2013-05-28  2.11.0_6   Added support for showing the /classes directory of SpatialMap.\n");
		sb.append("            2.11.0_7   Added check for Strong Crypto in SystemSystemHealth.\n");
		sb.append("2013-05-29  2.11.0_8   Added support for viewing the SSM SFS conf cache file.\n");
		sb.append("                                    Added support for viewing the GeoServer log files.\n");
		// Entries from here use a wider layout. The SpM field covers offsets 12 to 19 and is
		// filled with spaces when empty, the version starts at 20, and the description starts at
		// 36. Continuation rows in this group are indented by 36 spaces.
		sb.append("2013-06-13          2.12.0_1        Made the \"SpatialMap Admin Console\" title line a link, useful for opening new tabs.\n");
		sb.append("2013-06-14          2.12.0_2        Fixed the 'Unlimited Strength Crypto' check.\n");
		// With both numbers present, the SpM value at offset 12 is padded to eight characters so
		// the version still starts at 20. Here 3.5.0 takes five characters and three spaces
		// follow.
		sb.append("2013-08-14  3.5.0   2.13.0_1        Made the 'status' page the default, when no command is specified (only applies when\n");
		sb.append("                                    password checking is disabled, 'status' is already the default page when logging in).\n");
		sb.append("2013-09-09  3.5.0   2.13.0_2        Now shows which modules are deprecated under Configuration > Modules.\n");
		sb.append("2013-09-13  3.5.0   2.13.0          Release.\n");
		sb.append("2013-09-26  3.5.1   2.14.0_1        Radically reduced the delay times after failed logins (really annoying).\n");
		sb.append("2013-09-29          2.14.0_2        Improved contents of topbar.\n");
		sb.append("2013-10-15  3.5.2   2.15.0          Fixed silly bug where the console would crash if [cbinfo.site.header] was\n");
		sb.append("2013-10-16                          Configuration > Modules: now boldfaces all non-standard modules.\n");
		sb.append("2013-10-18                          Now shows the cumulative file size for directory listings.\n");
		sb.append("2013-11-18  3.6.0   2.16.0          Added command for showing the contents of the version/hotfixes directory.\n");
		sb.append("2013-12-02                          Added tooltip to 'RmtIp' that shows the internal IP and port of the server.\n");
		sb.append("2013-12-18                          Added commands for showing MapServer resource files.\n");
		// When initials appear in this layout they sit at offset 31. The version starts at 20 and
		// takes six characters, five spaces follow, and the initials plus two spaces bring the
		// description to 36.
		sb.append("2014-01-16          2.17.0     ABC  Extended the 'Profiles' command to show permissionlevels, etc.\n");
		sb.append("2014-01-23                          Extended Configuration/Texts to show the expanded form of texts too.\n");
		sb.append("2014-02-10                          Added command to display the MapServer EPSG file.\n");
		sb.append("2014-03-03                          Added command to redirect to the SiteInspector.\n");
		sb.append("2014-08-22  3.7.2   2.18.0     ABC  Added command to redirect to the Spatial Suite documentation.\n");
		sb.append("                                    Split off 'Apps' from 'Suite'.  Added command to view ISAPI configuration\n");
		sb.append("                                    and log files.  Removed the 'Reload' command from the 'System' tab.\n");
		sb.append("2014-10-01                          Don't generate links to Redirect endpoints.\n");
		sb.append("                                    Now reports debug status of endpoints.\n");
		sb.append("2014-10-28  3.8.0   2.19.0          Now reports endpoint types for endpoints.  Added WMS GetCapabilities\n");
		sb.append("                                    links to Configuration > Profiles.  Added a redirect to /pm/testconfiguration.\n");
		sb.append("                                    under Apps.\n");
		sb.append("2014-12-02                          Moved 'Logs' tab to the far right.\n");
		sb.append("2015-01-29  3.8.2   2.20.0          Added admin4 and admin5 users.\n");
		// An entry may carry the SpM number alone. The version field is then left as spaces and
		// the description still begins at 36.
		sb.append("2015-02-19  3.8.3                   Switched to using relative URLs when logging in to the admin console.\n");
		sb.append("2015-04-15  3.9.0   2.21.0          Now filters out gzip-compressed files from log file listings.\n");
		sb.append("2015-05-20  3.9.1   2.22.0          Added checks for TEMPPATH in mapfiles.  Now reports free disk space on\n");
		sb.append("                                    the C drive on Windows.\n");
		sb.append("2015-07-29  3.9.2   2.23.0          Fixed misspelled PGCLIENTENCODING environment variable.\n");
		sb.append("2016-01-14  3.10.2  2.24.0          Added HOSTNAME to Versions page.\n");
		sb.append("2016-02-21  3.11.0  2.25.0          Added support for viewing IIS access logs.\n");
		sb.append("                                    Now displays the HOSTNAME in the top bar.\n");
		sb.append("                                    Changed hard TO from 8 to 24 hours, soft TO from 2 to 8 hours.\n");
		sb.append("2016-11-09  3.12.0  2.26.0          Added a 'Pages' command.\n");
		sb.append("2016-12-12  3.12.1  2.27.0          Now reports the permission level of endpoints and datasources.\n");
		// The newest entry comes last. A new one is appended after it and before the return, and
		// it must end with a newline like the others so that each row stays separate in the
		// returned text.
		sb.append("2017-01-27  3.12.2  2.28.0          Various fixes and improvements.\n");

		// The whole history is returned as a single string value wrapped in a Column.
		return new Column(sb.toString());
	}

}
