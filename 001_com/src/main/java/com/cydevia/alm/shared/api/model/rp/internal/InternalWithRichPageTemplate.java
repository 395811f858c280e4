/*
 * Adds template status to home content access: whether the page comes from a template, whether the
 * template may be edited, and a nullable template reference.
 */
package com.cydevia.alm.shared.api.model.rp.internal;

import com.cydevia.alm.shared.api.model.ModelObjectReference;

import org.jetbrains.annotations.Nullable;

public interface InternalWithRichPageTemplate extends InternalWithRichPageHomeContent {

    boolean isPageFromTemplate();

    boolean canEditTemplate();

    @Nullable
    ModelObjectReference getTemplateReference();
}
