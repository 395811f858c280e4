/*
 * Holds the settings of one ReqIF specification and builds its mapping groups, one per fixed-side
 * type, from loaded metadata. initialize must run first: it stores the project id, loader and done
 * callback and derives the new-specification flags. loadMetadata then fetches metadata, asking
 * only for Cydevia types on a new export, and may add placeholder ReqIF types.
 * initializeMappingGroups turns that metadata into groups, sorts them and keeps the result in a
 * CachedLoader, so that reInitialize and update can rebuild without another server call. The view
 * is created lazily by getUiProxy, and validity comes from a HierarchicValidationHandler whose
 * children are the groups.
 */
package com.cydevia.alm.shared.reqif;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictTransformer;
import com.cydevia.alm.shared.reqif.metadata.AttributeMap;
import com.cydevia.alm.shared.reqif.metadata.CompatibleTypesData;
import com.cydevia.alm.shared.reqif.metadata.Metadata;
import com.cydevia.alm.shared.reqif.metadata.MetadataResult;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;
import com.cydevia.alm.shared.reqif.validation.CanValidate;
import com.cydevia.alm.shared.reqif.validation.HierarchicValidationHandler;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.cydevia.alm.shared.util.ObjectUtils.notNull;

/**
 * Configuration of one ReqIF specification: its Cydevia and ReqIF settings plus one mapping group
 * per fixed-side type. Import and export groups can share the list, and the forImport flag selects
 * which of them are rebuilt and shown.
 */
public class SpecificationConfigurationData implements CanValidate, HasUiProxy {

    /**
     * Debug id for the flow panel that the detail view fills with this specification's mapping
     * groups.
     */
    public static final String MAPPING_GROUP_PANEL = SpecificationConfigurationData.class.getName() + "mapping-group-panel";
    
    public static final String DISCLOSURE_ARROW = SpecificationConfigurationData.class.getName() + ".disclosure-arrow";
    
    private static final long serialVersionUID = 1L;

    private CydeviaConfigurationData cydeviaConfiguration;

    private ReqIfConfigurationData reqIfConfiguration;

    /**
     * Holds groups of both directions. A load rebuilds only the groups whose direction matches
     * forImport and keeps the others as they are.
     */
    private StrictList<AbstractMappingGroupModel> mappingGroups;
    
    /**
     * Transient, so it is not serialized with the configuration and has to be set again
     * afterwards.
     */
    transient String specificationName;
    
    /**
     * Created on the first getUiProxy call. Until then, view refreshes are skipped and methods
     * that go through getView throw.
     */
    @Nullable
    private transient SpecificationConfigurationDataMainView view;
    
    /**
     * Turned on by initialize for a new specification and never turned off there.
     */
    private boolean exportNew;
    
    private boolean updateMetadata;
    
    private boolean doorCompatibillityMode;

    private boolean isNew;
    
    private boolean forImport;

    /**
     * True when the ReqIF configuration has no specification id; on export this selects the
     * Cydevia-only load in loadMetadata.
     */
    private boolean isNewSpecification;
    
    /**
     * Each mapping group is added as a child in initializeMappingGroups, so isValid reflects the
     * groups.
     */
    @NotNull
    private transient HierarchicValidationHandler validationHandler = new HierarchicValidationHandler();

    @Nullable
    private String deleteOption;

    @Nullable
    private String flagModifiedWorkItemsField;
    
    @Nullable
    private Collection<String> flagModifiedWorkItemsIgnoreFields;

    /**
     * When true, updateTypeMetadata ignores the existing ReqIF types and makes a placeholder for
     * every Cydevia type.
     */
    private boolean templateLoaded;
    
    /**
     * Maps each fixed-side type id to its label. It is filled during group initialization and used
     * to match templates by label on import and to resolve placeholder ids in update.
     */
    @NotNull
    private Map<String, String> originalIdToLabel = new HashMap<String, String>();
    
    /**
     * Set only by a load or reload callback. While it is null, handleReload reports success
     * without doing anything.
     */
    @Nullable
    private transient MetadataInformation metadata;
    
