package com.cydevia.alm.shared.api.model.baseline;

import com.cydevia.alm.shared.api.model.ModelEntityBase;
import com.cydevia.alm.shared.api.model.fields.HasFields;

import org.jetbrains.annotations.NotNull;

/**
 * Named revision of a project.
 */
public interface Baseline extends ModelEntityBase<Baseline, BaselineReference>, HasFields {

    /**
     * Readable by id through BaselineFieldsEnum.
     */
    @NotNull
    BaselineFields fields();
}
