/*
 * Builds one row of a rule editor, in which the user picks the document scopes (the whole document
 * or headings) that a paragraph or table import rule applies to. create lays out two text labels,
 * a multi-select scope combo and a remove icon in a grid. Each change of selection is first passed
 * to the optional scope-changed callback and then written back into the rule by updateModel.
 * fillTemplateValues reloads the selection from the rule. create must run before getWidget,
 * fillTemplateValues or updateModel, since they rely on the fields it sets.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.importer.ImportRule;
import com.cydevia.portal.shared.importer.JSColumnData;
import com.cydevia.portal.shared.importer.JSHeading;
import com.cydevia.portal.shared.importer.JSWordImportData;
import com.cydevia.portal.shared.importer.JSWorkItemRule;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JMultiComboBox;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.GridLayout.Data;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ScopeSelectorWidget {
    private ImportRule rule;
    private JMultiComboBox scopeEditor;
    @NotNull
    private Runnable removeCallback;
    private HTMLComposite topComposite;
    private JSWordImportData importData;
    /**
     * Optional listener that receives the newly selected scope values.
     */
    @Nullable
    private ICallback<Collection<String>> scopeChangedCallback;

    public ScopeSelectorWidget(@NotNull ImportRule rule, @NotNull JSWordImportData importData, @NotNull Runnable removeCallback) {
        this.rule = rule;
        this.importData = importData;
        this.removeCallback = removeCallback;
    }

    public void setScopeChangedCallback(@Nullable ICallback<Collection<String>> scopeChangedCallback) {
        this.scopeChangedCallback = scopeChangedCallback;
    }

    public void create() {
        topComposite = new HTMLComposite();
        topComposite.setLayout(new GridLayout(5, "5", null, "width:100%;", false));

        topComposite.addChild(getMarkParagraphsOrTables(), new Data(WorkItemRuleWidget.css().TextEmphasis()));
        topComposite.addChild(getMarkParagraphsOrTablesFrom(), new Data(WorkItemRuleWidget.css().Text()));

        scopeEditor = new JMultiComboBox(createDocumentScopes(), -1, false, false);
        scopeEditor.setCssClass(JComboBox.css().CssWithoutTableLayout());
        // Initial selection comes from the rule's scopes; a null list gives no selection.
        scopeEditor.setSelectedValues(toScopesList(rule.getDocumentScopes()));
        // The listener runs before updateModel, so at that moment the rule still holds the
        // previous scopes.
        scopeEditor.setItemsChangedCallback(new IJSCallback() {
            @Override
            public void callBack() {
                if (scopeChangedCallback != null) {
                    scopeChangedCallback.callback(scopeEditor.getSelectedValues());
                }
                updateModel();
            }
        });
        topComposite.addChild(scopeEditor, new Data(WorkItemRuleWidget.css().WidthFilling()));

        // The remove icon only runs removeCallback; taking the row out of the editor is up to
        // whoever supplied that callback.
        topComposite.addChild(new JIconAction("/cydevia/ria/images/control/close.png", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node source) {
                removeCallback.run();
            }
        }, null, Localization.getString("dialog.import.button.removeWorkItemRule.tooltip"), true),
                new GridLayout.Data(WorkItemRuleWidget.css().Buttons()));

    }

    @NotNull
    private HTMLTextWidget getMarkParagraphsOrTablesFrom() {
        return new HTMLTextWidget(isParagraphRule() ? Localization.getString("dialog.import.markParagraphsFrom") : Localization.getString("dialog.import.markTablesFrom"));
    }

    @NotNull
    private HTMLTextWidget getMarkParagraphsOrTables() {
        return new HTMLTextWidget(isParagraphRule() ? Localization.getString("dialog.import.markParagraphs") : Localization.getString("dialog.import.markTables"));
    }

    /**
     * The first entry stands for the whole document and has null value and data. Every heading
     * entry uses the heading id as both value and data, labelled "id name", so id "h1" named
     * "Intro" shows as "h1 Intro". Paragraph rules offer all headings, and table rules only those
     * from getHeadingsWithTables.
     */
    @NotNull
    private List<ComboBoxItem<String>> createDocumentScopes() {
        List<ComboBoxItem<String>> result = new ArrayList<ComboBoxItem<String>>();
        result.add(new ComboBoxItem<String>(Localization.getString("definition.document"), null, null, null, null, null));
        List<JSHeading> headings = isParagraphRule() ? importData.getHeadings() : getHeadingsWithTables();
        for (JSHeading heading : headings) {
            ComboBoxItem<String> item = new ComboBoxItem<String>(createHeadingLabel(heading), heading.getId(), null, null, heading.getId(), null);
            result.add(item);
        }
        return result;
    }

    /**
     * The first pass collects each heading whose id appears in any table column's sectionIds. The
     * second pass keeps every heading that is the same as, or a parent of, one of those, so
     * ancestors of sections holding tables are offered too. Both passes keep the original heading
     * order, and continue OUTER adds each heading at most once.
     */
    @NotNull
    private List<JSHeading> getHeadingsWithTables() {
        List<JSHeading> headingsWithTables = new ArrayList<JSHeading>();
        OUTER: for (JSHeading heading : importData.getHeadings()) {
            for (JSColumnData tableColumn : importData.getTableColumns()) {
                if (tableColumn.sectionIds.contains(heading.getId())) {
                    headingsWithTables.add(heading);
                    continue OUTER;
                }
            }
        }
        List<JSHeading> result = new ArrayList<JSHeading>();
        OUTER: for (JSHeading heading : importData.getHeadings()) {
            for (JSHeading headingWithTable : headingsWithTables) {
                if (heading.isParentOfOrSame(headingWithTable)) {
                    result.add(heading);
                    continue OUTER;
                }
            }
        }
        return result;
    }

    /**
     * A rule is a paragraph rule when JSWorkItemRule.is accepts it; any other rule gets the table
     * wording and the table-only headings.
     */
    private boolean isParagraphRule() {
        return JSWorkItemRule.is(rule);
    }

    @NotNull
    private String createHeadingLabel(@NotNull JSHeading heading) {
        return heading.getId() + " " + heading.getName();
    }

    @NotNull
    public HTMLComposite getWidget() {
        return topComposite;
    }

    public void fillTemplateValues() {
        scopeEditor.setSelectedValues(toScopesList(rule.getDocumentScopes()));
    }

    /**
     * Maps options to their ids in order; null input gives an empty list.
     */
    @NotNull
    private List<String> toScopesList(List<JSEnumOption> options) {
        List<String> result = new ArrayList<String>();
        if (options != null) {
            for (JSEnumOption option : options) {
                result.add(option.getId());
            }
        } else {
            return result;
        }

        return result;
    }

    /**
     * Replaces the rule's scopes completely, building one option per selected value with that
     * value as both id and label.
     */
    public void updateModel() {
        List<JSEnumOption> scopes = new ArrayList<JSEnumOption>();
        for (String value : scopeEditor.getSelectedValues()) {
            scopes.add(new JSEnumOption(value, value, null));
        }
        rule.setDocumentScopes(scopes);
    }

}
