package com.cydevia.alm.ws.services;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IPlanningManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.PlanningManager;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanStatistics;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.ws.WrongURIException;
import com.cydevia.alm.ws.encoding.CompositeKeyHandler;
import com.cydevia.alm.ws.encoding.enumerations.EnumOptionId;
import com.cydevia.alm.ws.mapping.internal.EnumOptionIDMapping;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.UnresolvableObjectException;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.SubterraURI;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Web service for plans and plan templates. The data service is set by Guice member injection in
 * the constructor.
 */
public class PlanningWebService {

	public static final String TYPE_NAMESPACE = "http://ws.cydevia.com/PlanningWebService-types";

	/**
	 * Each of these characters in a requested plan id is replaced with '_' before the plan is
	 * created.
	 */
	private static final String invalidIdChars = "\\/.:*\"<>|~!@#$?%^&'*()+`,= \t\n\r{};[]";

	@NotNull
	private IPlanningManager planningManager = new PlanningManager();

	private IDataService dataService;

	@NotNull
	private ITrackerService trackerService;

	public PlanningWebService() {
		// Must run before any method uses dataService, which is only set through the injected
		// setter.
		GuicePlatform.getGlobalInjector().injectMembers(this);
		trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
	}

	/**
	 * Creates a new PlanTemplate in the specified project with the given name
	 * and base plan template.
	 * 
	 * @param projectId
	 *            the id of the project to create the PlanTemplate in, may not
	 *            be {@code null}
	 * @param name
	 *            the name of the PlanTemplate to create, may not be {@code null}
	 * @param id
	 *            the id of the PlanTemplate to create, may not be {@code null}
	 * @param templateId
	 *            the id of the base plan template, may not be {@code null}
	 * @throws RemoteException
	 *             if the base plan template is not a valid template
	 * @return the URI of the newly created PlanTemplate, not {@code null}
	 */
	@NotNull
	public SubterraURI createPlanTemplate(@NotNull String projectId, @NotNull String name, @NotNull String id, @NotNull String templateId) throws RemoteException {
		IPlan template = createPlan(projectId, name, id, templateId);
		// The template flag is set before the only save, so the plan is never stored as a
		// non-template.
		template.setIsTemplate(true);
		template.save();
		return template.getUri();
	}

	/**
	 * Creates a new Plan in the specified project with the given name and base
	 * plan template.
	 * 
	 * @param projectId
	 *            the id of the project to create the Plan in, may not be
	 *            {@code null}
	 * @param name
	 *            the name of the Plan to create, may not be {@code null}
	 * @param id
	 *            the id of the Plan to create, may not be {@code null}
	 * @param parentId
	 *            the id of the parent plan. If this is {@code null} the created
	 *            Plan will be a top level Plan.
	 * @param templateId
	 *            the id of the base plan template; if it is {@code null} an
	 *            exception is thrown
	 * @return the URI of the newly created Plan, not {@code null}
	 * 
	 * @throws RemoteException
	 *             if the template is missing or invalid, or the parent plan is
	 *             unknown
	 */
	@NotNull
	public SubterraURI createPlan(@NotNull String projectId, @NotNull String name, @NotNull String id, @Nullable String parentId, @Nullable String templateId)
			throws RemoteException {
		// This public overload requires a template even though the private one accepts null.
		if (templateId == null) {
			throw new RemoteException(Localization.getString("webservices.planning.missingTemplate"));
		}

		// The template is validated before the parent lookup, so an invalid template is reported
		// first.
		IPlan plan = createPlan(projectId, name, id, templateId);

		if (parentId != null) {
			IPlan parent = planningManager.getPlan(projectId, parentId, null);
			// A plan returned with no data revision has never been stored, which is treated here
			// as an unknown parent.
			if (parent.getDataRevision() == null) {
				throw new RemoteException(Localization.getString("webservices.planning.unknownParent", new String[] { parentId }));
			}
			plan.setParent(planningManager.getPlan(projectId, parentId, null));
		}

		plan.save();
		return plan.getUri();
	}

	@NotNull
	private IPlan createPlan(@NotNull String projectId, @NotNull String name, @NotNull String id, @Nullable String templateId) throws RemoteException {
		// The stored id can differ from the requested one; for example "Q1 plan" becomes
		// "Q1_plan". Callers should use the returned URI.
		String planId = replaceInvalidChars(id);
		IPlan plan = planningManager.createPlan(projectId, planId);
		plan.setName(name);
		if (templateId != null) {
			IPlan template = planningManager.getPlan(projectId, templateId, null);
			// Only a resolvable object marked as a template may be used as a base; an ordinary
			// plan is rejected.
			if (template.isUnresolvable() || (!template.isTemplate())) {
				throw new RemoteException(Localization.getString("webservices.planning.invalidTemplate", new String[] { templateId }));
			}
			plan.copyFromTemplate(template);
		}
		return plan;
	}

