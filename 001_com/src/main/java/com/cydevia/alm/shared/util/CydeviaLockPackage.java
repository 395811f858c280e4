package com.cydevia.alm.shared.util;

/**
 * Answer to a lock request: the lock, if any, and one of the LOCK_* message ids.
 */
public class CydeviaLockPackage implements ICydeviaLockPackage {

	/**
	 * May be null when the answer carries only a message id.
	 */
	private ICydeviaLock lock;
	private int messageId;

	@SuppressWarnings("unused")
	private CydeviaLockPackage() {
	}

	public CydeviaLockPackage(ICydeviaLock lock, int messageId) {
		this.lock = lock;
		this.messageId = messageId;
	}

	@Override
	public ICydeviaLock getLock() {
		return lock;
	}

	@Override
	public int getMessageId() {
		return messageId;
	}
}
