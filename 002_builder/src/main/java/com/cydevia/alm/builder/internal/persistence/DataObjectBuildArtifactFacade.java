/*
 * Builds a "BuildArtifact" data object for an artifact found by a recognizer, and lets callers
 * adjust it through the IPreparedBuildArtifact setters before they fetch the finished object. The
 * constructor fills every field from the recognized artifact, the context and the given ids, using
 * lists that the later add calls append to. getDataObject is the last step: it computes the
 * object's URI from the current group id, artifact id and repository tag, sets the id, defaults
 * the label and fills the descriptor fields. Getters read their values back from the data object
 * rather than from separate fields.
 */
package com.cydevia.alm.builder.internal.persistence;

import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.alm.builder.model.ILocalDeploymentDefinition;
import com.cydevia.alm.builder.spi.BuildArtifactSelector;
import com.cydevia.alm.builder.spi.IBuildArtifactRecognizer;
import com.cydevia.alm.builder.spi.IPreparedBuildArtifact;
import com.cydevia.alm.builder.spi.LocalDeploymentDefinition;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.context.IContext;
import com.cydevia.subterra.persistence.identification.UnknownContextException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class DataObjectBuildArtifactFacade implements IPreparedBuildArtifact {

	private BuilderPersistenceModule persistenceModule;
	private final IContext context;
	private final IBuildArtifactRecognizer.IRecognizedBuildArtifact recognized;
	/**
	 * The object under construction; every accessor except getConfiguration reads or writes it.
	 */
	private IDataObject obj;

	public DataObjectBuildArtifactFacade(BuilderPersistenceModule persistenceModule, IContext context, IBuildArtifactRecognizer.IRecognizedBuildArtifact recognized, Collection containedArtifactURIs, 
			String groupId, String artifactId) {
		this.persistenceModule = persistenceModule;

		this.context = context;
		this.recognized = recognized;

		IDataPrototypeProvider protoProvider = getPersistenceEngine().getDataPrototypeProvider();
		IDataPrototype buildArtifactProto = protoProvider
				.getDataPrototype("BuildArtifact");
		// A fresh object of the BuildArtifact prototype; its id is set only in getDataObject, once
		// the URI can be computed.
		obj = DataObjectUtils.createDataObject(buildArtifactProto.getId());
		obj.setValue("groupId", groupId);
		obj.setValue("artifactId", artifactId);
		// Description, label and both descriptor fields start as null; the label gets a default
		// and the descriptors are filled only in getDataObject.
		obj.setValue("description", null);
		obj.setValue("label", null);
		obj.setValue("repositoryTag", recognized
				.getRepositoryTag());
		obj
				.setValue("type", recognized
						.getType());
		obj.setValue("groupEntity", context
				.getSubterraURI());

		// Copied into a new list so that addContainedArtifact can append without changing the
		// caller's collection; null becomes an empty list.
		obj.setValue("containedArtifacts",
				containedArtifactURIs != null ? new ArrayList(
						containedArtifactURIs) : new ArrayList());

		obj.setValue("buildDescriptors", null);
		obj.setValue("calculationDescriptors", null);
		obj.setValue("buildDependencies",
				new ArrayList());
		
		// Group-entity artifacts keep the recognizer's base location as it is, possibly null.
		// Other types with no base use the context location, and a given base is resolved against
		// the context location.
		ILocation baseLocation = recognized.getBaseLocation();
		if(!("_group_entity".equals(recognized.getType()))) {
			if(baseLocation == null) {
				baseLocation = context.getLocation();
			} else {
				baseLocation = baseLocation.getAbsoluteLocation(context.getLocation());
			}			
		}
		obj.setValue("baseLocation", baseLocation);

		// The sanitized lists are new lists, so addResource and addAggregationResource can append
		// to them.
		obj.setValue("resources", sanitizeResourcesForSerialization(recognized.getResources()));
		obj.setValue("aggregationResources", sanitizeResourcesForSerialization(recognized.getAggregationResources()));

		obj.setValue("typeSpecificData",
				new ArrayList());
	}

	private IPersistenceEngine getPersistenceEngine() {
		return persistenceModule.getPersistenceEngine();
	}

	/**
	 * Returns a new list of the same size with each element passed through
	 * sanitizeResourceForSerialization; every element must be an ILocalDeploymentDefinition or the
	 * cast throws.
	 */
	List sanitizeResourcesForSerialization(List resources) {
		List ret = new ArrayList(resources.size());
		Iterator iter = resources.iterator();
		while (iter.hasNext()) {
			ILocalDeploymentDefinition def = (ILocalDeploymentDefinition) iter.next();
			def = sanitizeResourceForSerialization(def);
			ret.add(def);
		}
		return ret;
	}

	/**
	 * An instance that is already a LocalDeploymentDefinition is returned as it is; any other
	 * implementation is copied into one with the same source location, target directory and
	 * recursive flag.
	 */
	ILocalDeploymentDefinition sanitizeResourceForSerialization(ILocalDeploymentDefinition def) {
		if(def instanceof LocalDeploymentDefinition) {
			return def;
		}
		return new LocalDeploymentDefinition(def.getSourceLocation(), def.getTargetDirectory(), def.isRecursive());
	}

	/**
	 * Same rule for selectors: other implementations are copied into a BuildArtifactSelector with
	 * the same group id, artifact id and repository tag.
	 */
	IBuildArtifactSelector sanitizeSelectorForSerialization(IBuildArtifactSelector sel) {
		if(sel instanceof BuildArtifactSelector) {
			return sel;
		}
		return new BuildArtifactSelector(sel.getGroupId(), sel.getArtifactId(), sel.getRepositoryTag());
	}

	public IDataObject getDataObject() throws UnknownContextException {
		IObjectResolver resolver = getPersistenceEngine().getObjectResolver();
		IDataPrototypeProvider protoProvider = getPersistenceEngine()
				.getDataPrototypeProvider();

		String groupId = (String) obj
				.getValue("groupId");
		String artifactId = (String) obj
				.getValue("artifactId");
		String repoTag = (String) obj
				.getValue("repositoryTag");

		// The URI depends on the current values, so setGroupId or setArtifactId calls made before
		// this point end up in the id; calls made afterwards leave the id as set here until
		// getDataObject runs again.
		SubterraURI uri = persistenceModule.createBuildArtifactURI(context,
				new BuilderPersistenceModule.TypedBuildArtifactObjectName(groupId, artifactId, repoTag));

		DataObjectUtils.setDataObjectId(obj, uri, resolver, protoProvider);

		String label = (String) obj
				.getValue("label");
		// Example: with artifactId "core" and setLabel never called, the label becomes "core".
		if (label == null) {
			label = artifactId;
			obj.setValue("label", label);
		}

		// Both descriptor fields are looked up with the same group id, artifact id and tag as the
		// URI, and are replaced on each call.
		obj
				.setValue(
						"calculationDescriptors",
						persistenceModule.getCalculationDescriptors(context,
								groupId, artifactId, repoTag));
		obj.setValue("buildDescriptors",
				persistenceModule.getBuildDescriptors(context, groupId,
						artifactId, repoTag));

		return obj;
	}

	public void addAggregationResource(ILocalDeploymentDefinition resource) {
		if (resource == null) {
			throw new IllegalArgumentException("resource is null");
		}

		// Appends only when the recognizer supplied no aggregation resources; otherwise the call
		// is ignored and the recognizer's list stays as it is.
		if (recognized.getAggregationResources().isEmpty()) {
			List resources = (List) obj
					.getValue("aggregationResources");
			resources.add(sanitizeResourceForSerialization(resource));
		}

	}

	public void addBuildDependency(IBuildArtifactSelector selector) {
		if (selector == null) {
			throw new IllegalArgumentException("selector is null");
		}

		List deps = (List) obj
				.getValue("buildDependencies");
		deps.add(sanitizeSelectorForSerialization(selector));
	}

	public void addContainedArtifact(IBuildArtifactSelector selector) {
		if (selector == null) {
			throw new IllegalArgumentException("selector is null");
		}

		// The contained artifact is stored as a URI in this context, built with this artifact's
		// repository tag rather than the selector's.
		SubterraURI uri = persistenceModule.createBuildArtifactURI(context,
				new BuilderPersistenceModule.TypedBuildArtifactObjectName(selector.getGroupId(), selector
						.getArtifactId(), (String) obj
						.getValue("repositoryTag")));

		List artifacts = (List) obj
				.getValue("containedArtifacts");
		artifacts.add(uri);
	}

	public void addResource(ILocalDeploymentDefinition resource) {
		if (resource == null) {
			throw new IllegalArgumentException("resource is null");
		}

		// As with aggregation resources, a non-empty list from the recognizer makes this call a
		// no-op.
		if (recognized.getResources().isEmpty()) {
			List resources = (List) obj
					.getValue("resources");
			resources.add(sanitizeResourceForSerialization(resource));
		}
	}

	public void setArtifactId(String artifactId) {
		if (artifactId == null) {
			throw new IllegalArgumentException("artifactId is null");
		}

		obj.setValue("artifactId", artifactId);
	}

	public void setDescription(String description) {
		obj.setValue("description", description);
	}

	public void setGroupId(String groupId) {
		if (groupId == null) {
			throw new IllegalArgumentException("groupId is null");
		}
		obj.setValue("groupId", groupId);
	}

	public void setTypeSpecificValue(String key, String value) {
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}

		List data = (List) obj
				.getValue("typeSpecificData");
		// The entries are maps with "key" and "value". A matching key has its value replaced;
		// otherwise a new map is appended. Example: ("a","1") then ("a","2") leaves one entry
		// whose value is "2". A null value is stored as given.
		for (Iterator iter = data.iterator(); iter.hasNext();) {
			Map map = (Map) iter.next();
			if (key.equals(map
					.get("key"))) {
				map.put("value", value);
				return;
			}
		}

		Map map = new HashMap();
		map.put("key", key);
		map.put("value", value);

		data.add(map);

	}

	/**
	 * Unmodifiable view of the stored list; later add calls show through it.
	 */
	public List getAggregationResources() {
		return Collections.unmodifiableList((List) obj
				.getValue("aggregationResources"));
	}

	public ILocation getBaseLocation() {
		return (ILocation) obj
				.getValue("baseLocation");
	}

	/**
	 * Comes straight from the recognizer and is not kept in the data object.
	 */
	public Element getConfiguration() {
		return recognized.getConfiguration();
	}

	public String getRepositoryTag() {
		return (String) obj
				.getValue("repositoryTag");
	}

	public List getResources() {
		return Collections.unmodifiableList((List) obj
				.getValue("resources"));
	}

	public String getType() {
		return (String) obj.getValue("type");
	}

	public void setLabel(String label) {
		if (label == null) {
			throw new IllegalArgumentException("label is null");
		}

		obj.setValue("label", label);
	}

}
