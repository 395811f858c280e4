/*
 * Links persistence reference types to SOAP XML types and supplies the Axis serializer and
 * deserializer factories for them. The constructor registers each supported prototype id with an
 * XML namespace and a Java interface. Both factory methods look up the prototype by the
 * reference's prototype name, wrap it in a PObjectAccessor with the tracker service, and fetch the
 * field mapping for that name before building their factory.
 */
package com.cydevia.alm.ws.encoding.reference;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.alm.tracker.model.IBaseline;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.alm.tracker.model.ITestRunComment;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.IWikiPage;
import com.cydevia.alm.tracker.model.IWikiPageAttachment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignature;
import com.cydevia.alm.ws.encoding.IObjectAccessor;
import com.cydevia.alm.ws.encoding.MappedTypeResolver;
import com.cydevia.alm.ws.encoding.TypedFieldObjectSerializerFactory;
import com.cydevia.alm.ws.mapping.MappingRegistry;
import com.cydevia.alm.ws.mapping.ObjectMapping;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.SerializerFactory;

public class ReferenceTypeResolver extends MappedTypeResolver {
	private TypeFactory factory = TypeFactory.getInstance();
	private IPrototypeService prototypeService;
	private ITrackerService trackerService;
	private MappingRegistry mappingRegistry = MappingRegistry.getInstance();

	public ReferenceTypeResolver() {
		// Both services are looked up once when the resolver is built, so the platform must
		// already be available at that point.
		this.prototypeService = (IPrototypeService) PlatformContext.getPlatform().lookupService(IPrototypeService.class);
		trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

		// Each entry pairs a prototype id with the namespace of the web service that exposes it.
		// For example, User and Project use the project service types, while Revision uses the
		// general types namespace.
		addMapping("WorkItem", "http://ws.cydevia.com/TrackerWebService-types", IWorkItem.class);
		addMapping("Comment", "http://ws.cydevia.com/TrackerWebService-types", IComment.class);
		addMapping("ModuleComment", "http://ws.cydevia.com/TrackerWebService-types", IModuleComment.class);
		addMapping("TestRunComment", "http://ws.cydevia.com/TrackerWebService-types", ITestRunComment.class);
		addMapping("DocumentWorkflowSignature", "http://ws.cydevia.com/TrackerWebService-types", IDocumentWorkflowSignature.class);
		addMapping("TimePoint", "http://ws.cydevia.com/TrackerWebService-types", ITimePoint.class);
		addMapping("User", "http://ws.cydevia.com/ProjectWebService-types", IUser.class);
		addMapping("WorkRecord", "http://ws.cydevia.com/TrackerWebService-types", IWorkRecord.class);
		addMapping("Attachment", "http://ws.cydevia.com/TrackerWebService-types", IAttachment.class);
		addMapping("Category", "http://ws.cydevia.com/TrackerWebService-types", ICategory.class);
		addMapping("Project", "http://ws.cydevia.com/ProjectWebService-types", IProject.class);
		addMapping("ProjectGroup", "http://ws.cydevia.com/ProjectWebService-types", IProjectGroup.class);
		addMapping("Revision", "http://ws.cydevia.com/types", IRevision.class);
		addMapping("Build", "http://ws.cydevia.com/BuilderWebService-types", IBuild.class);

		addMapping("Module", "http://ws.cydevia.com/TrackerWebService-types", IModule.class);
		addMapping("Baseline", "http://ws.cydevia.com/TrackerWebService-types", IBaseline.class);
		addMapping("TestRun", "http://ws.cydevia.com/TestManagementWebService-types", ITestRun.class);
		addMapping("TestRunAttachment", "http://ws.cydevia.com/TrackerWebService-types", ITestRunAttachment.class);
		addMapping("Plan", "http://ws.cydevia.com/PlanningWebService-types", IPlan.class);
		addMapping("WikiPage", "http://ws.cydevia.com/TrackerWebService-types", IWikiPage.class);
		addMapping("WikiPageAttachment", "http://ws.cydevia.com/TrackerWebService-types", IWikiPageAttachment.class);
	}

	/**
	 * Builds the reference type for the prototype id through TypeFactory, then registers it with
	 * the inherited addMapping overload.
	 */
	private void addMapping(String prototypeId, String namespace, Class javaType) {
		addMapping(factory.getReferenceType(prototypeId), namespace, javaType);
	}

	@Override
	public Class typeClass() {
		return IReferenceType.class;
	}

	@Override
	protected String getName(IType type) {
		// The name is the prototype of the reference, for example "WorkItem" for the first type
		// registered.
		return ((IReferenceType) type).getPrototype();
	}

	@Override
	protected DeserializerFactory getDeserializerFactory(IType type) {
		String prototypeName = ((IReferenceType) type).getPrototype();
		IPrototype prototype = prototypeService.getPrototype(prototypeName);
		IObjectAccessor objectAccessor = new PObjectAccessor(prototype, trackerService);
		ObjectMapping mapping = mappingRegistry.getMapping(prototypeName);
		return new ReferenceTypeDeserializerFactory(prototypeService.getPrototype(prototypeName), objectAccessor, mapping);
	}

	@Override
	protected SerializerFactory getSerializerFactory(IType type) {
		String prototypeName = ((IReferenceType) type).getPrototype();
		IPrototype prototype = prototypeService.getPrototype(prototypeName);
		IObjectAccessor objectAccessor = new PObjectAccessor(prototype, trackerService);
		ObjectMapping mapping = mappingRegistry.getMapping(prototypeName);
		return new TypedFieldObjectSerializerFactory(objectAccessor, getTypeQName(type), mapping);
	}

}
