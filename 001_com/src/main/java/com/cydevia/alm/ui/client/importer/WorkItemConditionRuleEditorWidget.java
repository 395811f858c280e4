/*
 * Builds the editor for the start of a work-item rule as a sentence of labels with a work-item
 * type combo and an any/all junction combo. An optional remove button can follow, and beneath the
 * sentence sits a conditions editor for the rule's start conditions. Subclasses only choose which
 * conditions are offered, by implementing getConditions. Combo changes are written into the rule
 * at once, and a type change also runs an optional callback so owners can refresh widgets that
 * depend on the type. The combos exist only after create(), so fillTemplateValues and
 * getWorkItemType need create() to have run first.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.importer.JSCondition;
import com.cydevia.portal.shared.importer.JSConditionsJunction;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.importer.JSWorkItemRule;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WorkItemConditionRuleEditorWidget {
    @NotNull
    private JSWorkItemRule workItemRule;
    private JComboBox<JSConditionsJunction> startJunctionCombo;
    @NotNull
    private JSWordImportData importData;
    private JComboBox<JSEnumOption> wiTypeCombo;
    private HTMLComposite container;
    /**
     * When non-null, create() adds a remove button and a sixth grid column.
     */
    @Nullable
    private Runnable removeButtonCallback;
    /**
     * Created in the constructor, so owners can get it through getWidget() and build their own
     * widgets into it before create() runs.
     */
    @NotNull
    private HTMLComposite boundaryComposite;
    /**
     * Run after each type selection change, once the new type has been stored in the rule; null
     * means nothing extra runs.
     */
    @Nullable
    private Runnable workItemTypeChangeCallback;

    /**
     * Without a remove callback the editor gets no remove button and only five grid columns.
     */
    public WorkItemConditionRuleEditorWidget(@NotNull JSWorkItemRule workItemRule, @NotNull JSWordImportData importData, @NotNull HTMLComposite container) {
        this(workItemRule, importData, container, null);
    }

    public WorkItemConditionRuleEditorWidget(@NotNull JSWorkItemRule workItemRule, @NotNull JSWordImportData importData, @NotNull HTMLComposite container, @Nullable Runnable removeButtonCallback) {
        this.workItemRule = workItemRule;
        this.importData = importData;
        this.container = container;
        this.removeButtonCallback = removeButtonCallback;
        this.boundaryComposite = new HTMLComposite();
    }

    @NotNull
    public HTMLComposite getWidget() {
        return boundaryComposite;
    }

    public void create() {
        // The layout and parent of the boundary composite are only set here, so it is not attached
        // until create() is called.
        boundaryComposite.setLayout(new RowLayout(true, "5", null, "background:rgb(233,233,233)"));
        container.addChild(boundaryComposite, null);

        HTMLComposite startsComposite = new HTMLComposite();
        // Five cells are always added: three labels and two combos. The remove button adds a sixth
        // when a callback exists, so the count is 5 without it and 6 with it, and the sentence
        // stays on one grid row. Only the layout with the button stretches to full width.
        int columnCount = hasRemoveButton() ? 6 : 5;
        startsComposite.setLayout(new GridLayout(columnCount, "5", null, hasRemoveButton() ? "width:100%;" : null, false));
        boundaryComposite.addChild(startsComposite, null);

        startsComposite.addChild(getMarkParagraphsFromAs(), new GridLayout.Data(WorkItemRuleWidget.css().Text()));
        createWiTypeCombo(startsComposite);
        startsComposite.addChild(getMarkParagraphsFromAsIf(), new GridLayout.Data(WorkItemRuleWidget.css().Text()));
        createStartJunctionCombo(startsComposite);
        startsComposite.addChild(getMarkParagraphsOrTablesFromAsIfOfCondition(), new GridLayout.Data(WorkItemRuleWidget.css().Text()));

        // Adds nothing when there is no remove callback.
        createRemoveButton(startsComposite);

        createConditionWidget(importData, boundaryComposite);
    }

    private void createRemoveButton(@NotNull HTMLComposite startsComposite) {
        if (hasRemoveButton()) {
            JIconAction removeButton = new JIconAction("/cydevia/ria/images/control/close.png", new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    if (removeButtonCallback != null) {
                        removeButtonCallback.run();
                    }
                }
            }, null, Localization.getString("dialog.import.button.removeWorkItemRule.tooltip"), true);
            startsComposite.addChild(removeButton, new GridLayout.Data(WorkItemRuleWidget.css().WorkItemRowRuleRemoveButton()));
        }
    }

    private boolean hasRemoveButton() {
        return removeButtonCallback != null;
    }

    private void createConditionWidget(@NotNull JSWordImportData importData, @NotNull HTMLComposite boundaryComposite) {
        // The subclass supplies the offered conditions, and the rule's start-condition list is
        // passed as the third argument.
        List<JSCondition> conditions = getConditions(importData);
        ConditionsWidget conditionsWidget = new ConditionsWidget(conditions, importData.getStyles(), workItemRule.getStartConditions());

        boundaryComposite.addChild(conditionsWidget, null);
    }

    @NotNull
    protected abstract List<JSCondition> getConditions(@NotNull JSWordImportData importData);

    private void createStartJunctionCombo(@NotNull HTMLComposite startsComposite) {
        startJunctionCombo = new JComboBox<JSConditionsJunction>("junction", getConditionJunctions(), 50, false, false);
        startJunctionCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                startsSelectionChanged();
            }

            @Override
            public void openChanged() {
            }
        });
        startsComposite.addChild(startJunctionCombo, null);
    }

    private void createWiTypeCombo(@NotNull HTMLComposite startsComposite) {
        wiTypeCombo = new JComboBox<JSEnumOption>("wiType", getWorkItemTypeItems(), 140, false, false);
        wiTypeCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                // The type is stored before the callback runs, so callback code that reads the
                // rule sees the new type.
                typeSelectionChanged();
                if (workItemTypeChangeCallback != null) {
                    workItemTypeChangeCallback.run();
                }
            }

            @Override
            public void openChanged() {
            }
        });
        startsComposite.addChild(wiTypeCombo, null);
        // Preselects the rule's stored type, or the default chosen by getDefaultWorkItemTypeId
        // when the rule has none.
        wiTypeCombo.selectByValue(getDefaultWorkItemTypeId());
    }

    public JSEnumOption getWorkItemType() {
        // Reads the data of the currently selected item; the combo is only built in create().
        return wiTypeCombo.getSelectedItemData();
    }

    private void typeSelectionChanged() {
        JSEnumOption typeOption = getWorkItemType();
        // A null selection leaves the rule's existing type unchanged.
        if (typeOption != null) {
            workItemRule.setWorkItemType(typeOption);
        }
    }

    @NotNull
    private HTMLTextWidget getMarkParagraphsOrTablesFromAsIfOfCondition() {
        // Unlike the other labels, this one ends with the localized colon.
        return new HTMLTextWidget(Localization.getString("dialog.import.markParagraphsFromAsIfOfConditions") + Localization.getString("definition.colon"));
    }

    @NotNull
    private HTMLTextWidget getMarkParagraphsFromAsIf() {
        return new HTMLTextWidget(Localization.getString("dialog.import.markParagraphsFromAsIf"));
    }

    @NotNull
    private HTMLTextWidget getMarkParagraphsFromAs() {
        return new HTMLTextWidget(Localization.getString("dialog.import.markParagraphsFromAs"));
    }

    private void startsSelectionChanged() {
        workItemRule.setStartJunction(startJunctionCombo.getSelectedItemData());
    }

    @NotNull
    private List<JComboBox.Item<JSEnumOption>> getWorkItemTypeItems() {
        List<JComboBox.Item<JSEnumOption>> types = new ArrayList<JComboBox.Item<JSEnumOption>>();

        List<JSEnumOption> wiTypes = importData.getTypes();
        JSEnumOption tmp = workItemRule.getWorkItemType();
        // A type stored in the rule is added as an option when it is missing from the allowed
        // types and is not in the not-allowed list, so a saved rule's type can still be shown.
        // Example: types [A, B] with a stored type C that is not disallowed give options A, B, C;
        // if C is disallowed, only A and B are offered.
        if (tmp != null && !wiTypes.contains(tmp) && !importData.getNotAllowedTypes().contains(tmp)) {
            // type was explicitly stored in work item rule
            wiTypes.add(workItemRule.getWorkItemType());
        }
        for (JSEnumOption wiType : wiTypes) {
            // Each item carries the option itself as data, along with its label, id, icon URL and
            // description.
            types.add(new JComboBox.ComboBoxItem<JSEnumOption>(wiType.getLabel(), wiType.getId(), wiType.getIconUrl(), wiType.description, wiType, null));
        }
        return types;
    }

    @Nullable
    private String getDefaultWorkItemTypeId() {
        if (workItemRule.getWorkItemType() == null) {
            List<JSEnumOption> types = importData.getTypes();
            if (types.isEmpty()) {
                return null;
            }
            for (JSEnumOption type : types) {
                if (type.isDefault) {
                    return type.getId();
                }
            }
            return types.get(0).getId();
        } else {
            return workItemRule.getWorkItemType().getId();
        }
    }

    /**
     * Rule to combos and back: after the stored type and junction are selected, the combos' actual
     * selections are written into the rule, so the rule ends up with what the combos show. The
     * type-change callback is not run here.
     */
    public void fillTemplateValues() {
        wiTypeCombo.select(workItemRule.getWorkItemType());
        typeSelectionChanged();
        startJunctionCombo.select(workItemRule.getStartJunction());
        startsSelectionChanged();
    }

    @NotNull
    public static List<JComboBox.Item<JSConditionsJunction>> getConditionJunctions() {
        List<JComboBox.Item<JSConditionsJunction>> junctions = new ArrayList<JComboBox.Item<JSConditionsJunction>>();
        junctions.add(new JComboBox.ComboBoxItem<JSConditionsJunction>(JSConditionsJunction.ANY.getLabel(), JSConditionsJunction.ANY.getId(), null, null, JSConditionsJunction.ANY, null));
        junctions.add(new JComboBox.ComboBoxItem<JSConditionsJunction>(JSConditionsJunction.ALL.getLabel(), JSConditionsJunction.ALL.getId(), null, null, JSConditionsJunction.ALL, null));
        return junctions;
    }

    /**
     * The listener reads this field at each type change, so the callback can be set or replaced at
     * any time.
     */
    public void setWorkItemTypeChangeCallback(@Nullable Runnable workItemTypeChangeCallback) {
        this.workItemTypeChangeCallback = workItemTypeChangeCallback;
    }

}
