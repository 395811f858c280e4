/*
 * Builds, once per item, a two-row grid for one attachment in a sidebar list. The top row holds a
 * preview image or a file-type icon beside the name and an author and date line; the bottom row is
 * a toolbar. Clicks are handed to the AttachmentsSidebarProxy, which opens the attachment full
 * screen, inserts a preview, removes the item or replaces the attachment after a re-upload.
 * getUiProxy must run before any create or dialog helper, because it stores the UiContext they all
 * read. A re-upload whose file suffix differs from the current name needs confirming in a dialog
 * before the upload starts.
 */
package com.cydevia.alm.shared.rt.attachments;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.SharedFileUpload;
import com.cydevia.alm.shared.widget.listbox.ListBoxItem;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.editors.JSImageNameValidator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttachmentListBoxItem implements ListBoxItem {
	/**
	 * Debug id given to the insert-preview button through ensureDebugId, so the button can be
	 * found by that id.
	 */
	public static final String ATTACHMENT_LIST_BOX_ITEM_INSERT_PREVIEW_BUTTON = "AttachmentListBoxItem-InsertPreviewButton";

	/**
	 * Relative path that each icon file name is appended to, for example
	 * "ria/images/attachment_preview/" plus "pdfBig.png".
	 */
	private static final String ATTACHMENT_IMAGE_BASE = "ria/images/attachment_preview/";

	/**
	 * Maps a file extension to a large type icon by the constant's name; several extensions share
	 * one icon, for example DOC, DOCX and DOCM all use the Word icon.
	 */
	enum Format {
		DOCX("wordBig.png"), DOC("wordBig.png"), DOCM("wordBig.png"), XLSX("excelBig.png"), XLS("excelBig.png"), XLSM("excelBig.png"), PPTX("powerPointBig.png"), PPT("powerPointBig.png"), PPTM(
				"powerPointBig.png"), VSDX("visioBig.png"), VSD("visioBig.png"), VSDM("visioBig.png"), PDF("pdfBig.png");

		@NotNull
		String imagePreviewIcon;

		Format(@NotNull String imagePreviewIcon) {
			this.imagePreviewIcon = imagePreviewIcon;
		}

		/**
		 * Case-insensitive match on the constant name, so "Docx" and "DOCX" both select DOCX.
		 */
		private boolean is(@NotNull String extension) {
			return name().equalsIgnoreCase(extension);
		}
	}

	@NotNull
	private final AttachmentsSidebarProxy sidebarProxy;

	private final JSAttachment attachment;
	private final boolean embedded;
	/**
	 * Null until the first getUiProxy call; every helper below dereferences it.
	 */
	private UiContext context;
	/**
	 * Doubles as the build-once marker for getUiProxy and as the anchor widget for the
	 * extension-mismatch dialog.
	 */
	private SharedGrid container;

	public AttachmentListBoxItem(@NotNull JSAttachment attachment, @NotNull AttachmentsSidebarProxy sidebarProxy, boolean embedded) {
		this.attachment = attachment;
		this.sidebarProxy = sidebarProxy;
		this.embedded = embedded;
	}

	/**
	 * Changes only the flag on the wrapped JSAttachment; the widget already built is left as it
	 * is.
	 */
	public void setRemoved(boolean removed) {
		attachment.setRemoved(removed);
	}

	public String getId() {
		return attachment.getId();
	}

	public String getFileName() {
		return attachment.getFilename();
	}

	public String getSvnBrowserUrl() {
		return attachment.getAttachmentUrl();
	}

	public JSDate getUpdated() {
		return attachment.getUpdated();
	}

	@Override
	@NotNull
	public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
		// The grid is built only on the first call; later calls return the same widget, and the
		// context from the first call is kept even if a different one is passed.
		if (container == null) {
			this.context = context;
			container = context.create().composite()
					.grid()
					.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-Attachment")
					.resize(2, 2);

			if (embedded) {
				container.addStyleName("cydevia-AttachmentsSidebarPanel-AttachmentEmbeded");
			}

			// Row 0 puts the image in column 0 and the name and details in column 1; row 1 is the
			// toolbar.
			container.getCell(0, 0).setWidget(createImagePanel()).setVerticalAlignment().top();
			container.getCell(0, 1)
					.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-Attachment-RightCell")
					.setWidget(createContentPanel());

			container.getCell(0, 0).setStylePrimaryName("cydevia-AttachmentsSidebarPanel-ImageCell");
			container.getCell(0, 1).setVerticalAlignment().top();
			container.getCell(0, 1).setStylePrimaryName("cydevia-AttachmentsSidebarPanel-Attachment-RightCellEmbeded");
			// The toolbar cell spans both columns, so it sits under both the image and the text.
			container.getCell(1, 0).setColspan(2);
			container.getCell(1, 0).setWidget(createToolPanel());

		}
		return container;
	}

	@NotNull
	private SharedWidget<?> createImagePanel() {
		// Embedded items show the attachment's own preview URL; other items get a static icon
		// chosen from the file extension.
		SharedImage image = context.create().simple().image(embedded ? attachment.getAttachmentPreviewUrl() : getImageUrlFromFileName(attachment.getFilename()))
				.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-Image");

		// In both cases, clicking the image asks the sidebar to open this attachment full screen.
		image.addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				sidebarProxy.openAttachmentOnFullscreen(attachment);
			}
		});
		// Only embedded previews are wrapped in a panel carrying the wrap style; other items
		// return the bare icon image.
		if (embedded) {
			SharedSimplePanel panel = context.create().composite()
					.simplePanel()
					.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-ImageWrapPanel");

			return panel.setContent(image);
		} else {
			return image;
		}

	}

	@NotNull
	private String getImageUrlFromFileName(String filename) {
		// lastIndexOf takes the text after the final dot, so "report.final.pdf" yields "pdf",
		// which matches PDF and returns ".../pdfBig.png"; a name with no dot goes straight to
		// otherBig.png.
		int index = filename.lastIndexOf(".");
		if (index != -1) {
			String extension = filename.substring(index + 1, filename.length());

			// The Office and PDF icons are tried first; only when none matches does the
			// image-format check choose between imageBig.png and otherBig.png.
			for (Format format : Format.values()) {
				if (format.is(extension)) {
					return new StringBuilder().append(ATTACHMENT_IMAGE_BASE).append(format.imagePreviewIcon).toString();
				}
			}
			if (JSImageNameValidator.isSupportedFormat(extension)) {
				return ATTACHMENT_IMAGE_BASE + "imageBig.png";
			} else {
				return ATTACHMENT_IMAGE_BASE + "otherBig.png";
			}
		} else {
			return ATTACHMENT_IMAGE_BASE + "otherBig.png";
		}

	}

	@NotNull
	private SharedWidget<?> createContentPanel() {
		SharedPanel panel = context
				.create()
				.composite()
				.verticalPanel()
				.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-Attachment-ContentEmbedded");

		// A one-column grid stacks the name above the author and date line.
		SharedGrid infoGrid = context.create().composite().grid().resize(2, 1);
		infoGrid.getCell(0, 0).setWidget(createNamePanel());
		infoGrid.getCell(1, 0).setWidget(createDetailsPanel());

		panel.add(infoGrid);

		return panel;
	}

	@NotNull
	private SharedWidget<?> createNamePanel() {
		SharedButton nameWidget;
		// With an update date the name is a link button to the attachment URL; without one it is a
		// plain button, and the details line then shows the not-saved text in place of a date.
		if (getUpdated() != null) {
			nameWidget = context
					.create()
					.button()
					.linkButton(attachment.getAttachmentUrl())
					.setLabel(attachment.getFilename())
					.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-AttachmentName");

		} else {
			nameWidget = context.create().button().plain().setLabel(attachment.getFilename())
					.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-AttachmentName");
		}

		// Both name variants also open the attachment URL in a new window on click.
		nameWidget.addClickHandler(new SharedEventHandler() {

			@Override
			public void handle(@Nullable SharedEvent event) {
				download();
			}
		});
		return nameWidget;

	}

	@NotNull
	private SharedWidget<?> createDetailsPanel() {
		String label;
		JSDate updated = getUpdated();

		// The message key is chosen by whether an update date exists; both keys receive the same
		// author and last-modified arguments.
		if (updated == null) {
			label = context.localization().getString("richtext.sidebar.attachments.updatedOnBy", getAuthor(), getLastModified());
		} else {
			label = context.localization().getString("richtext.sidebar.attachments.updatedOnByAgo", getAuthor(), getLastModified());
		}

		return context
				.create()
				.simple()
				.label(label)
				.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-DetailsPanel");
	}

	@NotNull
	private String getAuthor() {
		// An attachment without an author shows the current user's name instead.
		JSUser author = attachment.getAuthor();
		if (author == null) {
			return context.currentUserName();
		}
		return attachment.getAuthor().getLabel();
	}

	@NotNull
	private String getLastModified() {
		JSDate updated = getUpdated();
		if (updated != null) {
			// Formats the update time as a localized date and time; without one, the not-saved
			// message is returned.
			return context.localization().formatDateAndTime(updated.getDate());
		} else {
			return context.localization().getString("richtext.sidebar.attachments.updatedOnBy.notSaved");
		}
	}

	@NotNull
	private SharedWidget<?> createToolPanel() {
		SharedPanel panel = context
				.create()
				.composite()
				.horizontalPanel()
				.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-ToolPanel");

		panel.addStyleName("cydevia-AttachmentsSidebarPanel-EmbeddedItem");

		// The insert-preview button is offered only on editable pages.
		if (sidebarProxy.isPageEditable()) {
			SharedButton insertPreviewButton = createInsertPreviewButton();
			panel.add(insertPreviewButton);
		}

		// A separator sized to 100% takes up the free width between the insert button and the
		// buttons after it.
		SharedSimplePanel separator = context.create().composite().simplePanel();
		panel.add(separator);
		panel.setSize(separator, "100%");

		panel.add(createDownloadWidget());

		if (sidebarProxy.isPageEditable()) {
			// An empty holder for the file input that handleUploadButtonClick creates; it is added
			// before the upload button and, like the upload and delete buttons, exists only on
			// editable pages.
			SharedSimplePanel uploadPanel = context.create().composite().simplePanel().setStylePrimaryName("cydevia-AttachmentsSidebarPanel-Attachment-FileUpload");
			panel.add(uploadPanel);

			panel.add(createUploadButton(uploadPanel));
			panel.add(createDeleteButton());
		}

		return panel;
	}

	@NotNull
	private SharedButton createInsertPreviewButton() {
		SharedButton insertPreviewButton = context
				.create()
				.button()
				.plain()
				.setIcon("ria/images/sidebars/insertPreview.png")
				.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-ToolPanel-Icon")
				.setTitle(context.localization().getString("richtext.sidebar.attachments.insertPreview"))
				.setLabel(context.localization().getString("richtext.sidebar.attachments.insertPreview"))
				.ensureDebugId(ATTACHMENT_LIST_BOX_ITEM_INSERT_PREVIEW_BUTTON);

		insertPreviewButton.addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				insertPreview(event);
			}
		});
		return insertPreviewButton;
	}

	@NotNull
	private SharedButton createDownloadWidget() {
		SharedButton downloadWidget;

		// The same rule as the name: a link button when an update date exists, a plain button
		// otherwise.
		if (getUpdated() != null) {
			downloadWidget = context
					.create()
					.button()
					.linkButton(attachment.getAttachmentUrl())
					.setIcon("ria/images/sidebars/download.png")
					.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-ToolPanel-Icon")
					.setTitle(context.localization().getString("richtext.sidebar.attachments.downloadTooltip"));
		} else {
			downloadWidget = context
					.create()
					.button()
					.plain()
					.setIcon("ria/images/sidebars/download.png")
					.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-ToolPanel-Icon")
					.setTitle(context.localization().getString("richtext.sidebar.attachments.downloadTooltip"));
		}

		// The button label shows the formatted file size, or the unknown-size text.
		downloadWidget.setLabel(getReadableFileLength());
		downloadWidget.addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				download();
			}
		});
		return downloadWidget;
	}

	/**
	 * Both the name and the download button open the attachment URL in a new window.
	 */
	private void download() {
		JSUtil.openInNewWindow(attachment.getAttachmentUrl());
	}

	private void insertPreview(@Nullable SharedEvent event) {
		// The preview is inserted only when the current selection allows it. Otherwise the click
		// is stopped from propagating and an information dialog, whose confirm action does
		// nothing, is shown beside the sidebar's reference widget.
		if (sidebarProxy.canInsertImageIntoSelection()) {
			sidebarProxy.insertAttachment(attachment);
		} else {
			if (event != null) {
				event.stopPropagation();
			}

			context.create().composite()
					.confirmationDialog(context.localization().getString("richtext.sidebar.attachments.dialog.cannotInsertAttachment.message"), new Runnable() {
						@Override
						public void run() {
						}
					})
					.title(context.localization().getString("richtext.sidebar.attachments.dialog.cannotInsertAttachment.title"))
					.setWidth(400)
					.show(sidebarProxy.getReferenceWidget());
		}
	}

	@NotNull
	private SharedButton createDeleteButton() {
		SharedButton deleteButton = context
				.create()
				.button()
				.plain()
				.setIcon("ria/images/sidebars/delete.png")
				.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-ToolPanel-Icon")
				.setTitle(context.localization().getString("richtext.sidebar.attachments.deleteTooltip"));

		deleteButton.addClickHandler(new SharedEventHandler() {

			@Override
			public void handle(@Nullable SharedEvent event) {
				// The proxy receives this list item, not the wrapped JSAttachment.
				sidebarProxy.removeAttachment(AttachmentListBoxItem.this);
			}
		});

		return deleteButton;
	}

	@NotNull
	private SharedButton createUploadButton(@NotNull final SharedSimplePanel uploadPanel) {
		SharedButton uploadButton = context
				.create()
				.button()
				.plain()
				.setIcon("ria/images/sidebars/update.png")
				.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-ToolPanel-Icon")
				.setTitle(context.localization().getString("richtext.sidebar.attachments.updateTooltip"))
				.addClickHandler(new SharedEventHandler() {
					@Override
					public void handle(@Nullable SharedEvent event) {
						handleUploadButtonClick(uploadPanel);
					}
				});

		return uploadButton;
	}

	/**
	 * Each click creates a new file input and puts it in uploadPanel, replacing any earlier one.
	 * The change handler is registered before the file dialog opens, so choosing a file reaches
	 * handleFileUpload.
	 */
	private void handleUploadButtonClick(@NotNull SharedSimplePanel uploadPanel) {
		final SharedFileUpload fileUpload = context.create().input().fileUpload();
		fileUpload.addChangeHandler(new SharedEventHandler() {

			@Override
			public void handle(@Nullable SharedEvent event) {
				handleFileUpload(fileUpload);
			}
		});

		uploadPanel.setContent(fileUpload);
		fileUpload.invokeFileUploadDialog();
	}

	private void handleFileUpload(@NotNull SharedFileUpload fileUpload) {
		// The suffixes are compared without regard to case, and a missing current suffix counts as
		// "". For example, "plan.docx" against an upload "plan.DOCX" uploads at once, while
		// "plan.pdf" opens the confirmation dialog.
		String fileNameSuffix = JSImageNameValidator.getFileNameSuffix(getFileName());
		if (fileNameSuffix == null) {
			fileNameSuffix = "";
		}
		String uploadedFileName = fileUpload.getFileName();
		String uploadedFileNameSuffix = "";
		if (uploadedFileName != null) {
			uploadedFileNameSuffix = JSImageNameValidator.getFileNameSuffix(uploadedFileName);
		}

		if (!StringUtils.areEqualIgnoreCase(fileNameSuffix, uploadedFileNameSuffix)) {
			showDialog(fileUpload, uploadedFileName);
		} else {
			uploadFile(fileUpload);
		}
	}

	private void showDialog(@NotNull final SharedFileUpload fileUpload, String uploadedFileName) {
		// Both file names are escaped because they are placed into a label that renders HTML.
		SharedLabel message = context
				.create()
				.simple()
				.htmlLabel(context.localization().getString("richtext.sidebar.attachments.differentFileExtension.hint", escapeHtml(uploadedFileName), escapeHtml(getFileName())))
				.setStylePrimaryName("cydevia-AttachmentsSidebarPanel-DifferentExtenstionDialog");
		SharedDialog dialog = context.create().composite()
				.dialog()
				.title(context.localization().getString("richtext.sidebar.attachments.differentFileExtension"))
				.setContent(message);

		// Update uploads the same file input that was chosen; Cancel adds no handler, so the
		// upload does not start.
		dialog.addGreenButton(context.localization().getString("definition.update"), true)
				.addClickHandler(new SharedEventHandler() {

					@Override
					public void handle(@Nullable SharedEvent event) {
						uploadFile(fileUpload);
					}
				});
		dialog.addButtonSeparator(15);
		dialog.addButton(context.localization().getString("definition.cancel"), true);
		dialog.setResizeable(false);
		dialog.show(container);

	}

	@Nullable
	private static String escapeHtml(@Nullable String text) {
		// Null passes through unchanged. "&" is replaced first, so the entities added by later
		// replacements are not escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	private void uploadFile(@NotNull final SharedFileUpload fileUpload) {
		// When both the uploaded name and the server path are present, a new JSAttachment is built
		// from them and the sidebar's prototype, and the sidebar swaps it in for the current
		// attachment; if either is null, nothing happens.
		fileUpload.upload(new SharedFileUpload.FileUploadCallback() {

			@Override
			public void fileUploaded(@Nullable String serverPath) {
				String fileName = fileUpload.getFileName();
				if (fileName != null && serverPath != null) {
					JSAttachment newAttachment = JSAttachment.createWithPrefix(fileName, "", serverPath, sidebarProxy.getPrototype());
					sidebarProxy.replaceAttachment(attachment, newAttachment);
				}
			}

			@Override
			public boolean fileUploadFailed(@Nullable Throwable caught) {
				return false;
			}
		});
	}

	@NotNull
	private String getReadableFileLength() {
		String retVal;

		// A blank or whitespace-only formatted length falls back to the localized unknown-size
		// text.
		if (!StringUtils.isEmptyTrimmed(attachment.formatedLength)) {
			retVal = attachment.formatedLength;
		} else {
			retVal = context.localization().getString("richtext.sidebar.attachments.unknownSize");
		}
		return retVal;
	}
}
