/*
 * Declares the event context that document editor handlers receive. On top of the common
 * part-aware context, it exposes the parts currently in the viewport, the DLE model and its
 * mediator, the raw HTML event and the body HTML. It also gives access to selection state that can
 * be captured and later restored, the lazy-load service, and scrolling to a range point.
 */
package com.cydevia.alm.shared.dle;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.dle.lazyload.DleLazyLoadService;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorWrapper;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.DleParts;
import com.cydevia.alm.shared.dle.selection.DleSelectionState;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DleEventContext extends CommonEventContextWithParts<DleEventContext, DlePart, DleParts> {

    @NotNull
    StrictList<DlePart> getVisibleParts();

    /**
     * The implementation passes the tolerance on to the lookup of visible body children, and
     * getVisibleParts uses a fixed value of 300.
     */
    @NotNull
    StrictList<DlePart> getVisiblePartsWithTolerance(int tolerance);

    @NotNull
    @Override
    DleParts getParts();

    @NotNull
    @Deprecated
    DlePart getPartForElement(@NotNull Element element);

    @NotNull
    ModuleHomeMediatorWrapper getMediator();

    @NotNull
    String getBodyInnerHtml();

    @Nullable
    SharedEvent getHtmlEvent();

    @NotNull
    DleModel getModel();

    @NotNull
    @Override
    CommonModel<DleEventContext> getCommonModel();

    @NotNull
    DleSelectionState getDleSelectionState();

    @NotNull
    DleLazyLoadService getLazyLoadService();

    void scrollToRangePoint(@NotNull HtmlRangePoint rangePoint, boolean advanced);

}
