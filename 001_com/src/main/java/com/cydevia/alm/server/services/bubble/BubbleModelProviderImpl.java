/*
 * Builds the option lists (bubble models) for users, timepoints, priorities, enumerations,
 * categories and templates that a query UI offers for a given query scope. Each model method reads
 * its project or context from the shared BubbleQueryContext and fetches objects from platform
 * services looked up on every call. It turns each object into an EnumeratedBubleItem, where
 * unreadable objects fall back to their id. It then sorts the items. User lists also merge in
 * explicitly requested ids and put the hardcoded "me" favourites first.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectsSearch;
import com.cydevia.alm.shared.api.model.ModelObjectsSearchWithTemplates;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.tracker.query.BubbleModelProvider;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubleItem;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.RenderableEnumeratedBubleItem;
import com.cydevia.alm.shared.tracker.query.impl.user.ApprovalsBubbleModel;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.ITimePointsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.UserCollector;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BubbleModelProviderImpl implements BubbleModelProvider {

	/**
	 * Scope source for every model; methods that need a project read it from here and either fall
	 * back or throw when the scope has none.
	 */
	@NotNull
	private final BubbleQueryContext context;

	public BubbleModelProviderImpl(@NotNull BubbleQueryContext context) {
		this.context = context;
	}

	/**
	 * Delegates to the enumeration factory, passing the map from each enum id to the projects that
	 * use it.
	 */
	@Override
	@NotNull
	public EnumeratedBubbleModel getEnumeratedModel(@NotNull String fieldId, @NotNull Map<String, ? extends Set<String>> enumId2ProjectIds) {
		return new EnumerationBubbleFactory(fieldId, context, enumId2ProjectIds).create();
	}

	@Override
	@NotNull
	public EnumeratedBubbleModel getPriorityModel() {

		// Stays null when there is no scope or the scope is not a project, and the priority
		// factory receives that null.
		String projectId = null;
		if (context.getScope() != null && context.getScope().getProjectId() != null) {
			projectId = context.getScope().getProjectId();
		}

		return PriorityBubbleFactory.instatiate(context, projectId).create();

	}

	@Override
	@NotNull
	public EnumeratedBubbleModel getAllUsersModel(@NotNull StrictList<String> userIds) {
		// A LinkedHashSet keeps server order and drops items that are equal under
		// EnumeratedBubleItem's equals, so a requested user already in the search result is not
		// added twice.
		Collection<EnumeratedBubleItem> fromServer = new LinkedHashSet<EnumeratedBubleItem>();
		transformUsers(fromServer, getDataService().searchInstances("User", "", "name"));
		// Requested ids are added after the search so that values already in the query still
		// appear even when the search does not return them.
		transformUsers(fromServer, collectUsersByIds(userIds));
		return createUserModel(fromServer);
	}

	@NotNull
	protected EnumeratedBubbleModel createUserModel(@NotNull Collection<EnumeratedBubleItem> fromServer) {
		return new EnumeratedBubbleModel(sortUsers(fromServer));
	}

	/**
	 * Sorts a copy by label, ignoring case. The "me" favourites are then inserted at index 0, so
	 * they lead the list regardless of the sort and are not deduplicated against the users.
	 */
	private List<EnumeratedBubleItem> sortUsers(Collection<EnumeratedBubleItem> fromServer) {
		List<EnumeratedBubleItem> sorted = new ArrayList<EnumeratedBubleItem>(fromServer);
		sortItemsByLabel(sorted);

		sorted.addAll(0, HardcodedBubbleFavourites.getUsersListMe());

		return sorted;
	}

	@Override
	@NotNull
	public EnumeratedBubbleModel getAssignableUsersModel(@NotNull StrictList<String> userIds) {
		// Same merge as getAllUsersModel, but the base list is the tracker's assignable users for
		// the scope's context.
		Collection<EnumeratedBubleItem> fromServer = new LinkedHashSet<EnumeratedBubleItem>();
		IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
		transformUsers(fromServer, getTrackerService().getAssignableUsers(contextId));
		transformUsers(fromServer, collectUsersByIds(userIds));
		return createUserModel(fromServer);
	}

	@Override
	@NotNull
	public ApprovalsBubbleModel getApprovalsUsersModel(@NotNull StrictList<String> userIds) {
		Collection<EnumeratedBubleItem> fromServer = new LinkedHashSet<EnumeratedBubleItem>();
		IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
		transformUsers(fromServer, getTrackerService().getApproverUsers(contextId));
		// Fallback chain when the context has no approvers: within a project, use every user
		// holding any role in it; with no project, use the full User search.
		if (fromServer.isEmpty()) {
			String projectId = context.getScope().getProjectId();
			if (projectId != null) {
				Set<String> projectUserIds = getProjectUserIds(projectId);
				transformUsers(fromServer, new UserCollector(getProjectService()).getSortedUsers(projectUserIds));
			} else {
				transformUsers(fromServer, getDataService().searchInstances("User", "", "name"));
			}
		}
		transformUsers(fromServer, collectUsersByIds(userIds));
		return new ApprovalsBubbleModel(sortUsers(fromServer));
	}

	@Override
	@NotNull
	public ApprovalsBubbleModel tranform(@NotNull EnumeratedBubbleModel model) {
		return new ApprovalsBubbleModel(model.getFullList().toArrayList());
	}

	@Override
	@NotNull
	public EnumeratedBubbleModel getProjectUsersModel(@NotNull StrictList<String> userIds) {
		String projectId = context.getScope().getProjectId();
		// Project users are defined only through a project's context roles, so a scope without a
		// project is rejected instead of falling back.
		if (projectId == null) {
			throw new IllegalStateException("This method can be used only in project, but scope is: " + context.getScope());
		}
		Set<String> projectUserIds = getProjectUserIds(projectId);

		Collection<EnumeratedBubleItem> fromServer = new LinkedHashSet<EnumeratedBubleItem>();
		transformUsers(fromServer, new UserCollector(getProjectService()).getSortedUsers(projectUserIds));
		transformUsers(fromServer, collectUsersByIds(userIds));
		return createUserModel(fromServer);
	}

	/**
	 * Collects the union of users across all roles of the project's context. The HashSet collapses
	 * a user who holds several roles into one id, and the returned set has no defined order.
	 */
	@NotNull
	protected Set<String> getProjectUserIds(@NotNull String projectId) {
		IContextId contextId = getTrackerService().getProjectsService().getProject(projectId).getContextId();
		Set<String> userIds = new HashSet<String>();
		ISecurityService securityService = getDataService().getSecurityService();
		Collection<String> contextRoles = securityService.getContextRoles(contextId);
		for (String contextRole : contextRoles) {
			userIds.addAll(securityService.getUsersForContextRole(contextRole, contextId));
		}
		return userIds;
	}

	private ITrackerService getTrackerService() {
		return (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
	}

	private IDataService getDataService() {
		return (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
	}

	private IProjectService getProjectService() {
		return (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
	}

	/**
	 * Unlike the other user models, this one is not sorted: the favourites come first, followed by
	 * the requested users in the order UserCollector returns them.
	 */
	@Override
	@NotNull
	public EnumeratedBubbleModel getUserModel(@NotNull StrictList<String> userIds) {
		ArrayList<EnumeratedBubleItem> list = HardcodedBubbleFavourites.getUsersListMe();
		transformUsers(list, collectUsersByIds(userIds));
		return new EnumeratedBubbleModel(list);
	}

	private IPObjectList collectUsersByIds(@NotNull StrictList<String> userIds) {
		return new UserCollector(getProjectService()).getSortedUsers(userIds.toArrayList());
	}

	/**
	 * Each element must be an IUser, or the cast throws ClassCastException. Items are appended to
	 * the caller's collection, so its own ordering and dedup rules apply.
	 */
	public void transformUsers(Collection<EnumeratedBubleItem> list, Collection<?> users) {
		for (Object object : users) {
			IUser user = (IUser) object;
			list.add(transformUser(user));
		}
	}

	/**
	 * An unresolvable object is never readable. Otherwise the object's persistence policy decides.
	 */
	public static boolean canRead(@NotNull IPObject object) {
		if (!object.isUnresolvable() && object.getDataSvc().getPersistencePolicy().canReadInstance(object)) {
			return true;
		}
		return false;
	}

	/**
	 * Label is the name when readable, else the id, and a blank name also falls back to the id.
	 * For an unreadable user "u1", both label and tooltip are "u1". For a readable user with a
	 * non-blank description, the tooltip is the localized text built from the id and the
	 * plain-text description.
	 */
	protected EnumeratedBubleItem transformUser(IUser user) {
		boolean canRead = canRead(user);
		String label = canRead ? user.getName() : user.getId();
		if (StringUtils.isEmptyTrimmed(label)) {
			label = user.getId();
		}
		String tooltip = user.getId();
		if (canRead && user.getDescription() != null) {
			String description = user.getDescription().convertToPlainText().getContent();
			if (!StringUtils.isEmptyTrimmed(description)) {
				tooltip = Localization.getString("field.User.name.tooltip", new String[] { user.getId(), description });
			}
		}
		return new EnumeratedBubleItem(label, user.getId()).setTooltip(tooltip);
	}

	/**
	 * Used only on user items here. When the left label is null it sorts after a non-null one, and
	 * two nulls compare equal. Otherwise labels compare ignoring case.
	 */
	private void sortItemsByLabel(@NotNull List<EnumeratedBubleItem> result) {
		Collections.sort(result, new Comparator<EnumeratedBubleItem>() {

			@Override
			public int compare(EnumeratedBubleItem o1, EnumeratedBubleItem o2) {
				if (o1.getLabel() == null) {
					return o2.getLabel() == null ? 0 : 1;
				}
				return o1.getLabel().compareToIgnoreCase(o2.getLabel());
			}
		});
	}

	@Override
	@NotNull
	public EnumeratedBubbleModel getNearTimepointsModel(@NotNull StrictList<String> timepointIds) {
		// Restricts the timepoints to a time range around today, written in the tracker's query
		// syntax.
		return createTimepointsModel("time:[$today-2m$ TO $today+2m$]", timepointIds);
	}

	@Override
	@NotNull
	public EnumeratedBubbleModel getAllTimepointsModel(@NotNull StrictList<String> timepointIds) {
		return createTimepointsModel(null, timepointIds);
	}

	/**
	 * @param query timepoints query, or null for all timepoints
	 * @param timepointIds - those items will be included even out of timepoints query.
	 * @return sorted timepoints
	 */
	@NotNull
	private EnumeratedBubbleModel createTimepointsModel(@Nullable String query, @NotNull StrictList<String> timepointIds) {
		IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
		ITimePointsManager manager = getTrackerService().getTimePointsManager();
		IPObjectList timePoints = manager.getTimePoints(contextId, query, "~time", true, false, true);
		Set<ITimePoint> timePointsSet = new LinkedHashSet<ITimePoint>(timePoints);
		for (String timepointId : timepointIds) {
			timePointsSet.add(manager.getTimePoint(contextId, timepointId, true));
		}
		List<ITimePoint> sorted = sortTimePoints(timePointsSet);
		return new EnumeratedBubbleModel(transformTimepoints(sorted));
	}

	/**
	 * Only readable timepoints with a time are sorted, because the comparator dereferences
	 * getTime(). The rest are appended in set order. For readable T1 and T2 with T2 later, plus
	 * unreadable U, the result is T2, T1, U.
	 */
	@NotNull
	private List<ITimePoint> sortTimePoints(@NotNull Set<ITimePoint> timePoints) {
		List<ITimePoint> result = new ArrayList<ITimePoint>();
		List<ITimePoint> unsortable = new ArrayList<ITimePoint>();

		for (ITimePoint timePoint : timePoints) {
			if (canRead(timePoint) && timePoint.getTime() != null) {
				result.add(timePoint);
			} else {
				unsortable.add(timePoint);
			}
		}

		sortTimePointsImpl(result);

		result.addAll(unsortable);

		return result;
	}

	/**
	 * Sorts timepoints by their time, latest first.
	 */
	public void sortTimePointsImpl(@NotNull List<ITimePoint> result) {
		Collections.sort(result, new Comparator<ITimePoint>() {
			@Override
			public int compare(ITimePoint o1, ITimePoint o2) {
				//in descending order
				return o2.getTime().compareTo(o1.getTime());
			}
		});
	}

	@NotNull
	private ArrayList<EnumeratedBubleItem> transformTimepoints(@NotNull Collection<ITimePoint> timepoints) {
		ArrayList<EnumeratedBubleItem> list = new ArrayList<EnumeratedBubleItem>();
		for (ITimePoint timepoint : timepoints) {
			list.add(transformTimepoint(timepoint));
		}
		return list;
	}

	/**
	 * The short label is the name, or the id when unreadable or blank. The full label appends the
	 * locale-formatted date only for a readable timepoint with a time. For example, name "Beta"
	 * gives the label "Beta (date)" and the tooltip "id - Beta (date)". An unreadable timepoint
	 * gives the label "id" and the tooltip "id - id".
	 */
	@NotNull
	protected EnumeratedBubleItem transformTimepoint(@NotNull ITimePoint timepoint) {
		boolean canRead = canRead(timepoint);
		String shortLabel = canRead ? timepoint.getName() : timepoint.getId();
		if (StringUtils.isEmptyTrimmed(shortLabel)) {
			shortLabel = timepoint.getId();
		}
		String label = shortLabel;
		if (canRead && timepoint.getTime() != null) {
			label += " (" + ServerUiContext.getInstance().localization().formatDateOnly(timepoint.getTime().getDate()) + ")";
		}

		return new EnumeratedBubleItem(label, timepoint.getId()).setShortLabel(shortLabel).setTooltip(timepoint.getId() + " - " + label);
	}

	/**
	 * Returns null when the timepoints manager finds no nearest timepoint for the scope's context.
	 */
	@Nullable
	public EnumeratedBubleItem getNearestTimepoint() {
		IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
		ITimePoint timePoint = getTrackerService().getTimePointsManager().getNearestTimePoint(contextId, false);
		if (timePoint != null) {
			return transformTimepoint(timePoint);
		}
		return null;
	}

	@Override
	@NotNull
	public EnumeratedBubbleModel getCategories() {

		// The category factory receives the projects resolved from the scope, so categories follow
		// the scope's project set.
		return new CategoryBubbleFactory(context, AbstractListBubbleFactory.getProjectsForScope(context.getScope())).create();
	}

	@Override
	@NotNull
	public EnumeratedBubbleModel getTemplates(@NotNull String prototype) {
		String projectId = context.getScope().getProjectId();
		if (projectId == null) {
			throw new UnsupportedOperationException();
		}
		ArrayList<EnumeratedBubleItem> options = new ArrayList<EnumeratedBubleItem>();
		ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
		// The prototype string selects the kind of object. Only searches that support templates
		// produce options; any other kind yields an empty model.
		ModelObjectsSearch<?> search = transaction.byString(prototype).search();
		if (search instanceof ModelObjectsSearchWithTemplates) {
			ModelObjectsSearch<?> templates = ((ModelObjectsSearchWithTemplates) search).templates();
			// Limits templates to the scope's project. Unreadable templates and types that
			// createBubbleItem does not handle are skipped.
			for (ModelObject element : templates.query("project.id:" + projectId)) {
				if (element.can().read()) {
					EnumeratedBubleItem item = createBubbleItem(element);
					if (item != null) {
						options.add(item);
					}
				}
			}
		}
		return new EnumeratedBubbleModel(sortOptionByLabel(options));
	}

	@Nullable
	private EnumeratedBubleItem createBubbleItem(@NotNull ModelObject element) {
		if (element instanceof InternalPlan) {
			InternalPlan plan = (InternalPlan) element;
			return new RenderableEnumeratedBubleItem(plan.label(), plan.fields().id().get(), plan.asSharedItem());
		} else if (element instanceof TestRun) {
			TestRun testRun = (TestRun) element;
			String id = testRun.fields().id().get();
			return new EnumeratedBubleItem(id, id);
		}
		return null;
	}

	@NotNull
	private Collection<EnumeratedBubleItem> sortOptionByLabel(ArrayList<EnumeratedBubleItem> options) {
		Collections.sort(options, new Comparator<EnumeratedBubleItem>() {

			@Override
			public int compare(EnumeratedBubleItem o1, EnumeratedBubleItem o2) {
				return o1.getLabel().compareTo(o2.getLabel());
			}
		});
		return options;
	}

}