    /**
     * Replays the last loaded metadata. reInitialize prefers it over the service loader.
     */
    @Nullable
    private transient MetadataLoader cachedLoader;
    
    /**
     * Null until initialize; getInitData throws while it is null.
     */
    @Nullable
    private transient InitData initData;

    /**
     * Keeps the arguments of initialize so that later loads can reuse the loader and done
     * callback.
     */
    public class InitData {
        
        @NotNull
        private final String projectId;

        @NotNull
        private final MetadataLoader serviceLoader;

        @NotNull
        private final ICallback<Void> doneCallback;

        public InitData(@NotNull String projectId, @NotNull MetadataLoader serviceLoader, @NotNull ICallback<Void> doneCallback) {
            this.projectId = projectId;
            this.serviceLoader = serviceLoader;
            this.doneCallback = doneCallback;
        }
        
        public String getProjectId() {
            return projectId;
        }
        
    }
    
    /**
     * Answers immediately with a stored result, so the caller's callback runs before the load call
     * returns.
     */
    private final class CachedLoader implements MetadataLoader {
        @NotNull private final MetadataResult data;
        public CachedLoader(MetadataResult metadataResult) { this.data = metadataResult; }

        @Override
        public void loadCydeviaMetadata(@NotNull AsyncCallback<Metadata> callback) {
            callback.onSuccess(data.getCydeviaMetadata());
        }

        @Override
        public void loadMetadata(@NotNull AsyncCallback<MetadataResult> callback) {
            callback.onSuccess(data);
        }
    }

    @SuppressWarnings("unused")
    private SpecificationConfigurationData() {
    }

    /**
     * Starts with an empty group list; groups appear only after metadata has loaded.
     */
    public SpecificationConfigurationData(@NotNull CydeviaConfigurationData cydeviaConfiguration, @NotNull ReqIfConfigurationData reqIfConfiguration, @Nullable String specificationName) {
        this.cydeviaConfiguration = cydeviaConfiguration;
        this.reqIfConfiguration = reqIfConfiguration;
        this.specificationName = specificationName;
        this.mappingGroups = new StrictListImpl<AbstractMappingGroupModel>();
    }
 
    @NotNull
    public CydeviaConfigurationData getCydeviaConfiguration() {
        return cydeviaConfiguration;
    }

    @NotNull
    public ReqIfConfigurationData getReqIfConfiguration() {
        return reqIfConfiguration;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Needs the view, so calling it before getUiProxy throws IllegalStateException.
     */
    public void setExpanded(boolean expand) {
        getView().getDisclosurePanel().setOpen(expand);
    }

    @Nullable
    public String getSpecificationName() {
        return specificationName;
    }

    public void setSpecificationName(@NotNull String specificationName) {
        this.specificationName = specificationName;
    }

    @NotNull
    public StrictList<AbstractMappingGroupModel> getMappingGroups() {
        return mappingGroups;
    }

    /**
     * Filters by runtime type into a new list on each call and keeps the stored order.
     * getExportMappingGroups does the same for export groups.
     */
    @NotNull
    public StrictList<ImportMappingGroupModel> getImportMappingGroups() {
        final StrictListImpl<ImportMappingGroupModel> result = new StrictListImpl<ImportMappingGroupModel>();
        for (final AbstractMappingGroupModel groupModel : mappingGroups) {
            if (groupModel instanceof ImportMappingGroupModel) {
                result.add((ImportMappingGroupModel)groupModel);
            }
        }
        return result; 
    }

    @NotNull
    public StrictList<ExportMappingGroupModel> getExportMappingGroups() {
        final StrictListImpl<ExportMappingGroupModel> result = new StrictListImpl<ExportMappingGroupModel>();
        for (final AbstractMappingGroupModel groupModel : mappingGroups) {
            if (groupModel instanceof ExportMappingGroupModel) {
                result.add((ExportMappingGroupModel)groupModel);
            }
        }
        return result; 
    }

    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (view == null) {
            view = new SpecificationConfigurationDataMainView(this, context);
        }
        return getView().getDisclosurePanel();
    }

