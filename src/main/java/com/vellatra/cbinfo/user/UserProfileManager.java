/*
 * Keeps one UserProfile per normalized user id and works out a theme's owner so requests for user
 * themes can switch to that owner's profile. Theme owners are found by name prefix and a catalog
 * query, and the results are cached in a static map that every instance shares. The map is cleared
 * when a manager is constructed or finalized and by markForReload, which also drops the cached
 * public theme list. changeProfileName and changeProfile combine these: they find the owner,
 * prepare the owner's profile, and return its name or object.
 */
package com.vellatra.cbinfo.user;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.jdaf.pcollection.RowList;

import java.util.HashMap;

public class UserProfileManager {
    /**
     * Keyed by trimmed, lowercased short id; guarded by the instance lock in getUserProfile.
     */
    private HashMap<String, UserProfile> userProfiles = null;
    /**
     * Lazily read copy of the public themes; null until read or after markForReload.
     */
    private RowList publicThemes = null;
    /**
     * Static cache of lowercased theme name to owner id, guarded by synchronizing on the map
     * itself.
     */
    private static HashMap<String, String> themeNameOwnerHashmap = new HashMap<String, String>();

    // Constructor
    public UserProfileManager() throws Exception {
        this.userProfiles = new HashMap<String, UserProfile>();
        if (themeNameOwnerHashmap != null) {
            synchronized (themeNameOwnerHashmap) {
                themeNameOwnerHashmap.clear();
            }
        }
    }

    // Finalizer, empty all the profiles
    @Override
    public void finalize() {
        if (this.userProfiles != null) {
            this.userProfiles.clear();
            this.userProfiles = null;
        }
        if (themeNameOwnerHashmap != null) {
            synchronized (themeNameOwnerHashmap) {
                themeNameOwnerHashmap.clear();
            }
        }
    }

    // Get user profile for user
    public synchronized UserProfile getUserProfile(String userShortId) throws Exception {
        userShortId = userShortId.trim().toLowerCase();
        // Repeated calls with " Bob " and "bob" return the same instance, so its cached themes and
        // flags are shared.
        if (this.userProfiles.containsKey(userShortId)) {
            return this.userProfiles.get(userShortId);
        }
        UserProfile up = new UserProfile(userShortId);
        this.userProfiles.put(userShortId, up);
        return up;
    }

    // Get user profile of the theme's owner
    public synchronized UserProfile getUserProfileByThemeName(String themeName) throws Exception {
        if (isUserTheme(themeName)) {
            // Returns null when the catalog has no owner for the name, and then no profile is
            // created.
            String userid = getUserIdByThemeName(themeName);
            if (userid != null) {
                return getUserProfile(userid);
            }
        }
        return null;
    }

    // Get the Id of the owner of a theme
    public static String getUserIdByThemeName(String themeName) throws Exception {
        // Only lowercased, not trimmed, so " usertheme.a" and "usertheme.a" are cached under
        // different keys.
        themeName = themeName.toLowerCase();
        if (isUserTheme(themeName)) {
            String userid;
            synchronized (themeNameOwnerHashmap) {
                userid = themeNameOwnerHashmap.get(themeName);
            }
            // A quote would end the literal in the query, so such names are not looked up
            if (userid == null && themeName.indexOf('\'') < 0) {
                String smql = "select userid from userthemes.catalog command read-id use '" + themeName + "' as id";
                RowList rl =
                        GlobalRessources.getInstance().getDatasourceManager().excuteSMQL2RowList(smql, null, null);
                // The first row's owner wins; only names that are found are cached, so unknown
                // names are queried again on each call.
                if ((rl != null) && (rl.size() > 0)) {
                    userid = rl.row(0).column("userid").toString();
                    synchronized (themeNameOwnerHashmap) {
                        themeNameOwnerHashmap.put(themeName, userid);
                    }
                }
            }
            return userid;
        }
        return null;
    }

    // Get the user profile name
    public static String getUserProfileName(String userShortId) throws Exception {
        // For example, "abc" gives "userprofile_abc"; null or empty ids give null.
        return ((userShortId == null) || userShortId.equals("")) ? null : "userprofile_" + userShortId;
    }

    // Get user id from profile name
    public static String getUserIdByProfileName(String profileName) throws Exception {
        if ((profileName == null) || !profileName.startsWith("user.")) {
            return null;
        } else {
            // "user.abc" splits into "" and "abc", and the second part is returned.
            return profileName.split("user\\.")[1];
        }
    }

    // Checks if the profile is a profile for a user theme
    public static boolean isUserProfileName(String profileName) throws Exception {
        boolean isUserProfileName = (profileName != null) ? profileName.startsWith("user.") : false;
        return isUserProfileName;
    }

    // Drop the cached public themes and theme owners
    public void markForReload() throws Exception {
        this.publicThemes = null;
        if (themeNameOwnerHashmap != null) {
            synchronized (themeNameOwnerHashmap) {
                themeNameOwnerHashmap.clear();
            }
        }
    }

    // Get all public themes
    public RowList getPublicThemes() throws Exception {

        // On the first read the method returns the freshly read list and keeps a copy; later calls
        // return a new copy of the cache each time.
        if ((this.publicThemes == null)
                && GlobalRessources.getInstance().getDatasourceManager().datasourceExist("userthemes.catalog")) {
            long start = System.currentTimeMillis();
            Datasource ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userthemes.catalog");
            RowList themes = (RowList) ds.execute("read-public", null);
            this.publicThemes = (themes == null) ? null : themes.copy().toRowList();
            GlobalRessources.getInstance().updateStat("stat.userthemes.reloadpubliccatalog",
                    (System.currentTimeMillis() - start) / 1000.0);
            return themes;
        } else {
            return (this.publicThemes == null) ? null : this.publicThemes.copy().toRowList();
        }
    }

    // Check if it is a user theme.
    public static boolean isUserTheme(String layername) throws Exception {
        // The test trims and ignores case, so "UserTheme.roads" counts as a user theme.
        return (layername == null) ? false : layername.trim().toLowerCase().startsWith("usertheme.");
    }

    // Change the profile to the profile used by the themes owner
    public static String changeProfileName(CBInfoServerSession ses, String defaultProfileName, String themeName)
            throws Exception {
        if (isUserTheme(themeName)) {
            UserProfileManager upm = GlobalRessources.getInstance().getUserProfileManager();
            // An owner must be found, or the method throws; names without the user-theme prefix
            // keep the default.
            UserProfile userProfile = upm.getUserProfileByThemeName(themeName);
            if (userProfile == null)
                throw new Exception("No user profile for user theme '" + themeName
                        + "'. Does the theme exist?");
            else {
                // Rebuilds the profile if needed, so the returned name refers to a profile the
                // ProfileManager has loaded.
                userProfile.prepareProfile();
                return userProfile.getProfileName();
            }
        } else {
            return defaultProfileName;
        }

    }

    // Change the profile to the profile used by the themes owner
    public static Profile changeProfile(CBInfoServerSession ses, Profile defaultProfile, String themeName)
            throws Exception {
        if (isUserTheme(themeName)) {
            UserProfileManager upm = GlobalRessources.getInstance().getUserProfileManager();
            UserProfile userProfile = upm.getUserProfileByThemeName(themeName);
            if (userProfile == null)
                throw new Exception("No user profile for user theme '" + themeName
                        + "'. Does the theme exist?");
            else {
                // getProfile runs prepareProfile again; the second run rebuilds only if something
                // changed in between.
                userProfile.prepareProfile();
                return userProfile.getProfile();
            }
        } else {
            return defaultProfile;
        }

    }
}
