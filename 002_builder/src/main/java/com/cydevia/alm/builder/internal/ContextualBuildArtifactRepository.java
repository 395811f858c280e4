/*
 * Keeps one contextual wrapper per build artifact, created on first request and reused afterwards,
 * each holding a string-keyed map of attached values. Lookup and creation run under the map's lock
 * so concurrent callers receive the same wrapper. Dispose clears each wrapper's values, calls
 * forget on its artifact and then empties the repository.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.spi.IContextualBuildArtifact;
import com.cydevia.alm.builder.spi.IContextualBuildArtifactRepository;
import com.cydevia.core.util.IDisposable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ContextualBuildArtifactRepository implements IContextualBuildArtifactRepository {
	
	/**
	 * Keyed by the artifact object itself, so lookups depend on IBuildArtifact equality.
	 */
	private Map contextualMap = Collections.synchronizedMap(new HashMap());

	@SuppressWarnings("unchecked")
	public IContextualBuildArtifact getContextualBuildArtifact(IBuildArtifact artifact) {
		// Holding the map's lock makes the get-then-put a single step; the synchronized wrapper
		// alone only guards individual calls.
		synchronized (this.contextualMap) {
			IContextualBuildArtifact ctxArtifact = (IContextualBuildArtifact) this.contextualMap.get(artifact);
			if (ctxArtifact == null) {
				ctxArtifact = new ContextualBuildArtifact(artifact);
				this.contextualMap.put(artifact, ctxArtifact);
			}
			return ctxArtifact;
		}
	}

	@Override
	public void dispose() {
		synchronized (this.contextualMap) {
			// Iterating a synchronizedMap view requires holding its lock, which the enclosing
			// block provides.
			for (Iterator iterator = this.contextualMap.values().iterator(); iterator.hasNext();) {
				ContextualBuildArtifact ctxArtifact = (ContextualBuildArtifact) iterator.next();
				ctxArtifact.dispose();
			}
			this.contextualMap.clear();
		}
	}

	private static final class ContextualBuildArtifact implements IContextualBuildArtifact, IDisposable {
		private final IBuildArtifact artifact;

		public ContextualBuildArtifact(IBuildArtifact artifact) {
			this.artifact = artifact;
		}

		/**
		 * Keys must be non-null, as both accessors check; values may be null.
		 */
		private final Map values = Collections.synchronizedMap(new HashMap());

		@SuppressWarnings("unchecked")
		@Override
		public void addAttachedValue(String key, Object value) {
			if (key == null) {
				throw new IllegalArgumentException("key is null");
			}
			values.put(key, value);
		}

		@Override
		public Object getAttachedValue(String key) {
			if (key == null) {
				throw new IllegalArgumentException("key is null");
			}
			return values.get(key);
		}

		@Override
		public IBuildArtifact getBuildArtifact() {
			return artifact;
		}

		@Override
		public void dispose() {
			this.values.clear();
			// Exceptions from forget are swallowed so that dispose continues with the remaining
			// wrappers.
			try {
				this.artifact.forget();
			}
			catch (Exception e) {
				// ignored
			}
		}
	}
}
