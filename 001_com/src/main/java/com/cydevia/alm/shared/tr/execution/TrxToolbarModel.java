/*
 * Builds the execution screen's toolbar, which holds an expand button that shows or hides the test
 * records table and an HTML title for the test run. The title markup is rendered on the server in
 * initialize and carried over in a non-transient field. The widgets are built on the client in
 * getUiProxy, once per instance. The toggle state is read from and written to the context's uiData
 * under UI_DATA_TEST_RECORDS_TABLE_TOGGLED. A click flips the state, updates the button, tells
 * TrxView to resize the table, and stores the new state.
 */
package com.cydevia.alm.shared.tr.execution;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedToolbar;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrxToolbarModel implements HasUiProxy {

    private static final long serialVersionUID = 544314432459027494L;
    /**
     * Key for the saved table-toggle flag in the context's uiData.
     */
    @NotNull public static final String UI_DATA_TEST_RECORDS_TABLE_TOGGLED = "tre.testRecordsTable.toggled";

    private TrxModel treModel;

    /**
     * Rendered markup that includes the run's title and links. Set only by initialize, which runs
     * on the server.
     */
    private String testRunTitleLink;
    private boolean tableToggled;

    /**
     * These fields are set in getUiProxy and are not serialized.
     */
    private transient UiContext context;
    private transient SharedToolbar container;
    private transient SharedButton expandButton;

    private TrxToolbarModel() {
    }

    // ========================================== GETTERS/ACCESSORS (CLIENT) ===

    public TrxToolbarModel(@NotNull TrxModel treModel) {
        this.treModel = treModel;
    }

    // ======================================================== LIFECYCLE ===

    @GwtIncompatible
    public void initialize(@NotNull TestRun testRun) {
        testRunTitleLink = testRun.render().withTitle().withTemplate().withLinks().htmlFor().gwt();
    }

    private boolean isTableToggledInitially() {
        // Needs context, so it may only be called after getUiProxy has assigned it.
        return context.uiData().getBoolean(UI_DATA_TEST_RECORDS_TABLE_TOGGLED);
    }

    private void saveIsTableToggledInitially() {
        context.uiData().setBoolean(UI_DATA_TEST_RECORDS_TABLE_TOGGLED, tableToggled);
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (container == null) {
            // Context is stored first because the toggle read and both create helpers use it.
            this.context = context;

            // The saved flag is loaded before the button is created, because updateExpandButton
            // picks the icon and tooltip from it.
            tableToggled = isTableToggledInitially();

            container = context.create().composite().toolbar();

            SharedToolbar toolbar = container;
            // The expand button is added before the title, and each gets its own column style in
            // the toolbar.
            addWithStyle(toolbar, createExpandButton(), "cydevia-trx-Toolbar-columnExpand");
            addWithStyle(toolbar, createTestRunTitle(), "cydevia-trx-Toolbar-columnLabel");
        }

        return container;
    }

    @NotNull
    private SharedLabel createTestRunTitle() {
        SharedLabel testRunTitle = context.create().simple().htmlLabelInline(testRunTitleLink);
        testRunTitle.setStylePrimaryName("cydevia-trx-Toolbar-testRunLabel");
        return testRunTitle;
    }

    private void addWithStyle(@NotNull SharedToolbar parent, @NotNull SharedWidget<?> child,
            @Nullable String styleName) {
        parent.add(child);
        parent.setStyleNameFor(child, styleName);
    }

    @NotNull
    private SharedWidget<?> createExpandButton() {
        // The field is assigned before updateExpandButton, which writes to it.
        expandButton = context.create().button().tableBased();
        expandButton.setStylePrimaryName("cydevia-trx-Toolbar-expandButton");
        updateExpandButton();

        expandButton.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                // Steps run in this order: flip the flag, update the icon, resize the table
                // through the view, then save. treModel.view() must be non-null by now, which
                // TrxModel.getUiProxy ensures after building the view.
                tableToggled = !tableToggled;

                updateExpandButton();
                treModel.view().showTable(tableToggled);

                saveIsTableToggledInitially();
            }
        });

        return expandButton;
    }

    /**
     * When the flag is true the button shows the L- icon and the hide tooltip. When it is false it
     * shows the L+ icon and the show tooltip.
     */
    private void updateExpandButton() {
        String icon;
        String tooltip;

        if (tableToggled) {
            icon = "/cydevia/ria/images/tree/L-.gif";
            tooltip = context.localization().getString("testRunExecution.hideTestRecordsTable");

        } else {
            icon = "/cydevia/ria/images/tree/L+.gif";
            tooltip = context.localization().getString("testRunExecution.showTestRecordsTable");
        }

        expandButton.setTitle(tooltip);
        expandButton.setIcon(icon);
    }

    // ========================================================= GETTERS ===

    public boolean isTableToggled() {
        return tableToggled;
    }
}
