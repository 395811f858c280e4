package com.cydevia.alm.qcentre.util;

import com.cydevia.core.util.exceptions.IUserFriendlyException;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.subterra.base.location.ILocation;

/**
 * exception for when report can't be parsed. 
 *
 */
public class ReportParseException extends ReportsException implements IUserFriendlyException {
	
	/**
	 * A user friendly exception raised when a stored report cannot be parsed.
	 */
	private static final long serialVersionUID = 1L;
	
	public ReportParseException(ILocation path, ILocation reportId, Exception cause) {
		// The localized message takes the group path first and the report id second.
		super(Localization.getString("core.qcentre.message.couldNotParseReportFile", new String[] {path.toString(), reportId.toString()}), cause);
	}

}
