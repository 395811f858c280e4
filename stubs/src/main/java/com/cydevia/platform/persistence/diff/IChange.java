// Stand-in for the host's change of one object in one revision: who made it, when, and the field differences.
package com.cydevia.platform.persistence.diff;

import java.util.Date;

public interface IChange {

    IFieldDiff[] getDiffs();

    /** The id of the user who made the change. */
    String getUser();

    Date getTime();

    String getRevision();

    /** Whether the revision created the object. */
    boolean isCreation();

    /** Whether no field differs. */
    boolean isEmpty();

    /** Whether the revision's data could not be read. */
    boolean isInvalid();

    /** The names of the fields that differ. */
    default java.util.Collection<String> getChangedFields() {
        java.util.List<String> result = new java.util.ArrayList<String>();
        for (IFieldDiff diff : getDiffs()) {
            result.add(diff.getFieldName());
        }
        return result;
    }
}
