/*
 * Builds an object selector parameter by filling the ObjectSelectorParameterImpl held in the
 * inherited result, including its picker configuration (scope, default query, sort, columns). The
 * setters for the prototype, the allowed prototypes and selectTemplates keep two rules. The
 * selected prototype is always in the allowed set, and while selectTemplates is on, both the
 * allowed set and the selection are limited to TestRun and Plan. checkWithTemplate enforces the
 * second rule after each such change and throws IllegalArgumentException on a breach.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.object;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.PrototypeSelector;
import com.cydevia.alm.shared.api.model.internal.PrototypeSelectorImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ObjectSelectorParameterBuilder extends
        ParameterImplBase.Builder<ObjectSelectorParameterImpl, ObjectSelectorParameter, ObjectSelectorParameter.Builder>
        implements ObjectSelectorParameter.Builder {

    /**
     * Creates a fresh parameter with the label and stores the scope in its picker configuration.
     */
    public ObjectSelectorParameterBuilder(@NotNull String label, @NotNull Scope scope) {
        super(new ObjectSelectorParameterImpl(label));
        result.pickerConfiguration.scope = scope;
    }

    /**
     * Wraps an existing parameter instead of creating one, leaving its scope as it is.
     */
    ObjectSelectorParameterBuilder(@NotNull ObjectSelectorParameterImpl parameter) {
        super(parameter);
    }

    @Override
    @NotNull
    public PrototypeSelector<ObjectSelectorParameter.Builder> prototype() {
        // Returns the outer builder, not the selector, so that calls can keep chaining.
        return new PrototypeSelectorImpl<ObjectSelectorParameter.Builder>() {

            @Override
            @NotNull
            public ObjectSelectorParameter.Builder byEnum(@NotNull PrototypeEnum value) {
                // Adding the chosen prototype to the allowed set keeps the selection inside it
                // without narrowing the set.
                result.prototype = value;
                if (!result.allowedPrototypes.contains(result.prototype)) {
                	result.allowedPrototypes.add(result.prototype);
                }
                checkWithTemplate();
                return ObjectSelectorParameterBuilder.this;
            }
        };
    }

	/**
	 * Replaces the allowed set as a whole, and duplicates collapse. If the current selection falls
	 * outside the new set, the selection becomes whichever element the set's iterator yields
	 * first, which need not be firstAllowed.
	 */
	@Override
	@NotNull
	public ObjectSelectorParameterBuilder allowedPrototypes(
			@NotNull PrototypeEnum firstAllowed,
			@Nullable PrototypeEnum... otherAllowed) {
		result.allowedPrototypes = new StrictHashSet<PrototypeEnum>(EnumSet.of(
				firstAllowed, otherAllowed));
		checkAllowedContainsSelected();
		return this;
	}

    /**
     * Both callers pass a non-empty set, one by requiring a first element and the other by
     * rejecting an empty iterable, so next() cannot run out.
     */
    private void checkAllowedContainsSelected() {
        if (!result.allowedPrototypes.contains(result.prototype)) {
            result.prototype = result.allowedPrototypes.iterator().next();
        }
        checkWithTemplate();
    }

	@Override
	@NotNull
	public ObjectSelectorParameter.Builder allowedPrototypes(
			@NotNull Iterable<String> allowedPrototypes) {
		// Rejecting empty input here, before anything is assigned, leaves the previous allowed set
		// untouched.
		if (!allowedPrototypes.iterator().hasNext()) {
			throw new IllegalArgumentException("No allowed prototype specified");
		}
		result.allowedPrototypes = new StrictHashSet<PrototypeEnum>();
		for (String allowedPrototype : allowedPrototypes) {
			// Names must match PrototypeEnum constants exactly; an unknown name makes valueOf
			// throw IllegalArgumentException partway through, after the set has already been
			// replaced.
			result.allowedPrototypes.add(PrototypeEnum.valueOf(allowedPrototype));
		}
		checkAllowedContainsSelected();
		return this;
	}

    @Override
    @NotNull
    public ObjectSelectorParameterBuilder allowedObjectsQuery(@Nullable String query) {
        result.allowedObjectsQuery = StringUtils.getNullOrNotEmptyTrimmed(query);
        return this;
    }

    @Override
    @NotNull
    public ObjectSelectorParameterBuilder objectPath(@Nullable String objectPath) {
        result.path = StringUtils.getNullOrNotEmptyTrimmed(objectPath);
        return this;
    }

    @Override
    @NotNull
    public ObjectSelectorParameterBuilder current() {
        result.path = "@current";
        return this;
    }

    @Override
    @NotNull
    public ObjectSelectorParameterBuilder defaultQuery(@Nullable String query) {
        // Stored exactly as given, unlike allowedObjectsQuery, which is normalized.
        result.pickerConfiguration.defaultQuery = query;
        return this;
    }

    @Override
    @NotNull
    public ObjectSelectorParameterBuilder defaultSort(@Nullable String sort) {
        result.pickerConfiguration.defaultSort = sort;
        return this;
    }

    @Override
    @NotNull
    public ObjectSelectorParameterBuilder defaultColumns(@NotNull Iterable<String> columns) {
        // Copies the columns once, so empty input is rejected, and any previous columns are
        // replaced by an array sized exactly to the list.
        StrictListImpl<String> list = new StrictListImpl<String>(columns);
        if (list.isEmpty()) {
            throw new IllegalArgumentException("No column specified");
        }
        result.pickerConfiguration.columns =
                list.toArray(new String[list.size()]);
        return this;
    }

    @Override
    @NotNull
    public ObjectSelectorParameter.Builder addCurrentScopeToDefaultQuery(boolean value) {
        result.pickerConfiguration.addCurrentScopeToDefaultQuery = value;
        return this;
    }

    @Override
    @NotNull
    public ObjectSelectorParameter.Builder selectTemplates(boolean selectTemplates) {
        // Turning this on validates the current prototypes at once, so restrict them to TestRun
        // and Plan before enabling it; turning it off never throws.
        result.selectTemplates = selectTemplates;
        checkWithTemplate();
        return this;
    }

    private void checkWithTemplate() {
        if (result.selectTemplates) {
            // Removes TestRun and Plan from a copy of the allowed set, leaving result's own set
            // unchanged. For example, {TestRun, WorkItem} leaves {WorkItem}, which throws;
            // {TestRun, Plan} with Plan selected passes.
            StrictHashSet<PrototypeEnum> appropriate = new StrictHashSet<PrototypeEnum>(
                    new PrototypeEnum[] { PrototypeEnum.TestRun, PrototypeEnum.Plan });
            StrictHashSet<PrototypeEnum> allowed = new StrictHashSet<PrototypeEnum>(
                    result.allowedPrototypes);
            allowed.removeAll(appropriate);
            if (!allowed.isEmpty() || !appropriate.contains(result.prototype)) {
                throw new IllegalArgumentException(
                        "SelectsTemplates is available just for Test Runs and Plans.");
            }
        }
    }

}
