// Stand-in for the host's difference of one field between two objects: before and after values, or the items added and removed for a collection field.
package com.cydevia.platform.persistence.diff;

import java.util.Collection;

public interface IFieldDiff {

    String getFieldName();

    /** Whether the field holds a collection: then added and removed hold the difference. */
    boolean isCollection();

    Object getBefore();

    Object getAfter();

    Collection getAdded();

    Collection getRemoved();
}
