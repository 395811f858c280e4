// Stand-in for the host's comparison of two objects (e.g. two revisions of one object) field by field.
package com.cydevia.platform.persistence.diff;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;

import java.util.Set;

public interface IDiffManager {

    /** The differing fields, leaving out the ignored ones. */
    IFieldDiff[] generateDiff(IPObject first, IPObject second, Set ignoredFields);

    /** As above, the fields named in fieldOrder first, in that order. */
    IFieldDiff[] generateDiff(IPObject first, IPObject second, Set ignoredFields, String[] fieldOrder);

    /** The object's changes, one a kept revision of it, oldest first: the first creates it, each other compares it with the one before. */
    IChange[] generateHistory(IPObject object, Set ignoredFields, String[] fieldOrder);

    /** The comparison used for the field of objects of the prototype. */
    IDiffGenerator getDiffGenerator(String field, IPrototype prototype);

    /** The change from the first object to the second made by the user at the time in the revision (the fields compared as generateDiff does). */
    default IChange generateChange(final String user, final java.util.Date time, final String revision, IPObject first, IPObject second,
            Set ignoredFields, String[] fieldOrder) {
        final IFieldDiff[] diffs = generateDiff(first, second, ignoredFields, fieldOrder);
        return new IChange() {
            @Override
            public IFieldDiff[] getDiffs() {
                return diffs;
            }

            @Override
            public String getUser() {
                return user;
            }

            @Override
            public java.util.Date getTime() {
                return time;
            }

            @Override
            public String getRevision() {
                return revision;
            }

            @Override
            public boolean isCreation() {
                return false;
            }

            @Override
            public boolean isEmpty() {
                return diffs.length == 0;
            }

            @Override
            public boolean isInvalid() {
                return false;
            }
        };
    }
}
