/*
 * Combines several change-tracking components into one that reports a change when any of them
 * does. Components added directly are kept as they are. Providers are asked for their component
 * each time a query runs, so the answer follows whatever component a provider currently returns.
 * With nothing added, both queries return false.
 */
package com.cydevia.alm.shared.rt;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import org.jetbrains.annotations.NotNull;

public class ComponentWithChangesImpl implements CommonComponentWithChanges {

	private StrictList<CommonComponentWithChanges> componentWithChanges = new StrictListImpl<CommonComponentWithChanges>();
	private StrictList<CommonComponentWithChanges.Provider> providers = new StrictListImpl<CommonComponentWithChanges.Provider>();

	/**
	 * The type is IsSerializable, and GWT RPC creates such objects through a no-argument
	 * constructor.
	 */
	@SuppressWarnings("unused")
	private ComponentWithChangesImpl() {
		super();
	}

	public ComponentWithChangesImpl(@NotNull final CommonComponentWithChanges.Provider... providers) {
		super();
		for (final CommonComponentWithChanges.Provider provider : providers) {
			add(provider);
		}
	}

	public ComponentWithChangesImpl(@NotNull final Iterable<? extends CommonComponentWithChanges.Provider> providers) {
		super();
		// Unlike the varargs constructor, this copies the providers in one addAll call rather than
		// through add.
		this.providers.addAll(providers);
	}

	public ComponentWithChangesImpl add(@NotNull final CommonComponentWithChanges componentWithChanges) {
		this.componentWithChanges.add(componentWithChanges);
		return this;
	}

	public ComponentWithChangesImpl add(@NotNull final CommonComponentWithChanges.Provider provider) {
		this.providers.add(provider);
		return this;
	}

	private Iterable<CommonComponentWithChanges> getChildComponentsWithChanges() {
		// Builds a fresh list on every call: direct components first, then one entry per provider
		// in insertion order.
		StrictListImpl<CommonComponentWithChanges> result = new StrictListImpl<CommonComponentWithChanges>(componentWithChanges);
		for (CommonComponentWithChanges.Provider provider : providers) {
			result.add(provider.getComponentWithChanges());
		}
		return result;
	}

	@Override
	public boolean areThereUnsavedChanges() {
		for (CommonComponentWithChanges component : getChildComponentsWithChanges()) {
			// Stops at the first component that reports changes; every provider has already been
			// asked for its component while the list was built.
			if (component.areThereUnsavedChanges()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean areThereChangesForSave() {
		for (CommonComponentWithChanges component : getChildComponentsWithChanges()) {
			if (component.areThereChangesForSave()) {
				return true;
			}
		}
		return false;
	}

}
