/*
 * Converts ReqIF round-trip settings in both directions between the shared data models
 * (SpecificationConfigurationData, TemplateConfigurationData, ReqIfVersionData) and the
 * synchronizer's configuration objects (SpecificationConfiguration, SpecificationTemplate,
 * ReqIfVersion), and adapts proxy metadata into a Metadata model. In the forward direction,
 * convert builds the ReqIF and Cydevia proxy parts, turns the delete-option string into an action
 * from the injected factory, and passes mapping group models through two nested transformers. In
 * the reverse direction, delete actions are read back into option strings and mapping groups are
 * rebuilt by the static convert(MappingGroup). Reverse conversion also asks the platform tracker
 * service whether the live document exists and what its type is. The injected action factory is
 * the only instance state, and only the forward convert uses it.
 */
package com.cydevia.alm.server.reqif;

import com.google.inject.Inject;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictTransformer;
import com.cydevia.alm.shared.reqif.AbstractMappingGroupModel;
import com.cydevia.alm.shared.reqif.AttributeMappingModel;
import com.cydevia.alm.shared.reqif.ExportMappingGroupModel;
import com.cydevia.alm.shared.reqif.ImportMappingGroupModel;
import com.cydevia.alm.shared.reqif.OptionValue;
import com.cydevia.alm.shared.reqif.CydeviaConfigurationData;
import com.cydevia.alm.shared.reqif.ReqIfConfigurationData;
import com.cydevia.alm.shared.reqif.ReqIfVersionData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.TemplateConfigurationData;
import com.cydevia.alm.shared.reqif.ValueMappingModel;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.reqif.metadata.CompatibleTypesData;
import com.cydevia.alm.shared.reqif.metadata.FieldTypeData;
import com.cydevia.alm.shared.reqif.metadata.Metadata;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.synchronizer.IAction;
import com.cydevia.synchronizer.SynchronizationException;
import com.cydevia.synchronizer.mapping.FieldType;
import com.cydevia.synchronizer.model.FieldDefinition;
import com.cydevia.synchronizer.model.IProxyMetadata;
import com.cydevia.synchronizer.model.Option;
import com.cydevia.synchronizer.model.OptionFieldDefinition;
import com.cydevia.synchronizer.proxy.configuration.FieldMapping;
import com.cydevia.synchronizer.proxy.configuration.MappingConfiguration;
import com.cydevia.synchronizer.proxy.configuration.MappingGroup;
import com.cydevia.synchronizer.proxy.configuration.MappingGroup.Direction;
import com.cydevia.synchronizer.proxy.configuration.ReqIfConfiguration;
import com.cydevia.synchronizer.proxy.configuration.SpecificationConfiguration;
import com.cydevia.synchronizer.proxy.configuration.SpecificationTemplate;
import com.cydevia.synchronizer.proxy.configuration.ValueMapping;
import com.cydevia.synchronizer.proxy.cydevia.IActionFactory;
import com.cydevia.synchronizer.proxy.cydevia.IMoveToTrashAction;
import com.cydevia.synchronizer.proxy.cydevia.ISetAttributeAction;
import com.cydevia.synchronizer.proxy.cydevia.CydeviaProxyConfiguration;
import com.cydevia.synchronizer.proxy.reqif.ReqIfVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances hold nothing but the action factory; the metadata adaptation and mapping-group
 * conversion are static and do not touch it.
 */
public class SpecificationConfigurationConverter {
    /**
     * Builds the delete actions stored by convert; the reverse convert recognises them again by
     * the IMoveToTrashAction and ISetAttributeAction interfaces.
     */
    @NotNull
    private final IActionFactory cydeviaActionFactory;

    @Inject
    public SpecificationConfigurationConverter(@NotNull IActionFactory cydeviaActionFactory) {
        this.cydeviaActionFactory = cydeviaActionFactory;
    }

