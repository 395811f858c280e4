/*
 * Serializable settings that scope a bubble query: the prototype, an optional control key and a
 * navigation scope. A new context targets the WorkItem prototype with a project-group scope rooted
 * at "/". myClone and equals both work over these three fields, so a clone compares equal to its
 * source.
 */
package com.cydevia.alm.shared.tracker.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.shared.navigation.IScope;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BubbleQueryContext implements IsSerializable, Serializable {

	private String prototype = "WorkItem";
	@Nullable
	private String controlKey;
	@NotNull
	private IScope scope = new ProjectGroupScope("/");

	/**
	 * True only for the exact default prototype string; any other value, including one that
	 * differs only in case, gives false.
	 */
	public boolean isWorkItemPrototype() {
		return "WorkItem".equals(prototype);
	}

	@NotNull
	public String getPrototype() {
		return prototype;
	}

	public void setPrototype(@NotNull String prototype) {
		this.prototype = prototype;
	}

	@Nullable
	public String getControlKey() {
		return controlKey;
	}

	public void setControlKey(@Nullable String controlKey) {
		this.controlKey = controlKey;
	}

	

	@NotNull
	public IScope getScope() {
		return scope;
	}
	
	/**
	 * Returns this so that calls can be chained, unlike setPrototype and setControlKey.
	 */
	@NotNull 
	public BubbleQueryContext setScope(@NotNull IScope scope) {
		this.scope = scope;
		return this;
	}

	@NotNull
	public BubbleQueryContext myClone() {
		// The clone shares the same scope object rather than copying it.
		final BubbleQueryContext result = new BubbleQueryContext();
		result.controlKey = controlKey;
		result.prototype = prototype;
		result.scope = scope;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(!(obj instanceof BubbleQueryContext)) {
			return false;
		}
		final BubbleQueryContext other = (BubbleQueryContext) obj;
		if(ObjectUtils.areEqual(prototype, other.prototype) && ObjectUtils.areEqual(controlKey, other.controlKey) && ObjectUtils.areEqual(scope, other.scope)) {
			return true;
		}
		return false;
	}
}
