/*
 * Keeps a set of work item references and tells registered listeners after each add or remove,
 * passing the argument collection with a flag that is true for add and false for remove. Listeners
 * get the whole collection passed in, not only the entries that actually changed, so duplicates
 * and absent items are reported as well. reset clears the set without notifying anyone.
 */
package com.cydevia.alm.shared.dle.sidebar;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class DeletedWorkItems {
    /**
     * A HashSet, so references equal to one another are stored once.
     */
    private HashSet<WorkItemReference> references = new HashSet<WorkItemReference>();
    private StrictList<Listener> listeners = new StrictListImpl<Listener>();

    public void add(@NotNull final Collection<WorkItemReference> references) {
        this.references.addAll(references);
        for (Listener listener : listeners) {
            listener.changed(references, true);
        }
    }

    public void remove(@NotNull final Collection<WorkItemReference> references) {
        this.references.removeAll(references);
        for (Listener listener : listeners) {
            listener.changed(references, false);
        }
    }

    public void addListener(@NotNull final Listener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(@NotNull final Listener listener) {
        this.listeners.remove(listener);
    }

    public interface Listener {
        void changed(@NotNull final Collection<WorkItemReference> references, boolean set);
    }

    @NotNull
    public StrictList<WorkItemReference> getReferences() {
        // Builds a new list from the set on each call; the order follows HashSet iteration and is
        // not defined.
        return new StrictListImpl<WorkItemReference>(references);
    }

    @NotNull
    public Set<String> getIds() {
        // Collected into a set, so two references with the same id give a single entry.
        Set<String> ids = new HashSet<String>();
        for (WorkItemReference reference : references) {
            ids.add(reference.id());
        }
        return ids;
    }

    /**
     * Listeners are not told about a reset.
     */
    public void reset() {
        references.clear();
    }
}
