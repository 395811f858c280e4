/*
 * Builds the editor for one work-item rule that applies to table rows. It combines a condition
 * editor that offers table-level conditions, a column-mapping widget and a grey details section
 * that starts hidden. The column mapping and the details are both placed inside the condition
 * editor's own boundary composite. When the user picks a new work-item type in the condition
 * editor, the change is forwarded to the column mapping and to the details. The constructor only
 * builds objects, and create() must run before anything is shown; updateModel() then copies edits
 * from the column mapping and the details back into the rule.
 */
package com.cydevia.alm.ui.client.importer;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.importer.JSCondition;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.importer.JSWorkItemRule;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.shared.layouts.RowLayout;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TableRowWiConditionWidget {

    /**
     * Assigned by createAdvancedPanel during construction; its checkbox callback shows or hides
     * the details section.
     */
    private AdvancedPanel advancedPanel;
    @NotNull
    private WorkItemConditionRuleEditorWidget workItemConditionWidget;
    @NotNull
    private HTMLComposite localContainer;
    @NotNull
    private MapColumnsWidget mapColumnsWidget;
    private TableRowWiDetailsWidget tableWiRowDetailsWidget;
    @NotNull
    private HTMLComposite container;

    /**
     * Details section for a table-row rule: on top of the base details it adds a follow-up actions
     * editor and a fields-at-start-and-end editor, both working on the base class's model.
     */
    static class TableRowWiDetailsWidget extends AbstractDetailsWidget {

        @NotNull
        private FollowingActionsWidget followingActionsWidget;
        @NotNull
        private FieldsAtStartAndEndEditorWidget fieldsEditorWidget;

        public TableRowWiDetailsWidget(@NotNull JSWorkItemRule workItemRule, @NotNull JSWordImportData importData, boolean detailsVisible, @NotNull Runnable refreshCallback, @NotNull HTMLComposite container) {
            super(workItemRule, importData, detailsVisible, refreshCallback, container);
            // Both child widgets share the base class's model and details composite; the
            // following-actions widget also receives the base class's refresh callback.
            followingActionsWidget = new FollowingActionsWidget(getModel(), importData, refreshRulesCallback, detailsComposite, true);
            fieldsEditorWidget = new AbstractDetailsWidget.FieldsAtStartAndEndEditorWidget(getModel(), detailsComposite);
        }

        @Override
        @Nullable
        protected String getDetailsCompositeStyle() {
            // Appends a grey background to the style supplied by the base class; the leading
            // semicolon keeps it apart from the base declarations.
            return StringUtils.getNotNull(super.getDetailsCompositeStyle()) + ";background-color: #DFDFDF;";
        }

        @Override
        public void create() {
            // Children are created in a fixed order: base content, follow-up actions,
            // additional-options label, then the field editors.
            super.create();
            followingActionsWidget.create();
            createAdditionalOptionsLabel();
            fieldsEditorWidget.create();
        }

        /**
         * Copies the state of both child editors into the shared model; no base-class state is
         * written here.
         */
        public void updateModel() {
            fieldsEditorWidget.updateModel();
            followingActionsWidget.updateModel();
        }

        public void fillTemplateValues() {
            followingActionsWidget.fillTemplateValues();
            fieldsEditorWidget.fillTemplateValues();
        }

        public void workItemTypeChanged() {
            followingActionsWidget.workItemTypeChanged();
        }
    }

    public TableRowWiConditionWidget(@NotNull final JSWorkItemRule workItemRule, @NotNull JSWordImportData importData, @NotNull final Runnable refreshCallback,
                                     @NotNull final Runnable removeCallback, @NotNull HTMLComposite container) {
        this.container = container;
        this.localContainer = new HTMLComposite();
        localContainer.setLayout(new RowLayout(true, "5", WorkItemRuleWidget.css().Container(), "width:100%;"));
        // Anonymous subclass that fills the abstract getConditions with the import data's
        // table-level condition list, so this editor lists table conditions.
        this.workItemConditionWidget = new WorkItemConditionRuleEditorWidget(workItemRule, importData, localContainer, removeCallback) {
            @Override
            @NotNull
            protected List<JSCondition> getConditions(@NotNull JSWordImportData importData) {
                return importData.getTableConditions();
            }
        };
        // The column mapping and the details are built into the condition editor's boundary
        // composite rather than directly into localContainer.
        HTMLComposite wiConditionWidgetContainer = workItemConditionWidget.getWidget();
        this.mapColumnsWidget = new MapColumnsWidget(importData, wiConditionWidgetContainer, workItemRule);
        // Passing false keeps the details hidden until the advanced panel's checkbox is ticked.
        this.tableWiRowDetailsWidget = new TableRowWiDetailsWidget(workItemRule, importData, false, refreshCallback, wiConditionWidgetContainer);
        // Runs on every type selection in the condition editor's combo; workItemTypeChanged()
        // makes the same pair of calls for owners that change the type from outside.
        this.workItemConditionWidget.setWorkItemTypeChangeCallback(new Runnable() {
            @Override
            public void run() {
                mapColumnsWidget.workItemTypeChanged();
                tableWiRowDetailsWidget.workItemTypeChanged();
            }
        });
        createAdvancedPanel(wiConditionWidgetContainer);
    }

    /**
     * The condition editor needs no call here, because its combo listeners already write the
     * junction and the type into the rule as they change.
     */
    public void updateModel() {
        tableWiRowDetailsWidget.updateModel();
        mapColumnsWidget.updateModel();
    }

    /**
     * Only the details are filled here; the condition editor is filled inside create().
     */
    public void fillTemplateValues() {
        tableWiRowDetailsWidget.fillTemplateValues();
    }

    private void createAdvancedPanel(@NotNull final HTMLComposite container) {
        advancedPanel = new AdvancedPanel(container, false, new ICallback<Boolean>() {
            @Override
            public void callback(Boolean checked) {
                // checked is the panel's new state: true shows the details section, false hides
                // it.
                tableWiRowDetailsWidget.show(checked);
            }
        });
    }

    /**
     * Call once after construction. localContainer is registered first. The condition editor is
     * created before the column mapping and the details, whose widgets live in its boundary
     * composite.
     */
    public void create() {
        container.registerChild(localContainer);
        workItemConditionWidget.create();
        workItemConditionWidget.fillTemplateValues();
        mapColumnsWidget.create();
        advancedPanel.create();
        tableWiRowDetailsWidget.create();
    }

    @NotNull
    public HTMLComposite getContainer() {
        return localContainer;
    }

    public void switchToScopes(@NotNull Collection<String> scopes) {
        mapColumnsWidget.switchToScopes(scopes);
    }

    public void workItemTypeChanged() {
        mapColumnsWidget.workItemTypeChanged();
        tableWiRowDetailsWidget.workItemTypeChanged();
    }

    /**
     * Scrolls the outer container handed to the constructor into view, not localContainer.
     */
    public void scrollIntoView() {
        container.getJDOM().scrollIntoView();
    }
}
