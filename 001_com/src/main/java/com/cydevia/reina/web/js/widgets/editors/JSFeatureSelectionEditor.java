/*
 * Edits a feature-selection field with a toolbar and a count of included features rather than a
 * text input. The constructor builds a row-layout composite holding the toolbar, and createModel
 * then creates the model, appends the count row, records the definition project and, when data is
 * present, asks the work-item service whether the project defines the feature type, enabling or
 * disabling the buttons and adjusting their text once the answer arrives. Both buttons open a new
 * window on a URL built from the base URL, the baseline, project and workitems prefix from
 * getPrefix, and mode-specific parameters. The button handlers read the model's data, which
 * createModel sets.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.VariantConstants;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSFeatureSelection;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

public class JSFeatureSelectionEditor extends JSSingleEditor<JSFeatureSelection> {
    /**
     * Asynchronous proxy for the work-item service, created through GWT deferred binding and
     * passed through an RPC setup helper before use.
     */
    @NotNull
    private final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));

    @NotNull
    private final HTMLComposite composite;

    @NotNull
    private final JSToolbar toolbar;

    /**
     * Created only when variant management is enabled, so it stays null otherwise and every later
     * use checks for null.
     */
    private ToolbarButton compareButton;

    private ToolbarButton selectFeaturesButton;

    /**
     * Read once when the class is initialised, so the URLs always use the base URL present at that
     * moment.
     */
    @NotNull
    private final static String BASE_URL = InitData.getInstance().baseURL;

    @NotNull
    private final static String MODE_PART = "?tab=variantsMatrix";

    /**
     * Copy of the read-only flag given to createModel; the service callback uses it to switch the
     * select button to the view wording.
     */
    private boolean readOnly;

    /**
     * Definition project of the data, set in createModel; when non-null it replaces the data's own
     * project id in URLs and in the service check, and adds extra URL parameters.
     */
    private String definitionProject;

    public JSFeatureSelectionEditor() {
        composite = new HTMLComposite();
        registerChild(composite);

        toolbar = new JSToolbar();
        toolbar.setCssClass(JSToolbar.css().CssNoBackground());
        createToolbarButtons();

        // The toolbar becomes the first row; addIncludedFeaturesSection later appends the count
        // row below it.
        composite.setLayout(new RowLayout(true, "0", null, null));
        composite.addChild(toolbar, new RowLayout.Data());
    }

    private void createToolbarButtons() {
        if (Workbench.getInstance().getInitData().canUseVariantManagement) {
            compareButton = new ToolbarButton(Localization.getString("variants.featureSelection.compareButton.label"),
                    "/cydevia/ria/images/details/variants_matrix.png",
                    Localization.getString("variants.featureSelection.compareButton.toolTip"), new IJSEventHandler() {
                        public void handleEvent(Event event, Node target) {
                            // With definition project "P" and no baseline this opens BASE_URL +
                            // "/cydevia/#/project/P/workitems?tab=variantsMatrix&col_personal=repository_all&col_query=definitionProject.KEY:P".
                            JSUtil.openInNewWindow(BASE_URL + getPrefix() + MODE_PART
                                    + (definitionProject != null ? "&col_personal=repository_all" : "") + createQueryPart(), null);
                        }
                    }, false);
            toolbar.addControl(compareButton);
        }

        // Without variant management the same button gets the view wording for both its label and
        // its tooltip.
        String selectButtonLabel = Workbench.getInstance().getInitData().canUseVariantManagement
                ? Localization.getString("variants.featureSelection.selectFeatures.label")
                : Localization.getString("variants.featureSelection.viewFeatures.label");
        String tooltip = Workbench.getInstance().getInitData().canUseVariantManagement
                ? Localization.getString("variants.featureSelection.selectFeatures.toolTip")
                : Localization.getString("variants.featureSelection.viewFeatures.toolTip");

        selectFeaturesButton = new ToolbarButton(selectButtonLabel, "/cydevia/ria/images/actions/tick.png",
                tooltip, new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        String variantId = model.getData().getVariantId(); //$NON-NLS-1$

                        // Nothing opens when the selection has no variant id.
                        if (variantId != null) {
                            // With no baseline, project "A", definition project "D" and variant
                            // "V", the URL is BASE_URL +
                            // "/cydevia/#/project/D/workitems/feature?link_role=" + the feature
                            // link type +
                            // "&tree_depth=10&sidebar=variants&variant=V&tab=tree&variantProjectId=A".
                            String url = BASE_URL + getPrefix();
                            String linkRole = VariantConstants.FEATURE_MODEL_LINK_TYPE;
                            url += "/feature?link_role=" + linkRole; //$NON-NLS-1$
                            url += "&tree_depth=10"; //$NON-NLS-1$
                            url += "&sidebar=variants"; //$NON-NLS-1$
                            url += "&variant=" + variantId; //$NON-NLS-1$
                            url += "&tab=tree"; //$NON-NLS-1$
                            // When the feature tree comes from the definition project, the
                            // variant's own project is passed as a separate parameter.
                            url += definitionProject != null ? ("&variantProjectId=" + model.getData().getProjectId()) : "";
                            JSUtil.openInNewWindow(url); //$NON-NLS-1$
                        }
                    }
                }, false);
        toolbar.addControl(selectFeaturesButton);
    }

    private void addIncludedFeaturesSection() {
        // Stays 0 when there is no model or no data, so the label then reads 0 with the plural
        // wording.
        int includedLinks = 0;

        if (model != null && model.getData() != null) {
            JSFeatureSelection fs = model.getData();
            includedLinks = fs.getIncludedLinks().size(); //$NON-NLS-1$
        }

        HTMLComposite container = new HTMLComposite();
        container.setLayout(new RowLayout(true, "0", null, null)); //$NON-NLS-1$

        // The singular wording is used only for exactly one link; 0 and 2 both take the plural.
        String message = (includedLinks == 1 ? Localization.getString("variants.feature.label")
                : Localization.getString("variants.features.label")) + " " + Localization.getString("variants.included.label");

        HTMLTextWidget label = new HTMLTextWidget(
                includedLinks + " " + message);
        label.setStyle("font-family: helvetica; color:#3a7523; font-size: 15px;font-weight: bold; text-shadow: 1px 1px 0 white;padding-left:13px;"); //$NON-NLS-1$

        container.addChild(label, new RowLayout.Data());

        // The count text is computed once, here, and the row is appended below the toolbar.
        composite.addChild(container, new RowLayout.Data());
    }

    @NotNull
    private String getPrefix() {
        // A baseline from the current navigation takes precedence over the data's revision number:
        // outside a baseline, revision "123" and project "P" give
        // /cydevia/#/baseline/123/project/P/workitems.
        String prefix = "/cydevia/#"; //$NON-NLS-1$

        if (BaselineHelper.isInBaseline()) {
            prefix += ("/baseline/" + BaselineHelper.getBaseline()); //$NON-NLS-1$
        } else if (model.getData().getRevisionNumber() != null) {
            prefix += ("/baseline/" + model.getData().getRevisionNumber());//$NON-NLS-1$
        }

        String projectId = definitionProject != null ? definitionProject : model.getData().getProjectId();
        // With no project id the path has no project segment, e.g. /cydevia/#/workitems.
        prefix += (projectId == null ? "" : ("/project/" + projectId));//$NON-NLS-1$
        prefix += "/workitems"; //$NON-NLS-1$

        return prefix;
    }

    @NotNull
    private String createQueryPart() {
        String defProject;
        final String query;

        // Filters the matrix to items of the definition project; definition project "D" yields
        // "&col_query=definitionProject.KEY:D", and without one nothing is added.
        if ((defProject = model.getData().getDefinitionProject()) != null) {
            query = "&col_query=definitionProject.KEY:" + defProject; //$NON-NLS-1$
        } else {
            query = ""; //$NON-NLS-1$
        }

        return query;
    }

    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    /**
     * Returns null unconditionally; no check is made on the selection.
     */
    public String validate() {
        return null;
    }

    @Override
    protected void allowedValuesChanged2() {
        // do nothing
    }

    public JSEditorModel<JSFeatureSelection> createModel(JSFeatureSelection data, String fieldLabel,
            IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove,
            boolean required) {
        // The editor builds its own model here; the button handlers and getPrefix read the data
        // through this field.
        model = new JSEditorModel<JSFeatureSelection>(data, fieldLabel, allowedValues, readOnly,
                canAdd, canRemove, required);

        this.readOnly = readOnly;

        addIncludedFeaturesSection();

        // Must be set before updateButtons runs, because updateButtons uses it to choose the
        // project to query.
        definitionProject = data != null ? data.getDefinitionProject() : null;

        // Without data no service call is made and the buttons keep their initial state.
        if (data != null) {
            updateButtons();
        }

        return model;
    }

    private void updateButtons() {

        // Same choice as getPrefix: the definition project wins over the data's own project.
        final String projectId = definitionProject != null ? definitionProject : model.getData().getProjectId();

        // check if feature modelling is configured for the project
        service.isWITypeDefinedInProject(ObjectUtils.notNull(projectId), VariantConstants.FEATURE,
                new RPCRegisteredCallback<Boolean>() {
                    @Override
                    public void callback(Boolean result) {

                        // Both buttons are enabled only when the project defines the feature
                        // work-item type.
                        selectFeaturesButton.setEnabled(result);
                        if (compareButton != null) {
                            compareButton.setEnabled(result);
                        }

                        if (!result) {
                            selectFeaturesButton.setTooltip(Localization.getString("variants.featureSelection.noFeatureModel"));
                            if (compareButton != null) {
                                compareButton.setTooltip(Localization.getString("variants.featureSelection.noFeatureModel"));
                            }
                        } else if (readOnly) {
                            selectFeaturesButton.setLabel(Localization.getString("variants.featureSelection.viewFeatures.label"));
                            selectFeaturesButton
                                    .setTooltip(Localization.getString("variants.featureSelection.viewFeatures.toolTip"));
                        }
                    }
                });
    }

}
