/*
 * Reports whether a component has unsaved changes or changes ready to save; NONE is a constant
 * that reports neither, and a Provider yields a component when asked.
 */
package com.cydevia.alm.shared.rt;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public interface CommonComponentWithChanges extends IsSerializable, Serializable {

	static final CommonComponentWithChanges NONE = new CommonComponentWithChanges() {

		@Override
		public boolean areThereUnsavedChanges() {
			return false;
		}

		@Override
		public boolean areThereChangesForSave() {
			return false;
		}

	};

	boolean areThereUnsavedChanges();

	boolean areThereChangesForSave();

	static interface Provider extends IsSerializable, Serializable {

		@NotNull
		CommonComponentWithChanges getComponentWithChanges();

	}

}
