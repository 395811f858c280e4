package com.cydevia.alm.shared.api.model.eo;

import com.cydevia.alm.shared.api.model.fields.IterableField;

/**
 * A multi-valued field of enum options.
 */
public interface EnumOptionsField extends IterableField<EnumOption> {

    // TODO add options(addedOptions, addedAfter, ...) and remove(id) methods
}
