package com.cydevia.alm.tracker.spi.workflow.functions;

import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IFunction;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.PermissionDeniedException;

import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * 	This function allows to go through work items linked by a given role, let's assume you have work item WI1 with attribute 'parent', which links to 'parent' work item WI2. 
 *     If you run 'LinkedWorkitems' function over WI1, the work items linked as parent of WI1 by any link role 'parent' (e.g. WI2) would be processed (that's 
 *     map to argument link.roles). In the same way a backlink 'parent' - 'child' could be run. Work item, that does not belong to the process (i.e. it's state is not 
 *     in valid state, that's set by argument 'valid.states'; or state is not equal to the target state) would be skipped. Other work items would be moved to the target state 
 *     (argument 'target.state'), and selected fields would be cleared (see argument clear.attribs).
 * </p>
 * <p>
 * Allowed arguments:
 * </p>
 * <ul>
 *  <li>link.roles - what forward roles will be taken into account
 *  </li>
 *  <li>back.link.roles - what back link roles will be taken into account
 *  </li>
 *  <li>valid.states - work items in these states will be ignored
 *  </li>
 *  <li>target.state - state to which work items should be set
 *  </li>
 *  <li>clear.attribs -  attributes to clear
 *  </li>
 * </ul>
 * <p>
 *  Example:
 *  </p>
 *  
 * <pre><code>
 *  &lt;action id="deactivate" name="Deactivate" icon="DEACTIVATED">
 *   &lt;function id="SetStatus">
 *     &lt;targetStatus>deactivated&lt;/targetStatus>
 *   &lt;/function>
 *   &lt;function id="ClearFields">
 *     &lt;field id="resolution" />
 *     &lt;field id="duein" />
 *   &lt;/function>
 *   &lt;function id="LinkedWorkitems">
 *     &lt;link.roles>parent&lt;/link.roles>
 *     &lt;back.link.roles>parent&lt;/back.link.roles>
 *     &lt;valid.states>deactivated&lt;/valid.states>
 *     &lt;target.state>deactivated&lt;/target.state>
 *     &lt;clear.attribs>xxx&lt;/clear.attribs>
 *   &lt;/function>
 *  &lt;/action>
 *  </code></pre>
 *  
 * @see ClearFieldsFunction
 */
public class LinkedWorkitemsFunction implements IFunction<IWorkItem> {

	private static final Logger logger = Logger.getLogger(LinkedWorkitemsFunction.class);
	private static ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);

	public LinkedWorkitemsFunction() {
	}

	@Override
	public void execute(@NotNull ICallContext<IWorkItem> context, @NotNull IArguments arguments) {
		// At least one of link.roles or back.link.roles must be given, else the action fails.
		final Set linkTypes = arguments.getAsSetOptional("link.roles");
		final Set backLinkTypes = arguments.getAsSetOptional("back.link.roles");
		if (linkTypes.size() == 0 && backLinkTypes.size() == 0) {
			throw new UserFriendlyRuntimeException(
					Localization.getString("form.workitem.message.parametersMustBeSet",  //$NON-NLS-1$
							new String[] { "link.roles", "back.link.roles" })); 
		}
		final Set<String> validStates = arguments.getAsSet("valid.states");
		final String targetStateStr = arguments.getAsString("target.state");
		Set<String> cleanAttrs = arguments.getAsSetOptional("clear.attribs");

		final IWorkItem item = context.getTarget();

		// Links are traversed as the system user so items the current user cannot read are still
		// found; the updates below run as the current user.
		Set<IWorkItem> workitemsToUpdate = securityService.doAsSystemUser(new PrivilegedAction<Set<IWorkItem>>() {

			@Override
			public Set<IWorkItem> run() {
				Set<IWorkItem> linkedWorkitems = new HashSet<IWorkItem>();
				item.traverseLinkedWorkitems(linkedWorkitems, linkTypes, backLinkTypes, null);
				// The traversal can reach the starting item again, so it is removed to avoid
				// changing the item whose action is running.
				linkedWorkitems.remove(item);
				Set<IWorkItem> result = new LinkedHashSet<IWorkItem>();
				for (IWorkItem workitem : linkedWorkitems) {
					IStatusOpt status = workitem.getStatus();
					// Items with no status are always updated; others are skipped when already in
					// a valid state or in the target state.
					if (status == null || !validStates.contains(status.getId()) && !targetStateStr.equals(status.getId())) {
						result.add(workitem);
					}
				}
				return result;
			}
		});

		try {
			for (IWorkItem workitem : workitemsToUpdate) {
				if (workitem.isUnresolvable()) {
					continue;
				}
				IStatusOpt status = workitem.getStatus();
				workitem = context.prepareObjectForModification(workitem);
				// The old status is read before preparing the copy and stored as previousStatus.
				workitem.setValue("previousStatus", status);
				workitem.setEnumerationValue("status", targetStateStr);
				for (String attrName : cleanAttrs) {
					Object value = workitem.getValue(attrName);
					// Collection values are emptied in place, since setting a multi-valued field
					// to null is not done here.
					if (value instanceof Collection) {
						((Collection) value).clear();
					} else {
						workitem.setValue(attrName, null);
					}
				}
				workitem.save();
			}
		} catch (PermissionDeniedException e) {
			logger.warn(e.getMessage(), e);
			throw new UserFriendlyRuntimeException(Localization.getString("form.workitem.message.cannotExecuteBecauseCannotChangeLinked")); 
		}

	}
}