	/**
	 * Searches for plans.
	 * <p>
	 * <strong>Warning:</strong> you should not create or modify objects
	 * retrieved with this method, use
	 * {@link PlanningWebService#deletePlans(String, String[])} and
	 * {@link PlanningWebService#updatePlan(IPlan)} instead.
	 * 
	 * @param query
	 *            the query, may be {@code null}
	 * @param sort
	 *            the expression used for sorting, may be {@code null}
	 * @param resultsLimit
	 *            the maximal number of results
	 * @return the array of plans matching the query in the given order, not
	 *         {@code null}
	 */
	@NotNull
	public IPlan[] searchPlans(@Nullable String query, @Nullable String sort, int resultsLimit) {
		return searchPlansImpl(query, sort, resultsLimit);
	}

	/**
	 * Searches for plans with given fields included.
	 * <p>
	 * <strong>Warning:</strong> you should not create or modify objects
	 * retrieved with this method, use
	 * {@link PlanningWebService#deletePlans(String, String[])} and
	 * {@link PlanningWebService#updatePlan(IPlan)} instead.
	 * 
	 * @param query
	 *            the query, may be {@code null}
	 * @param sort
	 *            the expression used for sorting, may be {@code null}
	 * @param resultsLimit
	 *            the maximal number of results
	 * @param fields
	 *            additional fields that should be included in search results,
	 *            may be {@code null}
	 * @return the plans matching the query in the given order, not
	 *         {@code null}
	 */
	@NotNull
	public IPlan[] searchPlansWithFields(@Nullable String query, @Nullable String sort, int resultsLimit, @Nullable String[] fields) {
		// The requested fields are registered with the encoder before the search so they are
		// included when the results are serialized.
		CompositeKeyHandler.initialize(fields);
		return searchPlans(query, sort, resultsLimit);
	}

	/**
	 * Searches for plan templates.
	 * <p>
	 * <strong>Warning:</strong> you should not create or modify objects
	 * retrieved with this method, use
	 * {@link PlanningWebService#deletePlans(String, String[])} and
	 * {@link PlanningWebService#updatePlan(IPlan)} instead.
	 * 
	 * @param query
	 *            the query, may be {@code null}
	 * @param sort
	 *            the expression used for sorting, may be {@code null}
	 * @param resultsLimit
	 *            the maximal number of results
	 * @return the array of plan templates matching the query in the given
	 *         order, not {@code null}
	 */
	@NotNull
	public IPlan[] searchPlanTemplates(@Nullable String query, @Nullable String sort, int resultsLimit) {
		return searchPlanTemplatesImpl(query, sort, resultsLimit);
	}

	/**
	 * Searches for plan templates with given fields included.
	 * <p>
	 * <strong>Warning:</strong> you should not create or modify objects
	 * retrieved with this method, use
	 * {@link PlanningWebService#deletePlans(String, String[])} and
	 * {@link PlanningWebService#updatePlan(IPlan)} instead.
	 * 
	 * @param query
	 *            the query, may be {@code null}
	 * @param sort
	 *            the expression used for sorting, may be {@code null}
	 * @param resultsLimit
	 *            the maximal number of results
	 * @param fields
	 *            additional fields that should be included in search results,
	 *            may be {@code null}
	 * @return the plan templates matching the query in the given order, not
	 *         {@code null}
	 */
	@NotNull
	public IPlan[] searchPlanTemplatesWithFields(@Nullable String query, @Nullable String sort, int resultsLimit, @Nullable String[] fields) {
		CompositeKeyHandler.initialize(fields);
		return searchPlanTemplatesImpl(query, sort, resultsLimit);
	}

	@NotNull
	private IPlan[] searchPlansImpl(@Nullable String query, @Nullable String sort, int limit) {
		List<IPlan> plans = planningManager.searchPlans(query, sort, limit);
		IPlan[] test = plans.toArray(new IPlan[0]);
		return test;
	}

	@NotNull
	private IPlan[] searchPlanTemplatesImpl(@Nullable String query, @Nullable String sort, int limit) {
		List<IPlan> plans = planningManager.searchPlanTemplates(query, sort, limit);
		IPlan[] test = plans.toArray(new IPlan[0]);
		return test;
	}

