/*
 * Declares a hyperlink model object that can render itself and exposes its fields, with fields()
 * narrowed to the hyperlink-specific field set.
 */
package com.cydevia.alm.shared.api.model.hyperlink;

import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.HasFields;

import org.jetbrains.annotations.NotNull;

/**
 * Represents hyperlink
 */
public interface Hyperlink extends CanRender<Renderer<? extends Renderer>>, HasFields {

    @NotNull
    @Override
    HyperlinkFields fields();
}
