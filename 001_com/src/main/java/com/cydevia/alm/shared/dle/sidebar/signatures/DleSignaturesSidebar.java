/*
 * Sidebar panel that shows and edits a document's workflow signatures, backed by a
 * DleSignaturesModel built in the constructor. The constructor selects the initial context from
 * the navigation parameters "status" and "mySignatures", and getParameters writes the same keys
 * back. The controller and view are transient and are created in fillContent. Several methods
 * check view for null, and update drops the view so the next show rebuilds it. Save requests and
 * change detection combine the view's comments widget with the model's signature contexts. While
 * the panel is shown, the document body carries the CSS class "withSignatureCommentsOnly", which
 * onHide removes.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedSignatureData;
import com.cydevia.alm.shared.api.model.workflow.internal.SharedWorkflowTransition;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSidebar;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;
import com.cydevia.alm.shared.dle.sidebar.comments.DleCommentModel;
import com.cydevia.alm.shared.dle.sidebar.document.CompositeDleSubSaveRequest;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelHeader;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleSignaturesSidebar extends AbstractDleSidebar {

  @NotNull public static final String ID = "signatures";
  private DleSignaturesModel model;

  @NotNull
  public DleSignaturesModel getModel() {
    return model;
  }

  /**
   * Transient, so after deserialization both are null until fillContent runs again.
   */
  transient private DleSignaturesController controller;
  transient private DleSignaturesView view;
  /**
   * Empty until updateTitle runs; setSidebarTitle also pushes it to the header once one exists.
   */
  @NotNull private String title = "";

  private DleSignaturesSidebar() { //for serialization
  }

  /**
   * The model must be initialized before setTargetStatus, because the selection searches the
   * contexts built by initialize. Boolean.valueOf gives true only for the text "true", ignoring
   * case, so any other value turns my-signatures mode off.
   */
  public DleSignaturesSidebar(@NotNull final DleSidebarModel sidebarModel,
                              @NotNull final InternalDocument document) {
    super(sidebarModel);

    this.model = new DleSignaturesModel();
    this.model.initialize(document, sidebarModel.getDleModel().getDocumentReference());
    StrictMap<String, String> parameters = sidebarModel.getDleModel().getNavigationHelper().getParameters();
    this.model.setTargetStatus(parameters.get("status"), sidebarModel.getDleModel().getDocumentReference().requestedRevision());
    this.model.setMySignaturesMode(Boolean.valueOf(parameters.get("mySignatures")));
  }

  @Nullable
  DleSignaturesView getView() {
    return view;
  }

  @Nullable
  public SharedItemImplWithId getSignatureTargetStatus() {
    return model.getTargetWorkflowStatus();
  }

  @NotNull
  @Override
  public String getId() {
    return ID;
  }

  /**
   * The view is null before the first show and after update, so the widgets are created in that
   * case; otherwise the existing view only refreshes its content. The header is updated afterwards
   * so that the back button and title match the selected context.
   */
  @Override
  public void show() {
    if (view == null) {
      createMainWidgets();
    } else {
      view.updateContent();
    }
    updateHeader();

    showSidebar();
    updateCommentMarksVisibilityForSignatures(true);
  }

  private void setSidebarTitle(@NotNull String title) {
    this.title = title;
    if (header != null) {
      header.setTitle(title);
    }
  }

  /**
   * Runs inside the DLE event context to reach the document body, adding or removing the
   * signature-comments class according to show.
   */
  private void updateCommentMarksVisibilityForSignatures(final boolean show) {
    getDleModel().executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, Void>() {
      @Nullable
      @Override
      public Void run(@NotNull DleEventContext context) {
        HtmlElement body = context.getBody();
        if (show) {
          body.addClass("withSignatureCommentsOnly");
        } else {
          body.removeClass("withSignatureCommentsOnly");
        }
        return null;
      }
    });
  }

  /**
   * The controller is created first because the view receives it.
   */
  @Override
  protected void fillContent() {
    this.controller = new DleSignaturesController(this, context);
    this.view = new DleSignaturesView(model, controller, this, context);
    rpcPanel.setContent(view.getWidget());
  }

  @Override
  protected boolean isToolbarRequired() {
    return false;
  }

  /**
   * Going back asks the controller to enter no signature context, passing null for both status and
   * revision.
   */
  @Nullable
  @Override
  protected Runnable getBackButtonCallback() {
    return new Runnable() {
      @Override
      public void run() {
        controller.enterWorkflowSignature(null, null);
      }
    };
  }

  @Override
  protected int getHeaderHeight() {
    return 52;
  }

  /**
   * Always returns a composite, which may be empty. The comments request comes first and the
   * model's request second. While there is no view, nothing is collected.
   */
  @NotNull
  @Override
  public DleSubSaveRequest createSaveRequest() {
    ArrayList<DleSubSaveRequest> subRequests = new ArrayList<>();
    if (view != null) {
      SignaturesCommentsWidget commentsWidget = view.getCommentsWidget();
      if (commentsWidget != null) {
        DleSubSaveRequest commentsSaveRequest = commentsWidget.createSaveRequest();
        if (commentsSaveRequest != null) {
          subRequests.add(commentsSaveRequest);
        }
      }

      DleSubSaveRequest request = model.createSaveRequest();
      if (request != null) {
        subRequests.add(request);
      }
    }
    return new CompositeDleSubSaveRequest(subRequests);
  }

  /**
   * Drops the view so the next show builds new widgets for the refreshed contexts. Only the
   * model's contexts are taken from the up-to-date sidebar.
   */
  @Override
  public void update(@NotNull final DleSidebarModel upToDateModel) {
    view = null;

    final DleSignaturesSidebar upToDateSidebar = upToDateModel.getSignaturesSidebar();
    this.model.update(upToDateSidebar.model);
  }

  /**
   * Since && binds tighter than ||, the result is true when an existing comments widget has
   * changes or when any signature context has changed.
   */
  private boolean isChanged() {
    SignaturesCommentsWidget commentsWidget = view != null ? view.getCommentsWidget() : null;
    if (commentsWidget != null && commentsWidget.isChanged() || model.isChanged()) {
      return true;
    }
    return false;
  }

  @NotNull
  @Override
  protected String getSidebarTitle() {
    return title;
  }

  @NotNull
  @Override
  protected String getSidebarIcon() {
    return "/cydevia/ria/images/sidebars/signatures/signaturesIcon.png";
  }

  @NotNull
  @Override
  protected String getMenuIcon() {
    return "/cydevia/ria/images/sidebars/signatures/signatures.png";
  }

  @NotNull
  @Override
  protected String getMenuLabel(@NotNull UiContext context) {
    return context.localization().getString("richtext.sidebar.panel.signatures");
  }

  /**
   * Keys match those read by the constructor and come out in the order sidebar, status,
   * mySignatures. Example: a selected context for status "approved" in my-signatures mode gives
   * {sidebar=signatures, status=approved, mySignatures=true}. A false mode is omitted, which the
   * constructor reads back as false.
   */
  @Nullable
  @Override
  public Map<String, String> getParameters() {
    Map<String, String> parameters = new LinkedHashMap<>();
    parameters.put("sidebar", getId());

    SharedItemImplWithId targetWorkflowStatus = model.getTargetWorkflowStatus();
    if (targetWorkflowStatus != null) {
      parameters.put("status", targetWorkflowStatus.getId());
    }
    if (model.isMySignaturesMode()) {
      parameters.put("mySignatures", Boolean.TRUE.toString());
    }
    return parameters;
  }

  /**
   * Removes the "sidebar" navigation parameter and the body class that show added.
   */
  @Override
  public void onHide() {
    getDleModel().getNavigationHelper().getParameters().remove("sidebar");
    updateCommentMarksVisibilityForSignatures(false);
  }

  /**
   * Returns false, meaning not handled, when there is no view or no comments widget.
   */
  public boolean handleClickOnCommentMarker(@NotNull String elementId) {
    if (view != null) {
      SignaturesCommentsWidget commentsWidget = view.getCommentsWidget();
      if (commentsWidget != null) {
        return commentsWidget.handleClickOnCommentMarker(elementId);
      }
    }
    return false;
  }

  public void insertSignatureComment(@Nullable String verdict, @Nullable SignatureModel signature) {
    SharedSignatureData signatureData = createSignatureData(verdict, signature);
    insertSignatureComment(signatureData);
  }

  /**
   * Requires a selected context. The action id and label are null when that context has no
   * transition. The verdict id is resolved through Verdicts.forId, so an unknown id still yields
   * an item. The signer role comes from the signature when one is given.
   */
  @NotNull
  private SharedSignatureData createSignatureData(@Nullable String verdict, @Nullable SignatureModel signature) {
    WorkflowSignatureModel currentWorkflowSignature = getModel().getAndCheckCurrentContext();
    SharedItemImplWithId targetStatus = currentWorkflowSignature.getTargetStatus();
    SharedWorkflowTransition transition = currentWorkflowSignature.getTransition();
    String workflowActionId = transition != null ? transition.action().getId() : null;
    String workflowActionLabel = transition != null ? transition.action().getLabel() : null;
    SharedSignatureData signatureData = new SharedSignatureData(currentWorkflowSignature.getURI(), targetStatus, workflowActionId, workflowActionLabel);

    SharedItemImplWithId verdictItem = verdict != null ? currentWorkflowSignature.getDleSignaturesModel().verdicts().forId(verdict) : null;
    String signerRole = signature != null ? signature.getSignerRole() : null;
    signatureData.setVerdict(verdictItem, signerRole);
    return signatureData;
  }

  /**
   * Expects the view to exist, which holds once the sidebar has been shown. Without a comments
   * widget the data is ignored.
   */
  public void insertSignatureComment(@NotNull SharedSignatureData signatureData) {
    SignaturesCommentsWidget commentsWidget = view.getCommentsWidget();
    if (commentsWidget != null) {
      commentsWidget.insertComment(signatureData);
    }
  }

  /**
   * Does nothing without a signature; otherwise removes the added comment matching the rebuilt
   * signature data.
   */
  public void removeSignatureAddedComment(@Nullable String currentVerdict, @Nullable SignatureModel signature) {
    if (signature == null) {
      return;
    }

    SignaturesCommentsWidget commentsWidget = view.getCommentsWidget();
    if (commentsWidget != null) {
      commentsWidget.removeAddedComment(createSignatureData(currentVerdict, signature));
    }
  }

  /**
   * The signature data is rebuilt from the current context, so a context must be selected. Returns
   * false without a comments widget.
   */
  public boolean hasFilledAddedComment(@Nullable String currentVerdict, @Nullable SignatureModel signature) {
    SignaturesCommentsWidget commentsWidget = view.getCommentsWidget();
    if (commentsWidget != null) {
      return commentsWidget.hasFilledAddedComment(createSignatureData(currentVerdict, signature));
    }
    return false;
  }

  /**
   * Returns null rather than an empty list when there is no comments widget.
   */
  @Nullable
  public List<DleCommentModel> getUnresolvedVerdictComments(@Nullable String currentVerdict, @Nullable SignatureModel signature, @Nullable String authorId) {
    SignaturesCommentsWidget commentsWidget = view.getCommentsWidget();
    if (commentsWidget != null) {
      return commentsWidget.getUnresolvedVerdictComments(createSignatureData(currentVerdict, signature), authorId);
    }
    return null;
  }

  /**
   * Returns null when there is no comments widget, as well as whenever the widget itself finds no
   * comment.
   */
  @Nullable
  public DleCommentModel getActualVerdictComment(@Nullable String currentVerdict, @Nullable SignatureModel signature, @Nullable String authorId) {
    SignaturesCommentsWidget commentsWidget = view.getCommentsWidget();
    if (commentsWidget != null) {
      return commentsWidget.getActualVerdictComment(createSignatureData(currentVerdict, signature), authorId);
    }
    return null;
  }

  /**
   * Passes selection changes to the comments widget only while the view and widget exist.
   */
  @Override
  public void updateForChangedSelection(@NotNull DleEventContext eventContext) {
    if (view != null) {
      SignaturesCommentsWidget commentsWidget = view.getCommentsWidget();
      if (commentsWidget != null) {
        commentsWidget.updateForChangedSelection(eventContext);
      }
    }
  }

  public void onResolvedCommentsSwitched() {
    if (view != null) {
      SignaturesCommentsWidget commentsWidget = view.getCommentsWidget();
      if (commentsWidget != null) {
        commentsWidget.onResolvedCommentsSwitched();
      }
    }
  }

  /**
   * Both checks use the same isChanged, so unsaved changes and changes to save are treated as the
   * same thing.
   */
  @NotNull
  @Override
  public CommonComponentWithChanges getComponentWithChanges() {
    return new CommonComponentWithChanges() {
      @Override
      public boolean areThereUnsavedChanges() {
        return DleSignaturesSidebar.this.isChanged();
      }

      @Override
      public boolean areThereChangesForSave() {
        return DleSignaturesSidebar.this.isChanged();
      }
    };
  }

  /**
   * Does nothing before a header exists. With a selected context, the back button and settings are
   * shown and the icon is hidden; without one, the reverse applies.
   */
  public void updateHeader() {
    SidebarPanelHeader headerPanel = getHeader();
    if (headerPanel == null) {
      return;
    }

    boolean hasSignaturesContext = model.getTargetWorkflowStatus() != null;
    headerPanel.showBackButton(hasSignaturesContext);
    headerPanel.showIcon(!hasSignaturesContext);
    headerPanel.showSettings(hasSignaturesContext);

    updateTitle();
  }

  /**
   * Example: with a selected context labelled "Approve", the title becomes "Approve", then the
   * localized colon, a space and the base title. getContextLabel is called only when a target
   * status exists, which implies a selected context.
   */
  private void updateTitle() {
    SharedItemImplWithId status = model.getTargetWorkflowStatus();
    String baseTitle = context.localization().getString("signatures.sidebar.title");
    String newTitle = (status == null) ? baseTitle : model.getContextLabel() + context.localization().getString("definition.colon") + " " + baseTitle;

    setSidebarTitle(newTitle);
  }
}