    /**
     * Assembles the synchronizer configuration in this order: ReqIF side, then Cydevia side with
     * the data's import flag, then export and metadata flags, delete action, DOORS mode, mapping
     * groups and flag-modified fields. Mapping groups go through the transformer in non-template
     * mode, so field mappings are keyed by ReqIF attribute ids rather than names.
     */
    @NotNull
    public SpecificationConfiguration convert(@NotNull SpecificationConfigurationData configurationData) {
        SpecificationConfiguration configuration = new SpecificationConfiguration();
        configuration.setReqIfConfiguration(createReqIfConfiguration(configurationData));
        configuration.setCydeviaConfiguration(convertCydeviaConfiguration(configurationData));
        configuration.setExportNew(configurationData.isExportNew());
        configuration.setUpdateMetadata(configurationData.isUpdateMetadata());
        // Accepted formats are exactly "moveToTrash" or a "status:" prefix; null or any other
        // string leaves the delete action unset.
        String deleteOption = configurationData.getDeleteOption();
        if (deleteOption != null) {
            if (deleteOption.equals("moveToTrash")) {
                configuration.setCydeviaDeleteAction(cydeviaActionFactory.createMoveToTrashAction());
            } else if (deleteOption.startsWith("status:")) {
                // Only the second token after splitting on ":" is used. For example,
                // "status:obsolete" gives "obsolete" and "status:a:b" gives "a". "status:" alone
                // splits to a one-element array, so index 1 throws ArrayIndexOutOfBoundsException.
                String status = deleteOption.split(":")[1];
                configuration.setCydeviaDeleteAction(
                        cydeviaActionFactory.createSetAttributeAction("status", status));
            }
        }
        // Must come after the ReqIF configuration is set, because it changes the object that
        // getReqIfConfiguration returns.
        configuration.getReqIfConfiguration().setDoorsCompatibilityMode(configurationData.isDoorCompatibillityMode());
        // Wrapping the list in ImmutableStrictList provides toTransformed. The false argument
        // selects id-based keys and plain ReqIF values in the nested attribute transformer.
        ImmutableStrictList<AbstractMappingGroupModel> mappingGroupModels = new ImmutableStrictList<AbstractMappingGroupModel>(
                configurationData.getMappingGroups());
        Collection<MappingGroup> mappingGroups = mappingGroupModels
                .toTransformed(new MappingGroupModelTransformer(false))
                .toArrayList();
        configuration.setMappingConfiguration(new MappingConfiguration(mappingGroups));
        configuration.setFlagModifiedWorkItemsField(configurationData.getFlagModifiedWorkItemsField());
        configuration.setFlagModifiedWorkItemsIgnoreFields(configurationData.getFlagModifiedWorkItemsIgnoreFields());
        return configuration;
    }

    /**
     * Unlike convert, no ReqIF file, Cydevia document or delete action is built. The transformer
     * runs in template mode, so field mappings use ReqIF attribute names and value mappings prefer
     * source labels.
     */
    @NotNull
    public SpecificationTemplate convertTemplate(@NotNull TemplateConfigurationData template) {
        SpecificationTemplate configuration = new SpecificationTemplate();
        ImmutableStrictList<AbstractMappingGroupModel> mappingGroupModels = new ImmutableStrictList<AbstractMappingGroupModel>(
                template.getMappingGroups());
        Collection<MappingGroup> mappingGroups = mappingGroupModels
                .toTransformed(new MappingGroupModelTransformer(true))
                .toArrayList();
        configuration.setMappingConfiguration(new MappingConfiguration(mappingGroups));
        configuration.setTemplateName(template.getTemplateName());
        configuration.setForImport(template.isForImport());
        configuration.setForRIF(template.isForRIF());
        return configuration;
    }

    /**
     * Produces one configuration per input entry, in input order. The list is presized to the
     * input count.
     */
    @NotNull
    public Collection<SpecificationConfiguration> convert(@NotNull SpecificationConfigurationsData data) {
        final Collection<SpecificationConfiguration> result = new ArrayList<SpecificationConfiguration>(
                data.getConfigurations().size());
        for (SpecificationConfigurationData configurationData : data.getConfigurations()) {
            result.add(convert(configurationData));
        }
        return result;
    }

    /**
     * The LinkedHashMap keeps input order. If two converted configurations are equal as map keys,
     * the later entry replaces the earlier one.
     */
    @NotNull
    public Map<SpecificationConfiguration, SpecificationMetaData> convertWithMetaData(
            @NotNull SpecificationConfigurationsData data) {
        final Map<SpecificationConfiguration, SpecificationMetaData> result = new LinkedHashMap<SpecificationConfiguration, SpecificationMetaData>();
        for (SpecificationConfigurationData configurationData : data.getConfigurations()) {
            result.put(convert(configurationData), createSpecificationMetaData(configurationData));
        }
        return result;
    }

    /**
     * Only the document title of the Cydevia side is carried into the metadata.
     */
    private SpecificationMetaData createSpecificationMetaData(SpecificationConfigurationData configurationData) {
        final SpecificationMetaData metaData = new SpecificationMetaData();
        metaData.documentTitle = configurationData.getCydeviaConfiguration().getDocumentTitle();
        return metaData;
    }

