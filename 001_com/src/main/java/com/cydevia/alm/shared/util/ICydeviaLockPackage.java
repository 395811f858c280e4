/*
 * Pairs a lock with an int message id; three int constants give named id values.
 */
package com.cydevia.alm.shared.util;

import com.google.gwt.user.client.rpc.IsSerializable;

public interface ICydeviaLockPackage extends IsSerializable {
	public static int LOCK_OK = 1;
	public static int LOCK_NOT_LATEST_REVISION = 2;	
	public static int LOCK_OBJECT_LOCKED = 3;
		
	
	ICydeviaLock getLock();
	int getMessageId();	
}
