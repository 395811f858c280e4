/*
 * Builds the editing form for one table import rule of a Word import, made of a condition section,
 * a collapsible list of per-row work item conditions and a replace-table checkbox, all appended to
 * one shared container. The constructor only builds objects and create() adds them to the page in
 * order: conditions, collapse header, row conditions, checkbox. Scope changes from the condition
 * section are forwarded to every row condition widget. updateModel writes widget state back into
 * the shared JSWorkItemsTableRule and fillTemplateValues pushes template values into the sections;
 * both need create() first, since some widgets are only built there.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.importer.JSWorkItemRule;
import com.cydevia.portal.shared.importer.JSWorkItemsTableRule;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MarkTablesWidget {

    /**
     * Keeps one TableRowWiConditionWidget per JSWorkItemRule of the table rule, holding
     * wiConditionWidgets in the same order as tableRule.wiRules as rows are added and removed.
     */
    static class ImportRowsConditionWidget {

        public ImportRowsConditionWidget(@NotNull JSWorkItemsTableRule tableRule, @NotNull JSWordImportData importData, @NotNull Runnable refreshCallback, @NotNull HTMLComposite container) {
            this.tableRule = tableRule;
            this.importData = importData;
            this.refreshCallback = refreshCallback;
            this.container = container;

            wiConditionWidgets = new StrictListImpl<TableRowWiConditionWidget>();
            panel = new HTMLComposite();
            addRowPanel = new HTMLComposite();
        }

        /**
         * Both panels start hidden in create() and always flip together, so they stay in step; the
         * returned visibility lets the caller pick the expand or collapse icon.
         */
        public boolean triggerCollapse() {
            panel.setVisible(!panel.isVisible());
            addRowPanel.setVisible(!addRowPanel.isVisible());
            return panel.isVisible();
        }

        /**
         * The rule goes into the model before its widget is built, using the same default layout
         * fields the outer constructor gives an empty table rule, so the widget list and
         * tableRule.wiRules keep matching order.
         */
        final void addNewWICondition() {
            final JSWorkItemRule wiRule = new JSWorkItemRule();
            wiRule.setLayoutFieldsAtStart("id");
            wiRule.setLayoutFieldsAtEnd("severity");
            tableRule.wiRules.add(wiRule);

            addRowWiCondition(wiRule);
        }

        /**
         * Row widgets are placed in panel, which is added to the container before the add-button
         * panel, so rows added later still appear above the button.
         */
        public void create() {
            // Panel starts hidden, matching the plus icon the outer collapse button starts with.
            panel.setLayout(new GridLayout(1, "0", null, "width:100%;", false));
            panel.setVisible(false);
            container.addChild(panel, null);

            for (JSWorkItemRule wiRule : tableRule.wiRules) {
                addRowWiCondition(wiRule);
            }

            createAddRowConditionButton(container);
        }

        private void createAddRowConditionButton(@NotNull HTMLComposite addComposite) {
            addRowPanel.setLayout(new GridLayout(1, "5", null, null, true));
            addRowPanel.setVisible(false);
            // The click handler adds the rule and its widget, refreshes, then scrolls to the last
            // widget in the list, which is the one just added.
            final JButton button = new JButton(Localization.getString("definition.add"), "/cydevia/ria/images/control/plus16.gif",
                    null, new IJSEventHandler() {

                        @Override
                        public void handleEvent(Event event, Node relatedTarget) {
                            addNewWICondition();
                            refreshCallback.run();
                            wiConditionWidgets.get(wiConditionWidgets.size() - 1).scrollIntoView();
                        }
                    }, false, WorkItemRuleWidget.css().Button());

            addRowPanel.addChild(button, null);
            addComposite.addChild(addRowPanel, null);
        }

        private void addRowWiCondition(@NotNull final JSWorkItemRule wiRule) {
            // A one-element array lets the remove action refer to the widget it belongs to, which
            // does not exist yet when that action is built; the slot is filled once create() has
            // run.
            final TableRowWiConditionWidget[] tableRowWiConditionWidgets = new TableRowWiConditionWidget[1];

            final TableRowWiConditionWidget tableRowWiConditionWidget = new TableRowWiConditionWidget(wiRule, importData, refreshCallback,
                    new Runnable() {
                @Override
                public void run() {
                    // Removing a row undoes addRowWiCondition: its container leaves the panel, the
                    // widget leaves the list and its rule leaves the model, then the refresh runs.
                    panel.unRegisterChild(tableRowWiConditionWidgets[0].getContainer());
                    wiConditionWidgets.remove(tableRowWiConditionWidgets[0]);
                    tableRule.wiRules.remove(wiRule);
                    refreshCallback.run();
                }
            },
                    panel);
            tableRowWiConditionWidget.create();
            // A new row first shows the scopes derived from the rule's current document scopes,
            // not any later scope selection.
            tableRowWiConditionWidget.switchToScopes(getDocumentScopes());

            tableRowWiConditionWidgets[0] = tableRowWiConditionWidget;

            wiConditionWidgets.add(tableRowWiConditionWidget);
        }

        /**
         * Called through the outer scopes-changed callback so every existing row shows the newly
         * selected scopes.
         */
        public void switchToScopes(@NotNull Collection<String> scopes) {
            for (TableRowWiConditionWidget widget : wiConditionWidgets) {
                widget.switchToScopes(scopes);
            }
        }

        public void updateModel() {
            for (TableRowWiConditionWidget wiConditionWidget : wiConditionWidgets) {
                wiConditionWidget.updateModel();
            }
        }

        @NotNull
        JSWorkItemsTableRule tableRule;
        @NotNull
        private JSWordImportData importData;
        @NotNull
        Runnable refreshCallback;
        @NotNull
        private HTMLComposite container;
        @NotNull
        StrictList<TableRowWiConditionWidget> wiConditionWidgets;
        @NotNull
        HTMLComposite panel;
        @NotNull
        private HTMLComposite addRowPanel;

        /**
         * Scope ids are computed once and reapplied to each row after its template values are
         * filled, so every row ends up showing the rule's current document scopes.
         */
        public void fillTemplateValues() {
            final List<String> scopeIds = getDocumentScopes();
            for (TableRowWiConditionWidget wiConditionWidget : wiConditionWidgets) {

                wiConditionWidget.fillTemplateValues();
                wiConditionWidget.switchToScopes(scopeIds);
            }
        }

        /**
         * Maps each document scope option of the rule to its id, keeping order; no options gives
         * an empty list.
         */
        private List<String> getDocumentScopes() {
            final List<String> scopeIds = new ArrayList<String>();
            final List<JSEnumOption> documentScopes = tableRule.getDocumentScopes();
            for (JSEnumOption scope : documentScopes) {
                scopeIds.add(scope.id);
            }
            return scopeIds;
        }
    }

    /**
     * Pairs the scope selector with the table selector and relays scope changes outward through an
     * optional callback.
     */
    static class MarkTablesConditionWidget {

        @NotNull
        private HTMLComposite container;
        @NotNull
        private ScopeSelectorWidget scopeSelectorWidget;
        @NotNull
        private TableSelectorCondition tableSelectorCondition;
        @Nullable
        ICallback<Collection<String>> scopesChangedCallback;

        public MarkTablesConditionWidget(@NotNull final JSWorkItemsTableRule tableWorkItemRule, @NotNull JSWordImportData importData, @NotNull Runnable wiRuleRemoveCallback,
                @NotNull HTMLComposite container) {
            this.container = container;

            scopeSelectorWidget = new ScopeSelectorWidget(tableWorkItemRule, importData, wiRuleRemoveCallback);
            tableSelectorCondition = new TableSelectorCondition(tableWorkItemRule, importData, container);
        }

        public void create() {
            // The relay reads scopesChangedCallback at call time, so the callback can be set
            // before or after create(); while it is null scope changes are dropped.
            scopeSelectorWidget.setScopeChangedCallback(new ICallback<Collection<String>>() {
                @Override
                public void callback(@Nullable Collection<String> scopes) {
                    if(scopesChangedCallback != null) {
                        scopesChangedCallback.callback(scopes);
                    }
                }
            });

            scopeSelectorWidget.create();
            // The scope selector is placed before the table selector condition, which adds itself
            // to the same container in its own create().
            container.addChild(scopeSelectorWidget.getWidget(), null);

            tableSelectorCondition.create();
        }

        public void setScopesChangedCallback(@Nullable ICallback<Collection<String>> scopesChangedCallback) {
            this.scopesChangedCallback = scopesChangedCallback;
        }

        public void updateModel() {
            scopeSelectorWidget.updateModel();
            tableSelectorCondition.updateModel();
        }

        public void fillTemplateValues() {
            scopeSelectorWidget.fillTemplateValues();
            tableSelectorCondition.fillTemplateValues();
        }
    }

    /**
     * Shows one checkbox bound to the rule's replace-table flag.
     */
    private static class ReplaceTableWidget {

        @NotNull
        private HTMLComposite container;
        private JSCheckBox replaceTableCheckbox;
        private JSWorkItemsTableRule rule;

        public ReplaceTableWidget(JSWorkItemsTableRule tableWorkItemRule, @NotNull HTMLComposite container) {
            this.rule = tableWorkItemRule;
            this.container = container;
        }

        public void create() {
            // A new rule always starts checked; an existing rule shows its saved flag.
            replaceTableCheckbox = new JSCheckBox("replaceTable", rule.isNew ? true : rule.isReplaceTable(), false); //$NON-NLS-1$
            final HTMLComposite composite = new HTMLComposite();
            composite.setLayout(new RowLayout(false, "0", null, "padding-top: 5px;"));
            composite.addChild(replaceTableCheckbox, null);
            composite.addChild(new HTMLTextWidget(Localization.getString("dialog.import.markTables.replaceTable")), new RowLayout.Data(WorkItemRuleWidget.css().AdvancedText()));
            container.addChild(composite, null);
        }

        /**
         * Depends on create() having built the checkbox; before that replaceTableCheckbox is null.
         */
        public void updateModel() {
            rule.setReplaceTable(replaceTableCheckbox.isChecked());
        }
    }

    @NotNull
    private MarkTablesConditionWidget markTablesConditionWidget;

    @NotNull
    private HTMLComposite container;
    @NotNull
    private ReplaceTableWidget replaceTableWidget;
    @NotNull
    private ImportRowsConditionWidget importRowsConditionWidget;
    @NotNull
    private JIconAction collapseButton;
    @NotNull
    private HTMLContainer importRowsLabel;

    public MarkTablesWidget(@NotNull JSWorkItemsTableRule tableWorkItemRule, @NotNull JSWordImportData importData, @NotNull Runnable wiRuleRemoveCallback,
            @NotNull Runnable refreshCallback, @NotNull HTMLComposite container) {

        this.container = container;

        // Guarantees at least one row rule, so the import-rows section never starts empty; the
        // defaults match those used by addNewWICondition.
        if (tableWorkItemRule.wiRules.isEmpty()) {
            final JSWorkItemRule wiRule = new JSWorkItemRule();
            wiRule.setLayoutFieldsAtStart("id");
            wiRule.setLayoutFieldsAtEnd("severity");
            tableWorkItemRule.wiRules.add(wiRule);
        }

        markTablesConditionWidget = new MarkTablesConditionWidget(tableWorkItemRule, importData, wiRuleRemoveCallback, container);

        importRowsConditionWidget = new ImportRowsConditionWidget(tableWorkItemRule, importData, refreshCallback, container);

        replaceTableWidget = new ReplaceTableWidget(tableWorkItemRule, container);

        // The collapse icon and the label below both call triggerCollapse, so clicking either
        // toggles the row section.
        collapseButton = new JIconAction("/cydevia/ria/images/tree/T+.gif", new IJSEventHandler() { //$NON-NLS-1$
            @Override
            public void handleEvent(Event event, Node relatedTarget) {
                triggerCollapse();
            }
        }, null, null, false);
        collapseButton.setStyle("vertical-align:middle;"); //$NON-NLS-1$

        importRowsLabel = new HTMLContainer();
        importRowsLabel.setHTMLContent(Localization.getString("dialog.import.markTables.importRow"));
        importRowsLabel.setStyles("cursor:pointer;");
        importRowsLabel.addHandlerReference("click", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node relatedTarget) {
                triggerCollapse();
            }
        }, false);
    }

    public void create() {
        // The callback is set before markTablesConditionWidget.create() so scope changes reach the
        // row widgets from the start.
        markTablesConditionWidget.setScopesChangedCallback(new ICallback<Collection<String>>() {
            @Override
            public void callback(Collection<String> scopes) {
                importRowsConditionWidget.switchToScopes(scopes);
            }
        });
        markTablesConditionWidget.create();

        // Calls run in page order: conditions, collapse header, row conditions with their add
        // button, then the replace-table checkbox.
        createImportRowsSeparator();

        importRowsConditionWidget.create();

        replaceTableWidget.create();
    }

    private void createImportRowsSeparator() {
        final HTMLComposite labelComposite = new HTMLComposite();
        // Three columns are laid out but only the icon and the label are added.
        labelComposite.setLayout(new GridLayout(3, "5", null, "width:100%;", false)); //$NON-NLS-1$  //$NON-NLS-2$
        labelComposite.addChild(collapseButton, null);
        labelComposite.addChild(importRowsLabel, new GridLayout.Data(WorkItemRuleWidget.css().ImportRowsLabel()));

        container.addChild(labelComposite, null);
    }

    /**
     * Writes the conditions, the replace-table flag and then each row rule back into the shared
     * table rule.
     */
    public void updateModel() {
        markTablesConditionWidget.updateModel();
        replaceTableWidget.updateModel();

        importRowsConditionWidget.updateModel();
    }

    /**
     * Rows are refilled before the scope and table selectors.
     */
    public void fillTemplateValues() {
        importRowsConditionWidget.fillTemplateValues();
        markTablesConditionWidget.fillTemplateValues();
    }

    public void triggerCollapse() {
        // A true result means the rows are now shown, giving the minus icon; false restores the
        // plus icon.
        collapseButton.setSrc(importRowsConditionWidget.triggerCollapse() ? "/cydevia/ria/images/tree/T-.gif" : "/cydevia/ria/images/tree/T+.gif"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
