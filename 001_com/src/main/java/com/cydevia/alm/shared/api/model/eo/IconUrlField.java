/*
 * Scalar string field holding an icon URL, also readable as a nullable HTML link or a plain URL.
 */
package com.cydevia.alm.shared.api.model.eo;

import com.cydevia.alm.shared.api.model.fields.ScalarField;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;

import org.jetbrains.annotations.Nullable;

public interface IconUrlField extends ScalarField<String> {

    @Nullable
    HtmlLink link();

    @Nullable
    String url();
}
