/*
 * Builds the "perform following actions" section of a work item rule's details panel: a section
 * title, a list of field-rule editors and an Add button. Each editor wraps one JSFieldRule that
 * sits in the rule model's field-rule list, so adding or removing an editor also adds or removes
 * that model entry and then runs the refresh callback. create must run first, because it builds
 * fieldRulesComposite, which fillTemplateValues and the Add button put editors into. updateModel
 * and workItemTypeChanged pass through to every editor held in fieldRuleWidgets.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.importer.JSFieldRule;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.importer.JSWorkItemRule;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class FollowingActionsWidget {

    @NotNull private HTMLComposite detailsComposite;
    /**
     * Stays null until createActionsComposite runs, and addFieldRule and removeFieldRule use it
     * directly, so both need create to have run.
     */
    private HTMLComposite fieldRulesComposite;

    @NotNull private JSWorkItemRule jsWorkItemRule;
    @NotNull private JSWordImportData importData;
    @NotNull private Runnable refreshRulesCallback;
    /**
     * Holds the editors shown in fieldRulesComposite, in the order they were added; addFieldRule
     * and removeFieldRule keep it in step with the model's field-rule list.
     */
    @NotNull private List<FieldRuleWidget> fieldRuleWidgets;
    /**
     * Passed unchanged to every FieldRuleWidget created here.
     */
    private boolean importRows;

    public FollowingActionsWidget(@NotNull JSWorkItemRule jsWorkItemRule, @NotNull JSWordImportData importData,
            @NotNull Runnable refreshRulesCallback, @NotNull HTMLComposite detailsComposite, boolean importRows) {
        this.jsWorkItemRule = jsWorkItemRule;
        this.importData = importData;
        this.fieldRuleWidgets = new ArrayList<FieldRuleWidget>();
        this.refreshRulesCallback = refreshRulesCallback;
        this.detailsComposite = detailsComposite;
        this.importRows = importRows;
    }

    public void create() {
        detailsComposite.addChild(new AbstractDetailsWidget.SectionTitleWidget(Localization.getString("dialog.import.performFollowingActions")).create(), null);
        detailsComposite.addChild(createActionsComposite(), null);
    }

    @NotNull
    private HTMLComposite createActionsComposite() {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "0", null, null));

        fieldRulesComposite = new HTMLComposite();
        fieldRulesComposite.setLayout(new RowLayout(true, "0", null, null));
        composite.addChild(fieldRulesComposite, null);

        HTMLComposite addComposite = new HTMLComposite();
        addComposite.setLayout(new GridLayout(1, "0", null, "padding-bottom: 5px;", true));
        composite.addChild(addComposite, null);

        createAddRuleButton(addComposite);
        return composite;
    }

    private void createAddRuleButton(@NotNull HTMLComposite addComposite) {
        JButton addRuleButton = new JButton(Localization.getString("definition.add"), "/cydevia/ria/images/control/plus16.gif", null, new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                // A click always adds with refresh set, so the refresh callback runs before the
                // new editor is scrolled into view.
                addFieldRule(true).scrollIntoView();
            }
        }, false, WorkItemRuleWidget.css().Button());
        addComposite.addChild(addRuleButton, null);
    }

    @NotNull
    private FieldRuleWidget addFieldRule(boolean refresh) {
        // The blank rule is appended to the model before its editor is built, so the editor and
        // the model list share one object; removeFieldRule later removes it by that reference.
        JSFieldRule fieldRule = new JSFieldRule(null, null, null, null);
        getModel().getFieldRules().add(fieldRule);
        final FieldRuleWidget fieldRuleWidget = new FieldRuleWidget(getModel(), importData, fieldRule, importRows,
                new ICallback<FieldRuleWidget>() {

                    @Override
                    public void callback(FieldRuleWidget fieldRule) {
                        removeFieldRule(fieldRule);
                    }
                });
        fieldRuleWidgets.add(fieldRuleWidget);
        fieldRulesComposite.addChild(fieldRuleWidget, new RowLayout.Data(WorkItemRuleWidget.css().FieldRule()));
        // fillTemplateValues passes false, so setting up the section never triggers the refresh
        // callback.
        if (refresh) {
            refreshRulesCallback.run();
        }
        return fieldRuleWidget;
    }

    @NotNull
    private JSWorkItemRule getModel() {
        return jsWorkItemRule;
    }

    private void removeFieldRule(@NotNull FieldRuleWidget fieldRuleWidget) {
        // The model entry goes first, then the local list entry and the container child; the
        // refresh callback runs only after all three are gone.
        getModel().getFieldRules().remove(fieldRuleWidget.getModel());
        fieldRuleWidgets.remove(fieldRuleWidget);
        fieldRulesComposite.unRegisterChild(fieldRuleWidget);
        refreshRulesCallback.run();
    }

    public void fillTemplateValues() {
        // Saved rules each get an editor without being added to the model again, because they are
        // already in it. With none saved, one blank rule is added to both the model and the view,
        // so the section never starts empty.
        if (!getModel().getFieldRules().isEmpty()) {
            for (JSFieldRule fieldRule : getModel().getFieldRules()) {
                final FieldRuleWidget fieldRuleWidget = new FieldRuleWidget(getModel(), importData, fieldRule, importRows,
                        new ICallback<FieldRuleWidget>() {

                            @Override
                            public void callback(FieldRuleWidget fieldRule) {
                                removeFieldRule(fieldRule);
                            }
                        });
                fieldRuleWidgets.add(fieldRuleWidget);
                fieldRulesComposite.addChild(fieldRuleWidget, new RowLayout.Data(WorkItemRuleWidget.css().FieldRule()));
            }
        } else {
            addFieldRule(false);
        }
    }

    public void updateModel() {
        // Each editor writes its current UI state back into its own JSFieldRule.
        for (FieldRuleWidget fieldRuleWidget : fieldRuleWidgets) {
            fieldRuleWidget.updateModel();
        }
    }

    public void workItemTypeChanged() {
        for (FieldRuleWidget fieldRuleWidget : fieldRuleWidgets) {
            // The type is read from the model at call time, so the model's work item type must be
            // updated before this is called.
            fieldRuleWidget.handleWorkItemTypeChange(getModel().getWorkItemType());
        }
    }
}
