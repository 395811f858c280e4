/*
 * Narrow view of the document editor model for find-and-replace code. It exposes the UI context,
 * the editing area, the lazy loading and lazy find services, the command stack and an in-context
 * executor, plus shortcut dispatch and an editability check, so that callers need not depend on
 * DleModel directly.
 */
package com.cydevia.alm.shared.dle.findandreplace;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.commands.CommandStackFacade;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.lazyload.DleLazyLoadHandler;
import com.cydevia.alm.shared.dle.lazyload.DleLazyLoadService;
import com.cydevia.alm.shared.rt.CommonInContextExecutor;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;

public interface DleModelFacade {

    @NotNull
    UiContext getUiContext();

    @NotNull
    SharedRichTextArea getArea();

    @NotNull
    DleLazyLoadService getLazyLoadService();

    @NotNull
    DleLazyFindService getLazyFindService();

    @NotNull
    DleLazyLoadHandler getLazyLoadHandler();

    @NotNull
    CommandStackFacade<DleEventContext> getCommandStack();

    @NotNull
    CommonInContextExecutor<DleEventContext> executeInContext();

    /**
     * Returns the boolean result of the model's own shortcut handling for this event.
     */
    boolean handleShortcut(@NotNull SharedEvent event);

    boolean isPageEditable();

}
