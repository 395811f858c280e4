/*
 * Wraps an old-API time point so it can be read and updated through the newer model interface,
 * bound to one read-only transaction. Field access goes through a single ProxyTimePointFields
 * built in the constructor over the same transaction. Most public methods first check that the
 * transaction is not finished. References combine a scope derived from the object's context name
 * with its id. Equality and hashing delegate to the wrapped object.
 */
package com.cydevia.alm.server.api.model.tp;

import com.cydevia.alm.server.api.model.PObjectRevisionHandler;
import com.cydevia.alm.server.api.model.ProxyModelObject;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.tp.TimePoint;
import com.cydevia.alm.shared.api.model.tp.TimePointReference;
import com.cydevia.alm.shared.api.model.tp.TimePointRenderer;
import com.cydevia.alm.shared.api.model.tp.UpdatableTimePoint;
import com.cydevia.alm.shared.api.model.tp.UpdatableTimePointFields;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.model.ITimePoint;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyTimePoint extends
		ProxyModelObject<TimePoint, TimePointReference, ITimePoint>
		implements UpdatableTimePoint {

	@NotNull
	private final ProxyTimePointFields fields;

	public ProxyTimePoint(@NotNull ITimePoint object,
			@NotNull InternalReadOnlyTransaction transaction) {
		super(object, transaction);
		// Built after super so the holder can take this proxy and the shared transaction; every
		// field accessor later reads and writes through it.
		this.fields = new ProxyTimePointFields(this, transaction);
	}

	@Override
	@NotNull
	protected TimePoint createModelObject(@NotNull ITimePoint object) {
		return new ProxyTimePoint(object, transaction);
	}

	@Override
	@NotNull
	protected TimePointReference getReferenceImpl() {
		PObjectRevisionHandler revisionHandler = new PObjectRevisionHandler(
				object, transaction.context());
		// Pins the reference to the requested and actual revisions known to the revision handler.
		return new TimePointReference(getScope(object), object.getId(),
				revisionHandler.getRequestedRevision(),
				revisionHandler.getActualRevision());
	}

	@NotNull
	@Override
	public TimePointReference getReferenceToCurrent() {
		transaction.checkNotFinished();
		// Passes null revisions, so the reference points at the current state rather than the
		// revision this proxy was loaded at.
		return new TimePointReference(getScope(object),
				object.getId(), null, null);
	}

	@NotNull
	static Scope getScope(@NotNull ITimePoint object) {
		String contextName = object.getContextId().getContextName();
		ScopeFactoryImpl s = new ScopeFactoryImpl();
		// A null context name maps to the global scope.
		if (contextName == null) {
			return s.global();
		}
		if (contextName.startsWith("--")) {
			// Every "--" becomes "/", so a context name of "--a--b" gives the path "/a/b"; any
			// other name is taken as a project id.
			return s.fromPath(contextName.replace("--", "/"));
		}
		return s.project(contextName);
	}

	@NotNull
	@Override
	public UpdatableTimePoint getUpdatable(@NotNull WriteTransaction transaction) {
		this.transaction.checkNotFinished();
		// The same proxy serves as its own updatable view.
		return this;
	}

	@NotNull
	@Override
	public UpdatableTimePointFields fields() {
		transaction.checkNotFinished();
		return fields;
	}

	@Override
	public void save() {
		transaction.checkNotFinished();
		// Persists whatever was changed through the field accessors on the wrapped object.
		object.save();
	}

	@Override
	public int hashCode() {
		return object.hashCode();
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (!(obj instanceof ProxyTimePoint)) {
			return false;
		}
		// Consistent with hashCode: two proxies are equal when their wrapped objects are,
		// regardless of transaction.
		return object.equals(((ProxyTimePoint) obj).object);
	}

	@Override
	public String toString() {
		return "TimePoint: " + getReferenceToCurrent().toPath();
	}

	@Override
	@NotNull
	public String label() {
		transaction.checkNotFinished();

		String name = fields().name().getIfCan();
		// A name that is empty after trimming, such as "  ", falls back to the id.
		if (!StringUtils.isEmptyTrimmed(name)) {
			return name;
		}
		return getReferenceToCurrent().id();
	}

	@Override
	@NotNull
	public TimePointRenderer render() {
		transaction.checkNotFinished();
		return new TimePointRendererImpl(transaction.context(), this);
	}
}
