/*
 * Collects the custom fields and enumeration values that import attribute mappings ask to create,
 * and sends them to the server in a single persisted request. After the server succeeds, it writes
 * the derived ids back into the mappings. It also builds the wizard's result view, which links to
 * each target document and to the project's job monitor. The view is made lazily by getUiProxy,
 * and getView, getContext and createCustomFields all need that call to have happened first.
 * Subclasses supply initialize, cancel and the HTML that wraps the document and monitor links.
 */
package com.cydevia.alm.shared.reqif.pages;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.reqif.AbstractMappingGroupModel;
import com.cydevia.alm.shared.reqif.AttributeMappingModel;
import com.cydevia.alm.shared.reqif.CydeviaConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.ValueMappingModel;
import com.cydevia.alm.shared.reqif.autoconfiguration.CustomFieldHelper;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.reqif.metadata.FieldTypeData;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.wizard.WizardPage;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.shared.CustomFieldInfo;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard page whose next step always advances one page and whose button is labelled as finishing.
 * Its state is the shared configurations, two listener callbacks and the lazily built view.
 */
public abstract class RunImportBasicPage implements WizardPage {

    private static final long serialVersionUID = 1;

    /**
     * Read both when collecting new fields and when rewriting mapping ids after the server call.
     * The View also reads it to list one link per target document.
     */
    @NotNull
    protected SpecificationConfigurationsData configurations;
    @Nullable
    protected transient ICallback<String> nextDisabledCallback;
    /**
     * Invoked with null when the server reports that a custom field already exists, so the wizard
     * steps back from this page.
     */
    @Nullable
    protected transient ICallback<Integer> backByPagesCallback;
    /**
     * Stays null until getUiProxy runs. getView throws while it is null.
     */
    @Nullable
    private View view;

    /**
     * Payload sent through the universal persist service. newCustomFields is keyed by type id.
     * newEnumValues is keyed by type id and then by field id. scope is always the current project
     * when built by createCustomFields.
     */
    public static class CreateCustomFieldsRequest implements CanBePersistedOnServer {
        private static final long serialVersionUID = 1;
        public IScope scope;
        public StrictMap<String, StrictList<CustomFieldInfo>> newCustomFields;
        public StrictMap<String, StrictMap<String, StrictList<EnumerationInfo>>> newEnumValues;

        /**
         * Adds all custom fields before any enumeration, so enumerations for a field created in
         * the same request come after that field's creation.
         */
        @Override
        @GwtIncompatible
        public void persist(@NotNull InternalWriteTransaction transaction) {
            // create custom fields.
            for (Map.Entry<String, StrictList<CustomFieldInfo>> en : this.newCustomFields.asMap().entrySet()) {
                transaction.addCustomFields(this.scope, en.getKey(), en.getValue().asList());
            }
            // create enum values
            for (Map.Entry<String, StrictMap<String, StrictList<EnumerationInfo>>> typeEntry : this.newEnumValues.asMap().entrySet()) {
                // Makes one addEnumeration call per (type, field) pair, carrying every value
                // collected for that field.
                for (Map.Entry<String, StrictList<EnumerationInfo>> enumEntry : typeEntry.getValue().asMap().entrySet()) {
                    transaction.addEnumeration(this.scope, typeEntry.getKey(), enumEntry.getKey(), enumEntry.getValue()
                            .asList());
                }
            }
        }
    }

    public RunImportBasicPage(@NotNull SpecificationConfigurationsData configurations) {
        this.configurations = configurations;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The view is built only once, with the context of the first call. Later calls with
        // another context still return the original view's content.
        if (this.view == null) {
            this.view = new View(context);
        }
        return getView().content;
    }

    @NotNull
    protected UiContext getContext() {
        return getView().context;
    }

    @NotNull
    protected View getView() {
        if (this.view == null) {
            throw new IllegalStateException("Call getUiProxy first.");
        }
        return ObjectUtils.notNull(this.view);
    }

    @Override
    public abstract void initialize();

    @Override
    public void next(@NotNull ICallback<Integer> stepByPagesCallback) {
        // Always moves forward exactly one page, with no validation here.
        stepByPagesCallback.callback(1);
    }

    @Override
    public void registerNextDisabledListener(@NotNull ICallback<String> nextDisabledCallback) {
        this.nextDisabledCallback = nextDisabledCallback;
    }

    @Override
    public void registerBackListener(@NotNull ICallback<Integer> backByPagesCallback) {
        this.backByPagesCallback = backByPagesCallback;
    }

    @Override
    public abstract void cancel(@NotNull ICallback<Boolean> cancelCallback);