    /**
     * Uses the package file, ReqIF file and specification id. No project is set, unlike
     * convert(ReqIfConfigurationData, String).
     */
    @NotNull
    public ReqIfConfiguration createReqIfConfiguration(@NotNull SpecificationConfigurationData configurationData) {
        ReqIfConfigurationData reqIfConfigurationData = configurationData.getReqIfConfiguration();
        String reqIfPackage = reqIfConfigurationData.getPackageFile();
        return new ReqIfConfiguration(reqIfPackage,
                reqIfConfigurationData.getReqIfFile(),
                reqIfConfigurationData.getSpecificationId());
    }

    /**
     * Same three constructor values as createReqIfConfiguration, plus the given project id.
     */
    @NotNull
    public ReqIfConfiguration convert(@NotNull ReqIfConfigurationData configurationData, @NotNull String projectId) {
        ReqIfConfiguration reqIfConfiguration = new ReqIfConfiguration(configurationData.getPackageFile(),
                configurationData.getReqIfFile(),
                configurationData.getSpecificationId());
        reqIfConfiguration.setProject(projectId);
        return reqIfConfiguration;
    }

    /**
     * Current user, title-as-root and ignore-structure-links are always switched on. Layout
     * definition is enabled only for imports; otherwise it keeps whatever default
     * CydeviaProxyConfiguration has.
     */
    @NotNull
    public CydeviaProxyConfiguration convert(@NotNull CydeviaConfigurationData configuration, boolean forImport) {
        CydeviaProxyConfiguration cydeviaConfiguration = new CydeviaProxyConfiguration();
        cydeviaConfiguration.setDocument(configuration.getDocument());
        cydeviaConfiguration.setSpace(configuration.getSpace());
        cydeviaConfiguration.setUseCurrentUser(true);
        cydeviaConfiguration.setUseTitleAsRoot(true);
        cydeviaConfiguration.setIgnoreStructureLinks(true);
        if (forImport) {
            cydeviaConfiguration.setCanDefineLayouts(true);
        }
        return cydeviaConfiguration;
    }

    @NotNull
    private CydeviaProxyConfiguration convertCydeviaConfiguration(
            @NotNull SpecificationConfigurationData configurationData) {
        return convert(configurationData.getCydeviaConfiguration(), configurationData.isForImport());
    }

    /**
     * Rebuilds the data model from a synchronizer configuration. Both a space and a document are
     * required, and the document id fills two constructor positions of CydeviaConfigurationData.
     * Document type and existence are looked up live through the tracker service, so the result
     * depends on the document's current state in the project.
     */
    @NotNull
    public SpecificationConfigurationData convert(@NotNull SpecificationConfiguration configuration) {
        final CydeviaProxyConfiguration cydeviaConfiguration = configuration.getCydeviaConfiguration();
        final ReqIfConfiguration reqIfConfiguration = configuration.getReqIfConfiguration();
        
        final ReqIfConfigurationData reqIfConfigurationData = convert(reqIfConfiguration);
        final String space = cydeviaConfiguration.getSpace();
        final String document = cydeviaConfiguration.getDocument();
        // Checked before any model is built, so a configuration without a live document fails with
        // SynchronizationException instead of producing a partial result.
        if (space == null || document == null) {
            throw new SynchronizationException("Can't run ReqIF Rountrip without Live Document.");
        }
        final SpecificationConfigurationData result = new SpecificationConfigurationData(
                new CydeviaConfigurationData(
                        space,
                        document,
                        document,
                        getDocumentTypeId(cydeviaConfiguration),
                        isDocumentExists(cydeviaConfiguration)
                ),
                reqIfConfigurationData,
                null
        );
        
        result.setDoorCompatibillityMode(reqIfConfiguration.isDoorsCompatibilityMode());
        result.setExportNew(configuration.isExportNew());
        result.setUpdateMetadata(configuration.isUpdateMetadata());
        // Mirrors the forward delete-option format. For example, a set-attribute action on
        // "status" with value "closed" becomes "status:closed". A set-attribute action on any
        // other field, any other action type, or null leaves the delete option unset.
        final IAction action = configuration.getCydeviaDeleteAction();
        if (action instanceof IMoveToTrashAction) {
            result.setDeleteOption("moveToTrash");
        } else if (action instanceof ISetAttributeAction) {
            ISetAttributeAction setAttributeAction = (ISetAttributeAction) action;
            if ("status".equals(setAttributeAction.getId())) {
                result.setDeleteOption("status:" + setAttributeAction.getValue());
            }
        }
        // A null group collection is skipped, leaving the result's mapping group list as the data
        // constructor created it.
        final Collection<MappingGroup> mappingGroups = configuration.getMappingConfiguration().getMappingGroups();
        if (mappingGroups != null) {
            for (MappingGroup mappingGroup : mappingGroups) {
                AbstractMappingGroupModel mappingGroupModel = convert(mappingGroup);
                result.getMappingGroups().add(mappingGroupModel);
            }
        }
        result.setFlagModifiedWorkItemsField(configuration.getFlagModifiedWorkItemsField());
        result.setFlagModifiedWorkItemsIgnoreFields(configuration.getFlagModifiedWorkItemsIgnoreFields());
        return result;
    }

