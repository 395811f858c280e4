/*
 * Declares the deprecated callbacks and queries a module-home mediator offers to document parts:
 * registration with a container widget, work item selection, part lifecycle notifications,
 * validation checks, undoable command creation, the navigation scope and a URL for PDF output.
 */
package com.cydevia.alm.shared.dle.mediator;

import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarItem;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated
public interface ModuleHomeMediatorWrapper {

    void unRegisterFrom(@NotNull IHTMLJsContainerWidget parentWidget);

    /**
     * Call this only if you need client side support.
     */
    void initializeOnClient(@NotNull IHTMLJsContainerWidget clientWidget);

    /**
     * Callers must handle a null result.
     */
    @Nullable
    JSObjectId getLastSelectedWorkItem();

    @NotNull
    RichTextToolbarItem getTrackerCardSwitch();

    boolean hasValidationError(@NotNull WorkItemPart part);

    @NotNull
    CommonUndoableCommand createUndoableCommand();

    /**
     * The notifications from here on are made by part code as parts are created, removed, unmarked
     * or taken off the deleted set.
     */
    void partCreated(@NotNull DlePart addedPart);

    void partRemoved(@NotNull DlePart part);

    void workItemPartUnmarked(@NotNull WorkItemPart workItemPart);

    void removeWorkItemFromDeleted(@NotNull WorkItemPart workItem);

    @NotNull
    IScope getScope();

    @NotNull
    EasyURL getModuleHomeUrlForPdf();

}