    /**
     * Rebuilds the view, then reruns the mapping from the cached metadata if there is any,
     * otherwise from the service loader, which throws if initialize was not called. The empty
     * callback keeps the original done callback from firing again.
     */
    public void reInitialize() {
        if (view != null) {
            view.initialize();
        }
        loadMetadata(notNull(cachedLoader == null ? getInitData().serviceLoader : cachedLoader), new ICallback<Void>() {
            @Override
            public void callback(Void arg) {
            } 
        });
    }

    
    /**
     * Flags only switch on here. For example, a null specification id makes isNewSpecification,
     * exportNew and updateMetadata all true. On a new RIF_12 export, DOORS mode is enabled before
     * any metadata load reads it.
     */
    public void initialize(@NotNull MetadataLoader metadataLoader, @NotNull String projectId, boolean forImport, @NotNull ICallback<Void> doneCallback) {
        this.initData = new InitData(projectId, metadataLoader, doneCallback);
        this.forImport = forImport;
        this.isNewSpecification = getReqIfConfiguration().getSpecificationId() == null;
        this.exportNew = exportNew || isNewSpecification;
        this.updateMetadata = updateMetadata || isNewSpecification;
        if (!isForImport() && isNewSpecification() && (getReqIfConfiguration().getVersion() == ReqIfVersionData.RIF_12)) {
            setDoorCompatibillityMode(true);
        }
    }
    
    /**
     * Uses the loader and done callback stored by initialize, so it must be called after
     * initialize.
     */
    public void loadMetadata() {
        loadMetadata(getInitData().serviceLoader, getInitData().doneCallback);
    }
    
    private void loadMetadata(@NotNull MetadataLoader metadataLoader, @NotNull final ICallback<Void> doneCallback) {
        // Captures the RIF and DOORS settings now, so the DOORS mode has to be set before the load
        // for placeholder default attributes to follow it.
        final AttributeMap attributeMap = new AttributeMap(reqIfConfiguration.isRif(), isDoorCompatibillityMode());
        // A new export has no ReqIF metadata to load, so it asks only for the Cydevia types and
        // builds the ReqIF side entirely from placeholder types.
        if (isNewSpecification && !forImport) {
            // A busy indicator is attached only when the view already exists.
            metadataLoader.loadCydeviaMetadata(new RPCWidgetCallback<Metadata>(null, view == null ? null : getView().getRpcAwarePanel(), true) {
                
                @Override
                public void callback(final Metadata result) {
                    MetadataResult updatedMetadata = updateTypeMetadata(result, null, attributeMap);
                    metadata = new MetadataInformation(updatedMetadata, attributeMap, forImport);
                    initializeMappingGroups(forImport, doneCallback, metadata);
                    if (view != null) {
                        view.initialize();
                    }
                }
            });
        } else {
            metadataLoader.loadMetadata(new RPCWidgetCallback<MetadataResult>(null, view == null ? null : getView().getRpcAwarePanel(), true) {

                @Override
                public void callback(final MetadataResult result) {
                    // Placeholders are added only for an export with updateMetadata set. Import
                    // uses the loaded metadata unchanged.
                    final MetadataResult updatedMetadata = updateMetadata && !forImport ? updateTypeMetadata(result.getCydeviaMetadata(), result.getReqIfMetadata(), attributeMap) : result;
                    metadata = new MetadataInformation(updatedMetadata, attributeMap, forImport);
                    initializeMappingGroups(forImport, doneCallback, metadata);
                    if (view != null) {
                        view.initialize();
                    }
                }
            });
        }
    }

    @NotNull
    public InitData getInitData() {
        if (initData == null) {
            throw new IllegalStateException("Call SpecificationConfigurationData.initialize first.");
        }
        return notNull(initData);
    }
    
