/*
 * Sidebar that lists the document's attachments and those of its work items. It leaves list state,
 * view and save data to an AttachmentDelegate. The constructor builds the delegate from the
 * document's attachments and, unless the document is lazily loaded, its items. update merges in
 * the delegate of a newer sidebar model, and createSaveRequest turns the delegate's pending lists
 * into a DleAttachmentsSaveRequest. show builds the widgets once and then refreshes the view,
 * waiting for initialization to end if the model is still initializing.
 */
package com.cydevia.alm.shared.dle.sidebar.attachments;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleInitializationListener;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSidebar;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;
import com.cydevia.alm.shared.rt.attachments.AttachmentDelegate;
import com.cydevia.alm.shared.rt.attachments.ModelObjectAttachments;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleAttachmentsSidebar extends AbstractDleSidebar {
    public static final String ID = "attachments";
    private AttachmentDelegate delegate;

    public DleAttachmentsSidebar(@NotNull DleSidebarModel sidebarModel, @NotNull InternalDocument document, @NotNull UiContext uiContext) {
        super(sidebarModel);
        // With document lazy loading, the item list given to ModelObjectAttachments is empty, so
        // no work item attachments are known at construction. The raw Iterable cast lets both
        // branches of the conditional share one argument type.
        boolean isLazyLoad = sidebarModel.getDleModel().getLazyLoadParams().isDocumentLazyLoad();
        this.delegate = new AttachmentDelegate(document.getAttachments(), new ModelObjectAttachments<>((Iterable) (isLazyLoad ? ImmutableStrictList.EMPTY : document.items())));
    }

    private DleAttachmentsSidebar() {
    }

    @Override
    public void update(@NotNull DleSidebarModel upToDateModel) {
        // The newer model's delegate is merged into this sidebar's own delegate, with the upload
        // permission taken from the newer model. This delegate instance is kept, so the proxy
        // created in show still refers to it.
        AttachmentDelegate newDelegate = upToDateModel.getAttachmentsSidebar().delegate;
        delegate.update(DleAttachmentsSidebarProxy.canUploadAttachments(upToDateModel.getDleModel()), newDelegate);
    }

    @Override
    public void updateForChangedSelection(@NotNull DleEventContext eventContext) {
        // The flag follows whether the insert-image formatter is enabled for the current
        // selection. The proxy reports it through canInsertImageIntoSelection.
        this.delegate.setCanInsertImageIntoSelection(eventContext.getSelection().getFormatterFactory().insertImage(eventContext).isEnabled());
    }

    @NotNull
    @Override
    public DleAttachmentsSaveRequest createSaveRequest() {
        // Both lists come from the delegate at call time, so edits made afterwards are not part of
        // this request.
        return new DleAttachmentsSaveRequest(delegate.getAttachmentsForSave(), delegate.getWIAttachmentsForSave());
    }

    public boolean isPageEditable() {
        return this.sidebarModel.getDleModel().getPermissions().isPageEditable();
    }

    @Override
    public void show() {
        // The widget is built only while container is null. Its content is placed into rpcPanel
        // after createMainWidgets has run.
        if (container == null) {
            SharedWidget<?> widget = delegate.getWidget(this.context, this.sidebarModel.getDleModel(), new DleAttachmentsSidebarProxy(this, delegate));
            createMainWidgets();
            rpcPanel.setContent(widget);
        }
        refreshAfterInitializationFinished();
        showSidebar();
    }

    @NotNull
    public AttachmentDelegate getDelegate() {
        return this.delegate;
    }

    @Nullable
    @Override
    protected StrictList<SharedMenuItem> getHeaderMenuItems() {
        return this.delegate.getView().getHeaderMenuItems();
    }

    private void refreshAfterInitializationFinished() {
        // While the model is initializing, the refresh waits for an initialization listener. Each
        // show during that time adds one more listener.
        if (sidebarModel.getDleModel().isInitializing()) {
            sidebarModel.getDleModel().addInitializationListener(new DleInitializationListener() {
                @Override
                public void onInitialize() {
                    delegate.getView().refresh();
                }
            });
        } else {
            delegate.getView().refresh();
        }
    }

    @Override
    protected void fillContent() {
        // The toolbar content comes entirely from the delegate's view.
        delegate.getView().fillToolbar(this.toolbar);
    }

    @NotNull
    @Override
    public String getId() {
        return ID;
    }

    @NotNull
    @Override
    protected String getSidebarIcon() {
        return "/cydevia/ria/images/sidebars/attachmentsBigIcon.png";
    }

    @NotNull
    @Override
    protected String getMenuIcon() {
        return "/cydevia/ria/images/control/attachmentsScroll.png";
    }

    @NotNull
    @Override
    protected String getMenuLabel(@NotNull UiContext context) {
        return context.localization().getString("richtext.sidebar.attachments");
    }
}
