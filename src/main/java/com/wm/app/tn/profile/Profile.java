package com.wm.app.tn.profile;

/**
 * A partner profile.
 */
public class Profile extends ProfileSummary {

    /**
     * Holds nothing beyond the summary's display name.
     */
    public Profile(String displayName) {
        super(displayName);
    }
}
