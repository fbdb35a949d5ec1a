/*
 * Base for chart output builders that leaves build to subclasses and supplies a lookup from a
 * partner ID to its display name.
 */
package com.zallador.app.tn.charting.query.common;

import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.data.IData;

public abstract class AbstractChartOutputBuilder implements IChartOutputBuilder {
	
	abstract public IData build(BuildInputs inputs) throws Exception;

	public String getPartnerName(String partnerID){
		try{
			if (null == partnerID) 
			{
				return null;
			}
			// The profile summary is tried first and the full profile only when it is missing; a
			// null ID, no profile or any error gives null.
			ProfileSummary summ = ProfileStore.getProfileSummary(partnerID);
			if(null != summ)
			{
				return summ.getDisplayName();
			}
			Profile profile = ProfileStore.getProfile(partnerID);
			if(null == profile)
			{
				return  null;
			}
			return profile.getDisplayName();
		}catch(Throwable t){
			// ignore and return null
		}
		return null;
	}
}