    @Override
    @NotNull
    public String getNextLabel(@NotNull UiContext context) {
        // The next button reads as finish, which makes this the closing page of the wizard.
        return context.localization().getString("definition.finish");
    }

    @Override
    @Nullable
    public IHTMLJsWidget getAdditionalToolbarContent(@NotNull UiContext context, @NotNull ICallback<Integer> gotoStepCallback) {
        return null;
    }

    /**
     * documentsHtml is the separator-joined list of document anchors and monitorHtml is the job
     * monitor anchor, both built by View.
     */
    @NotNull
    protected abstract String getImportStartedHtml(@NotNull UiContext context, @NotNull String documentsHtml, @NotNull String monitorHtml);

    /**
     * Walks every configuration's import mapping groups and collects fields to create per type,
     * plus enum values per type and field. When nothing was collected, doneCallback succeeds at
     * once with no server call. Otherwise one request is persisted. doneCallback is reached only
     * on success, after the mapping ids are rewritten.
     */
    protected void createCustomFields(@NotNull final RPCCallback<Void> doneCallback) {
        StrictMap<String, StrictList<CustomFieldInfo>> newCustomFields = new StrictMapImpl<>();
        StrictMap<String, StrictMap<String, StrictList<EnumerationInfo>>> newEnumValues = new StrictMapImpl<>();

        for (SpecificationConfigurationData configuration : this.configurations.getConfigurations()) {
            StrictList<? extends AbstractMappingGroupModel> mappingGroups = configuration.getImportMappingGroups();
            for (AbstractMappingGroupModel mappingGroupModel : mappingGroups) {
                // Every import mapping group must have a variable-side type id, otherwise notNull
                // fails here.
                String typeId = ObjectUtils.notNull(mappingGroupModel.getVariableSideTypeId());
                for (AttributeMappingModel attributeMappingModel : mappingGroupModel.getAttributeMappings()) {
                    String fieldId = createCustomField(typeId, attributeMappingModel, newCustomFields);
                    // A null id means the attribute has no existing field and none is being
                    // created, so its custom values are skipped.
                    if (fieldId != null) {
                        createCustomValues(typeId, fieldId, attributeMappingModel, newEnumValues);
                    }
                }
            }
        }

        if (newCustomFields.isEmpty() && newEnumValues.isEmpty()) {
            doneCallback.onSuccess(null);
        } else {
            CreateCustomFieldsRequest request = new CreateCustomFieldsRequest();
            request.scope = new ProjectScope(getView().context.currentProjectId());
            request.newCustomFields = newCustomFields;
            request.newEnumValues = newEnumValues;
            // Copied into a final local so the anonymous callback uses the listener registered at
            // the time of the call.
            final ICallback<Integer> backCallback = this.backByPagesCallback;
            getView().context.service().universalService().persist(request, new RPCExtendedCallback<CreateCustomFieldsRequest>() {

                @Override
                public boolean handleError(Throwable caught) {
                    // A duplicate custom field error shows an alert and steps the wizard back, and
                    // is reported as handled. Any other error returns false and is not handled
                    // here.
                    if (handleServerResponseError(caught)) {
                        if (backCallback != null) {
                            backCallback.callback(null);
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public void callback(CreateCustomFieldsRequest result) {
                    // Ids are rewritten only after the server accepted the request, so a failed
                    // call leaves the mappings as they were.
                    applyCreatedCustomFieldsToConfigurations();
                    doneCallback.onSuccess(null);
                }
            });
        }

    }

    /**
     * Returns the attribute's existing id unless it needs a new field. In that case the id is
     * derived from the custom field name. Two attributes whose names yield the same id add one
     * field for the type but both get that id back.
     */
    @Nullable
    private String createCustomField(@NotNull String typeId, @NotNull AttributeMappingModel attributeMappingModel,
            @NotNull StrictMap<String, StrictList<CustomFieldInfo>> newCustomFields) {
        String fieldId = attributeMappingModel.getCydeviaId();
        if (attributeMappingModel.isNeedToCreateCustomField()) {
            // Lazily creates the per-type list so the lookup on the next lines cannot be null.
            if (newCustomFields.get(typeId) == null) {
                newCustomFields.put(typeId, new StrictListImpl<CustomFieldInfo>());
            }
            CustomFieldInfo customFieldInfo = createNewCustomFieldInfo(attributeMappingModel);
            StrictList<CustomFieldInfo> customFieldsForType = ObjectUtils.notNull(newCustomFields.get(typeId));
            boolean exists = false;
            // voir si on l'a déjà ajouté :) - pas très efficace
            for (CustomFieldInfo cft : customFieldsForType) {
                if (cft.id.equals(customFieldInfo.id)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                customFieldsForType.add(customFieldInfo);
            }
            // Set even when the field was already queued, so values from both attributes collect
            // under the same field.
            fieldId = customFieldInfo.id;
        }
        return fieldId;
    }

    private void createCustomValues(@NotNull String typeId, @NotNull String fieldId,
            @NotNull AttributeMappingModel attributeMappingModel,
            @NotNull StrictMap<String, StrictMap<String, StrictList<EnumerationInfo>>> newEnumValues) {
        // Only attributes with values to create add entries. The per-type map and per-field list
        // are created on first use.
        StrictHashSet<String> customValuesForCreate = attributeMappingModel.getValueMappingsModel().getCustomValuesForCreate();
        if (!customValuesForCreate.isEmpty()) {
            StrictMap<String, StrictList<EnumerationInfo>> enumValuesForType = newEnumValues.get(typeId);
            if (enumValuesForType == null) {
                enumValuesForType = new StrictMapImpl<String, StrictList<EnumerationInfo>>();
                newEnumValues.put(typeId, enumValuesForType);
            }
            StrictList<EnumerationInfo> enumValuesForField = enumValuesForType.get(ObjectUtils.notNull(fieldId));
            if (enumValuesForField == null) {
                enumValuesForField = new StrictListImpl<>();
                enumValuesForType.put(ObjectUtils.notNull(fieldId), enumValuesForField);
            }
            // Each enum value id is derived from its label with createCustomFieldId. A value whose
            // id was already collected for the field, from attributes that share it, is added
            // only once.
            for (String enumValueName : customValuesForCreate) {
                EnumerationInfo enumerationInfo = new EnumerationInfo();
                enumerationInfo.id = CustomFieldHelper.createCustomFieldId(enumValueName);
                enumerationInfo.label = enumValueName;
                boolean exists = false;
                for (EnumerationInfo existing : enumValuesForField) {
                    if (enumerationInfo.id.equals(existing.id)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    enumValuesForField.add(enumerationInfo);
                }
            }

        }
    }

    /**
     * Recomputes ids with the same createCustomFieldId calls used when building the request, so
     * each mapping now points at the id the server was asked to create. This runs over all
     * configurations, not only those that contributed new entries.
     */
    private void applyCreatedCustomFieldsToConfigurations() {
        for (SpecificationConfigurationData configuration : this.configurations.getConfigurations()) {
            StrictList<? extends AbstractMappingGroupModel> mappingGroups = configuration.getImportMappingGroups();
            for (AbstractMappingGroupModel mappingGroupModel : mappingGroups) {
                for (AttributeMappingModel attributeMappingModel : mappingGroupModel.getAttributeMappings()) {
                    if (attributeMappingModel.isNeedToCreateCustomField()) {
                        String cydeviaId = CustomFieldHelper.createCustomFieldId(attributeMappingModel.getCustomFieldName());
                        attributeMappingModel.setCydeviaId(cydeviaId);
                    }
                    for (ValueMappingModel valueMappingModel : attributeMappingModel.getValueMappingsModel().getValueMappings()) {
                        if (valueMappingModel.isCreateCustomValue()) {
                            valueMappingModel.setCydeviaValue(CustomFieldHelper.createCustomFieldId(valueMappingModel.getCustomValue()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps an attribute's type name to the field type string the request sends. For example,
     * "rich-text" becomes "text/html", "option" with field id "prio" becomes "enum:prio", and any
     * unlisted name falls back to "string".
     */
    private String getCydeviaTypeForAttribute(@NotNull FieldTypeData type, @NotNull String fieldId) {
        switch (type.getTypeName()) {
            case "integer":
            case "string":
            case "text":
            case "boolean":
            case "float":
            case "date-time":
            case "date":
                return type.getTypeName();
            case "rich-text":
                return "text/html";
            case "option":
                return "enum:" + fieldId;
            default:
                return "string";
        }
    }

    @NotNull
    private CustomFieldInfo createNewCustomFieldInfo(@NotNull AttributeMappingModel attributeMappingModel) {
        AttributeMetadata metadata = attributeMappingModel.getReqIfAttribute();
        String name = attributeMappingModel.getCustomFieldName();
        String customFieldId = CustomFieldHelper.createCustomFieldId(name);
        // The id is computed first because option types embed it in the enum type string.
        String typeId = getCydeviaTypeForAttribute(metadata.getType(), customFieldId);
        // The multi-value flag is copied from the attribute's type metadata.
        return new CustomFieldInfo(customFieldId, name, null, typeId, metadata.getType().isMulti(), null, false);
    }

    /**
     * Recognises a server message containing the duplicate custom field text and pulls out the
     * name between the first brackets and the id after "id=". For example, "...Custom field [Risk]
     * exists id=risk x" yields name "Risk" and id "risk". Returns true after alerting, and false
     * for any other message, including a null one.
     */
    protected boolean handleServerResponseError(@NotNull Throwable caught) {
        String message = caught.getMessage();
        if (message != null && message.indexOf("java.lang.IllegalArgumentException: Custom field") >= 0) {
            String name = message.substring(message.indexOf("[") + 1, message.indexOf("]"));
            int idIdx = message.indexOf("id=");
            // The id ends at the first space after "id=".
            String id = message.substring(idIdx + 3, message.indexOf(" ", idIdx));
            getView().context.browserProxy().alert(
                    getView().context.localization().getString(
                            "administration.doorsautomapping.customFieldAlreadyExistsErrorMessage", new String[] { name, id }));
            return true;
        }
        return false;
    }

    /**
     * Holds the context and the panel returned to the wizard. The panel first shows a
     * starting-import label until createContent replaces it with the results.
     */
    public final class View {

        @NotNull
        protected UiContext context;
        @NotNull
        public SharedRpcAwarePanel content;

        public View(@NotNull UiContext context) {
            this.context = context;
            this.content =
                    context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White);
            this.content.setContent(context
                    .create()
                    .simple()
                    .label(context.localization().getString("dialog.reqif.mainConfiguration.startingImport"))
                    .addStyleName("cydevia-reqif-title"));

        }

        /**
         * Swaps the placeholder for a panel holding the result title and the document and monitor
         * links.
         */
        public void createContent() {
            SharedPanel panel = this.context.create().composite().verticalPanel();
            createMessages(panel);
            this.content.setContent(panel);

        }

        private void createMessages(@NotNull SharedPanel panel) {
            panel.add(this.context
                    .create()
                    .simple()
                    .label(this.context.localization().getString("dialog.reqif.importResult.title"))
                    .addStyleName("cydevia-reqif-title"));
            SharedHtmlLabel label = addDocumentLinks();
            panel.add(label);
        }

        @NotNull
        private SharedHtmlLabel addDocumentLinks() {
            // Keys are encoded document URLs, so configurations targeting the same document
            // produce one link. LinkedHashMap keeps the configuration order.
            Map<String, String> documentLinks = new LinkedHashMap<>();
            for (SpecificationConfigurationData config : configurations.getConfigurations()) {
                CydeviaConfigurationData cydeviaConfig = config.getCydeviaConfiguration();
                // Each link points into the current project, in the configured space and document.
                DocumentReference docReference =
                        new DocumentReference(new SpaceReference(getView().context.currentProjectId(), cydeviaConfig
                                .getSpace()), cydeviaConfig.getDocument(), null, null);
                PortalLink docLink = docReference.createLink(this.context);
                // The document name from the configuration is stored as the link text.
                documentLinks.put(docLink.toEncodedRelativeUrl(), cydeviaConfig.getDocument());
            }
            final String documentsHtml = createHtmlForLinks(documentLinks);
            final String monitorHtml = createMonitorHtml();
            String htmlLabelContent = getImportStartedHtml(this.context, documentsHtml, monitorHtml);
            return this.context.create().simple().htmlLabel(htmlLabelContent);
        }

        /**
         * Joins anchors with the localized comma separator plus a space, adding none after the
         * last. With two entries i reaches size on the second, so the result is anchor1,
         * separator, anchor2. Only the document names are escaped.
         */
        @NotNull
        private String createHtmlForLinks(@NotNull Map<String, String> documentLinks) {
            String html = "";
            int i = 0;
            for (Map.Entry<String, String> entry : documentLinks.entrySet()) {
                html += "<a target=\"blank\" style=\"color:#3488DC;\" href=\"" + entry.getKey() + "\">";
                html += HTMLBuilder.escape2(entry.getValue());
                html += "</a>";
                i++;
                if (i < documentLinks.size()) {
                    html += this.context.localization().getString("definition.commaSpace") + " ";
                }
            }
            return html;
        }

        @NotNull
        private String createMonitorHtml() {
            // The monitor page is reached by appending "/monitor" to the current project's encoded
            // relative URL.
            String prefix = this.context.createPortalLink().project(getView().context.currentProjectId()).toEncodedRelativeUrl();
            String link = "<a target=\"blank\" style=\"color:#3488DC;\" href=\"" + prefix + "/monitor" + "\">";
            link += this.context.localization().getString("dialog.reqif.importCydeviaJobs");
            link += "</a>";
            return link;
        }
    }
}
