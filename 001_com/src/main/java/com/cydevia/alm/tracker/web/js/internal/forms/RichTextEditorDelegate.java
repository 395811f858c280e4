package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.rt.attachments.SingleModelObjectAttachments;
import com.cydevia.alm.shared.rte.RichTextEditorBridge;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.tracker.web.internal.shared.AttachmentsManager;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSHyperlink;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditorModel;
import com.cydevia.reina.web.shared.DynURL;
import com.cydevia.reina.web.shared.IJSListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Encapsulates support for JSRichTextEditor and RichTextEditorBridge.
 * </p>
 */
public class RichTextEditorDelegate {
	
	/**
	 * Defines support needed for data access, field model access
	 * and an editor facility to create new editor instances and get access to existing editors
	 * (based on the field id).
	 *
	 */
	public interface RichTextDataProvider {
		
		/**
		 * @return the work item used as the client side data
		 */
		public JSWorkItem getData();
		
		/**
		 * access to the field model used by editor {@link #createEditor(String)}
		 *  
		 * @param fieldName system id of the field
		 * @return the model representing the field's client side data and operations to update the value
		 */
		public JSEditorModel getFieldModel(String fieldName);
		
		/**
		 * @param fieldName system id of the field
		 * @return a new editor based on the JSEditorEnum for the given field id
		 */
		public IJSEditor createEditor(String fieldName);
		
		/**
		 * access to an existing editor instance based on the field's system id
		 * 
		 * @param fieldName field's system id
		 * @return the editor or null if the editor for that field does not exist
		 */
		public IJSEditor getEditor(String fieldName);		
	}
	
	/**
	 * True for either editor class; setUp only checks for the bridge type.
	 */
	public static boolean isRichTextEditor(@NotNull final IJSEditor editor) {
		return editor instanceof JSRichTextEditor || editor instanceof RichTextEditorBridge;
	}
	
	private RichTextDataProvider provider;
	
	public RichTextEditorDelegate(RichTextDataProvider provider) {
		this.provider = provider;
	}
	
	/**
	 * Iterate over the data's field names and determine which field have a RichText editor JSEditorEnum.
	 * For each one found, create the new editor instance {@link #setUpNewRichTextEditor(String)}.
	 */
	public void setUp() {
		JSWorkItem data = provider.getData();
		for (String fieldName : data.getFieldIds()) {
			IJSEditor editor = provider.getEditor(fieldName);
			// A field qualifies if its current editor is already a bridge or its declared editor
			// enum is the bridge, so both existing and not-yet-created editors are covered.
			if ((editor instanceof RichTextEditorBridge) || (JSEditorEnum.RichTextEditorBridge == data.getEditorEnum(fieldName))) {
				// This always creates a new editor through the provider, even when one already
				// exists.
				setUpNewRichTextEditor(fieldName);
			}
		}
	}

	/**
	 * Create a new editor instance based on the JSEditorEnum for the given field id. Create and bind
	 * editor managers to support attachments and workitem links.
	 * 
	 * @param fieldName system id of the field
	 */
	public void setUpNewRichTextEditor(@NotNull final String fieldName) {
		JSWorkItem data = provider.getData();
		IJSEditor editor = provider.createEditor(fieldName);
		// Editors of other types are created but get no managers.
		if (data != null && (editor instanceof RichTextEditorBridge)) {
			RichTextEditorBridge richTextEditor = (RichTextEditorBridge) editor;
			// In a bulk edit across projects no single item reference applies, so none is set.
			if (!data.isBulkEditFromDifferentProjects()) {
				richTextEditor.setCurrentReference(data.getReference());
			}
			if (data.liveDocURL != null) {
				richTextEditor.setLivedocType(data.liveDocType);
			}
			//excel documents get no attachment managers
			if (data.liveDocURL == null || !"excel".equals(data.liveDocType)) {
				// Maps each owner reference to its manager, so work item and document attachments
				// are resolved separately; the work item manager stays primary.
				final Map<ModelObjectReference, AttachmentsManager> map = new HashMap<ModelObjectReference, AttachmentsManager>();
				final AttachmentsManager workItemAttachmentsManager = createWiAttachmentManager();
				map.put(data.getReference(), workItemAttachmentsManager);
				SingleModelObjectAttachments<DocumentReference> moduleAttachments = data.moduleAttachemnts;
				if (moduleAttachments != null) {
					// Document attachments are editable only if the module may be modified.
					final AttachmentsManager moduleAttachmentsManger = createDocumentAttachmentManager(moduleAttachments, data.canModifyModule);
					map.put(moduleAttachments.getReference(), moduleAttachmentsManger);
					richTextEditor.setDocumentAttachmentManager(moduleAttachmentsManger);
				}
				richTextEditor.setAttachmentManagers(map);
				richTextEditor.setPrimaryAttachmentManager(workItemAttachmentsManager);
			}
			richTextEditor.setLinksManager(createLinksManager());
		}
	}

	private static AttachmentsManager createDocumentAttachmentManager(final SingleModelObjectAttachments<DocumentReference> attachments, final boolean canModifyModule) {
		return new AttachmentsManager() {
			@Override
			public String addAttachment(final String fileName, final String title, final String tempFileName) {
				JSAttachment attachment = JSAttachment.createWithPrefix(fileName, title, tempFileName, PrototypeEnum.Document);
				// Keyed by file name here, but by attachment id in updateAttachment.
				attachments.put(fileName, attachment);
				return attachment.getAttachmentUrl();
			}
			@Override
			public String updateAttachment(final String attachmentUrl, final String fileName, final String title, final String tempFileName) {
				
				JSAttachment attachment = JSAttachment.createWithPrefixFromUrl(attachmentUrl, fileName, title, tempFileName, PrototypeEnum.Document);
				attachments.put(attachment.getId(), attachment);
				return attachment.getAttachmentUrl();
			}

			@Override
			public Attachments getAttachments() {
				return new Attachments(attachments.attachments());
			}

			@Override
			public boolean canModifyAttachments() {
				return canModifyModule;
			} 
		};
	}