    /**
     * Applies template groups to the matching groups: by fixed id on export and by label on
     * import. Template groups with no match are skipped. For example, if an original bound to a
     * real type gets the template id "CREATE-TYPE-FOR-42", then "42" is looked up to a label and
     * original.getCydeviaIdFor(label) becomes its choice. It finishes with reInitialize so the
     * view and groups reflect the changes.
     */
    public void update(@NotNull TemplateConfigurationData templateData) {
        StrictList<AbstractMappingGroupModel> templateMappings = templateData.getMappingGroups();
        for (final AbstractMappingGroupModel template : templateMappings) {
            final AbstractMappingGroupModel original = findModelForTemplate(template.getFixedSideTypeId());
            if (original != null) {
                // A group already bound to a real type keeps it unless the template proposes a
                // placeholder. In that case the template's Cydevia id is mapped to a label
                // through originalIdToLabel, and the group's own id for that label is taken.
                // Unbound groups and placeholder groups always take the template's choice.
                if (original.selectableSideTypeId != null && !original.selectableSideTypeId.startsWith("CREATE-TYPE-FOR-")) {
                    if (template.selectableSideTypeId != null && template.selectableSideTypeId.startsWith("CREATE-TYPE-FOR-")) {
                        String templateId = template.selectableSideTypeId.substring("CREATE-TYPE-FOR-".length());
                        original.selectableSideTypeId = original.getCydeviaIdFor(originalIdToLabel.get(templateId));
                    }
                } else {
                    original.selectableSideTypeId = template.selectableSideTypeId;
                }
                original.update(template);
            }
        }
        reInitialize();
    }

    @Nullable
    private AbstractMappingGroupModel findModelForTemplate(@NotNull String fixedSideId) {
        for (AbstractMappingGroupModel model : mappingGroups) {
            if (!isForImport()) {
                if (fixedSideId.equals(model.getFixedSideTypeId())) {
                    return model;
                }
            } else {
                // consider the fixedTypeId as a label
                String modelLabel = originalIdToLabel.get(model.getFixedSideTypeId());
                if (fixedSideId.equals(modelLabel)) {
                    return model;
                }
            }
            
        }
        return null;
    }

    @NotNull
    private SpecificationConfigurationDataMainView getView() {
        if (view == null) {
            throw new IllegalStateException("Initialize view first.");
        }
        return notNull(view);
    }

    /**
     * Caches the metadata, pulls the groups of this direction out of the list into a map, and
     * leaves the other direction's groups in temp. It reuses or creates one group per fixed type,
     * so a stored group whose type is no longer in the metadata is dropped. For example, with
     * import A and export B stored, forImport false and fixed types B and C: the map is {B}, temp
     * is [A], B is reused and C is created, giving [A, B, C] after sorting. The done callback
     * fires only after the new list is set.
     */
    private void initializeMappingGroups(final boolean forImport, @NotNull final ICallback<Void> doneCallback, @NotNull MetadataInformation metadata) {
        cachedLoader = new CachedLoader(metadata.getMetadataResult());
        this.metadata = metadata;
        final StrictMap<String, AbstractMappingGroupModel> mappingGroupMap = loadConfiguredGroups(forImport);
        final List<AbstractMappingGroupModel> temp = mappingGroups.toArrayList();
        for (final TypeMetadata fixedTypeMetadata : metadata.getFixedTypes()) {
            final TypeItem fixedType = fixedTypeMetadata.getType();
            originalIdToLabel.put(fixedType.getId(), fixedType.getLabel());
            AbstractMappingGroupModel mappingGroup = mappingGroupMap.get(fixedType.getId());
            if (mappingGroup == null) {
                mappingGroup = createNewMappingGroup(forImport, fixedType);
            }
            mappingGroup.initialize(metadata, fixedTypeMetadata, updateMetadata);
            temp.add(mappingGroup);
            validationHandler.addChild(mappingGroup); 
        }
        sortMappingGroups(temp);
        mappingGroups = new StrictListImpl<AbstractMappingGroupModel>(temp);
        doneCallback.callback(null);
    }

