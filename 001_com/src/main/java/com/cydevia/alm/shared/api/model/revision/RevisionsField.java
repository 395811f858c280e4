/*
 * Field holding an iterable collection of revisions.
 */
package com.cydevia.alm.shared.api.model.revision;

import com.cydevia.alm.shared.api.model.fields.IterableField;

public interface RevisionsField extends IterableField<Revision> {

}