	private JSRichTextEditor.LinksManager createLinksManager() {
		return new JSRichTextEditor.LinksManager() {

			@Override
			public List<JSLinkedWorkItem> getLinkedWorkItems() {
				return getValuesForLinkManager("linkedWorkItems");
			}

			@Override
			public List<JSHyperlink> getHyperlinks() {
				return getValuesForLinkManager("hyperlinks");
			}

			@Override
			public List<JSRevision> getRevisions() {
				return getValuesForLinkManager("linkedRevisions");
			}
		};
	}

	/**
	 * Returns the field's list filtered to entries that are complete enough to show; a null field
	 * value gives an empty list. The entries are not copied.
	 */
	private List getValuesForLinkManager(String fieldName) {
		JSEditorModel fieldModel = provider.getFieldModel(fieldName);
		Object newData = fieldModel.getData();
		List result = new ArrayList();
		if (newData != null) {
			List nData = (List) newData;
			for (Object object : nData) {
				if (object instanceof JSLinkedWorkItem) {
					JSLinkedWorkItem linkedWI = (JSLinkedWorkItem) object;
					// External links have no local work item, so they are kept without further
					// checks.
					if (linkedWI.isExternalLink) {
						result.add(linkedWI);
					} else if (linkedWI.workitem != null){
						// A newly added link counts only once an id has been entered; links that
						// existed before are kept as they are.
						if (linkedWI.isAdded() && linkedWI.enteredWIID!=null) {
							result.add(linkedWI);
						} else if (!linkedWI.isAdded()) {
							result.add(linkedWI);
						}
					}
				} else if (object instanceof JSRevision) {
					JSRevision revision = (JSRevision) object;
					if (revision.getName() != null) {
						result.add(object);
					}
				} else if (object instanceof JSHyperlink) {
					JSHyperlink jsHyperlink = (JSHyperlink) object;
					if (jsHyperlink.uri != null) {
						result.add(object);
					}
				}
			}
		}
		return result;
	}

	private AttachmentsManager createWiAttachmentManager() {
		return createAttachmentManager(provider);
	}
	
	/**
	 * Works on the "attachments" list field of the provider, so added and updated attachments show
	 * up in the form and its listeners are notified.
	 */
	public static AttachmentsManager createAttachmentManager(final RichTextDataProvider provider) {
		return new AttachmentsManager() {
			@Override
			public String addAttachment(final String fileName, final String title, final String tempFileName) {
				JSListEditorModel fieldModel = (JSListEditorModel) provider.getFieldModel("attachments");
				List attachmentsList = (List) fieldModel.getData();
				JSAttachment att = JSAttachment.createWithPrefix(fileName, title, tempFileName, PrototypeEnum.WorkItem);
				// Inserts before the last element, keeping the final row (the adding row filtered
				// out in getAttachments) at the end. An empty list would give index -1 and throw.
				attachmentsList.add(attachmentsList.size()-1, att);
				fieldModel.fireElementAdded(att);
				return att.getAttachmentPreviewUrl();
			}

			@Override
			public String updateAttachment(final String attachmentUrl, final String fileName, final String title, final String tempFileName) {
				Attachments.AttachmentId attachmentId = new Attachments.AttachmentId(attachmentUrl);
				JSListEditorModel fieldModel = (JSListEditorModel) provider.getFieldModel("attachments");
				List attachmentsList = (List) fieldModel.getData();
				// Matches by id parsed from the URL; if nothing matches, null is returned and
				// nothing changes.
				for (Object a : attachmentsList) {
					JSAttachment att = (JSAttachment) a;
					if (attachmentId.equals(Attachments.AttachmentId.get(att))) {
						att.setUpdateExisting(true);
						att.setTitle(title);
						// Points the URL at the freshly uploaded temp file so the editor previews
						// the new content before saving.
						DynURL url = new DynURL("/cydevia/wi-attachment/" + JSAttachment.getIdFromUrl(attachmentUrl));
						url.addQueryData("tempFileName", tempFileName);
						att.setAttachmentUrl(url.toString());
						att.uploadedFileId = tempFileName;
						fieldModel.fireElementChanged(att);
						return url.toString();
					}
				}
				return null;
			}


			@Override
			public Attachments getAttachments() {
				List<JSAttachment> result = new ArrayList<JSAttachment>();
				JSListEditorModel fieldModel = (JSListEditorModel) provider.getFieldModel("attachments");
				List<IJSListItem> atts = (List) fieldModel.getData();
				if (atts != null) {
					for (IJSListItem attachment : atts) {
						// Skips the placeholder adding row and rows marked removed.
						if (!attachment.isAddingRow() && !attachment.isRemoved()) {
							result.add((JSAttachment)attachment);
						}
					}
				}
				return new Attachments(result);
			}

			@Override
			public boolean canModifyAttachments() {
				// Read-only when there is no provider or no attachments field.
				JSListEditorModel fieldModel = provider != null ? (JSListEditorModel) provider.getFieldModel("attachments") : null;
				return fieldModel != null && ! fieldModel.isReadOnly();
			}};
	}
}
