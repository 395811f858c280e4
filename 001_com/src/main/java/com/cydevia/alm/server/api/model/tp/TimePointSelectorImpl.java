/*
 * Base for single-use time point selectors. Callers first set the scope (global by default), the
 * traverseUp flag and, through the base class, a revision; then one terminal call (id, path or
 * oldApiObject) builds a TimePointReference and passes it to the subclass's reference method.
 * After that terminal call the selector is marked finished.
 */
package com.cydevia.alm.server.api.model.tp;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.ModelObjectSelectorImpl;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.tp.TimePointReference;
import com.cydevia.alm.shared.api.model.tp.TimePointSelector;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TimePointSelectorImpl<T>
		extends
		ModelObjectSelectorImpl<T, TimePointSelector<T>, TimePointReference>
		implements TimePointSelector<T> {
	/**
	 * Protected so subclass lookups can pass it to the time point manager.
	 */
	protected boolean traverseUp;
	@NotNull
	private Scope scope = new ScopeFactoryImpl().global();

	@NotNull
	@Override
	public final TimePointSelector<T> traverseUp(boolean traverseUp) {
		this.traverseUp = traverseUp;
		return this;
	}

	@NotNull
	@Override
	public final TimePointSelector<T> project(@Nullable String projectId) {
		scope = new ScopeFactoryImpl().project(projectId);
		return this;
	}

	@NotNull
	@Override
	public final TimePointSelector<T> global() {
		scope = new ScopeFactoryImpl().global();
		return this;
	}

	@NotNull
	@Override
	public final TimePointSelector<T> scope(@NotNull Scope scope) {
		this.scope = scope;
		return this;
	}

	@NotNull
	@Override
	public final T path(@NotNull String path) {
		TimePointReference ref = TimePointReference.fromPath(path);
		// The scope parsed from the path replaces any scope set earlier on this selector.
		return scope(ref.scope()).id(ObjectUtils.notNull(ref.id()));
	}

	@NotNull
	@Override
	public final T id(@NotNull String id) {
		// checkFinished runs before finished is set, so a second terminal call on the same
		// selector goes through a check that the first call has already triggered.
		checkFinished();
		if (id == null) {
			throw new IllegalArgumentException("'id' is null");
		}
		finished = true;
		// Carries the selected revision as the requested one and leaves the actual revision null.
		return reference(new TimePointReference(scope, id,
				revision, null));
	}

	@NotNull
	@Override
	@GwtIncompatible
	public final T oldApiObject(@NotNull IPObject object) {
		ITimePoint tp = (ITimePoint) object;
		scope = ProxyTimePoint.getScope(tp);
		// Copies scope, revision and id from the old-API object, so the resolved proxy refers to
		// that exact revision.
		return revision(tp.getRevision()).id(tp.getId());
	}
}
