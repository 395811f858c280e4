package com.cydevia.alm.shared.util;

import java.util.Date;

/**
 * Lock held by a user on an object being edited.
 */
public class CydeviaLock implements ICydeviaLock {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String userName;
	private Date timestamp;
	private String objectId;
	private boolean stealable;
	/**
	 * Not set by the constructor, so it stays null until setTimeDifference is called. It has no
	 * effect on equals or hashCode.
	 */
	private String timeDifference;

	@SuppressWarnings("unused")
	private CydeviaLock() {
	}

	/**
	 * @param stealable whether another user may take the lock over
	 */
	public CydeviaLock(String userId, String userName, Date timestamp, String objectId, boolean stealable) {
		this.userId = userId;
		this.userName = userName;
		this.timestamp = timestamp;
		this.objectId = objectId;
		this.stealable = stealable;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public Date getTimestamp() {
		return timestamp;
	}

	@Override
	public String getTimeDifference() {
		return timeDifference;
	}

	@Override
	public void setTimeDifference(String timeDiff) {
		this.timeDifference = timeDiff;
	}

	@Override
	public String getObjectId() {
		return objectId;
	}

	@Override
	public boolean isStealable() {
		return stealable;
	}

	/** The same lock: taken on the same object by the same user at the same time (a copy the client sends back included). */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CydeviaLock)) {
			return false;
		}
		CydeviaLock other = (CydeviaLock) obj;
		// stealable, userName and timeDifference are ignored here. Timestamps must match to the
		// millisecond.
		return same(objectId, other.objectId) && same(userId, other.userId) && same(timestamp, other.timestamp);
	}

	@Override
	public int hashCode() {
		// Only objectId is hashed, which is one of the fields equals compares, so equal locks
		// always hash alike. Locks held by different users on one object share a hash but stay
		// unequal.
		return objectId == null ? 0 : objectId.hashCode();
	}

	private static boolean same(Object a, Object b) {
		// Two null values count as the same.
		return a == null ? b == null : a.equals(b);
	}
}
