/*
 * Shows a row of hyperlink toggles that switch a viewer between showing all items and only the
 * selected ones, with an optional middle option between them. The buttons are created in the order
 * All, middle, Selected and registered in one radio group. A single listener adds the
 * subclass-supplied selected-items filter when Selected is chosen and removes it otherwise.
 * Switching between All and the middle option goes through setAllToRequest and requestItems, which
 * do nothing here and are meant for subclasses. A ProgressWidget on the same panel is exposed as
 * the RPC-aware widget for loading calls.
 */
package com.cydevia.alm.shared.tracker.query.impl.enumerated;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.impl.util.ProgressWidget;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedViewer;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.button.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EnumeratedBubbleFilterPanel<T> {

    public static final String FILTER_BOTTOM_COMPOSITE = "cydevia-BubblePanel-EditPanel-EnumeratedBubble-SelectedFilterComposite";

    @NotNull
    private final UiContext context;
    @NotNull
    private final SharedViewer<T> viewer;
    @NotNull
    private final SharedPanel panel;
    @NotNull
    private final SharedRadioButtonGroup radioButtonGroup;
    @NotNull
    private ProgressWidget progressWidget;

    /**
     * Button selected by toggleDefault: All when there is no middle option, otherwise the middle
     * button.
     */
    private SharedToggleButton defaultSelection;
    /**
     * Last non-Selected choice; going to Selected and back to the same choice does not trigger a
     * new request.
     */
    private SharedToggleButton previouslySelected;

    public EnumeratedBubbleFilterPanel(@NotNull final UiContext context, @NotNull SharedViewer<T> viewer, @Nullable final String middleSearchOption) {
        this.context = context;
        this.viewer = viewer;
        this.panel = context.create().composite().horizontalPanel().setStylePrimaryName(FILTER_BOTTOM_COMPOSITE);
        this.radioButtonGroup = new SharedRadioButtonGroup();
        createContent(middleSearchOption);
        progressWidget = new ProgressWidget(context.create(), panel);
    }

    private void createContent(@Nullable final String middleSearchOption) {
        // With no middle option All is the default; createButton records the default so that
        // toggleDefault can select it later.
        final boolean allIsDefaultSelection = middleSearchOption == null;
        final SharedToggleButton all = createAllFilterButton(allIsDefaultSelection);
        if (middleSearchOption != null) {
            previouslySelected = createButton(middleSearchOption, true, "middle");
        } else {
            previouslySelected = all;
        }
        final SharedToggleButton selected = createSelectedFilterButton();

        // Called during construction, before a subclass constructor body runs. The same filter
        // instance is added and removed on every switch.
        final SharedViewerFilter<T> filter = getFilterForSelectedItems();

        SharedEventHandler listener = new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // For example, All to Selected only adds the filter. Selected to All removes it
                // and makes no request, since previouslySelected is still All. All to middle
                // removes the filter, passes false to setAllToRequest and requests items.
                if (getSelected() == selected) {
                    viewer.addFilter(filter);
                } else {
                    viewer.removeFilter(filter);
                    setAllToRequest(getSelected() == all);
                    if (previouslySelected != getSelected()) {
                        requestItems();
                        previouslySelected = getSelected();
                    }
                }
                focusSearchField();
            }
        };

        radioButtonGroup.setSelectionListener(listener);
        // The initial state is set to match the default button without going through the listener.
        setAllToRequest(allIsDefaultSelection);
    }

    @NotNull
    private final SharedToggleButton createButton(@NotNull String label, boolean defaultSelection, @NotNull String debugId) {
        SharedToggleButton button = context.create().button().toggle().setStyle().hyperlink().workAsRadioButton(true).setLabel(label).ensureDebugId(debugId);
        // Buttons are added to the panel in creation order, which fixes their order on screen.
        panel.add(button);
        radioButtonGroup.registerButton(button);
        if (defaultSelection)
            this.defaultSelection = button;
        return button;
    }

    @NotNull
    private SharedToggleButton createAllFilterButton(boolean defaultSelection) {
        return createButton(context.localization().getString("bubblePanel.enumeratedBubble.All"), defaultSelection, "all");
    }

    @NotNull
    private SharedToggleButton createSelectedFilterButton() {
        final SharedToggleButton button = createButton(context.localization().getString("bubblePanel.enumeratedBubble.Selected"), false, "selected");
        // The Selected button is sized to 100% in the panel.
        panel.setSize(button, "100%");
        return button;
    }

    @NotNull
    public final SharedPanel getWidget() {
        return panel;
    }

    @NotNull
    public final IRPCAwareWidget asRpcAwareWidget() {
        return progressWidget;
    }

    public final void toggleDefault() {
        // defaultSelection is always set here, because createContent marks either All or the
        // middle button as the default.
        defaultSelection.setToggled(true);
    }

    @Nullable
    private SharedToggleButton getSelected() {
        return radioButtonGroup.getSelected();
    }

    /**
     * Hook for subclasses that receives whether All is chosen; requestItems below runs when the
     * non-Selected choice changes. Both do nothing here.
     */
    protected void setAllToRequest(boolean all) {
    }

    protected void requestItems() {
    }

    protected abstract void focusSearchField();

    @NotNull
    protected abstract SharedViewerFilter<T> getFilterForSelectedItems();

}
