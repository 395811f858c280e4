/*
 * Wires the comments sidebar to the editor. The constructor builds a view over the shared comments
 * model, registers that view with the model, and creates two add-comment buttons whose clicks run
 * a comment-insertion formatter with the editor focused. Selection changes enable or disable both
 * buttons together. Signature-related calls first look for a pending added comment tied to the
 * signature's workflow action, then either highlight it or insert a new one. Whether resolved
 * comments are shown is kept as a boolean in the UI data and mirrored as a class on the document
 * body.
 */
package com.cydevia.alm.shared.dle.sidebar.comments;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedSignatureData;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleCommentsController {

    /**
     * Both add buttons are given this same debug id.
     */
    public static final String NEW_COMMENT_DEBUG_ID = "cydevia-DleCommentsSidebar-newCommentButton";

    private static final String COMMENT_BUTTON_STYLE = "cydevia-dle-SidebarSignatures-CommentButton";
    private static final String COMMENT_ICON = "/cydevia/ria/images/actions/comment_big.png";
    /**
     * Added to both buttons while insertion is not possible and removed again when it is.
     */
    private static final String COMMENT_BUTTON_DISABLED = "cydevia-Approvals-commentButton-disabled";

    /**
     * UI data key for the resolved-comments toggle. It is read at construction and on every
     * getUiProxy call, and written by onResolvedCommentsSwitched.
     */
    @NotNull
    private static final String UI_DATA_SHOW_RESOLVED_COMMENTS = "comments.sidebar.showResolvedComments";

    @NotNull
    private final DleCommentsModel model;

    @NotNull
    private final DleCommentsView view;
    @NotNull
    private final SharedButton all;
    @NotNull
    private final SharedButton signatures;

    /**
     * The view gets its resolved flag before it is handed to the model, so model commands that
     * reach the view see a configured one. The button click handlers fetch the DleModel only when
     * clicked, not here.
     */
    public DleCommentsController(@NotNull DleCommentsModel model, @NotNull UiContext context) {
        super();
        this.model = model;
        this.view = new DleCommentsView(model, context);
        this.view.setResolvedCommentsShown(areResolvedCommentsShown(context));
        this.model.setView(view);
        this.all = createAllCommentsButton(context);
        this.signatures = createSignaturesCommentsButton(context);
    }

    private SharedButton createAllCommentsButton(@NotNull UiContext context) {
        return context.create().button().tableBased().setIcon("/cydevia/ria/images/actions/add_comment_single.png").setStylePrimaryName("cydevia-dle-SidebarButton")
                .setLabel(context.localization().getString("richtext.sidebar.addComment"))
                .setTitle(context.localization().getString("richtext.sidebar.addCommentTooltip"))
                .ensureDebugId(NEW_COMMENT_DEBUG_ID)
                .addClickHandler(new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // The insertion runs inside an editor context obtained through withFocus,
                        // and it uses that context's current selection.
                        model.getDleModel().executeInContext().withFocus(new RunnableInContext<DleEventContext>() {

                            @Override
                            public void run(@NotNull DleEventContext context) {
                                context.getSelection().getFormatterFactory().insertComment(context).execute(false);
                            }

                        });
                    }

                });
    }

    /**
     * Same wiring as the general button, except the click inserts a signature comment.
     */
    private SharedButton createSignaturesCommentsButton(@NotNull UiContext context) {
        return context.create().button().plain().setStylePrimaryName(COMMENT_BUTTON_STYLE)
                .setIcon(COMMENT_ICON)
                .setLabel(context.localization().getString("signatures.sidebar.comments.button.label"))
                .ensureDebugId(NEW_COMMENT_DEBUG_ID)
                .addClickHandler(new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        model.getDleModel().executeInContext().withFocus(new RunnableInContext<DleEventContext>() {

                            @Override
                            public void run(@NotNull DleEventContext context) {
                                context.getSelection().getFormatterFactory().insertSignatureComment(context).execute(false);
                            }

                        });
                    }

                });
    }

    /**
     * Both buttons follow whether the plain insertComment formatter is enabled, even the
     * signatures button, whose click runs insertSignatureComment instead.
     */
    public void updateForChangedSelection(@NotNull DleEventContext eventContext) {
        boolean enabled = eventContext.getSelection().getFormatterFactory().insertComment(eventContext).isEnabled();
        setCommentButtonsEnabled(enabled);
    }

    /**
     * The disabled style class and the widget's enabled state are always changed together, on both
     * buttons.
     */
    private void setCommentButtonsEnabled(boolean enabled) {
        if (enabled) {
            all.removeStyleName(COMMENT_BUTTON_DISABLED);
            signatures.removeStyleName(COMMENT_BUTTON_DISABLED);
        } else {
            all.addStyleName(COMMENT_BUTTON_DISABLED);
            signatures.addStyleName(COMMENT_BUTTON_DISABLED);
        }
        all.setEnabled(enabled);
        signatures.setEnabled(enabled);
    }

    /**
     * Runs each time the panel is requested. The signature target and the resolved flag are
     * refreshed here because either may have changed since construction.
     */
    @NotNull
    public SharedWidget<?> getUiProxy(@Nullable SharedItemImplWithId signatureContext) {
        view.setSignatureTargetStatus(signatureContext);
        view.setResolvedCommentsShown(areResolvedCommentsShown(model.getDleModel().getUiContext()));
        view.show();
        return view.getPanel();
    }

    @NotNull
    public StrictList<SharedMenuItem> getHeaderMenuItems() {
        return view.getHeaderMenuItems();
    }

    @NotNull
    public SharedButton getAddButtonForAllComments() {
        return all;
    }

    @NotNull
    public SharedButton getAddButtonForSignaturesComments() {
        return signatures;
    }

    /**
     * Reads the stored toggle; the static form lets callers without a controller use it.
     */
    public static boolean areResolvedCommentsShown(@NotNull UiContext context) {
        return context.uiData().getBoolean(UI_DATA_SHOW_RESOLVED_COMMENTS);
    }

    /**
     * The stored value is whatever updateResolvedCommentMarksVisibility returns, which is the
     * view's resolvedCommentsShown. The view's flag therefore has to be switched before this call,
     * and the UI data then follows it.
     */
    public void onResolvedCommentsSwitched(@NotNull UiContext context) {
        context.uiData().setBoolean(UI_DATA_SHOW_RESOLVED_COMMENTS, updateResolvedCommentMarksVisibility(model.getDleModel(), view));
    }

    /**
     * When a view exists, its flag decides the result; otherwise (see
     * initializeResolvedCommentMarksVisibility) the flag stored in UI data decides it. The chosen
     * flag adds or removes the withResolvedComments class on the document body. The callback
     * always returns a non-null Boolean.
     */
    private static boolean updateResolvedCommentMarksVisibility(@NotNull DleModel dleModel, @Nullable DleCommentsView commentsView) {
        return ObjectUtils.notNull(dleModel.executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, Boolean>() {

            @Override
            public @Nullable Boolean run(@NotNull DleEventContext context) {
                HtmlElement body = context.getBody();
                boolean showResolvedComments;
                if (commentsView != null) {
                    showResolvedComments = commentsView.resolvedCommentsShown;
                } else {
                    showResolvedComments = areResolvedCommentsShown(context.getUiContext());
                }
                if (showResolvedComments) {
                    body.addClass("withResolvedComments");
                } else {
                    body.removeClass("withResolvedComments");
                }
                return Boolean.valueOf(showResolvedComments);
            }

        }));
    }

    /**
     * For callers that have no comments view: applies the flag stored in UI data to the body and
     * returns it.
     */
    public static boolean initializeResolvedCommentMarksVisibility(@NotNull DleModel dleModel) {
        return updateResolvedCommentMarksVisibility(dleModel, null);
    }

    /**
     * If a pending added comment, not yet removed, exists for the same workflow action, it is
     * highlighted, focused and scrolled into view instead of adding a second one. Otherwise a new
     * comment is inserted, unless the verdict id is "invited".
     */
    public void insertComment(@Nullable SharedSignatureData signatureData) {
        DleCommentModel comment = model.getAddedComment(signatureData);
        if (null == comment) {
            if (!isInvited(signatureData)) {
                model.getDleModel().executeInContext().withFocus(new RunnableInContext<DleEventContext>() {

                    @Override
                    public void run(@NotNull DleEventContext context) {
                        // A signature that has a verdict always gets a comment, whatever the
                        // selection. Without one, insertion needs a bare cursor and an enabled
                        // insertComment formatter. Example: null signatureData with a text range
                        // selected inserts nothing.
                        if ((signatureData != null && signatureData.getVerdict() != null) || (context.getSelection().isOnlyCursor() && context.getSelection().getFormatterFactory() //
                                .insertComment(context).isEnabled())) {
                            model.insertComment(signatureData);
                        }
                    }
                });
            }
        } else {
            model.highlightComment(comment, signatureData);
            comment.setFocus(true);
            view.scrollToTop();
        }
    }

    /**
     * Only the pending added comment for that workflow action is removed; comments already stored
     * are untouched.
     */
    public void removeAddedComment(@Nullable SharedSignatureData signatureData) {
        DleCommentModel comment = model.getAddedComment(signatureData);
        if (comment != null) {
            model.remove(comment);
        }
    }

    /**
     * True only when a pending added comment exists and it has text.
     */
    public boolean hasFilledAddedComment(@Nullable SharedSignatureData signatureData) {
        DleCommentModel comment = model.getAddedComment(signatureData);
        if (null != comment && comment.hasText()) {
            return true;
        }
        return false;
    }

    @Nullable
    public List<DleCommentModel> getUnresolvedVerdictComments(@Nullable SharedSignatureData signatureData, @Nullable String authorId) {
        return model.getUnresolvedVerdictComments(signatureData, authorId);
    }

    /**
     * A pending added comment takes precedence over the stored verdict comment of that author.
     */
    @Nullable
    public DleCommentModel getActualVerdictComment(@Nullable SharedSignatureData signatureData, @Nullable String authorId) {
        DleCommentModel addedComment = model.getAddedComment(signatureData);
        if (null != addedComment) {
            return addedComment;
        }
        return model.getActualVerdictComment(signatureData, authorId);
    }

    /**
     * False when the data or its verdict is null; otherwise true only for the verdict id
     * "invited".
     */
    private boolean isInvited(@Nullable SharedSignatureData signatureData) {
        if (null == signatureData) {
            return false;
        }
        SharedItemImplWithId verdict = signatureData.getVerdict();
        if (null == verdict) {
            return false;
        }
        return "invited".equals(verdict.getId());
    }

    public void handleClickOnCommentMarker(@NotNull String elementId) {
        view.handleClickOnCommentMarker(elementId);
    }

    @NotNull
    public DleSubSaveRequest createSaveRequest() {
        return new DleCommentsSaveRequest(model);
    }

    /**
     * True only when the target status is given, the id matches a root comment, that comment has
     * signature data, and its target status id equals the given one. getCommentById searches root
     * comments only, so a reply's id yields false.
     */
    public boolean isSignatureCommentForContext(@NotNull String id, @Nullable SharedItemImplWithId targetWorkflowStatus) {
        DleCommentModel comment = model.getCommentById(id);
        SharedSignatureData data = null;
        return (targetWorkflowStatus != null && comment != null && (data = comment.getSignatureData()) != null && data.getTargetStatus().getId().equals(targetWorkflowStatus.getId()));
    }
}
