/*
 * Answers read, modify and delete permission checks by asking the wrapped old API object's own
 * can() result, adding no rules of its own.
 */
package com.cydevia.alm.server.api.model;

import com.cydevia.alm.shared.api.model.ModelObjectPermissions;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public class ProxyModelObjectPermissions<T extends IPObject> implements ModelObjectPermissions {
	@NotNull
	protected final T object;
	
	public ProxyModelObjectPermissions(@NotNull T object_) {
		this.object = object_;
	}
	
	@Override
	public final boolean read() {
		return object.can().read();
	}
	
	@Override
	public final boolean modify() {
		return object.can().modify();
	}
	
	@Override
	public final boolean delete() {
		return object.can().delete();
	}
}
