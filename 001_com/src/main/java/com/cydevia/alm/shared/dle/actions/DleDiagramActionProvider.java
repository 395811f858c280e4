/*
 * Handles diagram insertion and editing for DLE documents by opening the diagrams service dialogs
 * and turning their results into attachment commands. On insert, the dialog's diagram becomes two
 * attachments, its data file and its rendered image. Add commands for both go with the image URL
 * to CommonInsertImageAction. On update, a diagram lock is first requested through the content
 * model's lock provider. Only a granted lock opens the edit dialog, whose result yields update
 * commands for both attachments, and whose second callback releases the lock. Each opened dialog
 * is handed to the model. DleInsertDiagramAction is an inert formatting action: always enabled,
 * never toggled, with no effect, range or parts.
 */
package com.cydevia.alm.shared.dle.actions;

import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.sidebar.attachments.DleAttachmentsSidebar;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.CommonInsertImageAction;
import com.cydevia.alm.shared.rt.actions.DiagramActionProvider;
import com.cydevia.alm.shared.rt.actions.FormattingAction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.composite.SharedDiagramDialog;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.alm.ui.shared.diagrams.Diagram;
import com.cydevia.alm.ui.shared.diagrams.JSDiagramEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleDiagramActionProvider implements DiagramActionProvider {
	@NotNull
	private final DleModel model;
	/**
	 * Loading popup built once from the localized text and passed to each lock request.
	 */
	@NotNull
	private SharedRpcPopupPanel rpcPanel;

	public DleDiagramActionProvider(@NotNull DleModel model) {
		this.model = model;
		this.rpcPanel = model.getUiContext().create().composite().rpcPopupPanel(model.getUiContext().localization().getString("definition.loadingBig"));
	}

	@Override
	public void insert(@NotNull JSDiagramEditor editor) {
		SharedDiagramDialog diagramDialog = model.getUiContext().service().diagrams().createDialog(editor, new ICallback<Diagram>() {
			@Override
			public void callback(Diagram diagram) {
				String dataAttachmentFileName = diagram.getDataAttachmentFileName();
				String imageAttachmentFileName = diagram.getImageAttachmentFileName();

				DleAttachmentsSidebar attachmentsSidebar = model.getSidebarModel().getAttachmentsSidebar();
				ModelObjectReference containerReference = model.getDocumentReference();

				JSAttachment diagramAttachment = JSAttachment.createWithPrefix(dataAttachmentFileName, null, diagram.getDataTemporaryFile(), getDiagramPrototype(containerReference));
				CommonHybridCommand diagramCommand = attachmentsSidebar.getDelegate().createAddCommand(diagramAttachment, containerReference, false);

				JSAttachment imageAttachment = JSAttachment.createWithPrefix(imageAttachmentFileName, null, diagram.getImageTemporaryFile(), getDiagramPrototype(containerReference));
				CommonHybridCommand imageCommand = attachmentsSidebar.getDelegate().createAddCommand(imageAttachment, containerReference, true);

				// Both commands travel with the image, so inserting the image also adds the data
				// and image attachments.
				insertImage(imageAttachment.getAttachmentUrl(), diagramCommand, imageCommand);
			}
		});
		model.setDiagramDialog(diagramDialog);
	}

	/**
	 * A work item reference maps to WorkItem and a document reference to Document; any other
	 * reference type throws.
	 */
	private PrototypeEnum getDiagramPrototype(@NotNull ModelObjectReference containerReference) {
		if (containerReference instanceof WorkItemReference) {
			return PrototypeEnum.WorkItem;
		} else if (containerReference instanceof DocumentReference) {
			return PrototypeEnum.Document;
		}
		throw new IllegalStateException("Illegal object reference is set. It should be set to DocumentReference or WorkItemReference");
	}

	@Override
	public void update(@NotNull final HtmlElement image, @NotNull final Diagram diagram) {
		model.getContentModel().getDiagramLockProvider().acquireLock(diagram, rpcPanel, new ICallback<Boolean>() {
			@Override
			public void callback(Boolean result) {
				// A refused lock opens no dialog.
				if (result) {
					editDiagram(image, diagram);
				}
			}
		});
	}

	private void editDiagram(@NotNull final HtmlElement image, @NotNull final Diagram diagram) {
		SharedDiagramDialog diagramDialog = model.getUiContext().service().diagrams().editDialog(diagram, new ICallback<Diagram>() {
			@Override
			public void callback(Diagram diagram) {
				DleAttachmentsSidebar attachmentsSidebar = model.getSidebarModel().getAttachmentsSidebar();

				// Unlike insert, the container comes from the edited diagram itself and must be
				// non-null.
				ModelObjectReference containerReference = ObjectUtils.notNull(diagram.getContainerReference());
				JSAttachment diagramAttachment =
						JSAttachment.createWithPrefixFromUrl(diagram.getDataAttachmentUrl(), diagram.getDataAttachmentFileName(), null, diagram.getDataTemporaryFile(),
								getDiagramPrototype(containerReference));
				CommonHybridCommand diagramCommand = attachmentsSidebar.getDelegate().createUpdateCommand(diagramAttachment, containerReference, false);

				JSAttachment imageAttachment =
						JSAttachment.createWithPrefixFromUrl(diagram.getImageAttachmentUrl(), diagram.getImageAttachmentFileName(), null, diagram.getImageTemporaryFile(),
								getDiagramPrototype(containerReference));
				CommonHybridCommand imageCommand = attachmentsSidebar.getDelegate().createUpdateCommand(imageAttachment, containerReference, true);

				updateImage(image, imageAttachment.getAttachmentUrl(), diagramCommand, imageCommand);
			}
		}, new ICallback<Diagram>() {
			@Override
			public void callback(Diagram arg) {
				// Releases the lock taken in update for the diagram passed in there.
				model.getContentModel().getDiagramLockProvider().releaseLock(diagram);
			}
		});
		model.setDiagramDialog(diagramDialog);
	}

	protected void insertImage(@NotNull String url, @NotNull CommonHybridCommand... commands) {
		new CommonInsertImageAction(model).insertImage(url, commands);
	}

	protected void updateImage(@NotNull HtmlElement image, @NotNull String imageUrl, @NotNull CommonHybridCommand... commands) {
		new CommonInsertImageAction(model).updateImage(image, imageUrl, commands);
	}

	public static class DleInsertDiagramAction implements FormattingAction {
		public DleInsertDiagramAction(@NotNull DleEventContext context, @NotNull DleModel model) {
		}
		
		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public boolean isToggled() {
			return false;
		}

		@Override
		public void execute(boolean toggled) {
		}

		@Override
		@Nullable
		public HtmlRange getRangeForSelection() {
			return null;
		}

		@Override
		@NotNull
		public ReadOnlyStrictList<? extends DlePart> getPartsForChange() {
			return ImmutableStrictList.EMPTY;
		}
	}
}