	/**
	 * Deletes the plans with the given ids from the given project. Plans that
	 * cannot be resolved are skipped.
	 * 
	 * @param projectId
	 *            the id of the project, must not be {@code null}
	 * @param ids
	 *            an array of ids of the plans to remove, must not be {@code null}
	 */
	public void deletePlans(@NotNull String projectId, @NotNull String[] ids) {
		// Deletion is per id and best effort: missing plans are skipped, and the plans before a
		// failing id stay deleted.
		for (String id : ids) {
			try {
				planningManager.getPlan(projectId, id, null).delete();
			} catch (UnresolvableObjectException dummyException) {
				// ignore an attempt to delete a non existing object
			}
		}
	}

	/**
	 * Updates the given plan in the repository.
	 * 
	 * @param content
	 *            the plan
	 * 
	 * @throws RemoteException
	 *             if the plan is {@code null} or not persisted
	 */
	public void updatePlan(@Nullable IPlan content) throws RemoteException {
		// Only plans that were already stored can be updated; new plans must go through
		// createPlan.
		if (content != null && content.isPersisted()) {
			content.save();
		} else {
			throw new RemoteException(Localization.getString("webservices.planning.updateMissingPlan"));
		}
	}

	/**
	 * Returns the plan that has the given id.
	 * 
	 * @param projectId
	 *            to retrieve the plan from
	 * @param id
	 *            the plan identifier in the given project
	 * 
	 * @return the IPlan or {@code null} if {@code projectId} or {@code id} is
	 *         {@code null}
	 */
	@Nullable
	public IPlan getPlanById(@Nullable String projectId, @Nullable String id) {
		if (projectId == null || id == null) {
			return null;
		}
		return planningManager.getPlan(projectId, id, null);
	}

	/**
	 * Returns the content of the given plan's wiki view.
	 * 
	 * @param uri
	 *            the URI of the plan
	 * @return the wiki content of the plan, or {@code null} if {@code uri} is
	 *         {@code null}
	 */
	@Nullable
	public Text getPlanWikiContent(@Nullable SubterraURI uri) {
		if (uri == null) {
			return null;
		}
		IPlan plan = (IPlan) dataService.getInstance(uri);
		return plan.getWikiContent();
	}

	/**
	 * Sets the wiki content of the plan.
	 * 
	 * @param uri
	 *            the URI of the plan
	 * @param text
	 *            the new content of the plan in wiki format
	 */
	public void setPlanWikiContent(@Nullable SubterraURI uri, @Nullable Text text) {
		if (uri == null) {
			return;
		}
		IPlan plan = (IPlan) dataService.getInstance(uri);
		// Unlike the item and allowed-type methods, this method does not call save here.
		plan.setWikiContent(text);
	}

	/**
	 * Adds the work items with the given URIs to a Plan and saves it.
	 * 
	 * @param uri
	 *            the URI of the Plan to be modified
	 * @param items
	 *            an array of {@code SubterraURI}'s to be added to the Plan,
	 *            may be {@code null}
	 */
	public void addPlanItems(@Nullable SubterraURI uri, @Nullable SubterraURI[] items) {
		if ((uri == null) || (items == null)) {
			return;
		}

		// All listed work items are added first and the plan is saved once at the end.
		IPlan plan = (IPlan) dataService.getInstance(uri);

		for (SubterraURI workItemUri : items) {
			plan.addRecord((IWorkItem) dataService.getInstance(workItemUri));
		}

		plan.save();
	}

	/**
	 * Removes the work items with the given URIs from a Plan and saves it.
	 * 
	 * @param uri
	 *            the URI of the Plan to be modified
	 * @param items
	 *            an array of URI's to be removed from the Plan,
	 *            may be {@code null}
	 */
	public void removePlanItems(@Nullable SubterraURI uri, @Nullable SubterraURI[] items) {
		if ((uri == null) || (items == null)) {
			return;
		}

		IPlan plan = (IPlan) dataService.getInstance(uri);

		for (SubterraURI workItemUri : items) {
			plan.removeRecord((IWorkItem) dataService.getInstance(workItemUri));
		}

		plan.save();
	}

	/**
	 * Returns the statistics of the given plan.
	 * 
	 * @param uri
	 *            the URI of the plan
	 * @return the statistics, or {@code null} if {@code uri} is {@code null}
	 */
	@Nullable
	public IPlanStatistics getPlanStatistics(@Nullable SubterraURI uri) {
		if (uri == null) {
			return null;
		}

		IPlan plan = (IPlan) dataService.getInstance(uri);
		return plan.getStatistics();
	}

	/**
	 * Checks whether the plan was started.
	 * 
	 * @param uri
	 *            the URI of the Plan
	 * @return {@code true} if {@code uri} is not {@code null} and the plan was
	 *         started
	 */
	public boolean wasPlanStarted(@Nullable SubterraURI uri) {
		// Short-circuit evaluation keeps a null uri from reaching the data service.
		if ((uri != null) && ((IPlan) dataService.getInstance(uri)).wasStarted()) {
			return true;
		}

		return false;
	}