    /**
     * Puts import groups before export groups, then orders by fixed-side id string; it needs
     * non-null fixed-side ids.
     */
    private void sortMappingGroups(@NotNull final List<AbstractMappingGroupModel> temp) {
        Collections.sort(temp, new Comparator<AbstractMappingGroupModel>() {

            @Override
            public int compare(AbstractMappingGroupModel o1, AbstractMappingGroupModel o2) {
                if (o1.isForImport() && !o2.isForImport()) {
                    return -1;
                } else if (!o1.isForImport() && o2.isForImport()) {
                    return 1;
                }
                return o1.getFixedSideTypeId().compareTo(o2.getFixedSideTypeId());
            }            
        });
    }
    
    @NotNull
    private StrictMap<String, AbstractMappingGroupModel> loadConfiguredGroups(final boolean forImport) {
        final StrictMap<String, AbstractMappingGroupModel> mappingGroupMap = new StrictMapImpl<String, AbstractMappingGroupModel>();
        final Iterator<AbstractMappingGroupModel> iterator = mappingGroups.iterator();
        while (iterator.hasNext()) {
            final AbstractMappingGroupModel mappingGroup = iterator.next();
            if (mappingGroup.isForImport() == forImport) {
                mappingGroupMap.put(notNull(mappingGroup.getFixedSideTypeId()), mappingGroup);
                iterator.remove();
            }
        }
        return mappingGroupMap;
    }

    @NotNull
    private AbstractMappingGroupModel createNewMappingGroup(final boolean forImport, @NotNull final TypeItem fixedType) {
        // The fixed type sits in the first argument for import and in the second for export, so
        // the constructors take the Cydevia and ReqIF sides in the same order.
        return forImport ? new ImportMappingGroupModel(fixedType.getId(), null) : new ExportMappingGroupModel(null, fixedType.getId());
    }

    @Override
    public void registerValidationListener(@NotNull ICallback<Boolean> validationCallback) {
        validationHandler.registerValidationListener(validationCallback);
    }

    @Override
    public boolean isValid() {
        return validationHandler.isValid();
    }
    
    @Override
    public void enableValidation() {
        validationHandler.enableValidation();
    }

    public boolean isExportNew() {
        return exportNew;
    }

    public void setExportNew(boolean exportNew) {
        this.exportNew = exportNew;
    }
    
    @Nullable
    public String getDeleteOption() {
        return deleteOption;
    }

    public void setDeleteOption(@NotNull String deleteOption) {
        this.deleteOption = deleteOption;
    }
    
    public String getFlagModifiedWorkItemsField() {
        return flagModifiedWorkItemsField;
    }

    public void setFlagModifiedWorkItemsField(String flagModifiedWorkItemsField) {
        this.flagModifiedWorkItemsField = flagModifiedWorkItemsField;
    }

    public Collection<String> getFlagModifiedWorkItemsIgnoreFields() {
        return flagModifiedWorkItemsIgnoreFields;
    }

    public void setFlagModifiedWorkItemsIgnoreFields(Collection<String> flagModifiedWorkItemsIgnoreFields) {
        this.flagModifiedWorkItemsIgnoreFields = flagModifiedWorkItemsIgnoreFields;
    }

    public boolean isUpdateMetadata() {
        return updateMetadata;
    }

    public void setUpdateMetadata(boolean updateMetadata) {
        this.updateMetadata = updateMetadata;
    }
    
    public boolean isDoorCompatibillityMode() {
        return this.doorCompatibillityMode;
    }
    
    /**
     * Refreshes the view options only when the value actually changes.
     */
    public void setDoorCompatibillityMode(boolean doorCompatibillityMode) {
        if (this.doorCompatibillityMode != doorCompatibillityMode) {
            this.doorCompatibillityMode = doorCompatibillityMode;
            if (view != null) {
                view.updateOptions();
            }
        }
    }

    /**
     * Turns DOORS mode on for RIF_12 but never turns it off for other versions. It sets the field
     * directly and always refreshes the view options.
     */
    public void updateReqIfVersion(@NotNull final ReqIfVersionData version) {
        if (version == ReqIfVersionData.RIF_12) {
            doorCompatibillityMode = true;
        }
        if (view != null) {
            view.updateOptions();
        }
    }

