/*
 * A field whose value is an iterable collection of work records.
 */
package com.cydevia.alm.shared.api.model.wr;

import com.cydevia.alm.shared.api.model.fields.IterableField;

public interface WorkRecordsField extends IterableField<WorkRecord> {

}
