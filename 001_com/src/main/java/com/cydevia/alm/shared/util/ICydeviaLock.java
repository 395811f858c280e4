/*
 * Serializable description of a lock on an object, giving the holding user, when it was taken, and
 * whether it can be stolen.
 */
package com.cydevia.alm.shared.util;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.Date;

public interface ICydeviaLock extends IsSerializable, Serializable {

	String getUserId();

	String getUserName();

	Date getTimestamp();

	
	String getTimeDifference();

	String getObjectId();
	
	
	boolean isStealable();
	
	void setTimeDifference(String timeDiff);
	
}