    public boolean isForImport() {
        return forImport;
    }
    
    @NotNull
    private MetadataResult updateTypeMetadata(@NotNull Metadata cydeviaMetadata, @Nullable Metadata reqIfMetadata, @NotNull AttributeMap attributeMap) {
        StrictListImpl<TypeMetadata> reqIfTypes;
        ImmutableStrictList<String> existingTypes;
        // Once a template has been loaded, existing ReqIF types are ignored and every Cydevia
        // type gets a placeholder.
        if (reqIfMetadata != null && !templateLoaded) {
            reqIfTypes = new StrictListImpl<TypeMetadata>(reqIfMetadata.getTypeMetadatas());
            existingTypes = reqIfMetadata.getTypeMetadatas().toTransformed(new StrictTransformer<TypeMetadata, String>() {
                
                @Override
                @NotNull
                public String transform(@NotNull TypeMetadata element) {
                    return element.getType().getLabel();
                }
            });
        } else {
            reqIfTypes = new StrictListImpl<TypeMetadata>();
            existingTypes = new ImmutableStrictList<String>(new String[0]);
        }
        for (final TypeMetadata typeMetadata : cydeviaMetadata.getTypeMetadatas()) {
            final TypeItem type = typeMetadata.getType();
            // Existing ReqIF types are matched by their displayed label, not by id
            if (!existingTypes.contains(type.getLabel())) {
                // A "CREATE-TYPE-FOR-" prefix on the Cydevia id marks a ReqIF type that is still
                // to be created. update() strips that prefix again. Such a type gets the default
                // attributes for the current RIF and DOORS settings.
                final TypeMetadata reqITypeMetadata = new TypeMetadata("CREATE-TYPE-FOR-" + type.getId(), type.getLabel(), attributeMap.getDefaultAttributes());
                reqIfTypes.add(reqITypeMetadata);
            }
        }
        final Metadata updatedReqIfMetadata = new Metadata(reqIfTypes, new CompatibleTypesData());
        
        return new MetadataResult(cydeviaMetadata, updatedReqIfMetadata);
    }
    
    /**
     * Reloads only the Cydevia metadata and refreshes the import groups' variable side. A null
     * result leaves everything unchanged, but success is still reported.
     */
    public void handleReload(@NotNull final RPCCallback<Void> callback) {
        final MetadataInformation oldMetadata = metadata;
        if (oldMetadata == null) {
            callback.onSuccess(null);
        } else {
            getInitData().serviceLoader.loadCydeviaMetadata(new RPCWidgetCallback<Metadata>(null, getView().getRpcAwarePanel(), true) {

                @Override
                public void callback(@Nullable final Metadata result) {
                    if (result != null) {
                        for (final AbstractMappingGroupModel group : mappingGroups) {
                            if (group.isForImport()) {
                                // Only import groups have Cydevia types on their variable side,
                                // so only they are refreshed. The ReqIF metadata and the attribute
                                // map stay as they were.
                                group.initializeVariableSide(result.getTypeMetadatas());
                            }
                        }
                        metadata = new MetadataInformation(
                            new MetadataResult(result, oldMetadata.getMetadataResult().getReqIfMetadata()), 
                            oldMetadata.getAttributeMap(), 
                            forImport
                        );
                        // The cache is replaced so that a later reInitialize sees the new Cydevia
                        // types.
                        cachedLoader = new CachedLoader(notNull(metadata).getMetadataResult());
                    }
                    callback.onSuccess(null);
                }
            });
        }
    }

    public boolean isNewSpecification() {
        return isNewSpecification;
    }
    
    @Nullable
    public String getReqIfLabelForId(@NotNull final String reqIfId) {
        return originalIdToLabel.get(reqIfId);
    }

    @Nullable
    public MetadataInformation getMetadata() {
        return metadata;
    }

    /**
     * Takes effect only on the next load or view build; the groups already stored are not changed.
     */
    public void setForImport(boolean forImport) {
        this.forImport = forImport;
    }
    
}
