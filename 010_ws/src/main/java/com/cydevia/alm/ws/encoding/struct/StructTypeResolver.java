/*
 * Maps platform struct types to SOAP XML types and supplies Axis serializer and deserializer
 * factories for them. The constructor looks up each known struct prototype by its struct type id
 * through the prototype service. It then registers that prototype with an XML namespace and a Java
 * interface through the inherited addMapping. For each type the factories are built from two
 * parts: an accessor, which is ParameterAccessor for parameter types and StructTypeAccessor
 * otherwise, and the ObjectMapping that MappingRegistry holds for the struct type id.
 * Deserialization switches on the same parameter check, choosing between
 * ParameterDeserializerFactory and StructDeserializerFactory.
 */
package com.cydevia.alm.ws.encoding.struct;

import com.cydevia.alm.builder.model.IBuildTestResults;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IBuildLinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IExternallyLinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IFeatureSelection;
import com.cydevia.alm.tracker.model.IFeatureSelectionItem;
import com.cydevia.alm.tracker.model.IHyperlinkStruct;
import com.cydevia.alm.tracker.model.ILinkedOslcResourceStruct;
import com.cydevia.alm.tracker.model.ILinkedRevisionStruct;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IPlanRecord;
import com.cydevia.alm.tracker.model.IPlanningConstraintStruct;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestStepResult;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.parameters.IParameterDefinitionStruct;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsStruct;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.alm.tracker.model.signatures.ISignatureData;
import com.cydevia.alm.ws.encoding.IObjectAccessor;
import com.cydevia.alm.ws.encoding.MappedTypeResolver;
import com.cydevia.alm.ws.encoding.TypedFieldObjectSerializerFactory;
import com.cydevia.alm.ws.encoding.parameters.ParameterAccessor;
import com.cydevia.alm.ws.encoding.parameters.ParameterDeserializerFactory;
import com.cydevia.alm.ws.encoding.parameters.ParameterTypeChecker;
import com.cydevia.alm.ws.mapping.MappingRegistry;
import com.cydevia.alm.ws.mapping.ObjectMapping;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.SerializerFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Default struct type resolver, supports cydevia struct types mapping
 *
 */
public class StructTypeResolver extends MappedTypeResolver {

    // prototype service
    private IPrototypeService prototypeService = (IPrototypeService) PlatformContext.getPlatform().lookupService(
            IPrototypeService.class);

    /**
     * The registry singleton supplies the per-type ObjectMapping used by both the serializer and
     * the deserializer factories.
     */
    private MappingRegistry mappingRegistry = MappingRegistry.getInstance();

    /**
     * Field initializers run before this body, so prototypeService is already set when addMapping
     * looks up the prototypes.
     */
    public StructTypeResolver() {

        // Each struct id is paired with the namespace of the web service whose types it belongs
        // to, here the tracker service.
        addMapping("LinkedWorkItem", "http://ws.cydevia.com/TrackerWebService-types", ILinkedWorkItemStruct.class);
        addMapping("PlanningConstraint", "http://ws.cydevia.com/TrackerWebService-types",
                IPlanningConstraintStruct.class);
        addMapping("Hyperlink", "http://ws.cydevia.com/TrackerWebService-types", IHyperlinkStruct.class);
        addMapping("LinkedRevision", "http://ws.cydevia.com/TrackerWebService-types", ILinkedRevisionStruct.class);
        addMapping("Approval", "http://ws.cydevia.com/TrackerWebService-types", IApprovalStruct.class);
        addMapping("Signature", "http://ws.cydevia.com/TrackerWebService-types", ISignature.class);
        addMapping("SignatureData", "http://ws.cydevia.com/TrackerWebService-types", ISignatureData.class);

        // Build-related structs go under the builder service namespace rather than the tracker
        // one.
        addMapping("BuildTestResults", "http://ws.cydevia.com/BuilderWebService-types", IBuildTestResults.class);
        addMapping("BuildLinkedWorkItem", "http://ws.cydevia.com/BuilderWebService-types", IBuildLinkedWorkItemStruct.class);

        addMapping("ExternallyLinkedWorkItem", "http://ws.cydevia.com/TrackerWebService-types", IExternallyLinkedWorkItemStruct.class);

        addMapping("ImportedComment", "http://ws.cydevia.com/TrackerWebService-types", IModuleComment.IImportedCommentStruct.class);

        // Test records and test steps belong to the test management service namespace.
        addMapping("TestRecord", "http://ws.cydevia.com/TestManagementWebService-types", ITestRecord.class);

        addMapping("TestStep", "http://ws.cydevia.com/TestManagementWebService-types", ITestStep.class);
        addMapping("TestSteps", "http://ws.cydevia.com/TestManagementWebService-types", ITestSteps.class);
        addMapping("TestStepResult", "http://ws.cydevia.com/TestManagementWebService-types", ITestStepResult.class);

        // PlanRecord uses the planning namespace, while the feature selection structs that follow
        // stay in the tracker namespace.
        addMapping("PlanRecord", "http://ws.cydevia.com/PlanningWebService-types", IPlanRecord.class);
        addMapping("FeatureSelection", "http://ws.cydevia.com/TrackerWebService-types", IFeatureSelection.class);
        addMapping("FeatureSelectionItem", "http://ws.cydevia.com/TrackerWebService-types", IFeatureSelectionItem.class);

        addMapping("LinkedOslcResource", "http://ws.cydevia.com/TrackerWebService-types", ILinkedOslcResourceStruct.class);

        // All three test parameter structs share the test management namespace.
        addMapping("ParametersAndDefinitions", "http://ws.cydevia.com/TestManagementWebService-types", IParametersAndDefinitionsStruct.class);
        addMapping("ParameterDefinition", "http://ws.cydevia.com/TestManagementWebService-types", IParameterDefinitionStruct.class);
        addMapping("Parameter", "http://ws.cydevia.com/TestManagementWebService-types", IParameterStruct.class);
    }