    /**
     * Resolves the project from the configuration's project id and the module location from space
     * plus document. Returns null when the module does not exist, when getModule returns null, or
     * when its "type" value is null. Otherwise it returns the enum option id, casting the stored
     * value to IEnumOption.
     */
    @Nullable
    public String getDocumentTypeId(@NotNull CydeviaProxyConfiguration cydeviaConfiguration) {
        ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform()
                .lookupService(ITrackerService.class);
        IProject project = trackerService.getProjectsService().getProject(cydeviaConfiguration.getProject());
        ILocation location = Location.getLocation(cydeviaConfiguration.getSpace())
                .append(cydeviaConfiguration.getDocument());
        // Checking existence first means getModule is only asked for documents that exist.
        if (!ModulesDataProvider.getModuleManager().existModule(project, location)) {
            return null;
        }
        IModule module = ModulesDataProvider.getModuleManager().getModule(project, location);
        if (module != null) {
            IEnumOption type = (IEnumOption) module.getValue("type");
            if (type != null) {
                return type.getId();
            }
        }
        return null;
    }
    
    /**
     * Performs the same project and location resolution as getDocumentTypeId and returns only the
     * existence check. The reverse convert calls both methods, so the lookup happens twice.
     */
    public boolean isDocumentExists(@NotNull CydeviaProxyConfiguration cydeviaConfiguration) {
        ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform()
                .lookupService(ITrackerService.class);
        IProject project = trackerService.getProjectsService().getProject(cydeviaConfiguration.getProject());
        ILocation location = Location.getLocation(cydeviaConfiguration.getSpace())
                .append(cydeviaConfiguration.getDocument());
        return ModulesDataProvider.getModuleManager().existModule(project, location);
    }

    /**
     * Reads the file name and document name, not the package and ReqIF file getters used in the
     * forward direction, and passes them with the specification id.
     */
    @NotNull
    public ReqIfConfigurationData convert(@NotNull ReqIfConfiguration reqIfConfiguration) {
        String fileName = reqIfConfiguration.getFileName();
        String documentName = reqIfConfiguration.getDocumentName();
        return new ReqIfConfigurationData(fileName, documentName, reqIfConfiguration.getSpecificationId());
    }

    /**
     * An IMPORT direction gives an import group model; any other direction gives an export model.
     * Each field mapping becomes an AttributeMappingModel whose value mappings carry the group's
     * import flag, and every attribute mapping is built with true as its last argument. Null field
     * or value mapping collections produce empty lists rather than errors.
     */
    @NotNull
    private static AbstractMappingGroupModel convert(@NotNull MappingGroup mappingGroup) {
        final AbstractMappingGroupModel mappingGroupModel;
        if (mappingGroup.getDirection() == Direction.IMPORT) {
            mappingGroupModel = new ImportMappingGroupModel(
                    mappingGroup.getReqIfType(), mappingGroup.getCydeviaType());
        } else {
            mappingGroupModel = new ExportMappingGroupModel(
                    mappingGroup.getReqIfType(), mappingGroup.getCydeviaType());
        }
        final Collection<FieldMapping> fieldMappings = mappingGroup.getFieldMappings();
        if (fieldMappings != null) {
            for (FieldMapping fieldMapping : fieldMappings) {
                // A fresh list per field mapping keeps value mappings from one attribute out of
                // the next.
                final StrictList<ValueMappingModel> valueMappingsMode = new StrictListImpl<ValueMappingModel>();
                final Collection<ValueMapping> valueMappings = fieldMapping.getValueMappings();
                if (valueMappings != null) {
                    for (ValueMapping valueMapping : valueMappings) {
                        ValueMappingModel model = new ValueMappingModel(
                                valueMapping.getReqIfValue(),
                                valueMapping.getCydeviaValue(), 
                                mappingGroup.getDirection() == Direction.IMPORT);
                        valueMappingsMode.add(model);
                    }
                }
                mappingGroupModel.getAttributeMappings()
                        .add(new AttributeMappingModel(
                                fieldMapping.getReqIfAttribute(),
                                fieldMapping.getCydeviaField(),
                                valueMappingsMode, true));
            }
        }
        return mappingGroupModel;
    }

