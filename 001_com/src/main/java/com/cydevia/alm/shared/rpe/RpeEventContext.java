/*
 * Event context contract for the rich page editor. It extends the common parts-based context with
 * the column layout of parts, page parameter declarations and their resolved values, the page
 * script and a lazy widget loader.
 */
package com.cydevia.alm.shared.rpe;

import com.cydevia.alm.shared.api.model.rp.parameter.impl.HtmlRichPageParameters;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterInternal;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.rpe.layouts.RpeColumnLayout;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RpeEventContext extends CommonEventContextWithParts<RpeEventContext, RpePart, RpeColumnLayout> {

    @NotNull
    RpeColumnLayout getLayout();

    /**
     * Get info about all declared parameters.
     */
    @NotNull
    HtmlRichPageParameters getPageParameters();

    /**
     * Get all declared parameters.
     */
    @NotNull
    ReadOnlyStrictMap<String, RichPageParameterInternal> getAllPageParameters(@Nullable ReadOnlyStrictMap<String, String> urlParameters);

    @NotNull
    RpePageScript getPageScript();

    @NotNull
    RpeWidgetsLazyLoader getWidgetLazyLoader();

    /**
     * A covariant override, so callers get an RpeModel without casting.
     */
    @Override
    @NotNull
    RpeModel getCommonModel();
}
