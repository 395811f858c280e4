// Stand-in for the host's helpers around repositories' changes: the kind of change a changed location underwent.
package com.cydevia.platform.repository.external;

import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.subterra.base.location.ILocation;

public final class ExternalRepositoryUtils {

    /** A kind of change: the id names its icon, the label is its tooltip. */
    public static final class Action {

        public static final Action ADDED = new Action("added", "Added");

        public static final Action MODIFIED = new Action("modified", "Modified");

        public static final Action DELETED = new Action("deleted", "Deleted");

        public static final Action MOVED = new Action("moved", "Moved");

        public final String id;

        public final String label;

        private Action(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    private ExternalRepositoryUtils() {
    }

    /**
     * The kind of the change: added where nothing was before it, deleted where nothing is after it, moved where it
     * leads to another path, else modified; null where the record names no location at all.
     */
    public static Action getAction(ILocationChangeMetaData change) {
        ILocation from = change.getChangeLocationFrom();
        ILocation to = change.getChangeLocationTo();
        if (from == null) {
            return to == null ? null : Action.ADDED;
        }
        if (to == null) {
            return Action.DELETED;
        }
        return from.getLocationPath().equals(to.getLocationPath()) ? Action.MODIFIED : Action.MOVED;
    }
}
