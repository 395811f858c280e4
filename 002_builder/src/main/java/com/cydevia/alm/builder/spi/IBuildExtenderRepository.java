/*
 * Declares a registry of build extenders selected by sets of hooks, and defines Hook, a fixed set
 * of five named singleton constants. Hook acts as a serializable enumeration: fromString matches
 * names case-insensitively, and readResolve replaces a deserialized copy with the matching
 * constant.
 */
package com.cydevia.alm.builder.spi;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

public interface IBuildExtenderRepository {

	List getExtenders(Set hooks);

	void registerExtender(IBuildExtender extender, Set hooks);

	void unregisterExtender(IBuildExtender extender);

	public final static class Hook implements Serializable {

		private static final long serialVersionUID = 0x1;

		public static final Hook HOOK_CREATED = new Hook("CREATED");
		public static final Hook HOOK_STARTED = new Hook("STARTED");
		public static final Hook HOOK_FINISHED = new Hook("FINISHED");
		public static final Hook HOOK_BUILD = new Hook("BUILD");
		public static final Hook HOOK_CALCULATION = new Hook("CALCULATION");

		private final String name;

		private Hook(String name) {
			if (name == null) {
				throw new IllegalArgumentException("name is null");
			}
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return name;
		}

		/**
		 * Without this, deserialization would create a new Hook distinct from the constants, and
		 * identity-based equals would fail; an unknown name becomes InvalidObjectException.
		 */
		private Object readResolve() throws ObjectStreamException {
			try {
				return fromString(name);
			} catch (IllegalArgumentException e) {
				throw new InvalidObjectException("Unknown Hook enumeration value: " + name);
			}
		}

		/**
		 * A null argument matches nothing and throws IllegalArgumentException because
		 * equalsIgnoreCase returns false for null; e.g. "build" returns HOOK_BUILD.
		 */
		public static Hook fromString(String s) {
			if (HOOK_CREATED.name.equalsIgnoreCase(s)) {
				return HOOK_CREATED;
			}
			if (HOOK_STARTED.name.equalsIgnoreCase(s)) {
				return HOOK_STARTED;
			}
			if (HOOK_FINISHED.name.equalsIgnoreCase(s)) {
				return HOOK_FINISHED;
			}
			if (HOOK_BUILD.name.equalsIgnoreCase(s)) {
				return HOOK_BUILD;
			}
			if (HOOK_CALCULATION.name.equalsIgnoreCase(s)) {
				return HOOK_CALCULATION;
			}
			throw new IllegalArgumentException("Unknown hook " + s);
		}

	}

}
