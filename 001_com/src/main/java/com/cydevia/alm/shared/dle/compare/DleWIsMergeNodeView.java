/*
 * Builds the sidebar widget for one merge node: an HTML label with the node's ids, a row with a
 * left and a right arrow button, and a bubble area that lists the actions for the chosen direction
 * above a cancel button. Every click handler here only changes the node's selected action through
 * node.setSelectedAction; the widgets themselves change only when updateArrowButtons and
 * updateBubble are called, and nothing in this class calls them. The bubbleCreatedForRight field
 * remembers which direction the bubble was last built for, so updateBubble rebuilds it only when
 * the direction changes and clears it when the selection is removed.
 */
package com.cydevia.alm.shared.dle.compare;

import com.google.gwt.core.client.Callback;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.ui.shared.LinearGradientColor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWIsMergeNodeView {
    /**
     * Debug ids given to the two arrow buttons, the action bubble and the cancel button through
     * ensureDebugId, so these widgets can be found from outside the class.
     */
    public static final @NotNull String leftDebugId = "cydevia-DleWIsMergeNodeView-left";
    public static final @NotNull String rightDebugId = "cydevia-DleWIsMergeNodeView-right";
    public static final @NotNull String bubbleDebugId = "cydevia-DleWIsMergeNodeView-bubble";
    public static final @NotNull String cancelDebugId = "cydevia-DleWIsMergeNodeView-cancel";
    /**
     * Neutral base colour for an arrow button that is not highlighted; used at creation and
     * whenever a button is reset.
     */
    private static final @NotNull String defaultColor = "#F0F0F0";

    private final @NotNull DleWIsMergeNode node;
    private final @NotNull UiContext context;
    final @NotNull Callback<DleWIsMergeAction, Void> changeCallback;

    final @NotNull SharedCompositePanel mainPanel;
    private final @NotNull SharedButton leftButton;
    private final @NotNull SharedButton rightButton;
    private @NotNull SharedSimplePanel bubblePanel;
    private @NotNull SharedCompositePanel bubbleArrowPanel;
    private @NotNull SharedCompositePanel bubbleTopPanel;
    private @NotNull SharedCompositePanel bubbleBottomPanel;
    /**
     * Null while no bubble is shown; otherwise true or false for the direction the current bubble
     * was built for, compared in updateBubble against node.selectedActionIsToRight.
     */
    private @Nullable Boolean bubbleCreatedForRight;

    public DleWIsMergeNodeView(@NotNull DleWIsMergeNode node, @NotNull UiContext context, @NotNull Callback<DleWIsMergeAction, Void> changeCallback) {
        this.node = node;
        this.context = context;
        this.changeCallback = changeCallback;
        // All panels are created before init() runs, because init adds them to mainPanel and fills
        // the bubble footer.
        this.mainPanel = context.create().composite().flowPanel().setStylePrimaryName("cydevia-Merge-sidebar-contentPanel");
        this.leftButton = context.create().button().plain();
        this.rightButton = context.create().button().plain();
        this.bubbleArrowPanel = context.create().composite().flowPanel().setStylePrimaryName("cydevia-Merge-sidebar-bubbleArrowPanel");
        this.bubblePanel = context.create().composite().simplePanel().setStylePrimaryName("cydevia-Merge-sidebar-bubbleContainer");
        this.bubbleTopPanel = context.create().composite().flowPanel().setStylePrimaryName("cydevia-Merge-sidebar-bubbleTop");
        this.bubbleBottomPanel = context.create().composite().flowPanel().setStylePrimaryName("cydevia-Merge-sidebar-bubbleBottom");
        init();
    }

    /**
     * Fixes the vertical order of mainPanel: id label, arrow row, bubble arrow, bubble top, bubble
     * content, bubble bottom; createBubbleWithActions later only refills these panels.
     */
    private void init() {
        @NotNull HtmlFragmentBuilder htmlFragmentBuilder = context.createHtmlFragmentBuilderFor().gwt();
        this.mainPanel.add(context.create().simple().htmlLabel(node.renderIdsToHtml(htmlFragmentBuilder)));
        // Arrow buttons.
        SharedPanel arrowButtonPanel = context.create().composite().horizontalPanel()
                .setStylePrimaryName("cydevia-Merge-sidebar-arrowButtons-table")
                .horizontalAlignment().center()
                .verticalAlignment().middle();
        // The left button is built with left=true, and its handler calls handleClick(!left), so a
        // left click selects from toLeftActions and a right click from toRightActions.
        generateMergeArrowButton(true, this.leftButton, node.toLeftActions);
        arrowButtonPanel.add(this.leftButton);
        generateMergeArrowButton(false, this.rightButton, node.toRightActions);
        arrowButtonPanel.add(this.rightButton);
        // Cancel button.
        SharedButton cancelButton = context.create().button().plain()
                .setLabel(context.localization().getString("definition.cancel"))
                .setStylePrimaryName("cydevia-Merge-sidebar-bubble-cancel");
        cancelButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Only clears the selection; the bubble and arrow colours change when updateBubble
                // and updateArrowButtons are next called.
                node.setSelectedAction(null);
            }
        });
        cancelButton.ensureDebugId(cancelDebugId);
        bubbleBottomPanel.add(cancelButton);
        // Add components to main panel.
        bubbleTopPanel.setVisible(false);
        bubbleBottomPanel.setVisible(false);
        this.mainPanel.add(arrowButtonPanel);
        this.mainPanel.add(this.bubbleArrowPanel);
        this.mainPanel.add(this.bubbleTopPanel);
        this.mainPanel.add(this.bubblePanel);
        this.mainPanel.add(this.bubbleBottomPanel);
    }

    private void generateMergeArrowButton(final boolean left, @NotNull SharedButton button, @NotNull StrictList<DleWIsMergeAction> actions) {
        LinearGradientColor color = new LinearGradientColor(defaultColor, false, context.browserType());
        color.setStyleForSharedComponent(button);
        // The label is a Font Awesome caret icon, e.g. for left=true the classes are "fa
        // fa-caret-left cydevia-Merge-sidebar-arrowButtons-font-left".
        String buttonLabel = "<i class=\"fa fa-caret-" + (left ? "left" : "right") + " cydevia-Merge-sidebar-arrowButtons-font-" + (left ? "left" : "right") + "\"></i>";
        button.setHtml(buttonLabel)
                .setStylePrimaryName("cydevia-Merge-sidebar-arrowButtons")
                .ensureDebugId(left ? leftDebugId : rightDebugId)
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // handleClick expects a "to right" flag, hence the negation of left.
                        DleWIsMergeNodeView.this.handleClick(!left);
                    }
                });
        // A direction with no actions gets a disabled, greyed button; handleClick would otherwise
        // call get(0) on that empty list.
        if (actions.isEmpty()) {
            button.setEnabled(false);
            button.addStyleName("cydevia-Merge-sidebar-arrowButtons-disabled");
        }
    }

    /**
     * Toggles per direction: clicking the direction that already holds the selection clears it;
     * any other click selects the first action of the clicked side. Example: a left action is
     * selected and the right arrow is clicked, so wasSelected is false and the first of
     * toRightActions becomes selected.
     */
    private void handleClick(boolean right) {
        boolean wasSelected = node.getSelectedAction() != null && node.selectedActionIsToRight == right;
        if (wasSelected) {
            node.setSelectedAction(null);
        } else {
            // The direction flag is set before the action, so selectedActionIsToRight already
            // matches the new action when setSelectedAction runs.
            node.selectedActionIsToRight = right;
            node.setSelectedAction(right ? node.toRightActions.get(0) : node.toLeftActions.get(0));
        }
    }

    /**
     * Refills the bubble for the given direction: an arrow whose style suffix follows
     * node.selectedActionIsToRight, visible top and bottom frames, and one toggle button per
     * action in list order.
     */
    private void createBubbleWithActions(@NotNull StrictList<DleWIsMergeAction> actions) {
        // Create arrow
        bubbleArrowPanel.removeAll();
        SharedCompositePanel arrowOuter = context.create().composite().flowPanel()
                .setStylePrimaryName("cydevia-Merge-sidebar-bubble-arrow-outer" + (node.selectedActionIsToRight ? "-right" : "-left"));
        SharedCompositePanel arrowInner = context.create().composite().flowPanel()
                .setStylePrimaryName("cydevia-Merge-sidebar-bubble-arrow-inner" + (node.selectedActionIsToRight ? "-right" : "-left"));
        bubbleArrowPanel.add(arrowOuter);
        bubbleArrowPanel.add(arrowInner);

        bubbleTopPanel.setVisible(true);

        // Create bubble
        final SharedCompositePanel bubble = context.create().composite().flowPanel().setStylePrimaryName("cydevia-Merge-sidebar-bubble");
        bubble.ensureDebugId(bubbleDebugId);
        for (final DleWIsMergeAction action : actions) {
            SharedButton button = action.createButton(context);
            button.addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    // Identity comparison: clicking the already selected action clears the
                    // selection; clicking another one selects it.
                    if (node.getSelectedAction() == action) {
                        node.setSelectedAction(null);
                    } else {
                        node.setSelectedAction(action);
                    }
                }
            });
            bubble.add(context.create().composite().flowPanel().setStylePrimaryName("cydevia-Merge-sidebar-actionButtonContainer").add(button));
        }
        bubbleBottomPanel.setVisible(true);

        // Replaces whatever bubble content was shown before, so repeated rebuilds never
        // accumulate.
        bubblePanel.setContent(bubble);
    }

    // updates arrow buttons depending on selected action
    public void updateArrowButtons() {
        // With a selection, the button of the selected direction gets the action's own colour
        // (flag true) and the other button gets the default colour; with no selection both are
        // reset to the default.
        DleWIsMergeAction selectedAction = node.getSelectedAction();
        if (selectedAction != null) {
            SharedButton otherButton;
            SharedButton selectedButton;
            if (node.selectedActionIsToRight) {
                selectedButton = rightButton;
                otherButton = leftButton;
            } else {
                selectedButton = leftButton;
                otherButton = rightButton;
            }
            LinearGradientColor hoverColor = new LinearGradientColor(selectedAction.color(), true, context.browserType());
            hoverColor.setStyleForSharedComponent(selectedButton);
            LinearGradientColor activeColor = new LinearGradientColor(defaultColor, false, context.browserType());
            activeColor.setStyleForSharedComponent(otherButton);
        } else {
            new LinearGradientColor(defaultColor, false, context.browserType()).setStyleForSharedComponent(leftButton);
            new LinearGradientColor(defaultColor, false, context.browserType()).setStyleForSharedComponent(rightButton);
        }
    }

    // updates bubble with or without actions depending on whether an action was selected
    public void updateBubble() {
        // Rebuilds only when no bubble exists or the direction differs; a new selection within the
        // same direction leaves the bubble as it is. Example: bubbleCreatedForRight is false and a
        // right action gets selected, so the bubble is rebuilt from toRightActions and the field
        // becomes true.
        DleWIsMergeAction action = node.getSelectedAction();
        if (action != null) {
            // The null check must come first: comparing the Boolean field with the primitive
            // unboxes it and would throw on null.
            if (bubbleCreatedForRight == null || bubbleCreatedForRight != node.selectedActionIsToRight) {
                createBubbleWithActions(node.selectedActionIsToRight ? node.toRightActions : node.toLeftActions);
                bubbleCreatedForRight = node.selectedActionIsToRight;
            }
        } else if (bubbleCreatedForRight != null) {
            bubbleArrowPanel.removeAll();
            // An empty label replaces the action buttons; the frames are hidden and the field
            // reset, so the next selection always rebuilds.
            bubblePanel.setContent(context.create().simple().label(null));
            bubbleTopPanel.setVisible(false);
            bubbleBottomPanel.setVisible(false);
            bubbleCreatedForRight = null;
        }
    }
}
