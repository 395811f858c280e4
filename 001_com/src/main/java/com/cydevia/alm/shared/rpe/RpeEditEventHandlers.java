/*
 * Wires the rich page editor's editing behaviour onto a SharedRichTextArea and routes follow-up
 * notifications to the toolbars, resizers and context-action manager it creates. The constructor
 * builds every collaborator from the content model and the area. add() then registers keyboard,
 * mouse, context-menu, clipboard, scroll and control-select handlers on the area. The click,
 * mouse-move and scroll handlers receive this instance, and handleClick, handleMouseMove and
 * onScroll fan their events out to the matching collaborators. The RpeModel is read from the
 * content model on each use instead of being kept in a field.
 */
package com.cydevia.alm.shared.rpe;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rpe.elements.RichTextInlineWidgetElement;
import com.cydevia.alm.shared.rpe.events.RichPageEditClickHandler;
import com.cydevia.alm.shared.rpe.events.RichPageEditEvent;
import com.cydevia.alm.shared.rpe.events.RichPageEditScrollHandler;
import com.cydevia.alm.shared.rpe.events.RpeEditControlSelectHandler;
import com.cydevia.alm.shared.rpe.events.RpeEditMouseMoveHandler;
import com.cydevia.alm.shared.rpe.events.RpeKeyDownHandler;
import com.cydevia.alm.shared.rpe.events.WidgetPartToolbarHandler;
import com.cydevia.alm.shared.rpe.layouts.RpeColumnLayoutResizer;
import com.cydevia.alm.shared.rpe.layouts.RpeColumnLayoutToolbarHandler;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.TableContextMenuHandler;
import com.cydevia.alm.shared.rt.clipboard.RichTextClipboardHandlerHelper;
import com.cydevia.alm.shared.rt.clipboard.RpeCopyHandler;
import com.cydevia.alm.shared.rt.clipboard.RpeCutHandler;
import com.cydevia.alm.shared.rt.clipboard.RpePasteHandler;
import com.cydevia.alm.shared.rt.contextactions.ContextActionsManager;
import com.cydevia.alm.shared.rt.contextactions.TableResizer;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.events.parts.CommonPartContextMenuHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartEventHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartKeyPressHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartKeyUpHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartMouseDownHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartMouseUpHandler;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.toolbar.TableMenuProxyWithParts;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;

/**
 * One instance holds one set of editing collaborators for one content model and area. The same
 * clipboard helper instance is passed to the copy, cut and paste handlers.
 */
public final class RpeEditEventHandlers {
    @NotNull
    private final RpeContentModel model;
    @NotNull
    private final SharedRichTextArea area;

    /**
     * Package-visible and created in the constructor. handleClick and handleUnsavedChanges use
     * this instance, while onScroll goes through the content model's own context actions manager.
     */
    @NotNull
    final ContextActionsManager contextActionsManager;

    @NotNull
    private final RpeColumnLayoutToolbarHandler columnToolbarHandler;

    @NotNull
    private WidgetPartToolbarHandler widgetPartToolbarHandler;
    @NotNull
    private final RpeColumnLayoutResizer layoutResizer;
    @NotNull
    private final TableResizer<RpeEventContext> tableResizer;
    /**
     * Guards addStandardGwtHandlersForEdit so that repeated add() calls do not register the
     * keyboard and mouse handlers a second time. The clipboard and special handlers go through
     * set... methods and are not covered by this flag.
     */
    private boolean gwtHandlersAdded;
    @NotNull
    private final RichTextClipboardHandlerHelper clipboardHelper;
    @NotNull
    private final RpeCopyHandler copyHandler;
    @NotNull
    private final RpeCutHandler cutHandler;
    @NotNull
    private final RichPageEditScrollHandler scrollHandler;
    @NotNull
    private TableContextMenuHandler tableContextMenuHandler;

