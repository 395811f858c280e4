/*
 * Adds signature requests to a document for one target status. signedBy.users and signedBy.roles
 * give the signers, and at least one of them must be set; signer.role is optional and
 * target.status.id names the status. The module is obtained through prepareObjectForModification,
 * a workflow signature is added for the status, one signature is added for each collected user
 * with the signer role, and the module is saved. Listed users must resolve or the function throws,
 * while role members that do not resolve are skipped.
 */
package com.cydevia.alm.tracker.spi.workflow.functions;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignature;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignaturesManager;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IFunction;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class AddDefaultSignersFunction implements IFunction<IModule> {

  @NotNull
  private static final String SIGNED_BY_USERS = "signedBy.users";

  @NotNull
  private static final String SIGNED_BY_ROLES = "signedBy.roles";

  @NotNull
  private static final String SIGNER_ROLE = "signer.role";

  @NotNull
  private static final String TARGET_STATUS_ID = "target.status.id";

  @NotNull
  public static final String NAME = "AddDefaultSigners";

  @Override
  public void execute(@NotNull ICallContext<IModule> context, @NotNull IArguments arguments) {
    Set<String> signedByUsers = arguments.getAsSetOptional(SIGNED_BY_USERS);
    Set<String> signedByRoles = arguments.getAsSetOptional(SIGNED_BY_ROLES);
    // With neither users nor roles there would be nobody to add, so it is reported as a
    // configuration error.
    if (signedByUsers.isEmpty() && signedByRoles.isEmpty()) {
      throw new UserFriendlyRuntimeException(Localization.getString("core.workflow.message.invalidWorkflowConfiguration.oneOfRequiredArgumentsMissing", new String[] { SIGNED_BY_USERS + ", " + SIGNED_BY_ROLES }));
    }
    // Without a signer.role argument, null is set as the signer role on every signature.
    String signerRole = arguments.getAsString(SIGNER_ROLE, null);
    String targetStatusId = arguments.getAsString(TARGET_STATUS_ID);

    IModule module = context.prepareObjectForModification(context.getTarget());
    IDocumentWorkflowSignaturesManager signaturesManager = module.getWorkflowSignaturesManager();
    IProjectService projectsService = context.getTrackerService().getProjectsService();
    ISecurityService securityService = context.getTrackerService().getDataService().getSecurityService();
    IContextId contextId = module.getContextId();
    // The signature context is added before the users are checked; if a listed user then fails to
    // resolve, the exception is thrown before module.save() is reached.
    IDocumentWorkflowSignature signatureContext = signaturesManager.addWorkflowSignature((IStatusOpt) module.getEnumerationOptionForField("status", targetStatusId));
    // The HashSet merges users named directly and through roles, so each gets one signature, but
    // signatures are added in hash order rather than argument order.
    Set<IUser> users = new HashSet<>();

    for (String userId : signedByUsers) {
      IUser user = projectsService.getUser(userId);
      if (user.isUnresolvable()) {
        throw new UserFriendlyRuntimeException(Localization.getString("core.workflow.message.invalidWorkflowConfiguration.userUnresolvable", new String[] { user.getId(), SIGNED_BY_USERS, NAME }));
      }
      users.add(user);
    }
    for (String role : signedByRoles) {
      Collection<String> usersForContextRole = securityService.getUsersForContextRole(role, contextId);
      for (String userId : usersForContextRole) {
        IUser user = projectsService.getUser(userId);
        // Role members that do not resolve are skipped, unlike explicitly listed users, which
        // throw.
        if (user.isUnresolvable()) {
          continue;
        }
        users.add(projectsService.getUser(userId));
      }
    }

    for (IUser user : users) {
      ISignature signature = signatureContext.addSignature(user);
      signature.setSignerRole(signerRole);
    }
    // Saved once, after every signature has been added.
    module.save();
  }
}
