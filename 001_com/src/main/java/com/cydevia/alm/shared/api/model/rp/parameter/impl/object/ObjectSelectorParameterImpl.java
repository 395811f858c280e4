/*
 * Holds a rich-page parameter that selects one model object through a prototype plus a path
 * string, where the path "@current" stands for the object being rendered. Values enter through
 * initialize, which reads persisted child entries (prototype, paths, allowedPrototypes) and, for
 * page parameters, a "prototype:path" URL value. persist writes the same keys back, and
 * getUrlParameters emits the URL form only when the value differs from the defaults captured at
 * initialization. Widget parameters may instead take prototype, path and allowed set from an
 * inherited page parameter. At render time setRenderingContext records the base space, and value
 * resolves the path through the rendering transaction, then filters the object by read permission,
 * template mode and query.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.object;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.HasProjectId;
import com.cydevia.alm.shared.api.model.HasRelativePath;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParameterInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.init.RichPageParametersInitializer;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterListPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParameterPersistor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.RichPageParametersPersistor;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.model.space.HasNameAndSpaceReference;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Multi purpose parameter
// Simple case: Used as widget parameter
// Complex case: Used as page parameter with widget parameter refs
// - in page param: all prototypes and inheritance = null
// - in widget param.0: limited prototypes and no inheritance
// 		- => limited allowedPrototypes => small list in assigned path compartment
// - in widget param.X: limited prototypes and inheritance to page param
public class ObjectSelectorParameterImpl extends ParameterImplBase<ObjectSelectorParameterImpl, ObjectSelectorParameterEditor> implements ObjectSelectorParameter {
	/**
	 * Splits the URL value into prototype name and path; for example "WorkItem:x" gives prototype
	 * WorkItem and path x.
	 */
	private static final String SEPARATOR = ":";
	private static final String keyPrototype = "prototype";
	private static final String keyPaths = "paths";
	/**
	 * Key under which page parameters persist a restricted list of selectable prototype names.
	 */
	public static final String keyAllowedPrototypes = "allowedPrototypes";

	/**
	 * Selected prototype; it starts as WorkItem and keeps its previous value when a persisted or
	 * URL value names no known constant.
	 */
	@NotNull
	PrototypeEnum prototype = PrototypeEnum.WorkItem; 
	String path; 

	/**
	 * Prototypes the selector may offer; it defaults to every constant, and
	 * initializeParameterImpl adds the chosen prototype if it is missing.
	 */
	@NotNull 
	StrictHashSet<PrototypeEnum> allowedPrototypes = new StrictHashSet<PrototypeEnum>(EnumSet.allOf(PrototypeEnum.class));

	boolean selectTemplates;

	/**
	 * Extra restriction passed to the picker as its hidden query and checked by matchesQuery when
	 * resolving the value.
	 */
	@Nullable 
	String allowedObjectsQuery; 

	/**
	 * Snapshot of prototype and path, taken after page parameter initialization but before the URL
	 * value is applied; getUrlParameters compares against it.
	 */
	private @Nullable PrototypeEnum defaultPrototype; 
	private @Nullable String defaultPath; 
	/**
	 * Space used to resolve and relativize paths, derived from the rendering context's object.
	 */
	private @Nullable SpaceReference baseSpace; 
	/**
	 * Reference of the rendered object, recorded by setRenderingContext; null when the context has
	 * no object.
	 */
	@Nullable ModelObjectReference mainObjectReference;	 

	/**
	 * Picker settings holding a back-reference to this parameter; copyValuesFrom copies into this
	 * instance rather than replacing it, so the back-reference keeps pointing here.
	 */
	@NotNull 
	PickerConfiguration pickerConfiguration = new PickerConfiguration(this); 

	public ObjectSelectorParameterImpl() {
		super();
	}

	public ObjectSelectorParameterImpl(@NotNull String label) {
		super(label);
	}

	@Override
	protected @NotNull ObjectSelectorParameterImpl createNewInstance() {
		return new ObjectSelectorParameterImpl(label);
	} 

	/**
	 * Fields are assigned by reference, so the copy and the source share one allowedPrototypes
	 * set.
	 */
	@Override
	protected void copyValuesFrom(@NotNull ObjectSelectorParameterImpl other) {
		super.copyValuesFrom(other);
		this.prototype = other.prototype;
		this.path = other.path;
		this.allowedPrototypes = other.allowedPrototypes;
		this.allowedObjectsQuery = other.allowedObjectsQuery;
		this.selectTemplates = other.selectTemplates;
		this.defaultPrototype = other.defaultPrototype;
		this.defaultPath = other.defaultPath;
		this.baseSpace = other.baseSpace;
		this.mainObjectReference = other.mainObjectReference;
		this.pickerConfiguration.copyFrom(other.pickerConfiguration);
	}

	@Override
	public @NotNull RichPageParameterEnum getType() {
		return RichPageParameterEnum.ObjectSelector;
	} 

	/**
	 * The editor is created on the first call and reused afterwards, so a context or callback
	 * passed on a later call is not used.
	 */
	@Override
	public @NotNull SharedWidget getEditorWidget(@NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
		if (editor == null) {
			editor = new ObjectSelectorParameterEditor(this, context, callback); 
		}
		return editor.getUiProxy();
	}

	/**
	 * Validation runs only for non-inherited parameters that already have an editor; inherited
	 * values come from the page parameter.
	 */
	@Override
	public void validate() {
		if (!inheritedParameterProvider.inheritanceExists() && editor != null) {
			editor.validate();
		}
	}

	@Override
	public void initialize(@NotNull RichPageParameterInitializer initializer) {
		super.initialize(initializer);
		if (isWidgetParameter) {
			initializeAsWidgetParameter(initializer);
		} else {
			initializeAsPageParameter(initializer);
		}
	} 

	private void initializeAsWidgetParameter(@NotNull RichPageParameterInitializer initializer) {
		inheritedParameterProvider.initialize(initializer);
		// When a page parameter is inherited, prototype, path and the allowed set (shared by
		// reference) come from it, and persisted child values are not read.
		ObjectSelectorParameterImpl inheritedParameter = inheritedParameterProvider.inheritedParameter();
		if (inheritedParameter != null) {
			allowedPrototypes = inheritedParameter.allowedPrototypes;
			prototype = inheritedParameter.prototype;
			path = inheritedParameter.path;
		} else {
			initializeParameterImpl(initializer);
		}
	} 

	private void initializeParameterImpl(@NotNull RichPageParameterInitializer initializer) {
		RichPageParametersInitializer childParameters = initializer.getChildParameters();

		// Widget parameters keep their preset allowed set; only page parameters read it from
		// persisted data.
		if (!isWidgetParameter) {
			allowedPrototypes = initializeAllowedPrototypes(childParameters);
		}

		RichPageParameterInitializer prototypeInitializer = childParameters.get(keyPrototype);
		String value = prototypeInitializer.getString();
		// An unknown name is ignored, so prototype keeps its earlier value, WorkItem unless
		// something changed it.
		if (value != null) {
			try {
				prototype = PrototypeEnum.valueOf(value);
			} catch (IllegalArgumentException e) {
				// ignore
			}
		}
		// Keeps the chosen prototype selectable even when the persisted list omits it; for example
		// allowed {Document} with prototype WorkItem becomes {Document, WorkItem}.
		if (!allowedPrototypes.contains(prototype)) {
			allowedPrototypes.add(prototype);
		}

		// Only the first persisted path is used; an empty list or a null entry leaves path
		// unchanged.
		ImmutableStrictList<RichPageParameterInitializer> list = childParameters.get(keyPaths).getList();
		String persistedPath = list.isEmpty() ? null : list.get(0).getString();
		if (persistedPath != null) {
			path = persistedPath;
		}
	} 

	/**
	 * Builds a new set from the persisted names; an empty list or any unrecognized name yields
	 * every prototype, matching persist, which omits the list when all are allowed.
	 */
	private @NotNull StrictHashSet<PrototypeEnum> initializeAllowedPrototypes(@NotNull RichPageParametersInitializer childParameters) {
		ImmutableStrictList<RichPageParameterInitializer> list = childParameters.get(keyAllowedPrototypes).getList();
		StrictHashSet<PrototypeEnum> allowedPrototypes = new StrictHashSet<PrototypeEnum>();
		if (!list.isEmpty()) {
			for (RichPageParameterInitializer listInitializer : list) {
				try {
					PrototypeEnum prototype = PrototypeEnum.valueOf(listInitializer.getString());
					allowedPrototypes.add(prototype);
				} catch (IllegalArgumentException e) {
					// all prototypes allowed in unknown case
					allowedPrototypes.clear();
					allowedPrototypes.addAll(EnumSet.allOf(PrototypeEnum.class));
					return allowedPrototypes;
				}
			}
		} else {
			allowedPrototypes.addAll(EnumSet.allOf(PrototypeEnum.class));
		}
		return allowedPrototypes;
	} 

	private void initializeAsPageParameter(@NotNull RichPageParameterInitializer initializer) {
		initializeParameterImpl(initializer);
		// Defaults are recorded before the URL value is parsed, so getUrlParameters can tell
		// whether the URL changed anything.
		defaultPrototype = prototype;
		if (path != null) {
			defaultPath = path; 
		}

		String urlParameter = initializer.getUrlParameter(); 
		if (urlParameter != null && !StringUtils.isEmptyTrimmed(urlParameter)) {
			parseUrl(urlParameter);
		}
	} 

	/**
	 * Only exactly two parts are accepted, so a path containing ":" is ignored; valueOf throws
	 * before path is assigned, so a bad prototype name leaves both fields unchanged.
	 */
	private void parseUrl(@NotNull String urlParameter) { 
		String[] value = urlParameter.split(SEPARATOR); 
		if (value != null && value.length == 2) { 
			try {
				prototype = PrototypeEnum.valueOf(value[0]); 
				path = value[1]; 
			} catch (IllegalArgumentException e) {
				// ignore
			}
		}
	} 

	@Override
	public void persist(@NotNull RichPageParameterPersistor persistor) {
		// When the inherited parameter provider has persisted the inheritance, nothing else is
		// written.
		if (inheritedParameterProvider.persist(persistor)) {
			return;
		}
		
		RichPageParametersPersistor childParameters = persistor.childParameters();
		if (!isEmpty()) {
			// A widget parameter with a single allowed prototype omits the prototype key, since
			// there is no choice to record.
			if (!isWidgetParameter || allowedPrototypes.size() > 1) { 
				childParameters.add(keyPrototype).string(prototype.name()); // FIND better solution to avoid unnecessary "saving" the parameter
			}
			childParameters.add(keyPaths).list().add().string(path); // FIND better solution to avoid unnecessary "saving" the parameter
		}
		// The allowed list is written only for page parameters restricted below the full set;
		// reading an absent list restores all prototypes.
		if (!isWidgetParameter && !allowedPrototypes.containsAll(EnumSet.allOf(PrototypeEnum.class))) { 
			RichPageParameterListPersistor list = childParameters.add(keyAllowedPrototypes).list(); 
			for (PrototypeEnum allowedPrototype : allowedPrototypes) {
				list.add().string(allowedPrototype.name());
			} 
		} 
	} 

	@Override
	public void prepareForCutCopyToDifferentPage() { 
		super.prepareForCutCopyToDifferentPage(); 
		if (!"@current".equals(path)) {
			ModelObjectReference reference = createReference();
			if (reference != null) {
				path = reference.toPath();
			}
		}
	}

	@Override
	public void processAfterPastingFromDifferentPage() {
		super.processAfterPastingFromDifferentPage();
		relativizePath();
	}

	void relativizePath() {
		if (isCurrent()) {

			return;
		}

		ModelObjectReference reference = createReference();
		if (reference instanceof HasNameAndSpaceReference) {
			path = ((HasNameAndSpaceReference) reference).toSpaceRelativePath(baseSpace);
			return;
		}

		if (reference instanceof HasRelativePath && baseSpace != null) {
			path = ((HasRelativePath) reference).toRelativePath(baseSpace.projectId());
			return;
		}
	}

	private boolean isEmpty() {
		return StringUtils.isEmptyTrimmed(path);
	} 

	/**
	 * Inheritance is allowed only from another object selector whose allowed prototypes are a
	 * subset of this one's.
	 */
	@Override
	public boolean canBeInheritedFrom(@NotNull RichPageParameter otherParameter) {
		if(otherParameter instanceof ObjectSelectorParameterImpl) {
			ObjectSelectorParameterImpl other = (ObjectSelectorParameterImpl) otherParameter; 
			return this.allowedPrototypes.containsAll(other.allowedPrototypes);
		}
		return false;
	}

	/**
	 * Overwrites this instance's widget flag, prototype, path and allowed set with sample values,
	 * persisting one documented variant after each change.
	 */
	@Override
	public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder) {
		isWidgetParameter = true;

		prototype = PrototypeEnum.WorkItem;
		path = "[project id]/[object id]";
		allowedPrototypes = new StrictHashSet<PrototypeEnum>(EnumSet.of(PrototypeEnum.WorkItem));
		persist(builder.variant("As Widget Parameter with one allowed prototype", true));

		allowedPrototypes = new StrictHashSet<PrototypeEnum>(EnumSet.of(PrototypeEnum.WorkItem, PrototypeEnum.Document));
		persist(builder.variant("As Widget Parameter with multiple allowed prototypes", true));

		isWidgetParameter = false;
		persist(builder.variant("As Page Parameter with multiple allowed prototypes", false));

		isWidgetParameter = true; 
		prototype = PrototypeEnum.WorkItem;
		allowedPrototypes = new StrictHashSet<PrototypeEnum>(EnumSet.allOf(PrototypeEnum.class));
		persist(builder.variant("As Page Parameter with all prototypes allowed", false));

		builder.allowedValues(keyPrototype, PrototypeEnum.values());
	}

	/**
	 * Emits one entry under the empty key, in the "prototype:path" form parseUrl reads, only when
	 * either part differs from the captured defaults; for example defaults WorkItem and null with
	 * current Document and x give "Document:x".
	 */
	@Override
	public @NotNull StrictMap<String, String> getUrlParameters() {
		StrictMap<String, String> result = new StrictMapImpl<String, String>();

		validate(); 
		if (prototype != defaultPrototype || !ObjectUtils.areEqual(path, defaultPath)) { 
			result.put("", prototype.name() + SEPARATOR + path); 
		} 

		return result; 
	} 

	@Override
	public @Nullable ModelObject value() { 
		if (renderingContext == null) { 
			return null;
		}

		if (this.isCurrent()) {
			ModelObject object = renderingContext.object();
			if (
					object == null
					|| object.getReference().prototype() != prototype
					|| !isCompatibleTemplate(object.getReference())
					|| !matchesQuery(object)
				) {
				return null;
			}
			return object;
		}

		readBaseSpaceFromRenderingContext();
		ModelObjectReference reference = createReference();
		if (reference == null) {

			return null; 
		}

		ModelObject object = reference.get(renderingContext.transaction()); 
		if (!isCompatibleTemplate(reference) || !matchesQuery(object)) {
			return null;
		}
		return object;
	}

	private boolean isCompatibleTemplate(@NotNull ModelObjectReference reference) {
		if (renderingContext == null) {
			return false;
		}

		ModelObject object = reference.get(renderingContext.transaction()); 
		if (!object.can().read()) {
			return false;
		}

		if (this.isCurrent()) { 
			return !selectTemplates;
		}

		if (selectTemplates == ObjectSelectorHelper.isTemplate(object)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Readability is checked first, so unreadable objects never reach
	 * ObjectSelectorHelper.matchesQuery.
	 */
	private boolean matchesQuery(@NotNull ModelObject object) {
		ModelObjectReference reference = object.getReference();
		if (!object.can().read()) { 
			return false;
		}

		if (renderingContext != null && ObjectSelectorHelper.matchesQuery(renderingContext.transaction(), reference, allowedObjectsQuery, ObjectSelectorHelper.isTemplate(object))) {
			return true;
		}
		return false;
	}


	boolean isCurrent() {
		return "@current".equals(StringUtils.getNotNullTrimmed(path));
	}

	@Nullable ModelObjectReference createReference() {
		if (isCurrent()) {
			throw new IllegalStateException("Do not call this method for @current");
		}
		return !StringUtils.isEmptyTrimmed(path)
				? new ObjectSelectorHelper(prototype).referenceFromSpaceRelativePath(baseSpace, path)
				: null;
	}

	@Override
	public void setRenderingContext(@NotNull RichPageRenderingContext renderingContext) {
		super.setRenderingContext(renderingContext);
		ModelObject object = renderingContext.object();
		mainObjectReference = object == null ? null : object.getReference();
		readBaseSpaceFromRenderingContext();
	}

	/**
	 * Prefers the reference's own space; a reference with only a project id gets that project's
	 * "_default" space. With no rendered object, or neither kind of reference, baseSpace keeps its
	 * previous value.
	 */
	private void readBaseSpaceFromRenderingContext() {
		ModelObject object = renderingContext.object();
		if (object != null) {
			ModelObjectReference ref = object.getReference();
			// use spaceReference if available
			if (ref instanceof HasNameAndSpaceReference) {
				baseSpace = ((HasNameAndSpaceReference) ref).spaceReference();
			}
			// otherwise guess default space of the project
			else if (ref instanceof HasProjectId) {
				baseSpace = new SpaceReference(((HasProjectId) ref).projectId(), "_default");
			}
		}
	}

	// SERVER SIDE 
	public @NotNull EnumSet<PrototypeEnum> getAllowedPrototypes() {
		// Returns a new EnumSet, so changing it does not affect this parameter's set.
		return EnumSet.copyOf(allowedPrototypes.asSet());
	} 

	/**
	 * Breaks inheritance so an inherited page parameter no longer supplies the value, then
	 * refreshes the editor if one exists.
	 */
	public @NotNull ObjectSelectorParameterImpl setValue(@NotNull PrototypeEnum prototype, @NotNull String path) {
		this.prototype = prototype;
		this.path = path;
		inheritedParameterProvider.breakInheritance();
		if (editor != null) {
			editor.updateUi();
		}
		return this;
	}

	/** Only for server side rendering. Used for tests. */
	public @NotNull ObjectRenderingRequest createRenderingRequest() {
		return new ObjectRenderingRequest(this);
	}

	/** Only for test simulation. */
	public void handleSelectedInPicker(@NotNull String path) {
		editor.handleSelectedInPicker(path);
	}

	@Override
	public @NotNull ObjectSelectorParameter.Setter set() {
		checkIsWidgetParameter();
		return new ObjectSelectorParameterBuilder(this);
	}
}
