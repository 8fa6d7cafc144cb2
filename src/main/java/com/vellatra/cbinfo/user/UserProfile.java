/*
 * Builds and caches one user's theme list and generated profile. Callers go through the public
 * getters, which first run reloadThemeListIfNeeded: it rereads the user's rows from the
 * "userthemes.catalog" datasource when the list is missing, marked dirty, or older than the
 * user-data timestamp. A reload also sets profileDirty. prepareProfile and getProfile then rebuild
 * the profile: each theme's XML is written to a file under a per-user temp directory, a profile
 * XML that references those files and the standard includes is written, and it is loaded into the
 * ProfileManager. Public getters take the instance lock or call methods that do.
 */
package com.vellatra.cbinfo.user;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.servlet.adminservlet.XmlUtils;
import com.vellatra.cbinfo.util.BinaryCache;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.action.PredicateSelectRows;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;

public class UserProfile {
    /**
     * Temp subdirectory shared by all users; each user gets a child directory named after the
     * short id.
     */
    private static String COMMON_SUBDIR = "userprofiles";
    private String userShortId = null;
    /**
     * Absolute path of the per-user directory; null until createUserSubdir runs, which
     * getThemeFilename and rebuildProfile need.
     */
    private String tempUserDir = null;
    private RowList userThemeRL = null;
    private HashMap<String, Row> userThemeHashmap = null;
    private long lastUpdated = 0;
    /**
     * User-data timestamp at the last theme reload; a newer value from the user data manager
     * forces a reload.
     */
    private long timestampUserDatasources = 0;
    /**
     * Set to force the theme list to reload on the next access; it starts true so the first access
     * reads the catalog.
     */
    private boolean dirty = true;
    /**
     * Set after each theme reload so the next prepareProfile rebuilds the profile files.
     */
    private boolean profileDirty = true;
    private String profileName = null;
    private String profileFilename = null;
    /**
     * Guards rebuildProfile against starting a second build while one is running; reset in a
     * finally block so a failed build does not block later ones.
     */
    private boolean profileRebuildInProgress = false;

    // Constructor
    public UserProfile(String userShortId) throws Exception {
        this.userShortId = userShortId.trim().toLowerCase();
        // The profile name comes from the argument as passed, not the trimmed, lowercased id;
        // UserProfileManager.getUserProfile normalizes before constructing, so "abc" gives
        // "userprofile_abc".
        this.profileName = UserProfileManager.getUserProfileName(userShortId);
    }

    // Empty the memory
    @Override
    public void finalize() {
        // Drops the references so the rows can be collected.
        if (userThemeRL != null) {
            this.userThemeRL = null;
        }
        if (userThemeHashmap != null) {
            userThemeHashmap.clear();
            userThemeHashmap = null;
        }
    }

    // Dirty all profile for a user
    public void markForReload() throws Exception {
        // Only marks the list; the reload happens lazily on the next getter call.
        this.dirty = true;

        // Also clears the manager's cached public themes and theme owners, because this user's
        // themes may have changed.
        GlobalRessources.getInstance().getUserProfileManager().markForReload();
    }

    // Prepare all profile for a user
    public void prepareProfile() throws Exception {
        rebuildProfileIfNeeded();
    }

    // Get date for last update
    public long getLastUpdated() throws Exception {
        // Returns the time of the last catalog read, or 0 if the catalog datasource has never been
        // found.
        reloadThemeListIfNeeded();
        return this.lastUpdated;
    }

    // Get the users themes
    public RowList getUserThemes() throws Exception {
        reloadThemeListIfNeeded();
        return this.userThemeRL;
    }

    // Get the users themes
    public RowList getUserThemes(Predicate filter) throws Exception {
        reloadThemeListIfNeeded();
        // A null filter returns the cached list itself, not a filtered result.
        if (filter == null) return this.userThemeRL;
        if (this.userThemeRL != null) {
            PredicateSelectRows sel = new PredicateSelectRows(filter);
            // Applies the predicate to the cached list and returns what PredicateSelectRows
            // yields.
            return (RowList) sel.execute(this.userThemeRL);
        }
        return null;
    }

    // Get a user theme
    public Row getUserTheme(String themeId) throws Exception {
        reloadThemeListIfNeeded();
        // Lookup keys are trimmed and lowercased, the same way reloadUserThemes builds the map, so
        // "Roads " and "roads" find the same row.
        themeId = themeId.trim().toLowerCase();
        if (userThemeHashmap == null) return null;
        return userThemeHashmap.get(themeId);
    }

    // Get the custom profile name (wait for the rebuild to finish)
    public synchronized String getProfileName() throws Exception {
        reloadThemeListIfNeeded();
        return this.profileName;
    }

    // Get the custom profile
    public synchronized Profile getProfile() throws Exception {
        // Runs the rebuild first, so the ProfileManager holds the current profile under
        // profileName.
        prepareProfile();
        ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
        return pm.getProfile(this.profileName);
    }