    /**
     * Resolves the struct id to its prototype and passes it to the inherited addMapping overload
     * along with the namespace and Java type.
     */
    private void addMapping(String structId, String namespace, Class javaType) {
        addMapping(prototypeService.getStructPrototype(structId), namespace, javaType);
    }

    /**
     * @see com.cydevia.alm.ws.encoding.MappedTypeResolver#typeClass()
     */
    @Override
    public Class typeClass() {
        // Declares IStructType as the handled type class; the methods below cast their IType
        // argument to IStructType, which fails with ClassCastException for any other type.
        return IStructType.class;
    }

    /**
     * @see com.cydevia.alm.ws.encoding.MappedTypeResolver#getName(com.cydevia.subterra.base.data.model.IType)
     */
    @Override
    protected String getName(IType type) {
        // The struct type id serves as the type's name, so the id registered as "TestRecord"
        // yields the name "TestRecord".
        return ((IStructType) type).getStructTypeId();
    }

    /**
     * @see com.cydevia.alm.ws.encoding.MappedTypeResolver#getSerializerFactory(com.cydevia.subterra.base.data.model.IType)
     */
    @Override
    protected SerializerFactory getSerializerFactory(IType type) {
        IStructType structType = (IStructType) type;

        // The inherited getTypeQName supplies the XML qualified name that the serializer writes
        // for this type.
        QName qname = getTypeQName(type);
        IObjectAccessor accessor = createAccessor(structType);

        // The serializer gets the same kind of accessor and the same registry mapping as the
        // deserializer, so field names translate identically in both directions.
        return new TypedFieldObjectSerializerFactory(
                accessor, qname, mappingRegistry.getMapping(structType.getStructTypeId()));
    }

    /**
     * @see com.cydevia.alm.ws.encoding.MappedTypeResolver#getDeserializerFactory(com.cydevia.subterra.base.data.model.IType)
     */
    @Override
    protected DeserializerFactory getDeserializerFactory(IType type) {
        IStructType structType = (IStructType) type;

        IObjectAccessor accessor = createAccessor(structType);
        // The mapping is looked up by struct type id, the same key that getSerializerFactory uses.
        ObjectMapping mapping = mappingRegistry.getMapping(structType.getStructTypeId());

        // This repeats the check made in createAccessor, so a parameter type gets both a
        // ParameterAccessor and a ParameterDeserializerFactory, and never a mix of parameter and
        // plain struct parts.
        ParameterTypeChecker parameterChecker = new ParameterTypeChecker(type);
        if (parameterChecker.isParameter()) {
            return new ParameterDeserializerFactory(structType, accessor, mapping);
        }

        return new StructDeserializerFactory(structType, accessor, mapping);
    }

    /**
     * Creates and returns an object accessor for the specified type
     * @param type for which an accessor is to be created
     * @return the object accessor (not <code>null</code>)
     */
    @NotNull
    private IObjectAccessor createAccessor(@NotNull IStructType type) {
        // The accessor choice depends only on ParameterTypeChecker; every struct type it does not
        // treat as a parameter falls through to StructTypeAccessor.
        ParameterTypeChecker parameterChecker = new ParameterTypeChecker(type);
        if (parameterChecker.isParameter()) {
            return new ParameterAccessor(type);
        }

        return new StructTypeAccessor(type);
    }
}
