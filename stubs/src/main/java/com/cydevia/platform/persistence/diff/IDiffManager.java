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

    /** The comparison used for the field of objects of the prototype. */
    IDiffGenerator getDiffGenerator(String field, IPrototype prototype);
}
