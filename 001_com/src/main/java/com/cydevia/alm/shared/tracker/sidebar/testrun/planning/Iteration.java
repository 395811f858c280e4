/*
 * Holds one iteration's list of parameters plus status flags that say whether it is stored,
 * removed, executed or partly executed. A persisted index of -1 means the iteration is not stored
 * yet; setPersistedIndex gives it a non-negative index, and getPersistedIndex and setRemoved both
 * require that first. isModified treats new or removed iterations as changed and otherwise asks
 * each parameter. addParameters brings the list up to a given set of names by appending empty
 * parameters for names it lacks.
 */
package com.cydevia.alm.shared.tracker.sidebar.testrun.planning;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.portal.shared.testparameters.JSTestParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Iteration implements IsSerializable, Serializable {

    private List<JSTestParameter> parameters;
    /**
     * -1 is the "not persisted" value; setPersistedIndex refuses negatives, so once an index is
     * set the iteration cannot go back to unpersisted.
     */
    private int persistedIndex = -1;
    private boolean partiallyExecuted;
    private boolean removed;
    private boolean removeDisabled;
    private boolean executed;

    public Iteration() {
        // A mutable ArrayList is used so that addParameters can append to it later.
        this(new ArrayList<JSTestParameter>());
    }

    public Iteration(@NotNull List<JSTestParameter> parameters) {
        // The list is kept as given, not copied, so getParameters and addParameters work on the
        // caller's own list.
        this.parameters = parameters;
    }

    @NotNull
    public List<JSTestParameter> getParameters() {
        return parameters;
    }

    @Nullable
    public JSTestParameter getParameter(@NotNull String name) {
        // Linear scan in which the first parameter with a matching name wins; parameters whose
        // name is null never match.
        for (JSTestParameter parameter : parameters) {
            if (name.equals(parameter.getName())) {
                return parameter;
            }
        }
        return null;
    }

    @NotNull
    public Iteration setPersistedIndex(int persistedIndex) {
        if (persistedIndex < 0) {
            throw new IllegalArgumentException("persistedIndex is negative");
        }
        this.persistedIndex = persistedIndex;
        return this;
    }

    public int getPersistedIndex() {
        // Throws IllegalStateException for an iteration that has no index yet.
        checkPersisted();
        return persistedIndex;
    }

    public boolean isPersisted() {
        return persistedIndex >= 0;
    }

    public boolean isPartiallyExecuted() {
        return partiallyExecuted;
    }

    @NotNull
    public Iteration setPartiallyExecuted(boolean partiallyExecuted) {
        this.partiallyExecuted = partiallyExecuted;
        return this;
    }

    public boolean isRemoved() {
        return removed;
    }

    @NotNull
    public Iteration setRemoved() {
        // Only a persisted iteration can be flagged removed; calling this on a new one throws
        // IllegalStateException.
        checkPersisted();
        removed = true;
        return this;
    }

    public boolean isModified() {
        // A removed or unpersisted iteration counts as modified without looking at its parameters;
        // otherwise one modified parameter is enough.
        if (removed || !isPersisted())
            return true;
        for (JSTestParameter parameter : parameters) {
            if (parameter.isModified())
                return true;
        }
        return false;
    }

    protected void checkPersisted() {
        if (!isPersisted()) {
            throw new IllegalStateException("this method can be called only on a persisted iteration");
        }
    }

    public void setRemoveDisabled(boolean removeDisabled) {
        this.removeDisabled = removeDisabled;
    }

    public boolean isRemoveDisabled() {
        return removeDisabled;
    }

    public void setExecuted(boolean executed) {
        this.executed = executed;
    }

    public boolean isExecuted() {
        return executed;
    }

    @NotNull
    public ImmutableStrictList<String> getParameterNames() {
        StrictList<String> names = new StrictListImpl<String>();
        for (JSTestParameter parameter : parameters) {
            String name = parameter.getName();
            // Parameters with a null name are skipped; duplicate names are kept in order.
            if (name != null) {
                names.add(name);
            }
        }
        return names.toImmutable();
    }

    public void addParameters(ReadOnlyStrictList<String> parameterNames) {
        // The current names are read once before the loop. For example, with current [a] and input
        // [a, b], only b is appended, with a null value.
        ImmutableStrictList<String> currentNames = getParameterNames();
        for (String name : parameterNames) {
            if (!currentNames.contains(name)) {
                parameters.add(new JSTestParameter(name, null));
            }
        }
    }

}
