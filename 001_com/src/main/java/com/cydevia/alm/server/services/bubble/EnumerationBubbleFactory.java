/*
 * Collects the enumeration options shown in a list bubble, across one project or many. The
 * constructor turns the enum-to-projects map into a project-to-enums map, and an empty project set
 * stands for every readable project. collectOptions then walks every project in that map, or only
 * the project in the context scope. For each enumeration it passes the option lists to the base
 * class's collectOptions once per control key. useHeterogeneity is called when there is more than
 * one project, more than one enumeration in a project, or control keys that yield different option
 * sets. For the WorkItem type field a synthetic heading option is added last.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.DefaultIconProvider;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumerationBubbleFactory extends AbstractListBubbleFactory<IEnumOption> {

	private static final Logger logger = Logger.getLogger(EnumerationBubbleFactory.class);
	/**
	 * Keyed by project id in order of first appearance, this map is built once in the constructor
	 * and only read afterwards.
	 */
	private Map<String, Set<String>> projectId2EnumIds;
	private IProjectService projectService;
	private String fieldId;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public EnumerationBubbleFactory(String fieldId, BubbleQueryContext context, @NotNull Map<String, ? extends Set<String>> enumId2ProjectIds) {
		super(context);
		this.fieldId = fieldId;
		// The raw cast lets callers pass sets of any Set subtype. invert only reads those sets.
		projectId2EnumIds = invert((Map<String, Set<String>>) (Map) enumId2ProjectIds);
		logger.debug("Project IDs: " + projectId2EnumIds.keySet());
	}

	public void setProjectService(@NotNull IProjectService projectService) {
		this.projectService = projectService;
	}

	@NotNull
	private IProjectService getProjectService() {
		// The service is looked up lazily. invert can already reach this during construction when
		// a project set is empty, so a service given to setProjectService is used only for calls
		// made after the constructor.
		if (projectService == null) {
			projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
		}
		return projectService;
	}

	@NotNull
	private IDataService getDataService() {
		IProjectService projectService1 = getProjectService();
		return projectService1.getDataService();
	}

	@Override
	protected boolean isMultiScope() {
		if (this.projectId2EnumIds.keySet().size() > 1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	@NotNull
	protected String getId(@NotNull IEnumOption option) {
		return option.getId();
	}

	@Override
	@NotNull
	protected String getName(@NotNull IEnumOption option) {
		String label = option.getName();
		// The id is the label whenever the name is empty once trimmed.
		if (StringUtils.isEmptyTrimmed(label)) {
			label = option.getId();
		}
		return label;
	}

	@Override
	@Nullable
	protected String getIconUrl(@NotNull IEnumOption option) {
		String iconUrl = AbstractTransformer.getEnumIconUrl(option);
		// An icon is resolved in this order: the enum's own icon, then a fixed image for the
		// "heading" id, then the field's default icon. The result may still be null.
		if (iconUrl == null && option.getId().equals("heading")) {
			iconUrl = "/cydevia/ria/images/enums/type_heading.png";
		}
		if (iconUrl == null) {
			iconUrl = getDefaultIconUrl();
		}
		return iconUrl;
	}

	@Override
	@Nullable
	protected String getDefaultIconUrl() {
		return DefaultIconProvider.getDefaultIcon(this.fieldId);
	}

	@Override
	protected boolean skipItem(IEnumOption option) {
		return option.isHidden();
	}

	/**
	 * For example, {"status": {p1, p2}, "severity": {}} with readable projects p1 and p3 becomes
	 * p1: {status, severity}, p2: {status}, p3: {severity}.
	 */
	private Map<String, Set<String>> invert(Map<String, Set<String>> map) {
		Map<String, Set<String>> result = new LinkedHashMap<String, Set<String>>();
		for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
			String enumId = entry.getKey();
			Set<String> projectIds = entry.getValue();
			// An empty project set means the enumeration applies to every project that passes
			// BubbleModelProviderImpl.canRead.
			if (projectIds.isEmpty()) {
				projectIds = collectAllProjects();
			}
			for (String projectId : projectIds) {
				Set<String> set = result.get(projectId);
				if (set == null) {
					set = new LinkedHashSet<String>();
					result.put(projectId, set);
				}
				set.add(enumId);
			}
		}
		return result;
	}

	protected Set<String> collectAllProjects() {
		Set<String> projectIds = new HashSet<String>();
		IProjectService projectService = getProjectService();
		for (Object projectObj : projectService.searchProjects(null)) {
			IProject project = (IProject) projectObj;
			if (BubbleModelProviderImpl.canRead(project)) {
				projectIds.add(project.getId());
			}
		}
		return projectIds;
	}

	@Override
	protected void collectOptions() {
		IProject project = null;
		// A null scope project id means all projects, so every entry of the inverted map is
		// collected.
		if (this.context.getScope().getProjectId() == null) {
			// if scope is all projects (based on project parameter in bubble context)
			if (projectId2EnumIds.size() > 1) {
				useHeterogeneity();
			}
			for (Map.Entry<String, Set<String>> entry : projectId2EnumIds.entrySet()) {
				String projectId = entry.getKey();
				Set<String> enumIds = entry.getValue();
				logger.debug("Requesting collection for project (2): " + projectId);
				collectInProject(getProjectById(projectId), enumIds);
			}
		} else {
			String projectId = this.context.getScope().getProjectId();
			// This is null when the scoped project has no entry, and then collectInProject
			// collects nothing for it.
			Set<String> enumIds = projectId2EnumIds.get(projectId);
			project = getProjectById(projectId);
			logger.debug("Requesting collection for project (1): " + projectId);
			collectInProject(project, enumIds);
		}
		// In the all-projects branch, project is still null here, so the heading is collected
		// without a project.
		if (isWorkItemTypeOptions()) {
			collectHeading(project);
		}
	}

	private boolean isWorkItemTypeOptions() {
		// This is true only for the "type" field of the WorkItem prototype.
		if (this.fieldId.equals("type") && "WorkItem".equals(this.context.getPrototype())) {
			return true;
		}
		return false;
	}

	@Nullable
	protected IProject getProjectById(@Nullable String projectId) {
		if (projectId == null) {
			return null;
		}
		IProjectService projectService = getProjectService();
		return projectService.getProject(projectId);
	}

	private void collectInProject(@Nullable IProject project, @Nullable Collection<String> enumIds) {
		if (enumIds == null) {
			return;
		}
		if (enumIds.size() > 1) {
			useHeterogeneity();
		}
		for (String enumId : enumIds) {
			collectForControlKeys(project, enumId);
		}
	}

	private void collectForControlKeys(@Nullable IProject project, @NotNull String enumId) {
		IEnumeration enumeration = getEnumerationOptions(project, enumId);
		List<IEnumOption> controlKeys = getControlKeys(project);
		Set<String> collectedOptionIds = null;
		boolean heterogeneityIsNotClarifiedYet = true;
		// Options are collected once without a key only when the context names no control key or
		// none exist. Each control key is then collected separately. useHeterogeneity fires at
		// most once, at the first key whose option id set differs from the set collected just
		// before it. For example, unkeyed {a,b}, then k1 {a,b}, then k2 {a} signals at k2. When a
		// context key is set and found, there is no earlier set, so no comparison happens.
		if (this.context.getControlKey() == null || controlKeys.isEmpty()) {
			List<IEnumOption> availableOptions = enumeration.getAvailableOptions(null);
			collectedOptionIds = getOptionIds(availableOptions);
			collectOptions(project, availableOptions, null);
		}
		for (IEnumOption key : controlKeys) {
			List<IEnumOption> availableOptions = enumeration.getAvailableOptions(key);
			Set<String> availableOptionIds = getOptionIds(availableOptions);
			if (heterogeneityIsNotClarifiedYet && collectedOptionIds != null) {
				if (!availableOptionIds.equals(collectedOptionIds)) {
					useHeterogeneity();
					heterogeneityIsNotClarifiedYet = false;
				}
			}
			collectedOptionIds = availableOptionIds;
			collectOptions(project, availableOptions, key);
		}
	}

	@NotNull
	private Set<String> getOptionIds(@Nullable List<IEnumOption> options) {
		// A null or empty list gives an empty set, so it compares equal to any other empty option
		// list.
		if (options == null || options.isEmpty()) {
			return Collections.emptySet();
		}
		Set<String> optionIds = new HashSet<String>();
		for (IEnumOption option : options) {
			if (option != null) {
				optionIds.add(getId(option));
			}
		}
		return optionIds;
	}

	/**
	 * This maps a prototype to the field whose enumeration serves as its control key. Any other
	 * prototype has no control keys.
	 */
	private static final Map<String, String> prototype2ControlKey = new HashMap<String, String>();
	static {
		prototype2ControlKey.put("WorkItem", "type");
		prototype2ControlKey.put("Module", "type");
		prototype2ControlKey.put("TestRun", "type");
	}

	private void collectHeading(IProject project) {
		List<IEnumOption> list = new ArrayList<IEnumOption>();
		// The synthetic heading option is passed both as the single option and as its own key.
		EnumOption heading = new EnumOption("work-item-type", "heading", Localization.getString("core.abstractTransformer.label.heading"), 0, false);
		list.add(heading);
		collectOptions(project, list, heading);
	}

	protected List<IEnumOption> getControlKeys(IProject project) {
		String controlKeyEnumId = getControlKeyEnumId();
		if (controlKeyEnumId == null) {
			return Collections.emptyList();
		}
		IEnumeration enumeration = getEnumerationOptions(project, controlKeyEnumId);
		List<IEnumOption> result = new ArrayList<IEnumOption>();
		List<IEnumOption> allOptions = enumeration.getAllOptions();
		String key = this.context.getControlKey();
		// With a context key, at most one option is kept: the first whose id matches. If nothing
		// matches, the list is empty.
		if (key != null) {
			for (IEnumOption option : allOptions) {
				if (key.equals(option.getId())) {
					result.add(option);
					break;
				}
			}
		} else {
			result.addAll(allOptions);
		}
		return result;
	}

	@Nullable
	private String getControlKeyEnumId() {
		String controlKey = prototype2ControlKey.get(this.context.getPrototype());
		if (controlKey != null) {
			// A control key enumeration exists only when the prototype's key type for that field
			// is an enum type. Otherwise null is returned and no keys are used.
			IPrototype prototype = getDataService().getPrototype(this.context.getPrototype());
			IType keyType = prototype.getKeyType(controlKey);
			if (keyType instanceof IEnumType) {
				IEnumType enumType = (IEnumType) keyType;
				return enumType.getEnumerationId();
			}
		}
		return null;
	}

	protected IEnumeration getEnumerationOptions(IProject project, String enumName) {
		// Without a project, the enumeration is resolved in the context of the project group at
		// the default location's root.
		IContextId contextId = (project != null) ? (IContextId) project.getContextId() : (IContextId) getProjectService().getProjectGroupAtLocation(Location.getLocation("default", "/", null)).getContextId();
		return getDataService().getEnumerationForEnumId(TypeFactory.getInstance().getEnumType(enumName), contextId);
	}

}
