/*
 * Shows the rule for one spreadsheet column: a combo that picks the target field, an optional
 * comment-title box, and a toggler that reveals an advanced enum-value mapping. User edits go to
 * the model passed to connect. The model pushes state back through the set methods, which raise
 * ignoreChanges so the widgets' own callbacks are not echoed back as user edits. connect must run
 * before any user interaction. setView must run before the model can report a test-step field,
 * because the combo listener then calls the owning view.
 */
package com.cydevia.alm.ui.client.importer;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.shared.importer.ExcelImportColumnRuleModel;
import com.cydevia.alm.ui.shared.importer.ExcelImportColumnRuleView;
import com.cydevia.alm.ui.shared.importer.ExcelImportFieldOracle.FieldInfo;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLClickableLinkWidgetToggler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ExcelImportColumnRuleViewImpl extends HTMLJsContainerWidget implements ExcelImportColumnRuleView {

    /**
     * Receives the user's field and advanced-mapping choices; it stays null until connect is
     * called.
     */
    private ExcelImportColumnRuleModel model;
    private HTMLComposite mainComposite;
    private JComboBox<String> fieldCombo;
    private HTMLClickableLinkWidgetToggler toggler;
    private HTMLSimpleContainer advancedContainer;
    private HTMLSimpleContainer commentContainer;
    private JTextBox commentTitleTextBox;
    private ExcelImportEnumMappingWidget mappingWidget;
    /**
     * Raised while code pushes values into the combo or toggler so their listeners don't report
     * them back as user edits; each setter resets it in a finally block so an exception can't
     * leave the view muted.
     */
    private boolean ignoreChanges;
    /**
     * Outer wrapper around mainComposite; its CSS class switches between the plain column style
     * and the test-step style.
     */
    private HTMLContainer oberMainContainer;
    protected String firstTestStepColumnSelected;
    /**
     * Owning work-item rule view, told this column's name whenever the model reports a test-step
     * field.
     */
    private ExcelImportWorkItemRuleViewImpl view;
    private String columnName;
    /**
     * Optional DOM element that gets the same class name as oberMainContainer; when it is null,
     * only the container is restyled.
     */
    private Element element;

    public ExcelImportColumnRuleViewImpl(String columnName) {
        this.columnName=columnName;
        oberMainContainer = new HTMLContainer();
        mainComposite = new HTMLComposite();
        // The rows follow the order of the addChild calls: arrow image, field combo, comment
        // container, toggler, advanced container.
        mainComposite.setLayout(new RowLayout(true, "2", null, null));
        oberMainContainer.setContent(mainComposite);
        oberMainContainer.setCssClass("cydevia-excelImport-column");
        registerChild(oberMainContainer);
        createArrowImage();
        createFieldCombo();
        advancedContainer = new HTMLSimpleContainer();
        // The toggler shows or hides advancedContainer, starting collapsed; the toggler itself
        // stays invisible until setAdvancedMapping enables it.
        toggler = new HTMLClickableLinkWidgetToggler(advancedContainer, false, Localization.getString("dialog.excelImport.page2.advancedMapping"),
        Localization.getString("dialog.excelImport.page2.simpleMapping"));
        toggler.setVisible(false);
        toggler.setValueChangedCallback(new IJSCallback() {
            @Override
            public void callBack() {
                if (!ignoreChanges) {
                    model.usedAdvancedMappingChanged(toggler.isWidgetShown());
                }
            }
        });
        commentContainer = new HTMLSimpleContainer();
        mainComposite.addChild(commentContainer, null);
        mainComposite.addChild(toggler, new RowLayout.Data(null, null, "center"));
        mainComposite.addChild(advancedContainer, null);
    }

    private void createArrowImage() {
        IHTMLJsBuilder b = new HTMLBuilder();
        b.appendImage("/cydevia/ria/images/greenArrowDown.png", null, null, null);
        mainComposite.addChild(new HTMLSimpleContainer(b.toString()), new RowLayout.Data(null, "text-align: center;"));
    }

    private void createFieldCombo() {
        // The combo is labelled with the column name and is 120 wide.
        fieldCombo = new JComboBox<String>(columnName, null, 120, false, false);
        fieldCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                if (!ignoreChanges) {
                    model.fieldSelected(fieldCombo.getValue());
                }
                
                // This styling step runs even when ignoreChanges is set, so a selection pushed by
                // setFieldAndAllowed also restyles the column. It asks the model, so it reflects
                // the model's state after any fieldSelected call.
                if(model.TestStepFieldSelected()){
                    
                    view.setFirstTestStepRule(columnName);
                    oberMainContainer.setCssClass("cydevia-excelImport-testStepColumn");
                    if (element != null) {
                        element.setClassName("cydevia-excelImport-testStepColumn");
                    }
                }else{
                    oberMainContainer.setCssClass("cydevia-excelImport-column");
                    if (element != null) {
                        element.setClassName("cydevia-excelImport-column");
                    }
                }
            }

            @Override
            public void openChanged() {
            }
        });

        mainComposite.addChild(fieldCombo, new RowLayout.Data(null, null, "center"));
    }

    @Override
    public void connect(ExcelImportColumnRuleModel model) {
        this.model = model;
    }

    @Override
    public void render(IHTMLJsBuilder b) {
        oberMainContainer.render(b);
    }

    @Override
    public void setFieldAndAllowed(String fieldId, Map<String, FieldInfo> allowedFields) {
        List<ComboBoxItem<String>> items = new ArrayList<ComboBoxItem<String>>();
        items.add(new ComboBoxItem<String>(Localization.getString("definition.notSelected"), null, null, null, null, null));
        Set<Entry<String, FieldInfo>> entrySet = allowedFields.entrySet();
        for (Entry<String, FieldInfo> entry : entrySet) {
            FieldInfo fi = entry.getValue();
            items.add(new ComboBoxItem<String>(fi.getLabel(), entry.getKey(), null, fi.getTooltip(), entry.getKey(), null));
        }
        try {
            ignoreChanges = true;
            // Items must be set before select, or fieldId would not yet be among the entries.
            fieldCombo.setItems(items);
            fieldCombo.select(fieldId);
        } finally {
            ignoreChanges = false;
        }
    }

    @Override
    public void setAdvancedMapping(boolean enabled, boolean used) {
        try {
            ignoreChanges = true;
            toggler.setVisible(enabled);
            toggler.setWidgetShown(used);
        } finally {
            ignoreChanges = false;
        }
        // Turning advanced mapping off clears the advanced area's markup, so a later
        // setEnumMappingAndAllowed is needed to show it again.
        if (!used) {
            advancedContainer.setHTMLContent("");
        }
    }

    @Override
    public void setEnumMappingAndAllowed(LinkedHashMap<String, String> mapping, IAllowedValues allowed) {
        // Each call builds a fresh widget, replacing the earlier one and its selections.
        mappingWidget = new ExcelImportEnumMappingWidget(mapping, allowed);
        advancedContainer.setContent(mappingWidget);
    }

    @Override
    public LinkedHashMap<String, String> getEnumMapping() {
        // Null until setEnumMappingAndAllowed has been called at least once.
        return (mappingWidget != null ? mappingWidget.getEnumMapping() : null);
    }

    @Override
    public void setCommentTitle(String commentTitle, boolean visible) {
        // Hiding only clears the container; the last text box reference is kept.
        if (!visible) {
            commentContainer.setHTMLContent("");
            return;
        }

        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", null, null));
        composite.addChild(new HTMLTextWidget(Localization.getString("dialog.excelImport.page2.commentTitle") + ":"), null);
        // A new text box is created on every visible call, replacing the previous box and its
        // typed value with commentTitle.
        commentTitleTextBox = new JTextBox(null, commentTitle, false, false, null);
        commentTitleTextBox.setStyle("width:100%;");
        composite.addChild(commentTitleTextBox, null);
        commentContainer.setContent(composite);

        // Focus is deferred by 200 ms rather than applied right after setContent replaces the
        // container's content.
        new CydeviaTimer(){

            @Override
            public void run() {
                commentTitleTextBox.focus();
            }
        }.schedule(200);
    }

    @Override
    public String getCommentTitle() {
        // Null until setCommentTitle has first been called with visible set to true.
        return (commentTitleTextBox != null ? commentTitleTextBox.getValue() : null);
    }


    public void setView(ExcelImportWorkItemRuleViewImpl view) {
        this.view=view;
    }


    public void setElement(Element element) {
        this.element=element;
    }
}