    /**
     * Copies the template name, mapping groups and the import and RIF flags. Template reverse
     * conversion shares the static group conversion with specification configurations.
     */
    @NotNull
    public TemplateConfigurationData convert(@NotNull SpecificationTemplate template) {
        final TemplateConfigurationData data = new TemplateConfigurationData();
        data.setTemplateName(template.getTemplateName());
        final Collection<MappingGroup> mappingGroups = template.getMappingConfiguration().getMappingGroups();
        if (mappingGroups != null) {
            for (MappingGroup mappingGroup : mappingGroups) {
                AbstractMappingGroupModel mappingGroupModel = convert(mappingGroup);
                data.getMappingGroups().add(mappingGroupModel);
            }
        }
        data.setForImport(template.isForImport());
        data.setIsRIF(template.isForRIF());
        return data;
    }

    /**
     * Maps each of the three listed data constants to its synchronizer counterpart; any other
     * constant throws IllegalArgumentException.
     */
    @NotNull
    public ReqIfVersion convert(@NotNull ReqIfVersionData version) {
        switch (version) {
            case REQIF:
                return ReqIfVersion.reqif;
            case RIF_12:
                return ReqIfVersion.rif12;
            case RIF_11A:
                return ReqIfVersion.rif11a;
            default:
                throw new IllegalArgumentException("Unsupported Version: " + version);
        }
    }
    
    /**
     * Inverse of the previous mapping, with the same exception for unlisted constants.
     */
    @NotNull
    public ReqIfVersionData convert(@NotNull ReqIfVersion version) {
        switch (version) {
            case rif11a:
                return ReqIfVersionData.RIF_11A;
            case rif12:
                return ReqIfVersionData.RIF_12;
            case reqif:
                return ReqIfVersionData.REQIF;
            default:
                throw new IllegalArgumentException("Unsupported Version: " + version);
        }
    }

    /**
     * For each type option, looks up that type's field definitions by type id and builds an
     * AttributeMetadata for each field, then pairs the types with compatible-type data. The field
     * definition map must hold a non-null collection for every type id, otherwise
     * attributes.size() throws NullPointerException.
     */
    @NotNull
    public static Metadata adapt(@NotNull IProxyMetadata metadata) {
        Collection<TypeMetadata> typeMetdatas;
        {
            Collection<Option> types = metadata.getTypes();
            typeMetdatas = new ArrayList<TypeMetadata>(types.size());
            for (Option type : types) {
                Collection<AttributeMetadata> attributeMetdata;
                {
                    Collection<FieldDefinition> attributes = metadata.getFieldDefinitions().get(type.getId());
                    attributeMetdata = new ArrayList<AttributeMetadata>(attributes.size());
                    for (FieldDefinition attribute : attributes) {
                        // Stays null for non-option fields, so only option fields carry a list of
                        // selectable values.
                        ImmutableStrictList<OptionValue> availableValues = null;
                        if (attribute instanceof OptionFieldDefinition) {
                            OptionFieldDefinition optionField = (OptionFieldDefinition) attribute;
                            Collection<Option> availableOptions = optionField.getAvailableOptions();
                            Collection<OptionValue> temp = new ArrayList<OptionValue>(availableOptions.size());
                            for (Option option : availableOptions) {
                                // Each option keeps both its id and its display name, so the UI
                                // can show names while mappings store ids.
                                temp.add(new OptionValue(option.getId(), option.getName()));
                            }
                            availableValues = new ImmutableStrictList<OptionValue>(temp);
                        }
                        attributeMetdata.add(new AttributeMetadata(attribute.getKey(),
                                attribute.getLabel(),
                                new FieldTypeData(attribute.getType(), attribute.isMultiValued()),
                                availableValues,
                                attribute.isReadOnly()));
                    }
                }
                typeMetdatas.add(new TypeMetadata(type.getId(), type.getName(), attributeMetdata));
            }
            
        }
        return new Metadata(typeMetdatas, loadCompatibleTypes(metadata));
    }

