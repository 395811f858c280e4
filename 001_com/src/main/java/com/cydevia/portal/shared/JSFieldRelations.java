/*
 * Keeps a list of field-to-field relations and answers which relations start from or end at a
 * given field. Before the first such query it removes relations that would close a cycle, walking
 * from each relation to the relations that start at its target field. The check runs only once, so
 * relations added after the first query are not checked for cycles.
 */
package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @eclipseNotAccessibleDefault
 * @eclipseNotAccessibleThis
 */
public class JSFieldRelations implements IsSerializable { 
    
    @NotNull private ArrayList<JSFieldRelation> relations = new ArrayList<JSFieldRelation>();
    /**
     * Set at the start of the check, before any recursion; the walk itself calls
     * getRelationsForField, which would otherwise start the check again without end.
     */
    boolean cyclesChecked = false;
    
    public JSFieldRelations() {}
    
    public void addRelation(@NotNull JSFieldRelation relation) {
        relations.add(relation);
    }
    
    @NotNull
    public ArrayList<JSFieldRelation> getRelationsForField(@Nullable final String fieldId) {
        detectAndRemoveCycles();
        final ArrayList<JSFieldRelation> result = new ArrayList<JSFieldRelation>();
        for (JSFieldRelation relation : relations) {
            // A null fieldId matches nothing, since String.equals(null) is false.
            if (relation.getFromField().equals(fieldId)) {
                result.add(relation);
            }
        }
        return result;
    }
    
    @NotNull
    public ArrayList<JSFieldRelation> getRelationsForRelatedField(@Nullable final String fieldId) {
        detectAndRemoveCycles();
        final ArrayList<JSFieldRelation> result = new ArrayList<JSFieldRelation>();
        for (JSFieldRelation relation : relations) {
            if (relation.getToField().equals(fieldId)) {
                result.add(relation);
            }
        }
        return result;
    }
    
    private void detectAndRemoveCycles() {
        if (cyclesChecked) {
            return;
        }
        cyclesChecked = true;
        final List<List<JSFieldRelation>> paths = new ArrayList<List<JSFieldRelation>>();
        final Set<JSFieldRelation> toRemove = new HashSet<JSFieldRelation>();
        final List<JSFieldRelation> visited = new ArrayList<JSFieldRelation>();
        for (final JSFieldRelation relation : relations) {
            if (!visited.contains(relation)) {
                final List<JSFieldRelation> path = new ArrayList<JSFieldRelation>();
                paths.add(path);
                detectCycleForMapping(relation, path, paths, toRemove, visited);
            }
        }
        // Removal waits until the walk is over, so the relations list is not changed while it is
        // being iterated.
        for (final JSFieldRelation relation : toRemove) {
            relations.remove(relation);
        }
    }

    private void detectCycleForMapping(@NotNull final JSFieldRelation relation, @NotNull final List<JSFieldRelation> path, @NotNull final List<List<JSFieldRelation>> paths, @NotNull final Set<JSFieldRelation> toRemove, @NotNull final List<JSFieldRelation> visited) {
        visited.add(relation);
        // Meeting a relation already on the current path means a cycle, and the last relation on
        // the path, the one that led back, is dropped: for x→y and y→x, starting at x→y the path
        // becomes [x→y, y→x], x→y is met again, and y→x is removed.
        if (path.contains(relation)) {
            JSFieldRelation lastPathPartToRemove = path.get(path.size() - 1);
            if (lastPathPartToRemove != null) {
                toRemove.add(lastPathPartToRemove);
            }
            return;
        }
        path.add(relation);
        // Snapshot of the path ending at this relation: the first follow-on relation extends path
        // in place, while each later one starts from a copy of this snapshot, so branches do not
        // see each other's steps.
        final List<JSFieldRelation> pathState = new ArrayList<JSFieldRelation>(path);
        final List<JSFieldRelation> relationsFrom = getRelationsForField(relation.getToField());
        for (int i = 0; i < relationsFrom.size(); i++) {
            final JSFieldRelation relatedRelation = relationsFrom.get(i);
            if (i == 0) {
                detectCycleForMapping(relatedRelation, path, paths, toRemove, visited);
            } else {
                final List<JSFieldRelation> duplicatePath = new ArrayList<JSFieldRelation>(pathState);
                paths.add(duplicatePath);
                detectCycleForMapping(relatedRelation, duplicatePath, paths, toRemove, visited);
            }
        }
    }

}
