/*
 * Contract for an editor model typed by its event context C. It ties together the command stack,
 * in-context execution, change detection, toolbar and undo button refreshes, shortcuts, context
 * actions, attachments, paste handling and the displayed scope.
 */
package com.cydevia.alm.shared.rt.parts;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.commands.CommandStackFacade;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.CommonInContextExecutor;
import com.cydevia.alm.shared.rt.attachments.AttachmentDelegate;
import com.cydevia.alm.shared.rt.attachments.EmbededAttachmentsModel;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.clipboard.SourceOfPasteProvider;
import com.cydevia.alm.shared.rt.contextactions.ContextActionsManager;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommonModel<C extends CommonEventContextWithParts> extends HasUiProxy {

    @NotNull
    CommandStackFacade<C> getCommandStack();

    @NotNull
    CommonInContextExecutor<C> executeInContext();

    void updateSaveUndoRedoButtons();

    /**
     * Refreshes toolbar state for the given context right away. The WithDelay variant below defers
     * the same refresh.
     */
    void updateToolbarEtc(@NotNull C context);

    void updateToolbarEtcWithDelay(@NotNull C context);

    @NotNull
    PartsChangeDetector getChangesDetector();

    UiContext getUiContext();

    boolean isPageEditable();

    boolean handleShortcut(@NotNull SharedEvent event);

    @NotNull
    ContextActionsManager getContextActionsManager();

    /**
     * Upper bound for heading levels, to be compared with CommonHeadingPart.getHeadingLevel.
     */
    int getMaxHeadingLevel();

    @NotNull
    CommonContentModel getContentModel();

    @Nullable 
    String getCurrentProjectId();

    /**
     * T is chosen by the caller, so a mismatched type shows up only as a cast failure where the
     * result is used.
     */
    @NotNull
    <T extends ModelObjectReference> T getReference();

    @Nullable
    IHTMLJsContainerWidget getParentWidget();

    @NotNull
    AttachmentDelegate getAttachmentDelegate();

    @NotNull
    PrototypeEnum getPrototype();

    /**
     * Combines the event context with a provider for the paste source to build the context that
     * parts get in processForPasting.
     */
    @NotNull
    RichTextPasteContext<C> getPasteContext(@NotNull C eventContext, @NotNull SourceOfPasteProvider sourceProvider);

    @NotNull
    Scope getDisplayedScope();

    @NotNull
    EmbededAttachmentsModel createEmbededAttachments(@NotNull AttachmentDelegate attachmentDelegate);
}