    @NotNull
    private static CompatibleTypesData loadCompatibleTypes(@NotNull IProxyMetadata metadata) {
        final CompatibleTypesData compatibleTypesData = new CompatibleTypesData();
        for (Map.Entry<FieldType, Collection<FieldType>> compatibleType : metadata.getCompatibleFieldsFrom().entrySet()) {
            FieldType typeFrom = compatibleType.getKey();
            ImmutableStrictList<FieldType> compatibleFieldTypes = 
                    new ImmutableStrictList<FieldType>(compatibleType.getValue());
            ImmutableStrictList<FieldTypeData> compatibleTypeDatas = 
                    compatibleFieldTypes.toTransformed(new StrictTransformer<FieldType, FieldTypeData>() {
                        @Override
                        @NotNull
                        public FieldTypeData transform(@NotNull FieldType element) {
                            return new FieldTypeData(element.getTypeName(), element.isMulti()); 
                        }
                    });
            compatibleTypesData.addCompatibleTypes(
                    new FieldTypeData(typeFrom.getTypeName(), typeFrom.isMulti()),
                    compatibleTypeDatas);
        }
        return compatibleTypesData;
    }
    
    

    /**
     * Turns one attribute mapping model into a FieldMapping. Template mode differs in using names
     * and labels instead of ids.
     */
    private static final class AttributeMappingModelTransformer 
            implements StrictTransformer<AttributeMappingModel, FieldMapping> {
        /**
         * Set once in the constructor, and read for every element transformed.
         */
        private boolean isForTemplate;
        
        public AttributeMappingModelTransformer(boolean isForTemplate) {
            this.isForTemplate = isForTemplate;
        }
        
        @Override
        @NotNull
        public FieldMapping transform(@NotNull AttributeMappingModel element) {
            Collection<ValueMapping> valueMappings = 
                    new ArrayList<ValueMapping>(element.getValueMappingsModel().getValueMappings().size());
            // In template mode a value with source label "High" maps to "High", and a value
            // without a label falls back to its ReqIF value. Outside template mode the ReqIF value
            // is always used.
            for (ValueMappingModel valueMappingModel : element.getValueMappingsModel().getValueMappings()) {
                // The Cydevia value is passed first and the ReqIF value second to the
                // ValueMapping constructor.
                valueMappings.add(new ValueMapping(valueMappingModel.getCydeviaValue(),
                        isForTemplate ? (valueMappingModel.getSourceLabel() != null
                                ? valueMappingModel.getSourceLabel() : valueMappingModel.getReqIfValue())
                        : valueMappingModel.getReqIfValue()));
            }
            // Templates key the mapping by ReqIF attribute name, and concrete configurations by
            // ReqIF attribute id. The Cydevia side is always the field id.
            FieldMapping fieldMapping = new FieldMapping(
                    isForTemplate ? element.getReqIfName() : element.getReqIfId(), element.getCydeviaId());
            fieldMapping.setValueMappings(valueMappings);
            return fieldMapping;
        }
    }

    /**
     * Turns a mapping group model into a MappingGroup, passing its own template flag to the
     * attribute transformer so groups and attributes are converted in the same mode.
     */
    private static final class MappingGroupModelTransformer implements StrictTransformer<AbstractMappingGroupModel, MappingGroup> {
        private boolean isForTemplate;
        
        public MappingGroupModelTransformer(boolean isForTemplate) {
            this.isForTemplate = isForTemplate;
        }
        
        @Override
        @NotNull
        public MappingGroup transform(@NotNull AbstractMappingGroupModel element) {
            ImmutableStrictList<AttributeMappingModel> attributeMappingModels = 
                    new ImmutableStrictList<AttributeMappingModel>(element.getAttributeMappings());
            Collection<FieldMapping> attributeMappings = 
                    attributeMappingModels.toTransformed(new AttributeMappingModelTransformer(isForTemplate))
                            .toArrayList();
            // The model's import flag is the only input for direction; false always yields EXPORT.
            Direction direction = element.isForImport() ? Direction.IMPORT : Direction.EXPORT;
            // The MappingGroup constructor takes the Cydevia type id first and the ReqIF type id
            // second.
            return new MappingGroup(
                    element.getCydeviaTypeId(),
                    element.getReqIfTypeId(),
                    direction,
                    attributeMappings);
        }
    }
        
    /**
     * Extra per-configuration data returned next to each converted configuration by
     * convertWithMetaData; its field is public and set directly.
     */
    public static final class SpecificationMetaData {
        public String documentTitle;
    }
}
