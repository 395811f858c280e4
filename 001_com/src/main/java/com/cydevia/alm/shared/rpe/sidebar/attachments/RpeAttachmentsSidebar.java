/*
 * Rich page editor sidebar that lists a page's attachments, backed by one AttachmentDelegate that
 * holds the list, builds the widget and supplies the list to save. The constructor seeds the
 * delegate from the model object. update merges a fresher sidebar's delegate into this one and
 * rebuilds the view only when the delegate reports a change. createSaveRequest wraps the
 * delegate's save list in an RpeAttachmentsSaveRequest. show builds the widgets on its first call
 * and then refreshes the view, waiting for the editor model to finish initializing if it has not
 * yet.
 */
package com.cydevia.alm.shared.rpe.sidebar.attachments;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.rp.internal.InternalRichPage;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.dle.DleInitializationListener;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.sidebar.AbstractRpeSidebar;
import com.cydevia.alm.shared.rpe.sidebar.RpeSidebarModel;
import com.cydevia.alm.shared.rt.attachments.AttachmentDelegate;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeAttachmentsSidebar extends AbstractRpeSidebar {
	public static final String ID = "attachments";
	private AttachmentDelegate delegate;

	@SuppressWarnings("unused")
	private RpeAttachmentsSidebar() {
	}

	// CONSTRUCTING AND INITIALIZING STUFF

	public RpeAttachmentsSidebar(@NotNull RpeSidebarModel sidebarModel, @NotNull ModelObject object) {
		super(sidebarModel);
		// For objects that are not an InternalRichPage the delegate starts from this empty list.
		List<JSAttachment> attachments = new ArrayList<JSAttachment>();
		if (object instanceof InternalRichPage) {
			attachments = ((InternalRichPage) object).getAttachments();
		}
		delegate = new AttachmentDelegate(attachments, null);
	}

	@Override
	@NotNull
	public String getId() {
		return ID;
	}

	// UPDATING STUFF

	public void update(@NotNull RpeSidebarModel upToDateModel) {
		// Only the delegate of the up-to-date sidebar is used; this instance keeps its own
		// delegate and panel, and they take in the new state.
		RpeAttachmentsSidebar newSidebar = upToDateModel.getAttachmentsSidebar();
		AttachmentDelegate newDelegate = newSidebar.delegate;
		// Upload permission is recomputed from the fresh model, so losing upload rights or page
		// editability shows up on the next update.
		boolean canUploadAttachments = RpeAttachmentsSidebarProxy.canUploadAttachments(upToDateModel.getRpeModel());
		boolean uiShouldBeUpdated = delegate.update(canUploadAttachments, newDelegate);
		// Before the first show the panel does not exist yet, so only the delegate's state is
		// updated.
		if (rpcPanel != null && uiShouldBeUpdated) {
			rpcPanel.setContent(createView(context, canUploadAttachments));
		}
	}

	// PERSISTING STUFF

	@NotNull
	public RpeAttachmentsSaveRequest createSaveRequest() {
		return new RpeAttachmentsSaveRequest(delegate.getAttachmentsForSave());
	}

	public boolean isPageEditable() {
		return sidebarModel.getRpeModel().isPageEditable();
	}

	// CREATING VIEW STUFF

	@Override
	public void show(@NotNull UiContext context) {
		// A null container means the main widgets have not been built; later calls reuse them and
		// go straight to the refresh.
		if (container == null) {
			this.context = context;
			// The view is built first and placed into rpcPanel once createMainWidgets has run.
			SharedWidget<?> widget = createView(context, RpeAttachmentsSidebarProxy.canUploadAttachments(getRpeModel()));
			createMainWidgets();
			rpcPanel.setContent(widget);
		}

		refreshAfterInitializationFinished();
		showSidebar();
	}

	@NotNull
	private SharedWidget<?> createView(@NotNull UiContext context, boolean canUpload) {
		return delegate.getWidget(context, sidebarModel.getRpeModel(), new RpeAttachmentsSidebarProxy(this, delegate, canUpload));
	}

	@NotNull
	public AttachmentDelegate getDelegate() {
		return delegate;
	}

	@Override
	@Nullable
	protected StrictList<SharedMenuItem> getHeaderMenuItems() {
		return delegate.getView().getHeaderMenuItems();
	}

	private void refreshAfterInitializationFinished() {
		// While the editor model is still initializing, the refresh is deferred to its
		// initialization listener; otherwise it runs at once.
		if (this.sidebarModel.getRpeModel().isInitializing()) {
			sidebarModel.getRpeModel().addInitializationListener(new DleInitializationListener() {
				@Override
				public void onInitialize() {
					delegate.getView().refresh();
				}
			});
		} else {
			delegate.getView().refresh();
		}
	}

	// HOOKS

	@Override
	@NotNull
	protected String getSidebarIcon() {
		return "/cydevia/ria/images/sidebars/attachmentsBigIcon.png";
	}

	@Override
	@NotNull
	protected String getMenuIcon() {
		return "/cydevia/ria/images/control/attachmentsScroll.png";
	}

	@Override
	@NotNull
	protected String getMenuLabel(@NotNull UiContext context) {
		return context.localization().getString("richtext.sidebar.attachments");

	}

	@Override
	protected boolean isToolbarRequired() {
		return true;
	}

	@Override
	protected void fillContent() {
		delegate.getView().fillToolbar(toolbar);
	}

	@Override
	public void updateForChangedSelection(@NotNull RpeEventContext eventContext) {
		// Inserting an image from the sidebar is allowed only while the insert-image formatter for
		// the new selection is enabled, rechecked on every selection change.
		delegate.setCanInsertImageIntoSelection(eventContext.getSelection().getFormatterFactory().insertImage(eventContext).isEnabled());
	}
}
