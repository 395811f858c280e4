package com.cydevia.alm.shared.api.model.eo;

import com.cydevia.alm.shared.api.model.ModelEntityBase;
import com.cydevia.alm.shared.api.model.ModelObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One option of an enumeration. Options marked phantom appear in a field value but do not exist in
 * the stored enumeration.
 */
public interface EnumOption extends ModelEntityBase<EnumOption, EnumOptionReference> {

    @NotNull
    String id();

    // TODO both fields, #label and #oppositeLabel, should be replaced (in future) by renderer.icon() and renderer.label()
    @NotNull
    String label();

    @NotNull
    String oppositeLabel();

    @NotNull
    EnumOptionFields fields();

    @NotNull
    @Override
    EnumOptionRenderer render();

    /**
     * Returns the model object behind the option, or null. The type is chosen by the caller and
     * not checked here.
     */
    @Nullable
    <T extends ModelObject> T getModelObject();

    /** Returns true if enum option is in modelObjectField but doesn't really exist in database. */
    boolean isPhantom();
}
