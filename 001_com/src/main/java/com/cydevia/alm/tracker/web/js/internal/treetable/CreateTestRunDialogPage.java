/*
 * Dialog page that creates a test run or test run template. The constructor builds the widgets and
 * asks the testing service for TestRunCreateData. When that reply arrives, the callback stores it
 * in lastData, lays out the form, fills the template combo and, when IDs are generated and a
 * template is preselected, saves at once. Saving validates the ID, template and workflow type
 * against lastData, then calls createTestRun. On success it reports the new ID to the
 * TestRunCallback and closes the dialog. Whether the ID field is shown, the combo is used and
 * which title appears depend on asTemplate, templateId and the server's generatedIdEnabled.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.tracker.web.js.internal.rmw.ReuseModuleDetailsDelegate;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.testing.TestingDataService;
import com.cydevia.alm.ui.client.testing.TestingDataServiceAsync;
import com.cydevia.alm.ui.shared.tracker.TestRunCreateData;
import com.cydevia.alm.ui.shared.tracker.TestRunData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CreateTestRunDialogPage extends AbstractDialogPage {

    private IScope scope;

    /**
     * Preselected template for a new run. Together with asTemplate it instead names the existing
     * run being saved as a template, see isSaveAsTemplate.
     */
    private String templateId;

    private final boolean asTemplate;

    /**
     * Only affects which dialog title getTitle picks.
     */
    private final boolean fromTemplate;

    private TestRunCallback callback;

    private HTMLRPCAwareContainer content;
    private final TestingDataServiceAsync service = CydeviaRPCRB.setTo(GWT.create(TestingDataService.class));

    private JComboBox<TestRunData> templateCombo;
    @NotNull
    private HTMLSimpleContainer idPrefixLabel;
    private JTextBox idBox;
    private JTextBox titleBox;

    /**
     * Null until the RPC reply arrives; the save callback does nothing while it is null.
     */
    protected TestRunCreateData lastData;

    /**
     * Once true, picking a template no longer overwrites the title box. It is set by typing in the
     * box or by passing a non-null title.
     */
    private boolean testRunTitleEdited = false;

    public CreateTestRunDialogPage(IScope scope, String templateId, boolean asTemplate, String id, TestRunCallback callback) {
        this(scope, templateId, asTemplate, false, id, callback);
    }

    public CreateTestRunDialogPage(IScope scope, String templateId, boolean asTemplate, boolean fromTemplate, String id, TestRunCallback callback) {
        this(scope, templateId, asTemplate, fromTemplate, id, null, null, callback);
    }

    public CreateTestRunDialogPage(IScope scope, String templateId, boolean asTemplate, boolean fromTemplate, String id, String title, String templateQuery, final TestRunCallback callback) {
        super(true, getTitle(asTemplate, fromTemplate, templateId != null));
        this.scope = scope;
        this.templateId = templateId;
        this.asTemplate = asTemplate;
        this.fromTemplate = fromTemplate;
        this.callback = callback;

        content = new HTMLRPCAwareContainer();
        content.setStyles("padding:5px;");

        // The combo starts disabled. templatesLoaded enables it only when no templateId was
        // preselected.
        templateCombo = new JComboBox<>(null, null, 477, false, false);
        idPrefixLabel = new HTMLSimpleContainer();
        templateCombo.setDisabled(true);

        // The listener reads idBox and titleBox, which are assigned further down in this
        // constructor.
        templateCombo.addListener(new JComboBox.Listener() {
            @Override
            public void selectionChanged() {
                JComboBox.ComboBoxItem<TestRunData> selectedItem = templateCombo.getSelectedItem();
                if (selectedItem!=null && selectedItem.getData() != null) {
                    String templateTitle = selectedItem.getData().templateTitle;
                    if (!testRunTitleEdited) {
                        titleBox.setValueWithoutChange(templateTitle);
                    }
                    if (isIDEditable(lastData)) {
                        String idPrefix = selectedItem.getData().templateIdPrefix;
                        // The prefix label is shown only for a normal run whose template has a
                        // prefix, never when creating a template.
                        boolean idPrefixVisible = idPrefix != null && !asTemplate;
                        idPrefixLabel.setVisible(idPrefixVisible);
                        // When idPrefix is null this writes "null-&nbsp;", but the label is hidden
                        // in that case.
                        idPrefixLabel.setHTMLContent(idPrefix + "-&nbsp;");
                        if (idPrefixVisible) {
                            int idPrefixWidgetWidth = idPrefixLabel.getJDOM().getOffsetWidth();
                            // The ID box shrinks so the prefix and box together stay near 170
                            // wide, never below 50. A prefix 40 wide gives 130; a prefix 150 wide
                            // gives 20, which is raised to 50.
                            int newWidth = 170 - idPrefixWidgetWidth;
                            idBox.setWidth(newWidth < 50 ? 50 : newWidth);
                        } else {
                            idBox.setWidth(170);
                        }
                    }
                }
            }

            @Override
            public void openChanged() {
            }
        });

        idBox = new JTextBox(null, id, false, false, null);
        idBox.setStyle("width:170px;");

        titleBox = new JTextBox(null, title, false, false, null);
        if (title != null) {
            testRunTitleEdited = true;
        }
        titleBox.setStyle("width:290px");
        addTitleHandler();

        // The reply is handled asynchronously. Until it arrives, lastData is null and the form
        // area holds no fields.
        service.getTestRunCreateData(scope, templateQuery, new RPCWidgetCallback<TestRunCreateData>(null, content, false) {
            @Override
            public void callback(TestRunCreateData data) {
                // Returns without storing data or building content when isRegisteredWithParents
                // reports false.
                if (!isRegisteredWithParents()) {
                    return;
                }
                lastData = data;
                if (!isIDEditable(data)) {
                    // Without the ID widgets, the title box is widened to 476, taking the row the
                    // prefix, ID and dash would share.
                    titleBox.setWidth(476);
                }
                createContent(data);
                // In save-as-template mode, the combo is neither added to the form nor filled.
                if (!isSaveAsTemplate()) {
                    templatesLoaded(data);
                }

                // generated ID and a preselected template: nothing to enter, save right away
                if (!isSaveAsTemplate() && lastData.generatedIdEnabled && templateId != null) {
                    getSaveCallBack().callBack();
                }
            }
        });
    }

    private void addTitleHandler() {
        IJSEventHandler handler = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                testRunTitleEdited = true;
            }
        };
        // Both keyup and change mark the title as edited, so typing and pasting both count.
        titleBox.setHandler("keyup", handler, false);
        titleBox.setHandler("change", handler, false);
    }

    protected void createContent(TestRunCreateData data) {
        HTMLComposite contentComposite = new HTMLComposite();
        // Two-column grid: each row holds a label cell followed by its input cell.
        contentComposite.setLayout(new GridLayout(2, "4", null, null));

        GridLayout.Data labelData = new GridLayout.Data(ReuseModuleDetailsDelegate.css().LabelStyleClass(), "vertical-align:middle;");

        if (!isSaveAsTemplate()) {
            contentComposite.addChild(new HTMLTextWidget(Localization.getString("definition.template") + Localization.getString("definition.colon"), null), labelData);
            contentComposite.addChild(templateCombo, null);
        }

        if (isIDEditable(data)) {
            contentComposite.addChild(new HTMLTextWidget(Localization.getString("form.testrun.idTitle") + Localization.getString("definition.colon"), null), labelData);
        } else {
            contentComposite.addChild(new HTMLTextWidget(Localization.getString("definition.title") + Localization.getString("definition.colon"), null), labelData);
        }
        HTMLComposite labelInputComposite = new HTMLComposite();
        labelInputComposite.setLayout(new RowLayout(false, "0", null, null));

        if (isIDEditable(data)) {
            labelInputComposite.addChild(idPrefixLabel, new RowLayout.Data(null, "vertical-align:middle;white-space:nowrap;"));
            labelInputComposite.addChild(idBox, null);
            labelInputComposite.addChild(new HTMLSimpleContainer("-"), new RowLayout.Data(null, "vertical-align:middle;padding-left:5px;padding-right:5px;"));
        }
        labelInputComposite.addChild(titleBox, null);
        contentComposite.addChild(labelInputComposite, null);

        content.setContent(contentComposite);
    }

    /**
     * IDs are editable except when the server generates them and a normal run is being created.
     * Templates always get an editable ID.
     */
    private boolean isIDEditable(TestRunCreateData data) {
        if (data.generatedIdEnabled && !asTemplate) {
            return false;
        } else {
            return true;
        }
    }

    protected void templatesLoaded(TestRunCreateData data) {
        templateCombo.setItems(createTemplateItems(data));
        // When no template's id equals templateId, nothing is selected and the combo stays
        // disabled. With an editable ID, saving then stops at the required-template alert.
        if (templateId != null) {
            for (TestRunData dataItem : data.templateData) {
                if (templateId.equals(dataItem.templateId)) {
                    templateCombo.select(dataItem);
                    break;
                }
            }
        } else {
            // no initial template selected: enable combo when templates are loaded
            templateCombo.setDisabled(false);
        }
    }

    private static List<JComboBox.ComboBoxItem<TestRunData>> createTemplateItems(TestRunCreateData templateData) {
        List<JComboBox.ComboBoxItem<TestRunData>> items = new ArrayList<>();
        // An empty list gets one placeholder item with null data. getSelectedTemplate therefore
        // returns an empty TestRunData for it.
        if (templateData.templateData.isEmpty()) {
            items.add(new JComboBox.ComboBoxItem<>(Localization.getString("form.testrun.noTemplate"), null, null, null, null, null));
        }
        for (int i = 0; i < templateData.templateData.size(); ++i) {
            TestRunData dataItem = templateData.templateData.get(i);
            // The label joins id and title, so id T1 with title Smoke reads "T1 - Smoke". A null
            // title leaves just "T1". The item data is the TestRunData itself.
            items.add(new JComboBox.ComboBoxItem<>(dataItem.templateTitle == null ? dataItem.templateId : (dataItem.templateId + " - " + dataItem.templateTitle), dataItem.templateId, null, null, dataItem, null));
        }
        return items;
    }

    @Override
    protected String getTitle() {
        return getTitle(asTemplate, fromTemplate, templateId != null);
    }

    private boolean isSaveAsTemplate() {
        // an existing test run is being saved as a template
        if (templateId != null && asTemplate) {
            return true;
        }
        return false;
    }

    /**
     * Picks the title: template from an existing template means duplicate, template from an
     * existing run means save as template, template from scratch means create template, anything
     * else means create test run.
     */
    private static String getTitle(boolean asTemplate, boolean fromTemplate, boolean fromExisting) {
        if (asTemplate) {
            if (fromExisting) {
                if (fromTemplate) {
                    return Localization.getString("form.testrun.duplicateTestRunTemplate");
                } else {
                    return Localization.getString("form.testrun.saveAsTestRunTemplate");
                }
            } else {
                return Localization.getString("form.testrun.createTemplateTestRun");
            }
        } else {
            return Localization.getString("form.testrun.createTestRun");
        }

    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/test_run.gif";
    }

    @Override
    protected IHTMLJsWidget getContent() {
        return content;
    }

    @Override
    protected IJSCallback getOkCallBack() {
        // No OK action; the form is submitted only through the save callback.
        return null;
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        return new IJSCallback() {

            @Override
            public void callBack() {
                if (lastData == null) {
                    return;
                }
                String id = idBox.getValue();

                // The ID checks run only when the ID field is shown, in this order: invalid
                // characters, then a missing template for a non-save-as-template page, then an ID
                // already in lastData.ids.
                if (isIDEditable(lastData)) {
                    String validationMessage = InvalidChars.TEST_RUN.validateField(id, Localization.getString("definition.id"));
                    if (validationMessage != null) {
                        JSSharedUtil.alert(validationMessage);
                        return;
                    }

                    if (!isSaveAsTemplate() && templateCombo.getSelectedItem() == null) {
                        JSSharedUtil.alert(Localization.getString("validation.fillRequiredField", Localization.getString("definition.template")));
                        return;
                    }

                    if (lastData.ids.contains(id)) {
                        JSSharedUtil.alert(Localization.getString("form.testrun.message.testRunAlreadyExists", id));
                        return;
                    }
                }

                // This check also runs when IDs are generated. It reads the combo selection, or an
                // empty TestRunData when nothing real is selected.
                if (lastData.isWorkflowEnabled && !asTemplate && !getSelectedTemplate().hasType) {
                    JSSharedUtil.alert(Localization.getString("form.testrun.message.testRunTemplateHasNoType"));
                    return;
                }

                // Disabled to block a second submit while the request runs. Only the error path
                // enables it again, since success closes the dialog.
                saveButton.setDisabled(true);
                // In save-as-template mode, the template id sent is templateId. Otherwise it is
                // the selected combo item's templateId, which is null when nothing real is
                // selected.
                service.createTestRun(id, titleBox.getValue(), getTemplateId() != null ? getTemplateId().templateId : null, asTemplate, useRichPageTestRun(), scope, new RPCRegisteredCallback<String>() {
                    @Override
                    public void callback(String result) {
                        if (callback != null) {
                            callback.finished(result);
                        }
                        closeCallBack.callBack();
                    }

                    @Override
                    public boolean handleError(Throwable caught) {
                        saveButton.setDisabled(false);
                        return super.handleError(caught);
                    }
                });
            }
        };
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    /**
     * Never returns null. It returns a TestRunData carrying only templateId when saving as a
     * template, or else the selected data or an empty instance.
     */
    public TestRunData getTemplateId() {
        TestRunData testRunData = new TestRunData();
        if (isSaveAsTemplate()) {
            testRunData.templateId = templateId;
            return testRunData;
        }

        return getSelectedTemplate();
    }

    @NotNull
    private TestRunData getSelectedTemplate() {
        TestRunData testRunData = new TestRunData();
        JComboBox.ComboBoxItem<TestRunData> selectedItem = templateCombo.getSelectedItem();
        if (selectedItem != null && selectedItem.getData() != null) {
            return selectedItem.getData();
        }

        return testRunData;
    }

    /**
     * Rich page test runs are used unless the client configuration asks for wiki pages.
     */
    protected boolean useRichPageTestRun() {
        return !ClientUiContext.getInstance().config().useWikiInTestRun();
    }

    /**
     * finished receives the string that createTestRun returns, just before the dialog closes.
     */
    public interface TestRunCallback {
        void finished(String testRunId);

        void canceled();
    }
}