    // Create a user subdirectory if it does not exist and remember its path
    public void createUserSubdir() throws Exception {
        createCommonSubdir();
        // For user "abc" this is "userprofiles/abc", resolved to an absolute temp path below.
        String subdir = COMMON_SUBDIR + "/" + this.userShortId;

        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
        File dir = new File(FileNames.getAbsTempProfileFilename(param, subdir));
        // File.mkdir creates only the last path element, so the shared parent is created first; a
        // failed mkdir is ignored and the path is still recorded.
        if (!dir.exists()) {
            dir.deleteOnExit();
            try {
                dir.mkdir();
            } catch (Exception e) {
            }
        }
        this.tempUserDir = dir.getAbsolutePath();
    }

    // Save the theme xml to a file
    public String writeThemeFile(String themeId, String themeXml) throws Exception, IOException {
        // The name is checked to stay inside the user directory before any file is deleted or
        // written.
        String filename = getThemeFilename(themeId);
        File file = createTempFile(filename);
        filename = file.getAbsolutePath();
        writeToFile(themeXml, filename);
        return filename;
    }

    // Get filename for themeid
    public String getThemeFilename(String themeId) throws Exception {
        // Each theme gets its own file; for example, id "roads" becomes "<tempUserDir>/roads.xml".
        String filename = this.tempUserDir + "/" + themeId + ".xml";
        String dirPath = new File(String.valueOf(this.tempUserDir)).getCanonicalPath();
        String filePath = new File(filename).getCanonicalPath();
        // Compares canonical paths: an id such as "../other/x" resolves outside the user
        // directory, so the method throws instead of returning the name.
        if (!filePath.startsWith(dirPath + File.separator)) {
            throw new Exception("Invalid theme id '" + themeId + "'");
        }
        return filename;
    }

    // ------------------------------------------------------------------------
    // Reload user theme list if needed
    // ------------------------------------------------------------------------

    private void reloadThemeListIfNeeded() throws Exception {
        // The timestamp is read before taking the lock; the comparison and reload happen under the
        // lock, so concurrent callers reload at most once per change.
        long timestampDS = GlobalRessources.getInstance().getUserDataManager().getLastUpdated();
        synchronized (this) {
            // The dirty flag stays set once set; otherwise it turns on when the user data is
            // newer. Example: stored 100, current 150 gives a reload, and 150 is then stored.
            this.dirty = this.dirty ? this.dirty : (this.timestampUserDatasources < timestampDS);
            // A null list also triggers a reload. If the catalog datasource does not exist, the
            // list stays null, so every access tries again.
            if ((this.userThemeRL == null) || this.dirty) {
                reloadUserThemes();
                this.timestampUserDatasources = timestampDS;
                this.dirty = false;
                this.profileDirty = true;
            }
        }
    }

