/*
 * Shows a validation bar with an error icon, a message and Previous/Next buttons that move the
 * cursor between work item parts that have validation errors. Clicking the bar itself searches
 * forward from the first work item in the document. The buttons search from the current selection.
 * navigate blocks re-entry and runs navigateImpl inside the model's focused execution context.
 * navigateImpl chooses a starting part, walks siblings until the work items editor reports an
 * error, then places the cursor, scrolls and opens the work item properties sidebar; with no match
 * it may alert that the start or end was reached.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorProxyNew;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.portal.js.editors.richtext.modulehome.MHPEWorkItems;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleValidationPanel {

    @NotNull
    private final DleModel model;

    @NotNull
    private final UiContext context;

    @NotNull
    private final SharedFocusPanel panel;

    @NotNull
    private final SharedPanel horizontalPanel;

    @NotNull
    private final SharedLabel message;

    /**
     * Re-entry guard: true only while navigate's withFocus call runs, so any navigate call made
     * during that time returns without doing anything.
     */
    private boolean insideNavigate;

    public DleValidationPanel(@NotNull final DleModel model, @NotNull final UiContext context) {
        this.model = model;
        this.context = context;

        this.panel = context
                .create()
                .composite()
                .focusPanel()
                .setStylePrimaryName("cydevia-dle-InfoPanel") //$NON-NLS-1$
                .setTitle(context.localization().getString("richtext.validationbar.tooltip")); //$NON-NLS-1$
        this.horizontalPanel = context.create().composite().horizontalPanel().verticalAlignment().middle()
                .setStylePrimaryName("cydevia-dle-InfoPanel-Table"); //$NON-NLS-1$
        this.message = context.create().simple().label("").setStylePrimaryName("cydevia-dle-InfoPanel-Message"); //$NON-NLS-1$
        addClickHandler();
        createContent();
    }

    private void addClickHandler() {
        this.panel.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable final SharedEvent event) {
                // Bar click: previous=false and fromStart=true, so the search always starts at the
                // first work item and goes forward, whatever is selected.
                navigate(false, true);
            }
        });
    }

    private void createContent() {
        this.horizontalPanel.add(this.context.create().simple().image("/cydevia/ria/images/error_occured.gif").setStylePrimaryName( //$NON-NLS-1$
                "cydevia-dle-InfoPanel-Icon")); //$NON-NLS-1$
        this.horizontalPanel.add(this.message);
        this.horizontalPanel.setSize(this.message, "100%"); //$NON-NLS-1$
        addButtonPrevious();
        this.horizontalPanel.add(this.context.create().simple().label("|")); //$NON-NLS-1$
        addButtonNext();

        this.panel.setContent(this.horizontalPanel);
    }

    private void addButtonPrevious() {
        this.horizontalPanel.add(this.context
                .create()
                .button()
                .plain()
                .setLabel(this.context.localization().getString("richtext.validationbar.button.previous")) //$NON-NLS-1$
                .setStylePrimaryName("cydevia-dle-InfoPanel-Button") //$NON-NLS-1$
                .addClickHandler(new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        // The button sits inside the focus panel, so stopping propagation keeps
                        // the click from also reaching the bar's handler, which would restart the
                        // search from the first work item.
                        if (event != null) {
                            event.stopPropagation();
                        }
                        navigate(true, false);
                    }
                }));
    }

    private void addButtonNext() {
        this.horizontalPanel.add(this.context
                .create()
                .button()
                .plain()
                .setLabel(this.context.localization().getString("richtext.validationbar.button.next")) //$NON-NLS-1$
                .setStylePrimaryName("cydevia-dle-InfoPanel-Button") //$NON-NLS-1$
                .addClickHandler(new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        if (event != null) {
                            event.stopPropagation();
                        }
                        navigate(false, false);
                    }
                }));
    }

    @NotNull
    SharedWidget<?> getWidget() {
        return this.panel;
    }

    public void setMessage(@Nullable final String value) {
        this.message.setLabel(value != null ? value : ""); //$NON-NLS-1$
    }

    public void navigate(final boolean previous, final boolean fromStart) {
        if (this.insideNavigate) {
            return;
        }
        try {
            this.insideNavigate = true;
            // withFocus supplies the DleEventContext that navigateImpl needs for selection, cursor
            // movement and scrolling.
            this.model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
                @Override
                public void run(@NotNull final DleEventContext context) {
                    navigateImpl(previous, fromStart, context);
                }
            });
        } finally {
            // Reset in finally so an exception inside navigateImpl does not leave every later
            // navigate call ignored.
            this.insideNavigate = false;
        }
    }

    /**
     * The mediator is cast to ModuleHomeMediatorProxyNew, so this only works when the model's
     * mediator has that type. Start choice: with a selected work item and no fromStart, the
     * selected part itself is checked first unless the properties sidebar is open, in which case
     * the search starts at its sibling. Example: A is selected and has an error; the first Next
     * selects A and opens the sidebar, and the second Next skips to the next erroneous work item
     * after A.
     */
    public void navigateImpl(final boolean previous, final boolean fromStart, final @NotNull DleEventContext eventContext) {
        ModuleHomeMediatorProxyNew mediator = (ModuleHomeMediatorProxyNew)this.model.getMediator();
        MHPEWorkItems wisPartEditor = mediator.getWorkItemsPartEditor();
        WorkItemPart part = getSelectedWIPart(eventContext);
        if (part != null && !fromStart) {
            if (isPropertiesPanelShown()) {
                part = getSibblingWIPart(part, previous);
            }
        } else {
            part = getFirstWIPart(eventContext);
        }
        // Walks work item siblings in the chosen direction, skipping non-work-item parts, until
        // one has a validation error for its object id or the document runs out (part becomes
        // null).
        for (; part != null; part = getSibblingWIPart(part, previous)) {
            if (wisPartEditor.hasValidationError(part.getIdHandler().getObjectId())) {
                break;
            }
        }
        if (part != null) {
            part.getSelectionHelper().moveCursor(eventContext).toStart();
            eventContext.scrollToElement(part.getElement(), true);
            // Opening the sidebar here is what makes the next navigate start past this part,
            // through isPropertiesPanelShown.
            this.model.getSidebarModel().getWorkItemPropertiesSidebar().show(this.context);
        } else {
            // With no error part found, an alert appears only when validate() returns non-null;
            // the text names the start or the end depending on the direction.
            if (wisPartEditor.validate() != null) {
                final String message;
                if (previous) {
                    message = this.context.localization().getString("richtext.validationbar.message.startOfDocumentReached"); //$NON-NLS-1$
                } else {
                    message = this.context.localization().getString("richtext.validationbar.message.endOfDocumentReached"); //$NON-NLS-1$
                }
                this.context.browserProxy().alert(message);
            }
        }
    }

    /**
     * Returns a work item part only when the caret is inside one, or when the selection covers
     * exactly one part and that part is a work item; any other selection gives null.
     */
    @Nullable
    private WorkItemPart getSelectedWIPart(@NotNull DleEventContext eventContext) {
        CommonSelectionWithParts selection = eventContext.getSelection();
        if (selection instanceof SelectionInsideWorkItemPart) {
            return ((SelectionInsideWorkItemPart)selection).getPart();
        }
        if (selection instanceof SelectionOfParts) {
            SelectionOfParts selectionOfParts = (SelectionOfParts)selection;
            CommonRichTextPart startPart = selectionOfParts.getStartPart();
            if (selectionOfParts.isOnlyOne() && startPart instanceof WorkItemPart) {
                return (WorkItemPart)startPart;
            }
        }
        return null;
    }

    @Nullable
    private WorkItemPart getFirstWIPart(@NotNull final DleEventContext eventContext) {
        // One-element array so the anonymous visitor can store its result; the visitor returns
        // false at a work item part and true for every other part, and result[0] stays null if the
        // document has none.
        final WorkItemPart[] result = new WorkItemPart[1];
        eventContext.visitAllParts(new PartVisitor<DlePart>() {

            @Override
            public boolean visit(@NotNull DlePart part) {
                if (part instanceof WorkItemPart) {
                    result[0] = (WorkItemPart)part;
                    return false;
                }
                return true;
            }
        });
        return result[0];
    }

    private boolean isPropertiesPanelShown() {
        return this.model.getSidebarModel().getWorkItemPropertiesSidebar().isShown();
    }
    
    /**
     * Steps through previous or next parts from fromPart, skipping non-work-item parts; returns
     * null once the chain ends. fromPart itself is never returned.
     */
    @Nullable
    private WorkItemPart getSibblingWIPart(@NotNull final WorkItemPart fromPart, boolean previous) {
        CommonRichTextPart part = fromPart;
        for (;;) {
            part = previous ? part.getPreviousPart() : part.getNextPart();
            if (part instanceof WorkItemPart) {
                return (WorkItemPart)part;
            }
            if (part == null) {
                break;
            }
        }
        return null;
    }
}
