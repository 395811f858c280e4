/*
 * Builds the approvals sidebar data for a set of work items and keys it by URI string. read loads
 * each item through the tracker service and turns it into an ApprovalsData, then calls forget on
 * the item. Each item that resolves gets the reader's user's approval status, permissions from
 * read-only fields and the tracker policy, flags for approval comments, and status counts. In full
 * mode it also gets its list of approvals and a tree of approval comments. Temporary and
 * unresolvable items get an empty result with status NONE instead.
 */
package com.cydevia.alm.server.services.approvals;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalCommentModel;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalStatus;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsData;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsData.Approval;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsData.ApprovalPermissions;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsStatistics;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.subterra.base.SubterraURI;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ApprovalsDataReader {

  /**
   * When set, approvals and comment trees are collected in addition to the basic data.
   */
  private final boolean full;
  /**
   * Looked up once for each reader from the platform context, when the field is initialised.
   */
  @NotNull private final ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform()
      .lookupService(ITrackerService.class);
  @NotNull private final IUser user;
  @NotNull private final ReadOnlyFieldsProvider readOnlyFieldsProvider;

  /**
   * The user is resolved from its id here, once, and reused for every work item. The uiRole
   * decides, through ReadOnlyFieldsProvider, which fields count as read-only.
   */
  public ApprovalsDataReader(@NotNull String userId, boolean full, @Nullable String uiRole) {
    this.full = full;
    user = trackerService.getProjectsService().getUser(userId);
    readOnlyFieldsProvider = new ReadOnlyFieldsProvider(uiRole);
  }

  /**
   * If one URI is malformed, URISyntaxException ends the whole call and no partial map is
   * returned. The item is converted before forget is called on it.
   */
  @NotNull
  public Map<String, ApprovalsData> read(@NotNull Set<String> uris) throws URISyntaxException {
    Map<String, ApprovalsData> result = new HashMap<>();
    for (String uri : uris) {
      IWorkItem workItem = trackerService.getWorkItem(SubterraURI.getSubterraURI(uri));
      result.put(uri, createForWorkItem(workItem));
      workItem.forget();
    }
    return result;
  }

  @NotNull
  private ApprovalsData createForWorkItem(@NotNull IWorkItem workItem) {
    // Temporary ids are checked before anything else. Only this branch sets approvals to null
    // explicitly; the unresolvable branch leaves them as the constructor set them.
    if (JSObjectId.isTemporaryWorkItemId(workItem.getId())) {
      ApprovalsData approvalsData = new ApprovalsData(ApprovalStatus.NONE, new ApprovalPermissions(), false, false,
          false, null);
      approvalsData.setApprovals(null);
      return approvalsData;
    }
    if (workItem.isUnresolvable()) {
      return new ApprovalsData(ApprovalStatus.NONE, new ApprovalPermissions(), false, false, false, null);
    }
    ApprovalsData data = createBasicData(workItem);
    if (full) {
      data.setApprovals(transformApprovals(workItem));
      data.setCommentRoots(transformComments(workItem));
    }
    return data;
  }

  @NotNull
  private ApprovalsData createBasicData(@NotNull IWorkItem workItem) {
    // The status comes from this reader's user's approval on the item.
    ApprovalStatus approvalStatus = ApprovalsServiceImpl.getApprovalStatus(ApprovalsServiceImpl.findApproval(workItem, user));
    ApprovalPermissions permissions = initializePermissions(workItem);
    return new ApprovalsData(approvalStatus, permissions, isHeading(workItem), hasComments(workItem),
        hasUnresolvedComments(workItem), getStatistics(workItem));
  }

  private boolean isHeading(@NotNull IWorkItem workItem) {
    // An item with no type is never a heading. Otherwise only the type id "heading" matches.
    return workItem.getType() != null ? workItem.getType().getId().equals("heading") : false;
  }

  /**
   * Any comment tagged "approvals" counts, replies included.
   */
  private boolean hasComments(@NotNull IWorkItem workItem) {
    for (Object commentObject : workItem.getComments()) {
      IComment comment = (IComment) commentObject;
      if (comment.getTags().containsOption("approvals")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only root comments tagged "approvals" are checked. For example, one resolved root plus one
   * unresolved root gives true. Resolved roots alone give false.
   */
  private boolean hasUnresolvedComments(@NotNull IWorkItem workItem) {
    for (Object commentObject : workItem.getComments()) {
      IComment comment = (IComment) commentObject;
      if (comment.getTags().containsOption("approvals") && comment.getParentComment() == null) {
        if (comment.isResolvedComment()) {
          continue;
        }
        return true;
      }
    }
    return false;
  }

  @NotNull
  private List<ApprovalCommentModel> transformComments(@NotNull IWorkItem workItem) {
    Map<String, ApprovalCommentModel> commentsMap = new HashMap<>();
    List<ApprovalCommentModel> commentRoots = new ArrayList<>();
    for (Object commentObject : workItem.getComments()) {
      IComment comment = (IComment) commentObject;
      // Keeps roots tagged "approvals" and every reply whatever its tag. A reply under an untagged
      // root is collected, but its parent never is.
      if ((comment.getTags().containsOption("approvals") && comment.getParentComment() == null)
          || comment.getParentComment() != null) {
        ApprovalCommentModel commentModel = new ApprovalCommentModel();
        populate(comment, commentModel);
        // Keyed by URI so that connectChildToParentComments can find parents through their
        // parentUri.
        commentsMap.put(commentModel.getUri(), commentModel);
        if (comment.getParentComment() == null) {
          commentRoots.add(commentModel);
        }
      }
    }
    // Linking runs after every comment is collected, so it does not matter whether a reply comes
    // before its parent.
    connectChildToParentComments(commentsMap);
    return commentRoots;
  }

  private void connectChildToParentComments(@NotNull Map<String, ApprovalCommentModel> commentsMap) {
    for (String commentUri : commentsMap.keySet()) {
      ApprovalCommentModel model = commentsMap.get(commentUri);
      if (!model.isRootComment()) {
        ApprovalCommentModel parent = commentsMap.get(model.getParentUri());
        // The parent is absent when the reply's root was not collected. Such a reply is then
        // linked nowhere and is not a root, so it drops out of the returned tree.
        if (parent != null) {
          parent.addChild(model);
          model.setParent(parent);
        }
      }
    }
  }

  @NotNull
  private Collection<Approval> transformApprovals(@NotNull IWorkItem workItem) {
    Collection<Approval> approvals = new ArrayList<>();
    // Approvals with no user are skipped, because toApproval returns null for them.
    for (Object approvalStruct : workItem.getApprovals()) {
      Approval approval = toApproval((IApprovalStruct) approvalStruct);
      if (approval != null) {
        approvals.add(approval);
      }
    }
    return approvals;
  }

  @NotNull
  private ApprovalPermissions initializePermissions(@NotNull IWorkItem workItem) {
    ApprovalPermissions perms = new ApprovalPermissions();
    // APPROVE and COMMENT are each granted unless their field is read-only for the UI role. RESET
    // depends only on the tracker policy for the item's context.
    if (!readOnlyFieldsProvider.isReadOnly(workItem, "approvals")) {
      perms.setPermission(ApprovalsData.ApprovalPermissions.ApprovalPermission.APPROVE);
    }
    if (!readOnlyFieldsProvider.isReadOnly(workItem, "comments")) {
      perms.setPermission(ApprovalsData.ApprovalPermissions.ApprovalPermission.COMMENT);
    }
    if (trackerService.getTrackerPolicy().canResetApprovals(workItem.getContextId())) {
      perms.setPermission(ApprovalsData.ApprovalPermissions.ApprovalPermission.RESET);
    }
    return perms;
  }

  @NotNull
  private ApprovalsStatistics getStatistics(@NotNull IWorkItem workItem) {
    // Counts a status for every approval, including those without a user that transformApprovals
    // leaves out.
    ApprovalsStatistics statistics = new ApprovalsStatistics();
    for (Object approvalStruct : workItem.getApprovals()) {
      IApprovalStruct approval = (IApprovalStruct) approvalStruct;
      ApprovalStatus status = ApprovalsServiceImpl.getApprovalStatus(approval);
      statistics.add(status);
    }
    return statistics;
  }

  private void populate(@NotNull IComment comment, @NotNull ApprovalCommentModel model) {
    // A comment with no text is shown as empty HTML.
    model.getData().setOriginalCommentHtml(comment.getText() != null ? comment.getText().convertToHTML().getContent() : "");
    model.getData().setTimestamp(comment.getCreated());
    model.getData().setUserId(comment.getAuthor().getId());
    // If the author cannot be resolved, their id is shown instead of a name.
    model.getData()
        .setUserName(!comment.getAuthor().isUnresolvable() ? comment.getAuthor().getName() : comment.getAuthor().getId());
    model.setId(comment.getId());
    model.setUri(comment.getUri().toString());
    model.setOriginalResolution(comment.isResolvedComment());
    IComment parentComment = comment.getParentComment();
    // Only replies get a parent URI. Roots keep none.
    if (parentComment != null) {
      model.setParentUri(parentComment.getUri().toString());
    }
    // Whether the resolve action is offered is decided separately for each comment.
    model.setCanResolveComment(comment.can().resolve());
  }

  @Nullable
  private Approval toApproval(@NotNull IApprovalStruct approvalStruct) {
    // This local shadows the reader's user field. Here it is the approver named on the approval.
    IUser user = approvalStruct.getUser();
    if (user == null) {
      return null;
    }
    String userId = user.getId();
    String userLabel = user.getName();
    // An empty or missing name falls back to the id. For example, name "" and id "u1" give the
    // label "u1".
    if (ObjectUtils.emptyString(userLabel)) {
      userLabel = userId;
    }
    return new Approval(userId, userLabel, ApprovalsServiceImpl.getApprovalStatus(approvalStruct));
  }
}