    // ------------------------------------------------------------------------
    // Reload user profile if needed
    // ------------------------------------------------------------------------
    private void rebuildProfileIfNeeded() throws Exception {
        // Check not already running
        if (this.profileRebuildInProgress) return;

        reloadThemeListIfNeeded();
        synchronized (this) {
            // The flag is checked in order: already dirty, no profile file yet, document cache
            // marks the file dirty, file missing. The null filename test comes first, so isDirty
            // and new File are never reached with null.
            this.profileDirty = this.profileDirty ? this.profileDirty : (this.profileFilename == null);
            this.profileDirty = this.profileDirty ? this.profileDirty : GlobalRessources.getInstance().getDocumentCache().isDirty(this.profileFilename);
            this.profileDirty = this.profileDirty ? this.profileDirty : !(new File(this.profileFilename)).exists();
            if (this.profileDirty) {
                createUserSubdir();
                rebuildProfile();
                this.profileDirty = false;
            } else {
                // When the files are current but the ProfileManager no longer holds the profile,
                // it is rebuilt and reloaded from the same data.
                ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
                if ((this.profileFilename == null) || (this.profileName == null) || (pm.getProfile(this.profileName) == null)) {

                    rebuildProfile();
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // Reload user themes
    // ------------------------------------------------------------------------
    private void reloadUserThemes() throws Exception {
        DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();
        // Without the catalog datasource, the cached list, map and timestamp are left unchanged.
        if (dm.datasourceExist("userthemes.catalog")) {
            long start = System.currentTimeMillis();
            Datasource catalogDs = dm.getDatasource("userthemes.catalog");
            Param p = new Param();
            p.set("userid", this.userShortId);
            // Reads only this user's rows through the "read-by-userid" command, with the
            // normalized short id as parameter.
            this.userThemeRL = (RowList) catalogDs.execute("read-by-userid", p.toRow());
            if (this.userThemeHashmap == null) {
                this.userThemeHashmap = new HashMap<String, Row>();
            } else {
                this.userThemeHashmap.clear();
            }
            for (int i = 0; (this.userThemeRL != null) && (i < this.userThemeRL.size()); i++) {
                Row r = this.userThemeRL.row(i);
                // Rows are keyed by trimmed, lowercased id; if two rows have the same key, the
                // later row replaces the earlier one in the map.
                this.userThemeHashmap.put(r.column("id").toString().trim().toLowerCase(), r);
            }
            this.lastUpdated = System.currentTimeMillis();
            // The duration is recorded in seconds; for example, 250 ms gives 0.25.
            GlobalRessources.getInstance().updateStat("stat.userthemes.reloadusercatalog",
                    (this.lastUpdated - start) / 1000.0);
        }
    }

    // ------------------------------------------------------------------------
    // Rebuild the profile
    // ------------------------------------------------------------------------
    private void rebuildProfile() throws Exception {
        if (!this.profileRebuildInProgress) {
            this.profileRebuildInProgress = true;
            try {
                // Works on a copy so the build is not affected if the cached list is replaced
                // during it.
                RowList userThemes = (this.userThemeRL == null) ? null : this.userThemeRL.copy().toRowList();

                // Clear the legend cache when profiles update
                GlobalRessources.getInstance().getLegendCache().clear(BinaryCache.ClearType.clearAll);

                // Create the profile
                long start = System.currentTimeMillis();
                createUserSubdir();
                StringBuilder sb = new StringBuilder();
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                sb.append("<profile>\n");
                // Include websetup
                sb.append(" <websetup>\n");
                sb.append("  <include onlychildnodes=\"true\" src=\"[cbinfo.profiles.dir]/includes/standard/websetup.xml\"/>\n");
                sb.append(" </websetup>\n");
                // Mapsize
                sb.append(" <mapsize>");
                sb.append("  <include onlychildnodes=\"true\" src=\"[cbinfo.profiles.dir]/includes/standard/mapsize.xml\"/>\n");
                sb.append(" </mapsize>\n");
                // Themes
                sb.append(" <themes>\n");
                // Each theme's XML is written to its own file, and the profile refers to it by
                // directory and escaped id.
                for (int i = 0; (userThemes != null) && (i < userThemes.size()); i++) {
                    Row r = userThemes.row(i);
                    String id = r.column("id").toString();
                    String themeXml = r.column("themexml").toString();
                    writeThemeFile(id, themeXml);
                    sb.append("  <theme dir=\"" + this.tempUserDir + "\" name=\"" + XmlUtils.attrescape(id) + "\"  />\n");
                }
                if (userThemes != null) {
                    // Empties the copy once it has been used; the cached list is a separate
                    // object.
                    userThemes.removeAll();
                }
                userThemes = null;
                sb.append(" </themes>\n");
                // Include maps
                sb.append(" <mapfileparameters>\n");
                sb.append("  <include onlychildnodes=\"true\" src=\"[cbinfo.profiles.dir]/includes/standard/mapfileparameters.xml\"/>\n");
                sb.append(" </mapfileparameters>\n");
                sb.append("</profile>");

                // Save the profile file
                String pFilename = this.tempUserDir + "/" + this.profileName + ".xml";
                // Any old profile file is deleted first, so the write replaces it with a new file.
                File pFile = createTempFile(pFilename);
                pFile.deleteOnExit();
                this.profileFilename = pFile.getAbsolutePath();
                writeToFile(sb.toString(), this.profileFilename);

                // Load in profile manager
                GlobalRessources.getInstance().getProfileManager().loadAndCache(this.profileFilename);
                GlobalRessources.getInstance().updateStat("stat.userthemes.rebuilduserprofile",
                        (System.currentTimeMillis() - start) / 1000.0);
            } finally {
                this.profileRebuildInProgress = false;
            }
        }
    }

    // ------------------------------------------------------------------------
    // Create common directory for userprofile
    // ------------------------------------------------------------------------
    private void createCommonSubdir() throws Exception {
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
        File dir1 = new File(FileNames.getAbsTempProfileFilename(param, UserProfile.COMMON_SUBDIR));
        if (!dir1.exists()) {
            dir1.deleteOnExit();
            try {
                dir1.mkdir();
            } catch (Exception e) {
            }
        }
    }

    // ------------------------------------------------------------------------
    // Helper method - Create a new temp file
    // ------------------------------------------------------------------------
    private File createTempFile(String filename) throws Exception, IOException {
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
        // The name is resolved to an absolute path in the temp profile area; the stale file there
        // is deleted, and deletion errors are ignored.
        String fullPath = FileNames.getAbsTempProfileFilename(param, filename);
        try {
            (new File(fullPath)).delete();
        } catch (Exception e) {
        }
        // The returned File is not created here; writeToFile creates it when it opens the output
        // stream.
        File file = new File(fullPath);
        file.deleteOnExit();
        return file;
    }

    // ------------------------------------------------------------------------
    // Helper method - Write a string to a file
    // ------------------------------------------------------------------------
    private void writeToFile(String s, String filename) throws Exception {
        // Written as UTF-8, which matches the encoding in the profile's XML declaration; closed in
        // finally even if the write fails.
        BufferedWriter profileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"));
        try {
            profileWriter.write(s);
        } finally {
            profileWriter.close();
        }
    }

}
