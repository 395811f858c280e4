/*
 * Work item workflow condition that passes when at least one link matches the optional link role
 * and optional linked item type arguments; the links checked are outgoing ones, or incoming ones
 * when the backlink argument is set. The search and the message building run through
 * doAsSystemUser on a static security service fetched from the platform once, when the class
 * loads. When nothing matches, one of eight localized messages is chosen by direction and by which
 * filters were given, naming the type and the role. Backlink messages take the role text from its
 * oppositeName property.
 */
package com.cydevia.alm.tracker.spi.workflow.conditions;

import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.ISecurityService;

import java.security.PrivilegedAction;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This condition checks if the work item has link of a specific role and/or link's work item has given type.
 *
 */
public class LinkedWorkItemCondition extends AbstractWorkflowCondition<IWorkItem> {

    /**
     * Looked up once during class initialization, so the platform service lookup has to succeed
     * when this class is first loaded.
     */
    private static ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);

    private static final String BACKLINK = "backlink";
    private static final String LINK_ROLE = "link.role";
    private static final String TARGET_WORK_ITEM_TYPE = "target.work.item.type";

    @Override
    @Nullable
    public String passesConditionWithFailureMessage(@NotNull final ICallContext<IWorkItem> context, @NotNull final IArguments arguments) {
        // The whole check runs inside doAsSystemUser, so link reading and label lookups happen
        // under that identity rather than the caller's.
        return securityService.doAsSystemUser(new PrivilegedAction<String>() {

            @Override
            public String run() {
                // An absent role or type means that filter is skipped; if both are absent, any
                // link at all passes.
                String linkRole = arguments.getAsString(LINK_ROLE, null);
                String targetType = arguments.getAsString(TARGET_WORK_ITEM_TYPE, null);
                boolean backlink = arguments.getAsBoolean(BACKLINK, false);

                IWorkItem workItem = context.getTarget();
                Collection<? extends ILinkedWorkItemStruct> links;
                if (backlink) {
                    links = workItem.getLinkedWorkItemsStructsBack();
                } else {
                    links = workItem.getLinkedWorkItemsStructsDirect();
                }

                // Each filter rejects a link with continue; a link that survives every given
                // filter passes at once. Example: with a role set, no type, and one link whose
                // role ID matches, the result is null.
                for (ILinkedWorkItemStruct link : links) {
                    if (linkRole != null) {
                        ILinkRoleOpt role = link.getLinkRole();
                        // A link without a role never matches when a role is required.
                        if (role == null || !linkRole.equals(role.getId())) {
                            continue;
                        }
                    }
                    if (targetType != null) {
                        IWorkItem linkedItem = link.getLinkedItem();
                        ITypeOpt type = linkedItem.getType();
                        // Likewise, a linked item without a type fails the type filter.
                        if (type == null || !targetType.equals(type.getId())) {
                            continue;
                        }
                    }
                    return null;
                }

                // Reached only when no link matched, which includes an empty link list.
                if (backlink) {
                    if ((targetType != null) && (linkRole == null)) { // only type
                        // Wraps the configured type ID in the project's type enum so that the
                        // message shows its name rather than the raw ID.
                        String type = ((ITypeOpt) workItem.getProject().getWorkItemTypeEnum().wrapOption(targetType)).getName();
                        return Localization.getString("workflow.condition.linkedWorkItem.failed.noBacklinked.wiType",
                                new String[]{type});
                    } else if ((targetType == null) && (linkRole != null)) { // type is null, role is not null
                                                                             // Here we need to work with link role in inverse
                                                                             // form
                        String role = ((ILinkRoleOpt) workItem.getProject().getWorkItemLinkRoleEnum().wrapOption(linkRole, workItem)).getProperty("oppositeName");
                        return Localization.getString("workflow.condition.linkedWorkItem.failed.noBacklinked.linkRole",
                                new String[]{role});
                    } else if (targetType != null && linkRole != null) { // role and type
                        String type = ((ITypeOpt) workItem.getProject().getWorkItemTypeEnum().wrapOption(targetType)).getName();
                        String role = ((ILinkRoleOpt) workItem.getProject().getWorkItemLinkRoleEnum().wrapOption(linkRole, workItem)).getProperty("oppositeName");
                        return Localization.getString("workflow.condition.linkedWorkItem.failed.noBacklinked.wiTypeAndLinkRole",
                                new String[]{type, role});
                    }
                    // No filter was given, and any incoming link would have passed, so the item
                    // has no backlinks at all.
                    return Localization.getString("workflow.condition.linkedWorkItem.failed.noBacklinked");
                } else {
                    if ((targetType != null) && (linkRole == null)) { // only type
                        String type = ((ITypeOpt) workItem.getProject().getWorkItemTypeEnum().wrapOption(targetType)).getName();
                        return Localization.getString("workflow.condition.linkedWorkItem.failed.noLinked.wiType",
                                new String[]{type});
                    } else if ((targetType == null) && (linkRole != null)) { // role
                        // Outgoing links use the role's plain name, unlike the backlink branch.
                        String role = ((ILinkRoleOpt) workItem.getProject().getWorkItemLinkRoleEnum().wrapOption(linkRole, workItem)).getName();
                        return Localization.getString("workflow.condition.linkedWorkItem.failed.noLinked.linkRole",
                                new String[]{role});
                    } else if (targetType != null && linkRole != null) { // role and type
                        // Both names are resolved before formatting, so the message gets the type
                        // first and the role second.
                        String type = ((ITypeOpt) workItem.getProject().getWorkItemTypeEnum().wrapOption(targetType)).getName();
                        String role = ((ILinkRoleOpt) workItem.getProject().getWorkItemLinkRoleEnum().wrapOption(linkRole, workItem)).getName();
                        return Localization.getString("workflow.condition.linkedWorkItem.failed.noLinked.wiTypeAndLinkRole",
                                new String[]{type, role});
                    }
                    // No filters were given and the item has no outgoing links.
                    return Localization.getString("workflow.condition.linkedWorkItem.failed.noLinked");
                }
            }
        });
    }
} // LinkedWorkItemCondition
