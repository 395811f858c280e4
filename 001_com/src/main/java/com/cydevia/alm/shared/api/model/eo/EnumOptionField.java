package com.cydevia.alm.shared.api.model.eo;

import com.cydevia.alm.shared.api.model.fields.ScalarField;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A single-valued field holding an enum option, with access to the option id.
 */
public interface EnumOptionField extends ScalarField<EnumOption> {

    @Nullable
    HtmlLink iconLink();

    @NotNull
    @Override
    EnumOptionRenderer render();

    //
    // TODO: decide whether we want to use cooked or raw values in internal API
    //

    @Nullable
    String optionId();

    /** Like {@link #optionId}, but returns null if there is exception. */
    @Nullable
    String optionIdIfCan();
}
