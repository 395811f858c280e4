/*
 * Builds the testing-configuration admin panel and serves as the view half of a model/view pair:
 * setters fill combos, text boxes and check boxes from the model, and getters read back what the
 * user chose. Every section is a labelled block appended to one vertical mainComposite, so the
 * order of calls in the constructor is the order on the page. The ignoreChanges flag, set by
 * updatingStarted and cleared by updatingFinished, keeps programmatic fills from reporting user
 * edits through changeCallback. The enabled flag from enableAllInputs also gates the text-box
 * handler. The defect, summary-defect and two mapping helpers are built with a reference to this
 * view, and many getters and setters reach straight into their widget fields.
 */
package com.cydevia.alm.ui.shared.wiki.testing;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.wipicker.JSWorkItemPicker;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout.Data;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class TestingConfigurationViewImpl extends HTMLJsContainerWidget implements TestingConfigurationView {
    /**
     * Indent step in pixels. A section label sits at indent minus this value and its content at
     * the full indent: 0/30 px for sections and 30/60 px for sub-sections.
     */
    private static final int BASE_SPACING = 30;
    /**
     * Width given to every JComboBox built here.
     */
    static final int DEFAULT_WIDGET_WIDTH = 160;
    /**
     * Width of the test-case template text box. It is slightly narrower than the combos,
     * presumably so the box plus its border lines up with them.
     */
    static final int DEFAULT_TEXTBOX_WIDGET_WIDTH = 158;

    /**
     * Notifies the owner that the user changed something. Every listener here calls it, and most
     * skip the call while ignoreChanges is true.
     */
    protected final IJSCallback changeCallback;

    /**
     * Set by connect. The test-case type listener calls it, so connect must run before that
     * listener fires with ignoreChanges false.
     */
    private TestingConfigurationModel model;
    private JComboBox<String> testCaseTypeCombo;
    private JComboBox<String> testRunTemplateCombo;
    private JComboBox<String> testResultPassedCombo;
    private JComboBox<String> testResultFailedCombo;
    private JComboBox<String> testResultErrorCombo;
    private JComboBox<String> testStatusPassedCombo;
    private JComboBox<String> testStatusFailedCombo;
    private JComboBox<String> testStatusErrorCombo;
    private JComboBox<String> testCaseIdCustomFieldCombo;
    /**
     * Kept so that setTestCaseCommentFieldId can hide the whole label-plus-combo row, not only the
     * combo.
     */
    private HTMLComposite testCaseCommentFieldIdContainer;
    private JComboBox<String> testCaseCommentFieldIdCombo;
    /**
     * Kept so that setTestCaseResultFieldId can hide the whole row when no field id is configured.
     */
    private HTMLComposite testCaseResultFieldIdContainer;
    private JComboBox<String> testCaseResultFieldIdCombo;
    protected JSCheckBox allowRetestOfManualTestCaseBox;

    private HTMLComposite mainComposite;
    /**
     * True while the model is pushing values into the widgets. Listeners check it so that those
     * fills are not reported as user edits.
     */
    protected boolean ignoreChanges;

    private TestingConfigurationViewDefectSection defectSection;
    private TestingConfigurationViewSummaryDefectSection summaryDefectSection;
    private TestingConfigurationViewMappingSection1 mappingSection1;
    private TestingConfigurationViewMappingSection2 mappingSection2;
    private JSWorkItemPicker testCaseTemplatePicker;
    private JTextBox testCaseTemplateBox;
    private JTextBox testCasePlanningQuery;

    /**
     * Shared DOM handler for text boxes. It reports a change only when the view is enabled and not
     * being filled by the model.
     */
    private IJSEventHandler handler;
    /**
     * Starts false and is changed only by enableAllInputs. Until enableAllInputs(true) is called,
     * text-box edits never reach changeCallback, although combo and check-box changes do.
     */
    private boolean enabled;
    /**
     * One listener shared by the six result/status mapping combos. Unlike handler, it checks only
     * ignoreChanges, not enabled.
     */
    private JComboBox.Listener changeListener;
    protected JSCheckBox enabledTestRunsDelete;
    private JTextBox testRunsDeleteQuery;
    protected JSCheckBox enabledTestRunsGeneratedId;

    /**
     * Builds all widgets and registers this widget with parentWidget, so the view is usable as
     * soon as the constructor returns, apart from connect.
     */
    public TestingConfigurationViewImpl(IHTMLJsContainerWidget parentWidget, final IJSCallback changeCallback) {

        this.changeCallback = changeCallback;

        mainComposite = new HTMLComposite();
        mainComposite.setLayout(new RowLayout(true, "2", null, null));

        // Text boxes fire this on change, keydown and paste. The double check keeps model fills
        // and disabled inputs from marking the configuration as changed.
        handler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                if (!ignoreChanges && enabled) {
                    changeCallback.callBack();
                }
            }
        };

        changeListener = new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                if (!ignoreChanges) {
                    changeCallback.callBack();
                }
            }

            @Override
            public void openChanged() {
            }
        };

        // Must be created before createAutomatedTestingSection, which asks this helper for the
        // summary-defect boxes it places inside the automated section.
        summaryDefectSection = new TestingConfigurationViewSummaryDefectSection(this);
        // The section order below is the vertical order on the page, because createSectionInternal
        // appends each section to mainComposite as it is created.
        createAutomatedTestingSection();
        createManualTestingSection();
        defectSection = new TestingConfigurationViewDefectSection(this);
        mappingSection1 = new TestingConfigurationViewMappingSection1(this);
        mappingSection2 = new TestingConfigurationViewMappingSection2(this);
        createDeleteTestRunsSection();
        createAutomatedTestRunsSection();

        // Only mainComposite is a child of this widget. render simply delegates to it.
        registerChild(mainComposite);
        parentWidget.registerChild(this);
    }

    private void createDeleteTestRunsSection() {
        HTMLComposite composite = createSection(Localization.getString("administration.testing.testruns.delete.section"));
        composite.addChild(createEnableTestRunsDeleteBox(), null);
        composite.addChild(createTestRunsDeleteQuery(), null);
    }

    private void createAutomatedTestRunsSection() {
        HTMLComposite composite = createSection(Localization.getString("administration.testing.testruns.generatedId.section"));
        composite.addChild(createEnableGeneratedIdsTestRunBox(), null);
    }

    /**
     * Listening to keydown and paste as well as change reports edits while the user types. The
     * change event alone fires only when the box loses focus.
     */
    protected void addChangeHandler(JTextBox textBox) {
        textBox.setHandler("change", handler, true);
        textBox.setHandler("keydown", handler, true);
        textBox.setHandler("paste", handler, true);
    }

    /**
     * Returns the content composite of a new top-level section. The label is at 0 px and the
     * content at 30 px.
     */
    protected HTMLComposite createSection(String text) {
        return createSectionInternal("h5", text, BASE_SPACING, "width:100%;font-weight:bold;padding:5px;");
    }

    /**
     * Appended directly to mainComposite, like a top-level section. It only looks nested because
     * its indent is doubled: label at 30 px, content at 60 px.
     */
    private HTMLComposite createSubSection(String text) {
        return createSectionInternal("h6", text, BASE_SPACING * 2, "width:100%;font-weight:bold;padding:0px 5px 5px 5px;");
    }

    /**
     * Creates a label element from the given tag and style, plus an empty content composite, both
     * stacked in a new composite appended to mainComposite. Only the content composite is
     * returned, so callers add their rows beneath the label. With indentPadding 60 the label gets
     * padding-left 30px and the content 60px.
     */
    private HTMLComposite createSectionInternal(String htmlLabelTag, String text, int indentPadding, String labelStyle) {
        IHTMLJsBuilder builder = new HTMLBuilder();
        builder.appendElementStart(htmlLabelTag, null, labelStyle, null);
        builder.appendText(text);
        builder.appendElementEnd(htmlLabelTag);
        HTMLSimpleContainer labelWidget = new HTMLSimpleContainer(builder.toString());

        HTMLComposite sectionComposite = new HTMLComposite();
        sectionComposite.setLayout(new RowLayout(true, "2", null, null));
        sectionComposite.addChild(labelWidget, new Data(null, "padding-left: " + (indentPadding - BASE_SPACING) + "px;"));
        mainComposite.addChild(sectionComposite, null);

        HTMLComposite sectionContentComposite = new HTMLComposite();
        sectionContentComposite.setLayout(new RowLayout(true, "2", null, null));
        sectionComposite.addChild(sectionContentComposite, new Data(null, "padding-left: " + indentPadding + "px;"));

        return sectionContentComposite;
    }

    private void createAutomatedTestingSection() {
        HTMLComposite composite = createSection(Localization.getString("administration.testing.automatedTesting"));
        composite.addChild(createTestCaseTypeCombo(), null);
        composite.addChild(createTestRunTemplateCombo(), null);
        composite.addChild(createWorkItemPicker(), null);
        composite.addChild(createTestCaseIdCustomFieldCombo(), null);
        composite.addChild(summaryDefectSection.createSummaryDefectBox(), null);
        composite.addChild(summaryDefectSection.createSummaryDefectDetailsBox(), null);
        HTMLComposite subSection = createSubSection(Localization.getString("administration.testing.mapTestResultsToEnumeration"));
        subSection.addChild(createTestResultsHeadingRow(), null);
        subSection.addChild(createTestPassedRow(), null);
        subSection.addChild(createTestFailedRow(), null);
        subSection.addChild(createTestErrorRow(), null);
    }

    private void createManualTestingSection() {
        HTMLComposite composite = createSection(Localization.getString("administration.testing.manualTesting"));
        composite.addChild(createTestCaseResultFieldId(), null);
        composite.addChild(createTestCaseCommentFieldId(), null);
        composite.addChild(createTestCasePlanningQuery(), null);
        composite.addChild(createAllowRetestOfManualTestCaseBox(), null);
    }

    /**
     * A wide text box for a query string. Edits are reported through the shared text-box handler
     * that addQueryField attaches.
     */
    private IHTMLWidget createTestCasePlanningQuery() {
        testCasePlanningQuery = new JTextBox("", "", false, false, null);
        testCasePlanningQuery.setWidth(474);
        return addQueryField(testCasePlanningQuery, Localization.getString("administration.testing.testCasePlanningQuery"));
    }

    private IHTMLWidget createTestRunsDeleteQuery() {
        testRunsDeleteQuery = new JTextBox("", "", false, false, null);
        testRunsDeleteQuery.setWidth(474);
        return addQueryField(testRunsDeleteQuery, Localization.getString("administration.testing.testruns.delete.query.label"));
    }

    /**
     * Lays out a 200 px label followed by the box and wires the box to handler. The shared label
     * width keeps query rows aligned with the combo rows of the same section.
     */
    private IHTMLWidget addQueryField(JTextBox box, String labelText) {
        HTMLComposite sectionComposite = new HTMLComposite();
        sectionComposite.setLayout(new RowLayout("5", null, null, true));
        sectionComposite.addChild(new HTMLTextWidget(labelText + ":"), new Data(null, "width:200px;" + getTextPadding()));
        addChangeHandler(box);
        sectionComposite.addChild(box, null);
        return sectionComposite;
    }

    /**
     * Unlike most rows, this one keeps a reference to its composite in
     * testCaseResultFieldIdContainer so the row can be hidden later.
     */
    private IHTMLWidget createTestCaseResultFieldId() {
        HTMLComposite sectionComposite = new HTMLComposite();
        sectionComposite.setLayout(new RowLayout("5", null, null, true));
        sectionComposite.addChild(
                new HTMLTextWidget(Localization
                        .getString("administration.testing.customTestCaseResultFieldId") + ":"),
                new Data(null, "width:200px;" + getTextPadding()));
        testCaseResultFieldIdCombo = new JComboBox<String>(null, null, DEFAULT_WIDGET_WIDTH, false, false);
        testCaseResultFieldIdCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                if (!ignoreChanges) {
                    changeCallback.callBack();
                }
            }

            @Override
            public void openChanged() {
            }
        });

        sectionComposite.addChild(testCaseResultFieldIdCombo, null);
        testCaseResultFieldIdContainer = sectionComposite;
        return sectionComposite;
    }

    private IHTMLWidget createTestRunTemplateCombo() {
        HTMLComposite sectionComposite = new HTMLComposite();
        sectionComposite.setLayout(new RowLayout("5", null, null, true));
        sectionComposite.addChild(
                new HTMLTextWidget(Localization.getString("administration.testing.testRunTemplate") + ":"),
                new Data(null, "width:200px;padding-top:3px;"));
        testRunTemplateCombo = new JComboBox<String>(null, null, DEFAULT_WIDGET_WIDTH, false, false);
        sectionComposite.addChild(testRunTemplateCombo, null);
        testRunTemplateCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                if (!ignoreChanges) {
                    changeCallback.callBack();
                }
            }

            @Override
            public void openChanged() {
            }
        });
        return sectionComposite;
    }

    /**
     * Puts a "not selected" item with null value first, then one item per template name, using the
     * name both as label and as value. The combo then selects testRunTemplate, and
     * getTestRunTemplate reads back the value of the chosen item.
     */
    @Override
    public void setTestRunTemplateAndExistingTemaplates(String testRunTemplate, ArrayList<String> existingTemplates) {

        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.notSelected"), null, null, null, null, null));
        for (String existingTemplate : existingTemplates) {
            items.add(new JComboBox.ComboBoxItem<String>(existingTemplate, existingTemplate, null, null, existingTemplate, null));
        }
        testRunTemplateCombo.setItems(items);
        testRunTemplateCombo.select(testRunTemplate);
    }

    @Override
    public String getTestRunTemplate() {
        return testRunTemplateCombo.getSelectedItemData();
    }

    private HTMLComposite createTestCaseTypeCombo() {
        HTMLComposite sectionComposite = new HTMLComposite();
        sectionComposite.setLayout(new RowLayout("5", null, null, true));
        sectionComposite.addChild(
                new HTMLTextWidget(Localization.getString("administration.testing.testCaseType") + ":"),
                new Data(null, "width:200px;padding-top:3px;"));
        testCaseTypeCombo = new JComboBox<String>(null, null, DEFAULT_WIDGET_WIDTH, false, false);
        sectionComposite.addChild(testCaseTypeCombo, null);
        // Runs even while ignoreChanges is true, so a type chosen by the model also narrows the
        // template picker. Only the model update and the change callback are suppressed during
        // fills.
        testCaseTypeCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                // The picker is limited to exactly one type: the currently selected test-case
                // type. If that selection is the "not selected" item, the set holds its value
                // alone.
                LinkedHashSet<String> alloweTypes = new LinkedHashSet<String>();
                String type = testCaseTypeCombo.getSelectedItemData();
                alloweTypes.add(type);

                testCaseTemplatePicker.setAllowedTypes(alloweTypes);

                if (!ignoreChanges) {
                    // The model is told about the new type before the owner is notified, so the
                    // owner sees the updated model when the callback runs.
                    model.changeTestCaseType(type);
                    changeCallback.callBack();
                }
            }

            @Override
            public void openChanged() {
            }
        });
        return sectionComposite;
    }

    /**
     * Builds a two-column grid holding the template id text box and a picker button side by side.
     * A pick from the picker overwrites the text box.
     */
    private IHTMLWidget createWorkItemPicker() {
        HTMLComposite sectionComposite = new HTMLComposite();
        sectionComposite.setLayout(new RowLayout("5", null, null, true));
        sectionComposite.addChild(
                new HTMLTextWidget(Localization.getString("administration.testing.testCaseTemplate") + ":"),
                new Data(null, "width:200px;" + getTextPadding())

                );

        testCaseTemplatePicker = new JSWorkItemPicker();
        testCaseTemplateBox = new JTextBox("", "", false, false, null);
        testCaseTemplateBox.setWidth(DEFAULT_TEXTBOX_WIDGET_WIDTH);
        addChangeHandler(testCaseTemplateBox);

        HTMLComposite grid = new HTMLComposite();
        // Two columns with spacing "0", so the picker button sits flush against the text box.
        grid.setLayout(new GridLayout(2, "0", null, null));
        grid.addChild(testCaseTemplateBox, null);
        grid.addChild(testCaseTemplatePicker, null);

        sectionComposite.addChild(grid, null);

        testCaseTemplatePicker.addListener(new JSWorkItemPicker.Listener() {
            @Override
            public void wisClicked(List<String> items) {
                // Only the first picked item is used, and the list must hold at least one entry.
                // The callback here is not checked against ignoreChanges or enabled.
                testCaseTemplateBox.setValue(items.get(0));
                changeCallback.callBack();
            }

            @Override
            public void wisClicked2(List<JSWorkItem> items) {
            }
        });

        return sectionComposite;
    }

    /**
     * The column offsets match the mapping rows below. The first heading starts after the 95 px
     * label and the 70 px arrow plus two 5 px gaps (95 + 70 + 5 + 5 = 175). Its width spans the
     * 222 px result cell, a 5 px gap and the 70 px arrow (297). The second heading therefore sits
     * over the status combo.
     */
    private IHTMLWidget createTestResultsHeadingRow() {
        HTMLComposite sectionComposite = new HTMLComposite();
        sectionComposite.setLayout(new RowLayout("5", null, null, true));

        sectionComposite.addChild(new HTMLTextWidget(Localization.getString("administration.testing.testRecordResult")),
                new Data(null, "padding-left:175px; width:297px;" + getTextPadding())
                );

        sectionComposite.addChild(new HTMLTextWidget(Localization.getString("administration.testing.testRunStatus")),
                new Data(null, getTextPadding())

                );
        return sectionComposite;
    }

    /**
     * One mapping row: label, arrow, result enumeration combo, arrow, status enumeration combo.
     * Both combos report through the shared changeListener. The failed and error rows below use
     * the same layout.
     */
    private IHTMLWidget createTestPassedRow() {
        HTMLComposite sectionComposite = new HTMLComposite();
        sectionComposite.setLayout(new RowLayout("5", null, null, true));

        sectionComposite.addChild(new HTMLTextWidget(Localization.getString("administration.testing.passed")),
                new Data(null, "width:" + 95 + "px;" + getTextPadding()));

        JIcon greenArrow = new JIcon("/cydevia/ria/images/greenArrowRight.png", true);

        sectionComposite.addChild(greenArrow, new Data(null, "width:70px;padding-top:4px;"));

        testResultPassedCombo = new JComboBox<String>(null, null, DEFAULT_WIDGET_WIDTH, false, false);
        testResultPassedCombo.addListener(changeListener);
        // The 222 px cell is wider than the 160 px combo, which keeps the second arrow at a fixed
        // position in every row.
        sectionComposite.addChild(testResultPassedCombo, new Data(null, "width:222px;"));

        sectionComposite.addChild(new JIcon("/cydevia/ria/images/greenArrowRight.png", true), new Data(null, "width:" + 70
                + "px;padding-top:4px;"));

        testStatusPassedCombo = new JComboBox<String>(null, null, DEFAULT_WIDGET_WIDTH, false, false);
        testStatusPassedCombo.addListener(changeListener);
        sectionComposite.addChild(testStatusPassedCombo, null);

        return sectionComposite;
    }

    private IHTMLWidget createTestFailedRow() {
        HTMLComposite sectionComposite = new HTMLComposite();
        sectionComposite.setLayout(new RowLayout("5", null, null, true));

        sectionComposite.addChild(new HTMLTextWidget(Localization.getString("administration.testing.failed")),
                new Data(null, "width:" + 95 + "px;" + getTextPadding()));

        JIcon greenArrow = new JIcon("/cydevia/ria/images/greenArrowRight.png", true);

        sectionComposite.addChild(greenArrow, new Data(null, "width:70px;padding-top:4px;"));

        testResultFailedCombo = new JComboBox<String>(null, null, DEFAULT_WIDGET_WIDTH, false, false);
        testResultFailedCombo.addListener(changeListener);
        sectionComposite.addChild(testResultFailedCombo, new Data(null, "width:222px;"));

        sectionComposite.addChild(new JIcon("/cydevia/ria/images/greenArrowRight.png", true), new Data(null, "width:" + 70
                + "px;padding-top:4px;"));

        testStatusFailedCombo = new JComboBox<String>(null, null, DEFAULT_WIDGET_WIDTH, false, false);
        testStatusFailedCombo.addListener(changeListener);
        sectionComposite.addChild(testStatusFailedCombo, null);

        return sectionComposite;
    }

    private IHTMLWidget createTestErrorRow() {

        HTMLComposite sectionComposite = new HTMLComposite();
        sectionComposite.setLayout(new RowLayout("5", null, null, true));

        sectionComposite.addChild(new HTMLTextWidget(Localization.getString("definition.error")),
                new Data(null, "width:" + 95 + "px;" + getTextPadding()));

        JIcon greenArrow = new JIcon("/cydevia/ria/images/greenArrowRight.png", true);

        sectionComposite.addChild(greenArrow, new Data(null, "width:70px;padding-top:4px;"));

        testResultErrorCombo = new JComboBox<String>(null, null, DEFAULT_WIDGET_WIDTH, false, false);
        testResultErrorCombo.addListener(changeListener);
        sectionComposite.addChild(testResultErrorCombo, new Data(null, "width:222px;"));

        sectionComposite.addChild(new JIcon("/cydevia/ria/images/greenArrowRight.png", true), new Data(null, "width:" + 70
                + "px;padding-top:4px;"));

        testStatusErrorCombo = new JComboBox<String>(null, null, DEFAULT_WIDGET_WIDTH, false, false);
        testStatusErrorCombo.addListener(changeListener);
        sectionComposite.addChild(testStatusErrorCombo, null);

        return sectionComposite;
    }

    /**
     * Combo for choosing the custom field that holds the test case ID. It is filled by
     * setTestCaseIdCustomFieldAndAllowed, which adds no "not selected" entry unless the current id
     * is null.
     */
    private IHTMLWidget createTestCaseIdCustomFieldCombo() {

        HTMLComposite sectionComposite = new HTMLComposite();
        sectionComposite.setLayout(new RowLayout("5", null, null, true));

        sectionComposite.addChild(
                new HTMLTextWidget(Localization.getString("administration.testing.customFieldForTestCaseID") + ":"),
                new Data(null, "width:200px;" + getTextPadding()));
        testCaseIdCustomFieldCombo = new JComboBox<String>(null, null, DEFAULT_WIDGET_WIDTH, false, false);
        testCaseIdCustomFieldCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                if (!ignoreChanges) {
                    changeCallback.callBack();
                }
            }

            @Override
            public void openChanged() {
            }
        });
        sectionComposite.addChild(testCaseIdCustomFieldCombo, null);
        return sectionComposite;
    }

    /**
     * Same layout as the result-field row. The composite is also kept so that a null comment field
     * id can hide the row.
     */
    private IHTMLWidget createTestCaseCommentFieldId() {
        HTMLComposite sectionComposite = new HTMLComposite();
        sectionComposite.setLayout(new RowLayout("5", null, null, true));
        sectionComposite.addChild(
                new HTMLTextWidget(Localization
                        .getString("administration.testing.customTestCaseCommentFieldId") + ":"),
                new Data(null, "width:200px;" + getTextPadding()));
        testCaseCommentFieldIdCombo = new JComboBox<String>(null, null, DEFAULT_WIDGET_WIDTH, false, false);
        testCaseCommentFieldIdCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                if (!ignoreChanges) {
                    changeCallback.callBack();
                }
            }

            @Override
            public void openChanged() {
            }
        });

        sectionComposite.addChild(testCaseCommentFieldIdCombo, null);
        testCaseCommentFieldIdContainer = sectionComposite;
        return sectionComposite;
    }

    /**
     * An empty or null test-case project id clears the picker scope by passing null. Otherwise the
     * picker is limited to that project.
     */
    @Override
    public void setDefectProject(JSProject defectProject, String testCaseProjectId) {
        testCaseTemplatePicker.setScope(JSSharedUtil.isEmptyString(testCaseProjectId) ? null : new ProjectScope(testCaseProjectId));
        defectSection.setDefectProject(defectProject, testCaseProjectId);
    }

    /**
     * Hands the same model to the defect and summary-defect helpers. The mapping sections get no
     * model here.
     */
    @Override
    public void connect(TestingConfigurationModel aModel) {
        model = aModel;
        defectSection.connect(aModel);
        summaryDefectSection.connect(aModel);
    }

    /**
     * Call before pushing model values into the view, and call updatingFinished afterwards.
     * Otherwise listeners report each fill to changeCallback and the type listener writes back to
     * the model.
     */
    @Override
    public void updatingStarted() {
        ignoreChanges = true;
    }

    @Override
    public void updatingFinished() {
        ignoreChanges = false;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        mainComposite.render(builder);
    }

    /**
     * Several getters and setters here reach directly into widget fields of the helper sections
     * instead of going through helper methods.
     */
    @Override
    public String getLinkRole() {
        return defectSection.defectLinkRoleCombo.getValue();
    }

    @Override
    public String getSummaryDefectSeverity() {
        return summaryDefectSection.summaryDefectSeverityCombo.getValue();
    }

    @Override
    public String getTestCaseIdCustomField() {
        return testCaseIdCustomFieldCombo.getValue();
    }

    @Override
    public void setCreateSummaryDefect(boolean value) {
        summaryDefectSection.setCreateSummaryDefect(value);
    }

    @Override
    public void setDefectTypeAndAllowed(String defectTypeId, ArrayList<JSTypeOption> allowedTypes) {
        defectSection.setDefectTypeAndAllowed(defectTypeId, allowedTypes);
    }

    @Override
    public void setLinkRoleAndAllowed(String linkRoleId, ArrayList<JSLinkRoleOpt> allowedLinkRoles) {
        defectSection.setLinkRoleAndAllowed(linkRoleId, allowedLinkRoles);
    }

    @Override
    public void setSummaryDefectSeverityAndAllowed(String id, ArrayList<JSEnumOption> allowedEnumOptionIds) {
        summaryDefectSection.setSummaryDefectSeverityAndAllowed(id, allowedEnumOptionIds);
    }

    @Override
    public void setTestCaseIdCustomFieldAndAllowed(String id, LinkedHashMap<String, String> allowedCustomFieldIds) {
        // Passes isOptional false, so the list gets a "not selected" entry only when id is null.
        // An id outside the allowed map is added on top instead.
        setItemsToComboWithNotSelected(testCaseIdCustomFieldCombo, id, allowedCustomFieldIds, false);
    }

    @Override
    public void setTestCaseToDefectMappingAndAllowed(LinkedHashMap<String, String> mapping,
            LinkedHashMap<String, String> testCaseAllowedFields, LinkedHashMap<String, String> defectAllowedFields) {
        mappingSection1.setTestCaseToDefectMappingAndAllowed(mapping, testCaseAllowedFields, defectAllowedFields);
    }

    @Override
    public LinkedHashMap<String, String> getTestCaseToDefectMapping() {
        return mappingSection1.getTestCaseToDefectMapping();
    }

    @Override
    public void setTestRunToDefectMappingAndAllowed(List<TestingConfigurationModel.MappingElement> mappingElements,
            LinkedHashMap<String, String> allowedTestRunFields, LinkedHashMap<String, String> allowedDefectFields) {
        mappingSection2.setTestRunToDefectMappingAndAllowed(mappingElements, allowedTestRunFields, allowedDefectFields);
    }

    @Override
    public List<TestingConfigurationModel.MappingElement> getTestRunToDefectMapping() {
        return mappingSection2.getTestRunToDefectMapping();
    }

    /**
     * Shows or hides only the details box; the summary-defect check box itself stays visible.
     */
    @Override
    public void showSummaryDefectOptions(boolean showSummaryDefect) {
        summaryDefectSection.summaryDefectDetails.setVisible(showSummaryDefect);
    }

    @Override
    public String getDefectTemplate() {
        return defectSection.defectTemplateBox.getValue();
    }

    @Override
    public String getMaxCreatedDefects() {
        return summaryDefectSection.maxCreatedDefectsBox.getValue();
    }

    @Override
    public String getMaxCreatedDefectsPercent() {
        return summaryDefectSection.maxCreatedDefectsPercentBox.getValue();
    }

    @Override
    public String getResultPassedEnumId() {
        return testResultPassedCombo.getSelectedItemData();
    }

    @Override
    public String getResultFailedEnumId() {
        return testResultFailedCombo.getSelectedItemData();
    }

    @Override
    public String getResultErrorEnumId() {
        return testResultErrorCombo.getSelectedItemData();
    }

    @Override
    public String getStatusPassedEnumId() {
        return testStatusPassedCombo.getSelectedItemData();
    }

    @Override
    public String getStatusFailedEnumId() {
        return testStatusFailedCombo.getSelectedItemData();
    }

    @Override
    public String getStatusErrorEnumId() {
        return testStatusErrorCombo.getSelectedItemData();
    }

    @Override
    public boolean isDefectAutoAssignementEnabled() {
        return defectSection.performAutoAssignmentBox.isChecked();
    }

    @Override
    public boolean isRetestAllowed() {
        return allowRetestOfManualTestCaseBox.isChecked();
    }

    @Override
    public void setDefectAutoAssignementEnabled(boolean autoAssign) {
        defectSection.performAutoAssignmentBox.setChecked(autoAssign);
    }

    @Override
    public void setDefectTemplate(String defectTemplate) {
        defectSection.defectTemplateBox.setValue(defectTemplate);
    }

    @Override
    public void setMaxCreatedDefectsPercent(String maxCreatedDefectsPercent) {
        summaryDefectSection.maxCreatedDefectsPercentBox.setValue(maxCreatedDefectsPercent);
    }

    /**
     * The same list, starting with a "not selected" item, is given to all three result combos, so
     * each offers identical choices. The three combos then select their own ids.
     */
    @Override
    public void setResultEnumIdsAndAllowed(String resultPassed, String resultFailed, String resultError,
            ArrayList<JSEnumOption> allowedResultEnumIds) {
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.notSelected"), null, null, null, null, null));
        for (JSEnumOption option : allowedResultEnumIds) {
            items.add(new JComboBox.ComboBoxItem<String>(option.name, option.id, option.getIconUrl(), option.description, option.id, null));
        }

        testResultPassedCombo.setItems(items);
        testResultPassedCombo.select(resultPassed);
        testResultFailedCombo.setItems(items);
        testResultFailedCombo.select(resultFailed);
        testResultErrorCombo.setItems(items);
        testResultErrorCombo.select(resultError);
    }

    /**
     * Mirrors setResultEnumIdsAndAllowed for the run-status combos of the passed, failed and error
     * rows.
     */
    @Override
    public void setStatusEnumIdsAndAllowed(String statusPassed, String statusFailed, String statusError,
            ArrayList<JSEnumOption> allowedStatusEnumIds) {
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.notSelected"), null, null, null, null, null));
        for (JSEnumOption option : allowedStatusEnumIds) {
            items.add(new JComboBox.ComboBoxItem<String>(option.name, option.id, option.getIconUrl(), option.description, option.id, null));
        }

        testStatusPassedCombo.setItems(items);
        testStatusPassedCombo.select(statusPassed);
        testStatusFailedCombo.setItems(items);
        testStatusFailedCombo.select(statusFailed);
        testStatusErrorCombo.setItems(items);
        testStatusErrorCombo.select(statusError);
    }

    @Override
    public void setRetestAllowed(boolean allow) {
        allowRetestOfManualTestCaseBox.setChecked(allow);
    }

    @Override
    public void setMaxCreatedDefects(String value) {
        summaryDefectSection.maxCreatedDefectsBox.setValue(value);
    }

    /**
     * Writes the same rendered type HTML into the defect-type placeholders of the defect section
     * and both mapping sections, so they all show the current defect type.
     */
    protected void setDefectDisplay(String content) {
        defectSection.defectTypeContainer.setHTMLContent(content);
        mappingSection1.defectTypeContainer.setHTMLContent(content);
        mappingSection2.defectTypeContainer.setHTMLContent(content);
    }

    /**
     * Updates the test-case type placeholders in the defect section and the first mapping section;
     * the second mapping section has no such placeholder here.
     */
    protected void setTestCaseDisplay(String content) {
        defectSection.testCaseTypeContainer.setHTMLContent(content);
        mappingSection1.testCaseTypeContainer.setHTMLContent(content);
    }

    /**
     * A "not selected" item is offered, and the type display cleared, only when no type is set.
     * The option whose id matches is rendered into the type placeholders. A non-null id that
     * matches no allowed option leaves the display unchanged and adds no item for it. For example,
     * with id "x" and allowed options [a, b], the items are just [a, b].
     */
    @Override
    public void setTestCaseWorkItemTypeAndAllowed(String testCaseTypeId, ArrayList<JSTypeOption> allowedTypes) {
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        if (testCaseTypeId == null) {
            items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.notSelected"), null, null, null, null, null));
            setTestCaseDisplay("");
        }
        for (JSTypeOption option : allowedTypes) {
            if (option.id.equals(testCaseTypeId)) {
                IHTMLJsBuilder builder = new HTMLBuilder();
                option.render(builder, false, true);
                setTestCaseDisplay(builder.toString());
            }
            items.add(new JComboBox.ComboBoxItem<String>(option.name, option.id, option.getIconUrl(), option.description, option.id, null));
        }
        testCaseTypeCombo.setItems(items);
        testCaseTypeCombo.select(testCaseTypeId);
    }

    /**
     * Stores the flag used by the text-box handler, then toggles every input, including those in
     * the four helper sections. The template picker is hidden rather than disabled, and check
     * boxes become read-only rather than disabled.
     */
    public void enableAllInputs(boolean enable) {
        enabled = enable;
        testRunTemplateCombo.setDisabled(!enable);
        testCaseTypeCombo.setDisabled(!enable);
        testCaseTemplateBox.setDisabled(!enable);
        testCaseTemplatePicker.setVisible(enable);

        testResultPassedCombo.setDisabled(!enable);
        testResultFailedCombo.setDisabled(!enable);
        testResultErrorCombo.setDisabled(!enable);
        testStatusPassedCombo.setDisabled(!enable);
        testStatusFailedCombo.setDisabled(!enable);
        testStatusErrorCombo.setDisabled(!enable);

        testCaseIdCustomFieldCombo.setDisabled(!enable);

        allowRetestOfManualTestCaseBox.setReadOnly(!enable);
        testCasePlanningQuery.setDisabled(!enable);

        testCaseResultFieldIdCombo.setDisabled(!enable);
        testCaseCommentFieldIdCombo.setDisabled(!enable);

        defectSection.enableAllInputs(enable);
        summaryDefectSection.enableAllInputs(enable);
        mappingSection1.enableAllInputs(enable);
        mappingSection2.enableAllInputs(enable);
        testRunsDeleteQuery.setDisabled(!enable);
        enabledTestRunsDelete.setReadOnly(!enable);
        enabledTestRunsGeneratedId.setReadOnly(!enable);
    }

    private IHTMLWidget createAllowRetestOfManualTestCaseBox() {
        allowRetestOfManualTestCaseBox = new JSCheckBox("", false, false);
        return addCheckBox(allowRetestOfManualTestCaseBox, Localization.getString("administration.testing.allowRetest"));
    }

    private IHTMLWidget createEnableTestRunsDeleteBox() {
        enabledTestRunsDelete = new JSCheckBox("", false, false);
        return addCheckBox(enabledTestRunsDelete, Localization.getString("administration.testing.testruns.delete.checkbox.label"));
    }

    private IHTMLWidget createEnableGeneratedIdsTestRunBox() {
        enabledTestRunsGeneratedId = new JSCheckBox("", false, false);
        return addCheckBox(enabledTestRunsGeneratedId, Localization.getString("administration.testing.testruns.generatedId.checkbox.label"));
    }

    /**
     * Puts the check box in front of its label text. A value change is reported unless a model
     * fill is in progress; the enabled flag is not checked here.
     */
    private IHTMLWidget addCheckBox(JSCheckBox jsCheckbox, String labelText) {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout("5", null, null, false));

        jsCheckbox.setValueChangedCallback(new IJSCallback() {
            @Override
            public void callBack() {
                if (!ignoreChanges) {
                    changeCallback.callBack();
                }
            }
        });

        composite.addChild(jsCheckbox, new Data(null, getCheckBoxStyle()));
        composite.addChild(new HTMLTextWidget(labelText), null);
        return composite;
    }

    /**
     * Adds 2 px of top padding only under Internet Explorer, to line the box up with its label.
     */
    private String getCheckBoxStyle() {
        return JSUtil.isMSIE ? "padding-top:2px;" : "";
    }

    /**
     * A null id hides the row. Nothing in this class makes it visible again, so a later non-null
     * id still leaves the row hidden. The combo is filled with a leading "not selected" entry in
     * either case.
     */
    @Override
    public void setTestCaseResultFieldId(String testCaseResultFieldId, LinkedHashMap<String, String> potentialCustomFields) {
        if (testCaseResultFieldId == null) {
            testCaseResultFieldIdContainer.setVisible(false);
        }
        setItemsToComboWithNotSelected(testCaseResultFieldIdCombo, testCaseResultFieldId, potentialCustomFields, true);
    }

    /**
     * Builds items from allowedIds, using each key as the value and each map value as the label,
     * after an optional "not selected" entry. That entry is added when isOptional is true or id is
     * null.
     */
    private void setItemsToComboWithNotSelected(JComboBox<String> combo, String id, LinkedHashMap<String, String> allowedIds,
            boolean isOptional) {
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        if (isOptional || id == null) {
            items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.notSelected"), null, null, null, null, null));
        }
        for (Map.Entry<String, String> allowedId : allowedIds.entrySet()) {
            items.add(new JComboBox.ComboBoxItem<String>(allowedId.getValue(), allowedId.getKey(), null, null, allowedId.getKey(), null));
        }
        combo.setItems(items);

        // For example, allowedIds {"a":"Alpha"}, id "z" and isOptional false give [Alpha] first.
        // Since "z" cannot be selected, the list becomes [z, Alpha] with "z" shown under its raw
        // id.
        if (!combo.select(id) && id != null) {
            // selected field is not among the allowed ones - add it on top so it stays selected
            items.add(0, new JComboBox.ComboBoxItem<String>(id, id, null, null, id, null));
            combo.setItems(items);
            combo.select(id);

        }
    }

    @Override
    public String getTestCaseResultFieldId() {
        return testCaseResultFieldIdCombo.getValue();
    }

    /**
     * Same hiding rule as setTestCaseResultFieldId: a null id hides the comment field row for the
     * rest of this view's life.
     */
    @Override
    public void setTestCaseCommentFieldId(String testCaseCommentFieldId, LinkedHashMap<String, String> potentialCustomFields) {
        if (testCaseCommentFieldId == null) {
            testCaseCommentFieldIdContainer.setVisible(false);
        }
        setItemsToComboWithNotSelected(testCaseCommentFieldIdCombo, testCaseCommentFieldId, potentialCustomFields, true);
    }

    @Override
    public String getTestCaseCommentFieldId() {
        return testCaseCommentFieldIdCombo.getValue();
    }

    /**
     * Top padding for text labels so they line up with the inputs beside them: 1 px under Internet
     * Explorer and 3 px elsewhere.
     */
    protected String getTextPadding() {
        return JSUtil.isMSIE ? "padding-top:1px;" : "padding-top:3px;";
    }

    @Override
    public String getTestCaseTemplate() {
        return testCaseTemplateBox.getValue();
    }

    @Override
    public void setTestCaseTemplate(String value) {
        // Writing the box directly does not call changeCallback; only user events reach the
        // handler.
        testCaseTemplateBox.setValue(value);
    }

    @Override
    public String getTestCasePlanningQuery() {
        return testCasePlanningQuery.getValue();
    }

    @Override
    public void setTestCasePlanningQuery(String value) {
        testCasePlanningQuery.setValue(value);
    }

    @Override
    public void setDefectReuseType(TestingConfigurationModel.JSDefectReuseType defectReuseType) {
        defectSection.setDefectReuseType(defectReuseType);
    }

    @Override
    public TestingConfigurationModel.JSDefectReuseType getDefectReuseType() {
        return defectSection.getDefectReuseType();
    }

    @Override
    public boolean isTestRunsDeleteEnabled() {
        return enabledTestRunsDelete.isChecked();
    }

    @Override
    public String getTestRunsDeleteQuery() {
        return testRunsDeleteQuery.getValue();
    }

    @Override
    public void setTestRunsDeleteQuery(String value) {
        testRunsDeleteQuery.setValue(value);
    }

    /**
     * Sets the check box without going through addCheckBox's callback path. Whether a
     * value-changed callback fires here depends on JSCheckBox; ignoreChanges suppresses it during
     * fills either way.
     */
    @Override
    public void setTestRunsDeleteEnabled(boolean value) {
        enabledTestRunsDelete.setChecked(value);
    }

    @Override
    public boolean isTestRunsGeneratedIdEnabled() {
        return enabledTestRunsGeneratedId.isChecked();
    }

    /**
     * Counterpart of isTestRunsGeneratedIdEnabled. It belongs to the generated-id section, which
     * is the last section added to mainComposite.
     */
    @Override
    public void setTestRunsGeneratedIdEnabled(boolean value) {
        enabledTestRunsGeneratedId.setChecked(value);
    }
}