    /**
     * All collaborators are built eagerly, so the content model must already return its RpeModel
     * here. The scroll handler is given this instance so it can reach the handlers built here.
     */
    RpeEditEventHandlers(@NotNull RpeContentModel model, @NotNull SharedRichTextArea area, @NotNull UiContext context) {
        this.model = model;
        this.area = area;
        this.contextActionsManager = new ContextActionsManager(context, area, this.getRpeModel());
        this.columnToolbarHandler = new RpeColumnLayoutToolbarHandler(area, this.getRpeModel());
        this.widgetPartToolbarHandler = new WidgetPartToolbarHandler(area, this.getRpeModel());
        // This table context menu handler is shared by the mouse-up context menu handler and by
        // the browser context-menu suppression registered in addStandardGwtHandlersForEdit.
        this.tableContextMenuHandler = new TableContextMenuHandler(context, area, new TableMenuProxyWithParts<>(this.getRpeModel()));
        this.layoutResizer = new RpeColumnLayoutResizer(model, area, context);
        this.tableResizer = new TableResizer<>(this.getRpeModel(), area);
        this.clipboardHelper = new RichTextClipboardHandlerHelper();
        this.copyHandler = new RpeCopyHandler(model.getRpeModel(), this.clipboardHelper, area);
        this.cutHandler = new RpeCutHandler(model.getRpeModel(), this.clipboardHelper, area);
        this.scrollHandler = new RichPageEditScrollHandler(model, this);
    }

    /**
     * The order is standard handlers, then clipboard, then special handlers. Only the first group
     * is skipped when add() is called again.
     */
    public void add() {
        this.addStandardGwtHandlersForEdit();
        this.addClipboardHandlers();
        this.addSpecialHandlers();
    }

    private void addStandardGwtHandlersForEdit() {
        if (!this.gwtHandlersAdded) {
            // KeyDown
            this.area.getHandlers().addKeyDownHandler(new RpeKeyDownHandler(this.getRpeModel()));
            // KeyUp
            this.area.getHandlers().addKeyUpHandler(new CommonPartKeyUpHandler<>(this.getRpeModel()));
            // KeyPress
            this.area.getHandlers().addKeyPressHandler(new CommonPartKeyPressHandler<>(this.getRpeModel()));
            // Context menu
            this.area.getHandlers().addMouseUpHandler(new CommonPartContextMenuHandler<>(this.getRpeModel(), this.tableContextMenuHandler));
            // click
            this.area.getHandlers().addClickHandler(new RichPageEditClickHandler(this.model, this, this.widgetPartToolbarHandler));
            // mouse down
            this.area.getHandlers().addMouseDownHandler(new CommonPartMouseDownHandler<>(this.getRpeModel()));
            // mouse up
            this.area.getHandlers().addMouseUpHandler(new CommonPartMouseUpHandler<>(this.getRpeModel()));
            // mouse move
            this.area.getHandlers().addMouseMoveHandler(new RpeEditMouseMoveHandler(this.getRpeModel(), this));
            // Context menu
            this.area.getHandlers().setContextMenuHandler(
                    new CommonPartEventHandler<CommonEventContextWithParts>((CommonModel) this.getRpeModel(), true) {
                        @Override
                        protected void handle(@NotNull AbstractEvent<CommonEventContextWithParts> event) {
                            // Suppresses the browser menu where the table context menu can be triggered.
                            HtmlNode target = event.getTarget();
                            // A null target leaves the browser menu alone. Otherwise
                            // canBeTriggered decides from the target element, the raw browser
                            // event and whether the current selection is editable.
                            if (target != null && RpeEditEventHandlers.this.tableContextMenuHandler.canBeTriggered(target.asElement(), event.getBasicEvent(), event.getEventContext().getSelection().isEditable())) {
                                event.getBasicEvent().preventDefault();
                            }
                        }
                    }
            );

            // The flag is set only after every registration above has run. If one of them throws,
            // the next add() retries the whole group, including handlers that were already added.
            this.gwtHandlersAdded = true;
        }
    }

