/*
 * Provides the context action that opens a full-screen preview of the attachment a rich-text node
 * refers to through its src URL. The attachment is looked up by that URL. With an editor, the
 * editor's primary attachments manager is searched first and then its document attachments
 * manager. Without an editor, the model's attachments are searched first and then the attachments
 * of the work item holding the selection. If a work item is known but no attachment matches, a
 * preview is built from the URL and that work item. If nothing is found at all, a message dialog
 * is shown.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.rt.attachments.FullScreenAttachmentPreview;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.tracker.web.internal.shared.AttachmentsManager;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewAction extends AbstractElementAction {
	@NotNull
	UiContext uiContext;
	@NotNull
	private HtmlNodeReference nodeReference;
	@NotNull
	private CommonEventContextBase eventContext;
	@Nullable
	private CommonModel model;
	@Nullable
	private RichTextEditor editor;

	@Nullable
	private CommonSelectionWithParts selection;
	
	public ViewAction(@NotNull UiContext context, @NotNull HtmlNodeReference nodeReference,
			@NotNull CommonEventContextBase eventContext, @Nullable CommonModel model, @Nullable RichTextEditor editor,
			@Nullable CommonSelectionWithParts selection)
	{
		this.uiContext = context;
		this.model = model;
		this.editor = editor;
		this.nodeReference = nodeReference;
		this.eventContext = eventContext;
		this.selection = selection;
	}

	@Override
	@NotNull
	public String getLabel() {
		return uiContext.localization().getString("richtext.objectActions.preview"); //$NON-NLS-1$
	}

	@Override
	public void execute(@NotNull ElementActionsProvider.ElementActionContext context) {
		HtmlNode targetNode = nodeReference.get(eventContext);
		JSAttachment attachment = null;
		if (targetNode != null) {
			// A missing src is turned into a string by StringUtils.getNotNull before the lookup by
			// URL.
			String url = StringUtils.getNotNull(targetNode.getAttribute().src());

			if (editor != null) {
				AttachmentsManager primaryAttachmentsManager = editor.getPrimaryAttachmentsManager();
				// When the editor has no primary manager, the document manager is not consulted
				// either, and the message dialog is shown.
				if (primaryAttachmentsManager != null) {
					attachment = primaryAttachmentsManager.getAttachments().getAttachmentByUrl(url);

					AttachmentsManager documentAttachmentManager = ObjectUtils.notNull(editor).getDocumentAttachmentManager();
					if (attachment == null && documentAttachmentManager != null) {
						attachment = documentAttachmentManager.getAttachments().getAttachmentByUrl(url);
					}
				}
			} else if (model != null) {
				attachment = model.getAttachmentDelegate().getAttachments().getAttachmentByUrl(url);
				WorkItemReference wiReference = null;
				// A work item reference is only available when the selection lies inside a work
				// item part.
				if (selection instanceof SelectionInsideWorkItemPart) {
					wiReference = ((SelectionInsideWorkItemPart) selection).getPart().getIdHandler().getWorkItemReference();
				}
				if(attachment == null && wiReference != null) {
					attachment = ObjectUtils.notNull(model).getAttachmentDelegate().getWIAttachments(wiReference).getAttachmentByUrl(url);
				}
				if(attachment == null && wiReference != null) {
					// Previews the URL through a data provider tied to the work item, and returns
					// so that the message dialog below is not shown.
					new FullScreenAttachmentPreview(uiContext, new JsAttachmentDataProviderImpl(uiContext, url, wiReference)).show(ObjectUtils.notNull(model).getUiProxy(uiContext));
					return;
				}
			}

			if (attachment != null) {
				// The preview is shown on the model's UI proxy when a model exists, and otherwise
				// in the editor's area.
				new FullScreenAttachmentPreview(uiContext, attachment).show(model != null ? model.getUiProxy(uiContext) : ObjectUtils.notNull(editor).getArea());
			} else {
				// The dialog only informs; its confirm action does nothing. It is shown on the
				// editor's UI proxy, or with null when there is no editor.
				uiContext.create().composite().confirmationDialog(uiContext.localization().getString("richtext.objectActions.dialog.message"), new Runnable() { //$NON-NLS-1$

							@Override
							public void run() {
								// nothing to do
							}
						}).setWidth(450).title(uiContext.localization().getString("richtext.objectActions.dialog.title")) //$NON-NLS-1$
						.show(editor != null ? ObjectUtils.notNull(editor).getUiProxy(uiContext) : null);
			}

		}
	}
}
