package com.cydevia.alm.shared.api.model.build;

import com.cydevia.alm.shared.api.model.ModelEntityBase;
import com.cydevia.alm.shared.api.model.fields.HasFields;

import org.jetbrains.annotations.NotNull;

/**
 * Build of a project.
 */
public interface Build extends ModelEntityBase<Build, BuildReference>, HasFields {

    /**
     * Readable by id through BuildFieldsEnum.
     */
    @NotNull
    BuildFields fields();

    /**
     * Returns a BuildRenderer, which can show the project and the artifact.
     */
    @NotNull
    @Override
    BuildRenderer render();
}
