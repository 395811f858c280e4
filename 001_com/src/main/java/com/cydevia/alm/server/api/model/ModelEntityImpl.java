package com.cydevia.alm.server.api.model;

import com.cydevia.alm.shared.api.model.ModelEntity;

/**
 * Gives model entities identity by reference: two entities are equal exactly when their references
 * are equal, whatever their concrete class, and the hash is the reference's hash, so both methods
 * stay consistent.
 */
public abstract class ModelEntityImpl implements ModelEntity {
	@Override
	public int hashCode() {
		return getReference().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ModelEntity) {
			return getReference().equals(((ModelEntity) obj).getReference());
		}
		return false;
	}
}
