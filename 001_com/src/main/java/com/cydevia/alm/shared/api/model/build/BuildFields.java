package com.cydevia.alm.shared.api.model.build;

import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.IdField;

import org.jetbrains.annotations.NotNull;

/**
 * A build has only its id here; BuildFieldsEnum has one constant for it.
 */
public interface BuildFields extends Fields {

    @NotNull
    IdField id();
}
