/*
 * An iterable field whose elements are LinkedResource objects. It adds no members.
 */
package com.cydevia.alm.shared.api.model.rt;

import com.cydevia.alm.shared.api.model.fields.IterableField;

public interface LinkedResourcesField extends IterableField<LinkedResource> {

}
