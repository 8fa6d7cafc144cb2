/*
 * Builds a system health report for an admin request as one table, where each check adds a row of
 * category, pass flag and explanation text. Values come from the shared session manager, global
 * resources, session pool and memory counters. Memory, session and worker use are judged against
 * an 80% threshold. The configuration and module rows first test the global initialisation status,
 * and the version, jar and uptime rows compare against fixed values. The order of the checks only
 * sets the row order the caller sees.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.CBInfoConst;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.Pluralize;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.global.JDAFConst;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionPool;
import com.vellatra.jdaf.session.server.SessionManager;

public class SystemSystemHealth extends SystemRequest {

	@Override
	public PCollection execute(SimpleRequest req) throws Exception {

		CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();

		// The text columns use 5 as their second argument and the Ok column uses 1, matching the
		// String values set at positions 0 and 2 and the boolean set at position 1 below.
		ColumnMetadata[] cm = { new ColumnMetadata("Category", 5),
				new ColumnMetadata("Ok", 1),
				new ColumnMetadata("Explanation", 5) };
		RowMetadata rm = new RowMetadata("System Health", cm);
		RowList rl = rm.createRowList();
		Row r;

		r = rl.createRow();
		r.column(0).set("Memory");
		// Peak memory as a percentage of the maximum, rounded to the nearest integer by adding 0.5
		// before the int cast. For example, a peak of 796 out of 1000 gives 79.6 + 0.5 = 80.1,
		// cast to 80, which already fails the check below.
		int peakmempercentage = (int) (((double) SessionManager.peakMem() / SessionManager
				.maxMem() * 100.0) + 0.5);
		if (peakmempercentage < 80) {
			r.column(1).set(true);
			r.column(2).set(
					"Memory has stayed below 80% of maximum ("
							+ peakmempercentage + "% peak)");
		} else {
			r.column(1).set(false);
			r
					.column(2)
					.set(
							"The memory usage has been above 80% of maximum ("
									+ peakmempercentage
									+ "% peak). Please increase the JVM memory");
		}

		// The site parameter's maximum is the divisor for the session percentage.
		long maxCBInfoSessions = GlobalRessources.getInstance().getCBInfoParam()
				.getLocalLongValue("cbinfo.ses.maxsession");
		r = rl.createRow();
		r.column(0).set("CBInfo sessions");
		// Uses the same rounding as the memory check: 39 sessions of 50 gives 78.0 + 0.5, cast to
		// 78, which passes, while 40 gives 80 and fails.
		int sessioncountpercentage = (int) (((double) sesMan.getSessionCount() / maxCBInfoSessions * 100.0) + 0.5);
		if (sessioncountpercentage < 80) {
			r.column(1).set(true);
			r.column(2).set(
					"Active session count is below 80% of maximum ("
							+ sessioncountpercentage + "%)");
		} else {
			r.column(1).set(false);
			r
					.column(2)
					.set(
							"The active session count is above 80% of maximum ("
									+ sessioncountpercentage
									+ "%). Please increase '"
									+ "cbinfo.ses.maxsession"
									+ "' or reduce '"
									+ "cbinfo.ses.autodelete.age"
									+ "'");
		}
		
		
		long maxPooledJDAFSessions = GlobalRessources.getInstance().getCBInfoParam()
		.getLocalLongValue("jdaf.ses.maxpooled");
		long sessionInUse = SessionPool.getInstance().getSessionInUseCount();
		long createdSession = SessionPool.getInstance().getCreatedSessionCount();
		r = rl.createRow();
		r.column(0).set("Request workers (JDAF sessions)");
		// Unlike the two checks above, this percentage is truncated with no +0.5, so 79.9% becomes
		// 79 and still passes.
		int sessionsinusepercentage = (int) ((double) sessionInUse / maxPooledJDAFSessions * 100.0);
		if (sessionsinusepercentage < 80) {
			// Even when use is below 80%, having created as many sessions as the pooled maximum
			// fails the row. For example, with maxpooled 10, 3 in use (30%) but 10 created gives
			// false.
			if (createdSession < maxPooledJDAFSessions) {
				r.column(1).set(true);
				r.column(2).set(
						"Active worker count is below 80% of maximum ("
								+ sessionsinusepercentage + "%)");		
			}
			else {
				r.column(1).set(false);
				r
				.column(2)
				.set(
						"All avalaible workers have been created and used concurrently. Please increase the '"
								+ "jdaf.ses.maxpooled"
								+ "' parameter");
				
			}

		} else {
			r.column(1).set(false);
			r
					.column(2)
					.set(
							"The active workers count is above 80% of maximum. Please increase the '"
									+ "jdaf.ses.maxpooled"
									+ "' parameter");
		}

		long docCacheErrorCount = GlobalRessources.getInstance()
				.getDocumentCache().getErrorCount();

		r = rl.createRow();
		r.column(0).set("Configuration");
		// The fatal initialisation message takes precedence over the error count; only when
		// initialisation succeeded does a nonzero document cache error count fail the row.
		if (!GlobalRessources.getInstance().isOk()) {
			r.column(1).set(false);
			r
					.column(2)
					.set(
							"FATAL ERROR: The site could not be initialised. Please fix the errors and reload the site.");
		} else if (docCacheErrorCount > 0) {
			r.column(1).set(false);
			r
					.column(2)
					.set(
							"" + docCacheErrorCount + " configuration "
									+ Pluralize.plural_s("file",
											docCacheErrorCount)
									+ " failed to load. Please fix the errors and reload the site.");
		} else {
			r.column(1).set(true);
			r.column(2).set("All configuration files loaded correctly");
		}

		long moduleErrorCount = GlobalRessources.getInstance()
				.getModuleManager().getErrorCount();

		r = rl.createRow();
		r.column(0).set("Modules");
		// Same precedence as the configuration row: initialisation status first, then the module
		// manager's error count.
		if (!GlobalRessources.getInstance().isOk()) {
			r.column(1).set(false);
			r
					.column(2)
					.set(
							"FATAL ERROR: The site could not be initialised. Please fix the errors and reload the site.");
		} else if (moduleErrorCount > 0) {
			r.column(1).set(false);
			r
					.column(2)
					.set(
							Pluralize.plural_s(moduleErrorCount, "module")
									+ " "
									+ Pluralize.plural_has(moduleErrorCount)
									+ " failed loading. Please fix the errors and reload the site.");
		} else {
			r.column(1).set(true);
			r.column(2).set("All modules loaded correctly");
		}

		r = rl.createRow();
		r.column(0).set("Versioning");
		// Compares the library version constant, ignoring case, with the fixed expected string;
		// any difference fails the row and reports both values.
		if (!"2.3.1".equalsIgnoreCase(JDAFConst.version)) {
			r.column(1).set(false);
			r
					.column(2)
					.set(
							""
									+ CBInfoConst.titleVersion
									+ " is built with JDAF "
									+ "2.3.1"
									+ " but the current JDAF version is "
									+ JDAFConst.version
									+ ". Please check the jar files (lib).");
		} else {
			r.column(1).set(true);
			r.column(2).set("Library versioning OK");

		}

		r = rl.createRow();
		r.column(0).set("CBInfo jars");
		// duplicateJar is given a jar file-name prefix, and a true result fails the row.
		if (SystemUtils.duplicateJar("cbinfo-")) {
			r.column(1).set(false);
			r
					.column(2)
					.set(
							"FATAL ERROR: Duplicate CBInfo libs. Please check the jar files (lib).");

		} else {
			r.column(1).set(true);
			r.column(2).set("No duplicate CBInfo jars");

		}

		r = rl.createRow();
		r.column(0).set("JDAF jars");
		if (SystemUtils.duplicateJar("jdaf-")) {
			r.column(1).set(false);
			r
					.column(2)
					.set(
							"FATAL ERROR: Duplicate JDAF libs. Please check the jar files (lib).");

		} else {
			r.column(1).set(true);
			r.column(2).set("No duplicate JDAF jars");
		}

		
		// Uptime in whole hours since global resources were created, found by dividing
		// milliseconds by 3,600,000 and truncating. So 23 h 59 min counts as 23 and passes, while
		// exactly 24 h fails.
		long uptime = (System.currentTimeMillis() - GlobalRessources.getInstance().getCreateTimeInMillis()) / (1000 * 60 *60);
		
		r = rl.createRow();
		r.column(0).set("Site uptime");
		if (uptime < 24) {
			r.column(1).set(true);
			r.column(2).set("Site has been restarted less than 24 hours ago ("+ Pluralize.plural_s(uptime, "hour") +")");
		}
		else {
			r.column(1).set(false);
			r.column(2).set("Site has been running for more than 24 hours continuously ("+ uptime +" hours). We recommend that the site is restarted once a day.");
		}
		

		// The RowList itself is the returned collection, holding the nine rows in the order they
		// were built above.
		return rl;

	}

}
