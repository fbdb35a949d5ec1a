package com.wm.app.tn.db;

import com.wm.util.tspace.Reservation;

/**
 * Storage of business documents.
 */
public class BizDocStore {

    /**
     * @see BDTypeOperations#retrieveContentPartFromDB(String, String)
     */
    public static Reservation retrieveContentPartFromDB(String internalId, String partName) throws Exception {
        // Only forwards, so lookup and failures are those of BDTypeOperations.
        return BDTypeOperations.retrieveContentPartFromDB(internalId, partName);
    }
}