	/**
	 * Adds a work item type to the given plan's allowed types.
	 * 
	 * @param uri
	 *            the URI of the plan
	 * @param workItemType
	 *            the type of the work item as a enum id
	 * 
	 * @throws RemoteException
	 *             if {@code uri} does not point to a plan
	 */
	public void addPlanAllowedType(@NotNull SubterraURI uri, @NotNull EnumOptionId workItemType) throws RemoteException {
		IPlan plan = getPlanByUri(uri);
		// The enum id is resolved in the plan's own context, so the same id can map to different
		// options in different projects.
		ITypeOpt wiType = (ITypeOpt) reverseEnumIDMapping(plan, workItemType, "work-item-type");
		plan.getAllowedTypes().add(wiType);
		plan.save();
	}

	/**
	 * Removes a work item type specified by its id from the given plan's
	 * allowed types.
	 * 
	 * @param uri
	 *            the URI of the plan
	 * @param workItemType
	 *            the type of the work item as a enum id
	 * @throws RemoteException
	 *             if {@code uri} does not point to a plan
	 */
	public void removePlanAllowedType(@NotNull SubterraURI uri, @NotNull EnumOptionId workItemType) throws RemoteException {
		IPlan plan = getPlanByUri(uri);
		// Removal goes through the iterator so that the live collection can be modified while
		// looping; every option with a matching id is removed.
		Iterator<ITypeOpt> it = plan.getAllowedTypes().iterator();

		while (it.hasNext()) {
			ITypeOpt option = it.next();
			if (ObjectUtils.equalsWithNull(workItemType.getId(), option.getId())) {
				it.remove();
			}
		}
		plan.save();
	}

	/**
	 * Adds the project to the plans project span.
	 * 
	 * @param uri
	 *            the URI of the plan
	 * @param projectId
	 *            the id of the project
	 * @throws RemoteException
	 *             if {@code uri} does not point to a plan
	 */
	public void addProjectToPlanProjectSpan(@NotNull SubterraURI uri, @NotNull String projectId) throws RemoteException {
		IPlan plan = getPlanByUri(uri);
		// The project is looked up by id and added without checking that it exists.
		IProject project = trackerService.getProjectsService().getProject(projectId);
		plan.getProjectSpan().add(project);
		plan.save();
	}

	/**
	 * Removes a project from the plans project span.
	 * 
	 * @param uri
	 *            the URI of the plan
	 * @param projectId
	 *            the id of the project to remove
	 * 
	 * @throws RemoteException
	 *             if {@code uri} does not point to a plan
	 */
	public void removeProjectFromPlanProjectSpan(@NotNull SubterraURI uri, @NotNull String projectId) throws RemoteException {
		IPlan plan = getPlanByUri(uri);
		Iterator<IProject> it = plan.getProjectSpan().iterator();

		while (it.hasNext()) {
			IProject project = it.next();
			if (ObjectUtils.equalsWithNull(project.getId(), projectId)) {
				it.remove();
			}
		}
		plan.save();
	}

	/**
	 * Returns the plan at the given URI.
	 * 
	 * @param uri
	 *            of the plan
	 * 
	 * @return the plan, never {@code null}
	 * @throws RemoteException
	 *             if a non-plan object was found at {@code uri}
	 */
	@NotNull
	public IPlan getPlanByUri(@NotNull SubterraURI uri) throws RemoteException {
		IPObject object = dataService.getInstance(uri);
		if (object instanceof IPlan) {
			// The object is resolved before return so that its fields are loaded; non-plan objects
			// are rejected without resolving.
			object.resolve();
			return (IPlan) object;
		}

		throw new WrongURIException(IPlan.class, object.getClass(), uri);
	}

	@NotNull
	private String replaceInvalidChars(@NotNull String id) {
		// Builds the result character by character, so the result always has the same length as
		// the input id.
		String newId = "";
		for (int i = 0; i < id.length(); i++) {
			char currentChar = id.charAt(i);
			boolean invalidChar = invalidIdChars.indexOf(currentChar) >= 0;
			newId += invalidChar ? '_' : currentChar;
		}
		return newId;
	}

	@NotNull
	private IEnumOption reverseEnumIDMapping(IPObject parentObject, EnumOptionId enumValue, String enumID) {
		return EnumOptionIDMapping.reverseMapping(enumValue, parentObject.getContextId(), enumID, dataService);
	}

	@Inject
	void setDataService(IDataService service) {
		dataService = service;
	}

}
