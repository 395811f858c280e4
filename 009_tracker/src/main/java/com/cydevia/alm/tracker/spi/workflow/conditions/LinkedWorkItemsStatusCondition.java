/*
 * Checks that the work items reached from the target through the configured link roles and
 * back-link roles are all in one of the allowed states, and runs the whole check as the system
 * user. The traversal stops at the first item that has no status or whose status ID is not in
 * valid.states. That item is kept in a one-element array and used to build a localized failure
 * message with its ID, its status name and the allowed status names. Null is returned when the
 * traversal ends without such an item. Status IDs are shown through the item's project status
 * enumeration, falling back to the raw ID.
 */
package com.cydevia.alm.tracker.spi.workflow.conditions;

import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.ISecurityService;

import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkedWorkItemsStatusCondition extends AbstractWorkflowCondition<IWorkItem> {

  /**
   * Looked up once when the class loads and shared by every instance of this condition.
   */
  private static ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);

  public static final String LINK_TYPES = "link.roles";
  public static final String BACK_LINK_TYPES = "back.link.roles";
  public static final String VALID_STATES = "valid.states";
  public static final String TARGET_STATE = "target.state";
  public static final String CLEAN_ATTRIBS = "clear.attribs";

  @Override
  @Nullable
  public String passesConditionWithFailureMessage(@NotNull final ICallContext<IWorkItem> context, @NotNull final IArguments arguments) {
    // Everything below, including reading arguments, the traversal and the status lookups, runs
    // inside doAsSystemUser rather than as the calling user.
    return securityService.doAsSystemUser(new PrivilegedAction<String>() {
      @Override
      public String run() {
        final Set<String> linkTypes = arguments.getAsSetOptional(LINK_TYPES);
        final Set<String> backLinkTypes = arguments.getAsSetOptional(BACK_LINK_TYPES);
        // Having neither forward nor back link roles is a configuration error, so it is thrown
        // instead of being returned as a failure message.
        if ((linkTypes.size() == 0) && (backLinkTypes.size() == 0)) {
          throw new UserFriendlyRuntimeException(Localization.getString("form.workitem.message.atLeastOneTypeMustBeSet", new String[] { LINK_TYPES, BACK_LINK_TYPES }));
        }
        final Set<String> validStates = arguments.getAsSet(VALID_STATES);
        // A one-element array lets the anonymous sentinel callback record the offending item,
        // because captured locals must be effectively final.
        final IWorkItem[] notValidWI = new IWorkItem[1];

        // A new empty HashSet is passed on every call. When isSentinel returns true, that item has
        // already been stored in notValidWI[0], and the result is then handled as a failed check.
        boolean terminated = context.getTarget().traverseLinkedWorkitems(new HashSet<String>(), linkTypes, backLinkTypes, new IWorkItem.ITerminalCondition() {
          @Override
          public boolean isSentinel(IWorkItem workitem) {
            IStatusOpt status = workitem.getStatus();
            // A missing status counts as invalid and stops the traversal just as a disallowed
            // status does.
            if (status == null) {
              notValidWI[0] = workitem;
              return true;
            }

            boolean valid = validStates.contains(status.getId());
            if (!valid) {
              notValidWI[0] = workitem;
            }
            return !valid;
          }
        });
        // Example: valid.states is {open, done} and a linked item is in "review"; the message gets
        // that item's ID, the display name of "review" and "Open, Done".
        if (terminated) {
          IStatusOpt status = notValidWI[0].getStatus();
          return Localization.getString("workflow.condition.linkedWorkItemsStatus.failed", new String[] {
                  notValidWI[0].getId(),
                  (status == null) ? "" : getStatusName(notValidWI[0], status.getId()),
                  getAllowedStatuses(validStates, notValidWI[0])
              });
        }
        return null;
      }
    });
  }

  /**
   * @return names of the valid statuses, joined with commas.
   */
  @NotNull
  private String getAllowedStatuses(final @NotNull Set<String> validStates, final @NotNull IWorkItem workItem) {
    // The LinkedHashSet keeps the iteration order of validStates and shows a display name only
    // once, even when two status IDs map to the same name.
    Set<String> result = new LinkedHashSet<String>();
    for (String status : validStates) {
      String name = getStatusName(workItem, status);
      result.add(name);
    }
    return StringUtils.join(result, ", ");
  }

  @NotNull
  private String getStatusName(@NotNull IWorkItem workItem, @NotNull String statusId) {
    ITrackerProject project = workItem.getProject();
    // Without a project there is no status enumeration, so the raw ID is shown.
    if (project == null) {
      return statusId;
    } else {
      // The option is wrapped for this work item, and a null name falls back to the ID.
      String name = project.getStatusEnum().wrapOption(statusId, workItem).getName();
      return name == null ? statusId : name;
    }
  }
}
