package com.wm.app.tn.profile;

/**
 * What lists of partners show of a profile.
 */
public class ProfileSummary {

    private final String displayName;

    /**
     * The display name is stored as given, null included.
     */
    public ProfileSummary(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
