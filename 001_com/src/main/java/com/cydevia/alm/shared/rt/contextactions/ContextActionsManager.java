/*
 * Shows a popup bar of buttons for the actions that apply to an element in a rich text area,
 * filled from an ordered list of element action providers. A click walks from the event target up
 * through its ancestors and asks each provider in turn. The first non-empty action list is shown
 * as buttons with separators under that element, and the element's node reference is kept in
 * popupShownFor. Later clicks, mouse downs outside the popup and a throttled body check hide the
 * popup; scroll, mouse up and resize end reposition it. The image provider, added first, also
 * receives control select, mouse up, resize end and unsaved-change events.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.contextactions.DleImageActionsProvider;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.events.RteEvent;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextActionsManager {
    @NotNull
    private final UiContext context;
    @NotNull
    private final SharedRichTextArea area;

    /**
     * Only consulted in handleUnsavedChanges; the RichTextEditor constructor always sets it to
     * true.
     */
    private final boolean editable;
    /**
     * True only when built from a DleModel; it enables the browser-specific offsets in
     * showPopupPanel.
     */
    private final boolean isDle;

    @NotNull
    private final SharedPopupPanel popupPanel;
    @NotNull
    private final StrictList<ElementActionsProvider> providers = new StrictListImpl<ElementActionsProvider>();

    /**
     * Each public constructor sets this to the provider it adds first, so it is also the first
     * provider asked in handleClick; the event methods forward to it after a null check.
     */
    private AbstractImageActionsProvider imageProvider;

    /**
     * Reference to the element the popup was last opened for by showActions; hidePopup clears it,
     * and hidePopupIfElementNoLongerInBody does nothing while it is null.
     */
    private HtmlNodeReference popupShownFor;

    /**
     * Creates the single popup panel that is reused for every element; later calls only give it
     * new content through showActions.
     */
    private ContextActionsManager(@NotNull final UiContext context, @NotNull final SharedRichTextArea area, final boolean editable, final boolean isDle) {
        this.context = context;
        this.area = area;
        this.editable = editable;
        this.isDle = isDle;
        this.popupPanel = context.create().composite().popupPanel().setStylePrimaryName("cydevia-dle-TypeIconContextPopup");
        this.popupPanel.setAutoHide(true);
    }

    public ContextActionsManager(@NotNull final UiContext context, @NotNull final SharedRichTextArea area, @NotNull final RpeModel model) {
        this(context, area, model.isPageEditable(), false);

        // providers are asked for actions in the order they are added
        this.addProvider(imageProvider = new ImageActionsProviderImpl(this, context, model));
        this.addProvider(new TableActionsProviderWithParts(context, model));
    }

    public ContextActionsManager(@NotNull final UiContext context, @NotNull final SharedRichTextArea area, @NotNull final DleModel model) {
        // Here editability comes from the model's permissions, and this is the only constructor
        // that sets isDle.
        this(context, area, model.getPermissions().isPageEditable(), true);

        // providers are asked for actions in the order they are added
        this.addProvider(imageProvider = new DleImageActionsProvider(this, context, model));
        this.addProvider(new TableActionsProviderWithParts(context, model));
    }

    public ContextActionsManager(@NotNull final UiContext context, @NotNull final SharedRichTextArea area, @NotNull final RichTextEditor editor) {
        this(context, area, true, false);

        // providers are asked for actions in the order they are added
        this.addProvider(imageProvider = new RichTextImageActionProvider(this, context, editor));
        this.addProvider(new RichTextTableActionsProvider(context, editor));
    }

    private void addProvider(@NotNull ElementActionsProvider provider) {
        this.providers.add(provider);
    }

    public void handleScroll() {
        if (popupPanel.isShown()) {
            // Keeps the popup under its element while the content scrolls; a hidden popup is left
            // alone.
            popupPanel.updatePositionUnder();
        }
    }

    /**
     * Static, so the 500 ms throttle in hidePopupIfElementNoLongerInBody is shared by all manager
     * instances; starting at 0 lets the first check run.
     */
    public static long lastPopupCheckTime = 0l;

    /**
     * A click while the popup is shown only hides it, even on another element, so a second click
     * is needed to open it there. Otherwise ancestors are walked innermost first, and for each
     * element the providers are asked in insertion order. For an img inside a table cell, the
     * image provider and then the table provider are asked about the img, and the cell is asked
     * about only if both return nothing.
     */
    public <T extends CommonEventContextBase<T>> void handleClick(@NotNull AbstractEvent<T> event) {
        HtmlNode target = event.getTarget();

        if (popupPanel.isShown()) {
            hidePopup();
        } else if (target != null) {
            for (HtmlNode node = target; node != null; node = node.getParent()) {
                // Text and other non-element nodes cannot carry actions, so the walk moves
                // straight on to their parent.
                if (!node.isElement()) {
                    continue;
                }

                HtmlElement element = node.asElement();
                StrictList<ElementActionsProvider.ElementAction> actions;

                for(ElementActionsProvider<T> provider : providers) {
                    actions = provider.getActions(event.getEventContext(), element);

                    if (!actions.isEmpty()) {
                        // On IE8 and IE10 the selection change from this click is not propagated
                        // before the popup opens.
                        if (event.getEventContext().getUiContext().browserType().isIE8() ||
                                event.getEventContext().getUiContext().browserType().isIE10()) {
                            event.getEventContext().doNotPropagateChangedSelection();
                        }
                        showActions(actions, element, event.getEventContext());
                        // The first non-empty list ends the search; outer elements and later
                        // providers are not consulted.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Clearing the reference also stops the periodic body check for the hidden popup.
     */
    private void hidePopup() {
        this.popupPanel.hide();
        this.popupShownFor = null;
    }

    public void handleControlSelect(@NotNull RteEvent event) {
        if (imageProvider != null) {
            imageProvider.handleControlSelect(event);
        }
    }

    public void handleControlSelect(@NotNull AbstractEvent<? extends CommonEventContextWithParts> event) {
        if (imageProvider != null) {
            imageProvider.handleControlSelect(event);
        }
    }

    /**
     * An already shown popup is repositioned before the image provider handles the mouse up.
     */
    public <T extends CommonEventContextBase<T>> void handleMouseUp(@NotNull AbstractEvent<T> event) {
        handleShowPopupPanel(event);
        if (imageProvider != null) {
            imageProvider.handleMouseUp(event);
        }
    }

    public <T extends CommonEventContextBase<T>> void handleMouseDown(@NotNull AbstractEvent<T> event) {
        // Mouse downs inside the popup keep it open so that its button click handlers still run;
        // any other mouse down closes it.
        if (popupPanel.isShown() && !event.getBasicEvent().isInsideWidget(popupPanel)) {
            hidePopup();
        }
    }

    /**
     * Same repositioning as on mouse up, followed by the image provider's resize detection.
     */
    public <T extends CommonEventContextBase<T>> void handleResizeEnd(@NotNull AbstractEvent<T> event) {
        handleShowPopupPanel(event);

        if (imageProvider != null) {
            imageProvider.detectResizing(event);
        }
    }

    public void handleUnsavedChanges(@NotNull CommonEventContextBase eventContext) {
        // Read-only contexts never forward unsaved image changes.
        if (editable && imageProvider != null) {
            imageProvider.handleUnsavedChanges(eventContext);
        }
    }

    /**
     * Acts only when the popup is already shown and the target is an img element. It then moves
     * the popup under that image and stops the selection change from propagating, leaving the
     * content and popupShownFor as they were.
     */
    private void handleShowPopupPanel(AbstractEvent<?> event) {
        HtmlNode target = event.getTarget();

        if (popupPanel.isShown() && target != null && target.isElement() && target.is().img()) {
            event.getEventContext().doNotPropagateChangedSelection();
            showPopupPanel(target.asElement());
        }
    }

    private void showActions(@NotNull StrictList<ElementActionsProvider.ElementAction> actions, @NotNull HtmlElement element, @NotNull CommonEventContextBase eventContext) {
        // A fresh container replaces the popup's previous content, so buttons from an earlier
        // element never pile up.
        SharedPanel container = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-editors-ContextActionsContainer");
        popupPanel.setContent(container);

        final int size = actions.size();
        for (int i = 0; i < size; i++) {
            ElementActionsProvider.ElementAction action = actions.get(i);

            addContextAction(container, action);
            // Separators go only between buttons: three actions give button, separator, button,
            // separator, button, and a single action gets none.
            if (i + 1 < size) {
                addActionSeparator(container);
            }
        }

        showPopupPanel(element);
        // The reference is taken after showing and lets the body check find the element again
        // later.
        popupShownFor = eventContext.getNodeReference(element);
    }

    public void hidePopupIfElementNoLongerInBody(@NotNull CommonEventContextBase eventContext) {
        if (popupShownFor != null && popupPanel.isShown()) {
            //perform syncing once every 500 ms
            long currentTime = System.currentTimeMillis();
            // Calls within 500 ms of the last check return early. After a check at 1000 ms, a call
            // at 1300 ms is skipped, while one at 1600 ms runs and becomes the new mark.
            if (currentTime - lastPopupCheckTime < 500) {
                return;
            }
            lastPopupCheckTime = currentTime;

            final HtmlNode node = popupShownFor.get(eventContext);
            // The popup closes when the reference no longer resolves or the node is no longer
            // inside the body.
            if (node == null || !eventContext.getBody().isOrHasDescendant(node)) {
                hidePopup();
            }
        }
    }

    private void showPopupPanel(@NotNull HtmlElement element) {
        // The offset area is set before every show, so the popup is placed relative to this rich
        // text area.
        popupPanel.setOffsetArea(this.area);

        // Only DLE editors set the offset point, choosing it by browser and by whether the element
        // sits in a work item; browsers outside the listed cases keep whatever offset point the
        // panel already has.
        if (isDle) {
            final boolean isInsideDleWorkItem = isInsideDleWorkItem(element);
            switch (context.browserType()) {
                case IE9:
                case IE10:
                case Chrome:
                    this.popupPanel.setOffsetPoint(isInsideDleWorkItem ? 6 : 0, 0);
                    break;
                case FF:
                    this.popupPanel.setOffsetPoint(isInsideDleWorkItem ? 8 : 2, 0);
                    break;
                default:
                    break;
            }
        }

        this.popupPanel.showUnder(element);
    }

    /**
     * Finds the top-level block, meaning an ancestor whose parent is the body or absent. Returns
     * true only when that block is a div whose id DocumentWorkItemElementIdHandler accepts as a
     * work item or heading; every other case yields false.
     */
    private boolean isInsideDleWorkItem(@NotNull HtmlElement element) {
        final HtmlNode node = element.findAncestor(new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode node) {
                final HtmlElement parent = node.getParent();
                return parent == null || (parent.is().body());
            }
        });

        if (node != null && node.is().div()) {
            final DocumentWorkItemElementIdHandler workItemElementIdHandler = new DocumentWorkItemElementIdHandler(node.getId(), "fake");
            return workItemElementIdHandler.isValidWorkItemOrHeading();
        }

        return false;
    }

    private void addContextAction(@NotNull SharedPanel container, @NotNull final ElementActionsProvider.ElementAction action) {
        // Each button runs its action with a context bound to that same button, then hides the
        // popup only when the action asks for auto-hide.
        SharedButton button = this.context.create().button().plain().setStylePrimaryName("cydevia-editors-ContextActionsContainer-item");
        button.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                action.execute(createActionContext(button));
                if (action.autoHideActionsOnExecute()) {
                    hidePopup();
                }
            }
        });
        // The label is set as HTML, so an action may supply markup such as a picture instead of
        // plain text.
        button.setHtml(action.getLabel());

        container.add(button);
        container.verticalAlignment().middle();
    }

    @NotNull
    private ElementActionsProvider.ElementActionContext createActionContext(@NotNull final SharedButton button) {
        // Lets an action reach its own button and close the popup itself, which matters for
        // actions that do not auto-hide.
        return new ElementActionsProvider.ElementActionContext() {
            @Override
            public void hideActions() {
                hidePopup();
            }

            @NotNull
            @Override
            public SharedButton getActionButton() {
                return button;
            }
        };
    }

    private void addActionSeparator(@NotNull SharedPanel container) {
        // A simple panel holding a literal pipe label, placed between two action buttons.
        SharedSimplePanel panel = this.context.create().composite().simplePanel().setStylePrimaryName("cydevia-editors-ContextActionsContainer-separator");
        panel.setContent(this.context.create().simple().labelInline("|"));

        container.add(panel);
        container.verticalAlignment().middle();
    }

    public void setParentScrollPaneId(@Nullable String id) {
        // The id, or null, is passed straight to the popup panel.
        this.popupPanel.setParentScrollPaneId(id);
    }

    @NotNull
    public SharedPopupPanel getPopupPanel() {
        // Returns the same popup instance used internally, so changes made by callers affect every
        // later show.
        return this.popupPanel;
    }
}
