/*
 * Shows the document editor's validation message and moves the cursor between work item parts that
 * have validation errors. navigate runs navigateImpl inside the model's focused execution context,
 * and a flag blocks nested calls. navigateImpl picks a start part (the selected work item or the
 * first one), then walks sibling parts in the chosen direction until the work items part editor
 * reports an error for one. It then moves the cursor there, scrolls to it and opens the properties
 * sidebar. If no invalid part is left in that direction and validation still fails, it shows an
 * alert that the start or end of the document was reached.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorProxyNew;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.portal.js.editors.richtext.modulehome.MHPEWorkItems;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWorkItemValidationPanel extends AbstractWorkItemValidationPanel {
    @NotNull
    private final DleModel model;
    
    /**
     * True only while navigate runs, so a nested navigate call made during the focused execution
     * returns at once instead of navigating again.
     */
    private boolean insideNavigate;
    
    public DleWorkItemValidationPanel(@NotNull DleModel model, @NotNull UiContext context) {
        super(context);
        this.model = model;
    }

    public void setMessage(@Nullable String value) {
        String oldValue = messageText;

        messageText = value;
        // A null message is shown as an empty label, while messageText keeps the null.
        message.setLabel(value != null ? value : "");
        setVisible();

        // The validation panel is told to refresh only when the text really changed, so setting
        // the same message twice causes no refresh.
        if (!StringUtils.areEqual(messageText, oldValue)) {
            model.getView().getValidationPanel().panelUpdated();
        }
    }
    
    @Override
    public void navigate(final boolean previous, final boolean fromStart) {
        if (insideNavigate) {
            return;
        }

        try {
            insideNavigate = true;
            model.executeInContext()
                .withFocus(new RunnableInContext<DleEventContext>() {
                    @Override
                    public void run(@NotNull DleEventContext context) {
                        navigateImpl(previous, fromStart, context);
                    }
                });
        } finally {
            // Reset in finally so an exception thrown during navigation cannot leave every later
            // navigate call blocked.
            insideNavigate = false;
        }
    }

    public int getPanelHeight() {
        // A message that is null or only whitespace takes no space; any other message takes 30,
        // for example "  " gives 0 and "Invalid" gives 30.
        return StringUtils.isEmptyTrimmed(messageText) ? 0 : 30;
    }

    private void navigateImpl(boolean previous, boolean fromStart, @NotNull DleEventContext eventContext) {
        ModuleHomeMediatorProxyNew mediator = (ModuleHomeMediatorProxyNew) model.getMediator();
        MHPEWorkItems wisPartEditor = mediator.getWorkItemsPartEditor();
        WorkItemPart part;
        
        part = getSelectedWIPart(eventContext);
        // With no single selected work item, or when asked to start over, the search begins at the
        // first work item part, and that part is itself checked for errors, not skipped.
        if ((part == null) || fromStart) {
            part = getFirstWIPart(eventContext);
        } else if (isPropertiesPanelShown()) {
            part = getSibblingWIPart(part, previous);
        }
        
        // Skips work items without a validation error; part becomes null when the first or last
        // work item is passed.
        while ((part != null) && !wisPartEditor.hasValidationError(part.getIdHandler().getObjectId())) {
            part = getSibblingWIPart(part, previous);
        }

        if (part != null) {
            part.getSelectionHelper().moveCursor(eventContext).toStart();
            eventContext.scrollToElement(part.getElement(), true);
            model.getSidebarModel().getWorkItemPropertiesSidebar().show(context);
        } else {
            // no further invalid work item in this direction
            if (wisPartEditor.validate() != null) {
                context.browserProxy().alert(previous ? 
                        context.localization().getString("richtext.validationbar.message.startOfDocumentReached") // NOI18N
                        : context.localization().getString("richtext.validationbar.message.endOfDocumentReached")); // NOI18N
            }
        }
    }
    
    @Nullable
    private WorkItemPart getSelectedWIPart(@NotNull final DleEventContext eventContext) {
        // A work item part is returned only when the cursor is inside one, or when exactly one
        // part is selected and it is a work item part; selecting several parts yields null.
        final CommonSelectionWithParts selection = eventContext.getSelection();
        
        if (selection instanceof SelectionInsideWorkItemPart) {
            return ((SelectionInsideWorkItemPart) selection).getPart();
        } else if (selection instanceof SelectionOfParts) {
            SelectionOfParts selectionOfParts = (SelectionOfParts) selection;
            CommonRichTextPart part = selectionOfParts.getStartPart();
                
            if (selectionOfParts.isOnlyOne() && (part instanceof WorkItemPart)) {
                return (WorkItemPart) part;
            }
        }

        return null;
    }
    
    @Nullable
    private WorkItemPart getFirstWIPart(@NotNull DleEventContext eventContext) {
        // A one-element array lets the anonymous visitor store its find, since a local variable it
        // captures cannot be reassigned.
        final WorkItemPart[] result = new WorkItemPart[1];

        eventContext.visitAllParts(new PartVisitor<DlePart>() {
            @Override
            public boolean visit(@NotNull DlePart part) {
                if (part instanceof WorkItemPart) {
                    result[0] = (WorkItemPart) part;
                    // Returns false once the first work item part is stored; true asks the visitor
                    // to continue past parts of other kinds.
                    return false;
                }
                
                return true;
            }
        });
        
        return result[0];
    }
    
    private boolean isPropertiesPanelShown() {
        return model.getSidebarModel().getWorkItemPropertiesSidebar().isShown();
    }

    @Nullable
    private WorkItemPart getSibblingWIPart(@NotNull WorkItemPart fromPart, boolean previous) {
        CommonRichTextPart part = fromPart;
        
        // Steps one part at a time, passing over parts of other kinds, and returns null when the
        // chain of parts ends.
        while (true) {
            part = previous ? part.getPreviousPart() : part.getNextPart();

            if (part instanceof WorkItemPart) {
                return (WorkItemPart) part;
            } else if (part == null) {
                return null;
            }
        }
    }

    
}
