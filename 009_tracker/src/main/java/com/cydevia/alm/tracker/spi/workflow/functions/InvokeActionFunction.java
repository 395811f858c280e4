package com.cydevia.alm.tracker.spi.workflow.functions;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.WorkItemUtils;
import com.cydevia.alm.tracker.internal.model.signatures.ESignaturesManager;
import com.cydevia.alm.tracker.internal.model.signatures.SignedContext;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkflowAction;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IFunction;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.EnumOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The workflow function which must run over a document.
 * This function invokes the workflow actions on the work items in the document if the initial 
 * query parameter is fulfilled, the action id is available in the work items extracted by the query and target set status is set up as a target status.    
 *
 */
public class InvokeActionFunction implements IFunction<IModule> {

	@NotNull
	private static final String QUERY = "query"; //$NON-NLS-1$
	@NotNull
	private static final String ACTION = "actionId"; //$NON-NLS-1$
	@NotNull
	private static final String STATUS = "status"; //$NON-NLS-1$
	@NotNull
	private static final String STATUS_ID = "statusId"; //$NON-NLS-1$
	@NotNull
	private static final String SKIP_REFERENCED = "skip.referenced.items"; //$NON-NLS-1$
	@NotNull
	private final ESignaturesManager eSignaturesManager = ESignaturesManager.getInstance();

	public InvokeActionFunction() {
	}

	@Override
	public void execute(@NotNull ICallContext<IModule> context, @NotNull IArguments arguments) {
		String query = arguments.getAsString(QUERY);
		String actionId = arguments.getAsString(ACTION);
		boolean skipReferenced = arguments.getAsBoolean(SKIP_REFERENCED, false);
		// Target status is compared by option equality, so it is wrapped as an EnumOption for the
		// "status" enumeration with the given id.
		IEnumOption status = new EnumOption(STATUS, arguments.getAsString(STATUS_ID));
		
		IModule module = context.getTarget();
		ITrackerService trackerService = context.getTrackerService();
		List<IWorkItem> workItems = getWorkItems(query, module, trackerService, skipReferenced);

		// If any matched item offers a signature-required action with this id, the whole call must
		// run inside a signed context, checked before any item is changed.
		if (mustBeESigned(actionId, workItems) && !SignedContext.isIn()) {
			throw new UserFriendlyRuntimeException(Localization.getString("core.workflow.message.invokeActionFailed.secureActionInvokedFromInsecure")); //$NON-NLS-1$
		}
		executeActions(context, actionId, status, workItems);
	}

	/**
	 * An item counts as unavailable unless one of its actions matches both the native action id
	 * and the target status; the failure is raised only after every other item has been processed
	 * and saved.
	 */
	private void executeActions(@NotNull ICallContext<IModule> context, @NotNull String actionId, @NotNull IEnumOption status,
			@NotNull List<IWorkItem> workItems) {
		List<IWorkflowObject> unavailable = new ArrayList<IWorkflowObject>();
		for(IWorkItem wi : workItems) {
			IWorkflowAction[] availableActions = wi.getAvailableActions();
			boolean actionFound = false;
			for(IWorkflowAction action : availableActions) {
				if(action.getNativeActionId().equals(actionId)
						&& action.getTargetStatus().equals(status)) { // only an action matching both the action id and the target status
					actionFound = true;
					IWorkItem modifiableWI = context.prepareObjectForModification(wi);
					modifiableWI.performAction(action.getActionId());
					// The signature mark is set after performAction and before save, so it is
					// stored together with the transition.
					if(eSignaturesManager.isSignatureRequired(action)) {
						eSignaturesManager.markSigned(modifiableWI);
					}
					modifiableWI.save();
					break;
				}
			}
			if(!actionFound) {
				unavailable.add(wi);
			}
		}
		
		if(!unavailable.isEmpty()) {
			actionFailed(unavailable, actionId);
		}
	}
	
	private boolean mustBeESigned(@NotNull String actionId, @NotNull List<IWorkItem> workItems) {
		for(IWorkItem workItem : workItems) {
			for(IWorkflowAction action : workItem.getAvailableActions()) {
				if (eSignaturesManager.isSignatureRequired(action) && action.getNativeActionId().equals(actionId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Example: unavailable items give the list "A-1, A-2" in the message.
	 */
	private void actionFailed(List<IWorkflowObject> unavailable, String actionId) {
		String items = ""; //$NON-NLS-1$
		for(int i = 0; i < unavailable.size(); i ++) {
			if(i != 0) {	
				items += ", "; //$NON-NLS-1$
			}
			items += unavailable.get(i).getId();
		}
		throw new UserFriendlyRuntimeException(Localization.getString("core.workflow.message.invokeActionFailed",  //$NON-NLS-1$
				new String[]{actionId, items}));
	}

	@NotNull
	private List<IWorkItem> getWorkItems(@NotNull String query, @NotNull IModule module, @NotNull ITrackerService trackerService,
			boolean skipReferenced) {
		// The user query is restricted to the document's location, and results are filtered again
		// to items whose module is this document.
		String documentLocationQuery = trackerService.getModuleManager().getModuleWorkItemsQuery(module.getProject(), module.getModuleLocation(), true);
		String finalQuery = trackerService.getDataService().getQueryHelper().andQuery(query, documentLocationQuery);
		IPObjectList workItems = trackerService.queryWorkItems(finalQuery, null);
		List<IWorkItem> wiList = new ArrayList<IWorkItem>();
		Iterator iterator = workItems.iterator();
		while (iterator.hasNext()) {
			Object object = iterator.next();
			IWorkItem wi = (IWorkItem) object;
			if(module.equals(wi.getModule())) {
				wiList.add(wi);
			}
		}
		if (skipReferenced) {
			return wiList;
		}
		// Items referenced from other documents are appended unless skip.referenced.items is true.
		wiList.addAll(processExternal(query, module, trackerService));
		return wiList;
	}

	private List<IWorkItem> processExternal(String query, IModule module, ITrackerService trackerService) {
		List<IWorkItem> referenced = new ArrayList<IWorkItem>();
		List<IWorkItem> allWorkItems = module.getAllWorkItems();
		for(IWorkItem wi : allWorkItems) {
			// Only referenced items without a fixed revision are included; items pinned to a
			// revision are skipped.
			if(!module.equals(wi.getModule()) && wi.getRevision() == null) {
				referenced.add(wi);
			}
		}
		String wiQuery = WorkItemUtils.createQueryForWorkItemsCollection(referenced);
		// With no referenced items the query helper yields an empty query, which would otherwise
		// match everything, so an empty list is returned.
		if(ObjectUtils.emptyString(wiQuery)) {
			return Collections.emptyList();
		}
		IQueryHelper helper = trackerService.getDataService().getQueryHelper();
		String finalWIQuery = helper.andQuery(query, wiQuery);
		@SuppressWarnings("unchecked")
		IPObjectList<IWorkItem> referencedResult = trackerService.getDataService().searchInstances("WorkItem", finalWIQuery, null); //$NON-NLS-1$
		return referencedResult;
	}

}
