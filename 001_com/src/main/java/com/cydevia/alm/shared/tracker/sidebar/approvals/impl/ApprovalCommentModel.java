/*
 * Holds one approval comment as a node in a reply tree, together with its rendered widget.
 * getUiProxy builds a one-column grid whose row 0 holds the comment's own view and whose rows 1
 * and up hold the child comments' grids, built recursively. Resolution state, the comments model
 * and the root lookup live on the root comment, and child nodes reach them through the parent
 * links. The view, grid and UI context are transient, so they exist only after getUiProxy has run,
 * and methods that use them depend on that call.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEvent;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEventHandler;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApprovalCommentModel implements HasUiProxy, Serializable, IsSerializable {

	private static final String GRID_STYLE = "cydevia-Approvals-SidebarComments-Grid";

	/**
	 * Stands in for a missing timestamp so date comparisons never meet null.
	 */
	private static final Date DEFAULT_DATE = new Date(0L);

	private List<ApprovalCommentModel> childComments = new ArrayList<ApprovalCommentModel>();

	private ApprovalCommentModel parent = null;

	private ApprovalCommentData data;

	private ApprovalCommentsModel commentsModel;

	private transient ApprovalsCommentView view;

	private transient SharedGrid grid;

	private String id;

	private String uri;

	private String parentUri;

	/**
	 * Index of the grid row holding the last child widget. Row 0 is the comment's own view, so
	 * with three children it ends at 3.
	 */
	private int lastChildPosition;

	private transient UiContext context;

	private String commentHtml;
	
	private boolean isNew = false;

	private boolean resolved;
	
	/**
	 * Resolution state as loaded, kept apart from resolved so later changes can be compared
	 * against it.
	 */
	private boolean originalResolution;
	
	private boolean canResolveComment;

	public ApprovalCommentModel() {
	}

	@Override
	@NotNull
	public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Saved here because rendering, the current user fallback and adding children later all
        // use this context.
        this.context = context;
		if (this.grid == null) {
            this.grid = context.create().composite().grid().resize(1, 1).setStylePrimaryName(GRID_STYLE);
        }
        if (view == null) {
            view = new ApprovalsCommentView(this, context);
        }
		this.grid.getCell(0, 0).setWidget(view.getPanel());
		this.grid.addCellMouseOverHandler(new SharedGridCellEventHandler() {
			@Override
			public void handle(@NotNull SharedGridCellEvent event) {
				// Only row 0 is this comment's own view. Events on child rows are left to the
				// child grids nested there.
				if (event.getCell().getRowIndex() == 0) {
					ApprovalCommentModel.this.view.handleMouseOver();
				}
			}
		});
		this.grid.addCellMouseOutHandler(new SharedGridCellEventHandler() {
			@Override
			public void handle(@NotNull SharedGridCellEvent event) {
				if (event.getCell().getRowIndex() == 0) {
					ApprovalCommentModel.this.view.handleMouseOut();
				}
			}
		});
		this.grid.addCellClickHandler(new SharedGridCellEventHandler() {
			@Override
			public void handle(@NotNull SharedGridCellEvent event) {
				if (event.getCell().getRowIndex() == 0) {
					ApprovalCommentModel.this.view.handleClick(event);
				}
			}
		});
		// Rebuilds the child rows from the current child list each time the widget is requested.
		generateChildrenGrid(context);
		return grid;
	}

	/**
	 * Sizes the grid to one row per child plus the comment row, then fills rows 1 to n in list
	 * order. With two children, the grid becomes 3x1 and lastChildPosition ends at 2.
	 */
	private void generateChildrenGrid(@NotNull UiContext context) {
		ensureGridSize();
		lastChildPosition = 0;
		for (ApprovalCommentModel child : this.childComments) {
			lastChildPosition++;
			grid.getCell(this.lastChildPosition, 0).setWidget(child.getUiProxy(context));
		}
	}

	private void ensureGridSize() {
	    this.grid.resize(this.childComments.size() + 1, 1);
	}
	
	/**
	 * Runs after the child is appended to the list, so the resize already counts it and the new
	 * widget lands in the new last row.
	 */
	private void addChildToGrid(ApprovalCommentModel model) {
		ensureGridSize();
		lastChildPosition++;
		grid.getCell(this.lastChildPosition, 0).setWidget(model.getUiProxy(context));
	}
	
	/**
	 * The list index plus 1 is the child's grid row. This must run before the child leaves the
	 * list, because indexOf would return -1 afterwards.
	 */
	private void removeChildFromGrid(ApprovalCommentModel model) {
	    int index = this.childComments.indexOf(model);
	    grid.removeRow(index + 1);
	    lastChildPosition--;
	}

	@NotNull
	ApprovalCommentModel getRootComment() {
		// A comment that names a parent URI but has no parent object cannot tell which comment is
		// its root, so it fails instead of treating itself as root.
		if (parentUri != null && parent == null) {
			throw new IllegalStateException("Parent comment must be loaded first.");
		}
		if (parent != null) {
			return parent.getRootComment();
		}
		return this;
	}

	public boolean isRootComment() {
		// A comment with a parent URI is not a root even if its parent object is not linked yet.
		if (parent == null && parentUri == null) {
			return true;
		} else {
			return false;
		}
	}

	public void addChild(@NotNull ApprovalCommentModel comment) {
		childComments.add(comment);
		if (grid != null) {
			addChildToGrid(comment);
		}
	}

	public void removeChild(ApprovalCommentModel model) {
	    if (grid != null) {
	        removeChildFromGrid(model);
	    }
		childComments.remove(model);
	}

	/**
	 * Changes only the child list. The grid is left unchanged until it is next rebuilt by
	 * getUiProxy.
	 */
	void insertChild(int index, @NotNull ApprovalCommentModel child) {
		childComments.add(index, child);
	}

	@NotNull
	public String getId() {
		return id;
	}

	@Nullable
	public ApprovalCommentModel getParentComment() {
		return parent;
	}

	/**
	 * Counts parent links up to the root. A root is 0 and a reply to a root is 1.
	 */
	public int getLevel() {
		int level = 0;
		if (parent != null) {
			level++;
			level += parent.getLevel();
		}
		return level;
	}

	@NotNull
	public ApprovalCommentData getData() {
		if (data == null) {
			data = new ApprovalCommentData();
		}
		return data;
	}

	public ApprovalsCommentView getView() {
		return view;
	}

	public void select() {
		if (view != null) {
			view.select();
		}
	}

	@Override
	public int hashCode() {
		// Comments with no id all hash to 0, which stays consistent with equals.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof ApprovalCommentModel) {
			ApprovalCommentModel other = (ApprovalCommentModel) obj;
			// Without an id, a comment equals only itself.
			if (id == null) {
				return false;
			} else if (id.equals(other.getId())) {
				return true;
			}
		}
		return false;
	}

	@NotNull
	Date getNewestChildDate() {
		// Reads through getData, which creates the data if it was never created.
		Date result = getData().getTimestamp();
		if (result == null) {
			result = DEFAULT_DATE;
		}
		// Recursively takes the latest date in the subtree. A root stamped at 10 ms with one child
		// at 30 ms returns 30 ms.
		if (childComments != null) {
			for (ApprovalCommentModel child : childComments) {
				Date latestChildDate = child.getNewestChildDate();
				if (result.compareTo(latestChildDate) < 0) {
					result = latestChildDate;
				}
			}
		}
		return result;
	}

	/**
	 * Follows the last child at each level down to a comment that has no replies.
	 */
	public ApprovalCommentModel getLastDeepChild() {
		if (childComments == null || childComments.isEmpty()) {
			return this;
		} else {
			return childComments.get(childComments.size() - 1).getLastDeepChild();
		}
	}

	public ApprovalCommentModel createChildComment() {
		// A direct child that is still unsaved blocks a second pending reply, and the null return
		// tells the caller nothing was created.
		for (ApprovalCommentModel model : childComments) {
			if (model.isNew()) {
				return null;
			}
		}
		ApprovalCommentModel result = new ApprovalCommentModel();
		result.setNew(true);
		result.setParent(this);
		// The parent URI is set so the new reply counts as a non-root comment and resolves its
		// root through the parent link.
		result.setParentUri(uri);
		addChild(result);
		return result;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public String getCommentText() {
		// Text saved into the data, for example by updateComments, takes precedence over the live
		// text area.
		if (data != null && data.getNewCommentText() != null) {
			return data.getNewCommentText();
		}
		if (view != null) {
			return view.getTextAreaValue();
		}
		return null;
	}

	@NotNull
	public String getRenderedCommentHtml() {
		// Rendered once and cached. A comment with no data or no original HTML yields an empty
		// string and nothing is cached.
		if (commentHtml != null) {
			return commentHtml;
		}
		if (data == null || data.getOriginalCommentHtml() == null) {
			return "";
		}
		commentHtml = renderHtml(this.data, context);
		return commentHtml;
	}

	public String getCommentUser() {
		if (data != null && data.getUserName() != null) {
			return data.getUserName();
		}
		// Unsaved comments have no stored author, so the name of the current user from the context
		// is shown.
		return context.currentUserName();
	}

	public Date getCommentTimestamp() {
		return data.getTimestamp();
	}

    /**
     * Appends the comment HTML, a line break and a footer span whose text is a localized string
     * built from the formatted timestamp and the author.
     */
    private String renderHtml(@NotNull ApprovalCommentData data, @NotNull UiContext context) {
        HtmlBuilder builder = context.createHtmlBuilderFor().gwt();
        HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
        fragmentBuilder.html(data.getOriginalCommentHtml());
        fragmentBuilder.tag().br();
        HtmlTagBuilder span = fragmentBuilder.tag().span();
        span.attributes().className("cydevia-dle-SidebarComment-Footer");
        String formatedDate = context.localization().formatDateAndTime(getCommentTimestamp());
        span.append().text(context.localization().getString("richtext.sidebar.comments.byNew", new String[] { formatedDate, getCommentUser() }));
        fragmentBuilder.finished();
        return builder.toString();
    }

	public String getUri() {
		return uri;
	}

	public ApprovalCommentModel setParent(ApprovalCommentModel parent) {
		this.parent = parent;
		return this;
	}

	public ApprovalCommentModel setId(String id) {
		this.id = id;
		return this;
	}

	public ApprovalCommentModel setUri(String uri) {
		this.uri = uri;
		return this;
	}

	public ApprovalCommentModel setParentUri(String parentUri) {
		this.parentUri = parentUri;
		return this;
	}

	public String getParentUri() {
		return parentUri;
	}

	/**
	 * Only the root stores the comments model. Every other comment reaches it through its root.
	 */
	public ApprovalCommentsModel getCommentsModel() {
		if (isRootComment()) {
			return commentsModel;
		} else {
			return getRootComment().getCommentsModel();
		}
	}

	public ApprovalCommentModel setCommentsModel(@NotNull ApprovalCommentsModel commentsModel) {
		this.commentsModel = commentsModel;
		return this;
	}

	public ApprovalCommentModel setCommentText(String text) {
		getData().setNewCommentText(text);
		return this;
	}

	public void setTextAreaValue(String text) {
		if (view == null) {
			return;
		}
		view.setTextAreaValue(text);
	}

	public boolean isEmpty() {
		// A comment without a view, or whose text area holds only whitespace, counts as empty.
		if (view == null || JSSharedUtil.isEmptyStringTrimmed(view.getTextAreaValue())) {
			return true;
		}
		return false;
	}

	/**
	 * Walks the subtree depth-first, adding unsaved comments whose emptiness matches the flag.
	 * With true it collects blank drafts, with false it collects drafts that have text.
	 */
	public void collectNewComments(@NotNull Collection<ApprovalCommentModel> newEmptyComments, boolean empty) {
		for (ApprovalCommentModel model : this.childComments) {
			if (model.isNew() && model.isEmpty() == empty) {
				newEmptyComments.add(model);
			}
			model.collectNewComments(newEmptyComments, empty);
		}
	}

	public List<ApprovalCommentModel> getChildComments() {
		return childComments;
	}

	public ApprovalCommentModel setResolved(boolean resolved) {
		this.resolved = resolved;
		return this;
	}

	/**
	 * Resolution is kept on the root, so any reply reports its root's state.
	 */
	public boolean isResolved() {
		if (isRootComment()) {
			return resolved;
		} else {
			return getRootComment().isResolved();
		}
	}

	public ApprovalCommentModel doResolve() {
		// Only a root records the change in the details, fires the decoration and change events
		// and updates the modified state. The view cleanup below runs for any comment.
		if (this.isRootComment()) {
			this.resolved = true;
			ApprovalCommentsModel commentsModel = getCommentsModel();
			String wiUri = commentsModel.getWiUri();
			ApprovalsModel approvalsModel = commentsModel.getApprovalsModel();
			approvalsModel.getDetails().addResolutionChangedComment(wiUri, this);
			approvalsModel.fireDecorationChanged(Collections.singleton(wiUri));
			approvalsModel.getDetails().checkModified(wiUri);
			approvalsModel.fireChanged();
		}
		triggerResolveCleanup(true);
		return this;
	}

	public ApprovalCommentModel doReopen() {
		if (this.isRootComment()) {
			this.resolved = false;
			ApprovalCommentsModel commentsModel = getCommentsModel();
			String wiUri = commentsModel.getWiUri();
			ApprovalsModel approvalsModel = commentsModel.getApprovalsModel();
			approvalsModel.getDetails().addResolutionChangedComment(wiUri, this);
			approvalsModel.fireDecorationChanged(Collections.singleton(wiUri));
			approvalsModel.getDetails().checkModified(wiUri);
			approvalsModel.fireChanged();
		}
		triggerResolveCleanup(false);
		return this;
	}

	/**
	 * Updates this comment's view and then each descendant's view, so every comment in the subtree
	 * must already have had its view built.
	 */
	public void triggerResolveCleanup(boolean resolve) {
		if (resolve) {
			view.resolve();
		} else {
			view.reopen();
		}
		for (ApprovalCommentModel child : childComments) {
			child.triggerResolveCleanup(resolve);
		}
	}

	public boolean getOriginalResolution() {
		return originalResolution;
	}

	/**
	 * Sets the current state as well, so a freshly loaded comment starts unchanged.
	 */
	public void setOriginalResolution(boolean originalResolution) {
		this.originalResolution = originalResolution;
		this.resolved = originalResolution;
	}

	public boolean canResolveComment() {
		return canResolveComment;
	}

	public void setCanResolveComment(boolean canResolveComment) {
		this.canResolveComment = canResolveComment;
	}

}