    private void addClipboardHandlers() {
        // The paste handler is created anew on each call. Copy and cut reuse the field instances
        // that handleCutOrCopyElement also calls.
        RpeModel rpeModel = this.model.getRpeModel();

        this.area.getHandlers().setCopyHandler(this.copyHandler);
        this.area.getHandlers().setCutHandler(this.cutHandler);
        this.area.getHandlers().setPasteHandler(new RpePasteHandler(rpeModel, this.clipboardHelper, this.area));

    }

    private void addSpecialHandlers() {
        // Installs the single scroll handler created in the constructor, the same one that
        // getScrollHandler returns.
        this.area.getHandlers().setScrollHandler(this.scrollHandler);
        this.area.getHandlers().setControlSelectHandler(new RpeEditControlSelectHandler(this.getRpeModel()));
    }

    /**
     * Notifies the widget part toolbar, the column toolbar, the column layout resizer, the content
     * model's context actions manager and the table resizer, in that order.
     */
    public void onScroll() {
        this.widgetPartToolbarHandler.onScroll();
        this.columnToolbarHandler.onScroll();
        this.layoutResizer.onScroll();
        this.model.getContextActionsManager().handleScroll();
        this.tableResizer.handleScroll();
    }

    /**
     * Mouse moves over inline widget content are dropped, so neither the column layout resizer nor
     * the table resizer reacts to them. Otherwise the layout resizer runs before the table
     * resizer.
     */
    public void handleMouseMove(@NotNull RichPageEditEvent event) {
        if (isEventTargetInsideInlineWidget(event)) {
            return;
        }
        this.layoutResizer.handleMouseMove(event);
        this.tableResizer.handleResizing(event);
    }

    /**
     * Returns true when edited document contains inline widget and mouse event target is inside this inline widget.
     */
    public static boolean isEventTargetInsideInlineWidget(@NotNull AbstractEvent event) {
        // A non-element target, such as a text node, is replaced by its parent so that the
        // ancestor lookup runs on an element. For example, text inside a span within an inline
        // widget becomes the span, and the widget selector then matches an ancestor, giving true.
        HtmlNode target = event.getTarget();
        if (target != null) {
            if (!target.isElement()) {
                target = target.getParent();
            }

            // The parent can be null for a node without a parent, and then the result is false.
            if (target != null) {
                HtmlElement targetElem = target.asElement();

                if (targetElem.findAncestor(RichTextInlineWidgetElement.SELECTOR) != null) {
                    return true;
                }
            }
        }

        return false;
    }

    @NotNull
    private RpeModel getRpeModel() {
        return this.model.getRpeModel();
    }

    public void handleCutOrCopyElement(boolean cut, @NotNull HtmlElement element, @NotNull RpeEventContext eventContext) {
        // Overwrites the caller's event context range with one that covers only the given element.
        // The cut or copy handler then acts on that element instead of the user's selection, and
        // the context keeps the new range afterwards.
        eventContext.setHtmlRange(HtmlRange.createForNode(element));

        if (cut) {
            this.cutHandler.handleWithoutEvent(eventContext);
        } else {
            this.copyHandler.handleWithoutEvent(eventContext);
        }
    }

    /**
     * Runs through the content model's executeInContext().normal(...), so the context actions
     * manager receives an RpeEventContext created for this call.
     */
    public void handleUnsavedChanges() {
        this.model.executeInContext().normal(new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext context) {
                RpeEditEventHandlers.this.contextActionsManager.handleUnsavedChanges(context);
            }
        });
    }

    @NotNull
    public RichPageEditScrollHandler getScrollHandler() {
        return this.scrollHandler;
    }

    /**
     * The column toolbar handles the click before the context actions manager does.
     */
    public void handleClick(@NotNull RichPageEditEvent event) {
        this.columnToolbarHandler.handleClick(event);
        this.contextActionsManager.handleClick(event);
    }
}
