/*
 * Shows a popup for putting an image into a rich-text editor, either by picking an image
 * attachment that already exists or by uploading a new file. The constructor builds the toolbar
 * and the scrollable content, then places both in a border-layout composite that show() attaches
 * to the popup. For an upload, each file-input event updates the Insert button. doInsert then
 * checks the chosen name and passes it to JSImageNameValidator, which may ask the user to rename
 * or overwrite before its callback starts the upload. The ImageCreator supplies the attachment
 * list and naming rules, and it is told which image was reused or added.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSFileUpload;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSImageDialog extends JSPopupWindow {
	
	/**
	 * Host contract: the dialog reads the attachments, the invalid-character rules and the
	 * duplicate-check flag from here. It reports reusedImage when an existing image link is
	 * clicked and addedImage once an upload succeeds.
	 */
	public interface ImageCreator {
		Attachments getImages();
		void reusedImage(String url);
		void addedImage(String fileName, String title, String serverPath);
		void addedAndReplacedImage(@NotNull JSAttachment oldImage);
		InvalidChars getInvalidChars();
		boolean checkIfFileAlreadyExists();
		boolean showAttachmentsTitle();
	}
	
	/**
	 * Receives the file name the validator finally accepts, after any rename or overwrite dialogs;
	 * the dialog uses it to start the upload.
	 */
	public interface IImageNameCallback {
		void callback(String fileName);
	}
	
	/**
	 * Lazily created bundle shared by every dialog instance; it stays null until css2() is first
	 * called.
	 */
	private static JSImageDialog.CssBundle CSSB;
	
	public interface CSS extends CssResource {
		String Loader();
		String LoaderVisible();
	}
	
	protected interface CssBundle extends ClientBundle {
		@Source("JSImageDialog.css")
		CSS css();
	}

	/**
	 * The first call creates the bundle and injects its stylesheet once; later calls reuse it.
	 * Loader and LoaderVisible are swapped on the progress icon to hide or show it during an
	 * upload.
	 */
	public static final CSS css2() {
		if (CSSB == null) {
			CSSB = (CssBundle)GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}
 	
	/**
	 * Order matters: imageCreator and loader must be set before createContent, because it queries
	 * the host and renders the loader's markup. The toolbar must exist before it is added to the
	 * composite.
	 */
	public JSImageDialog(@NotNull ImageCreator imageCreator) {
		super(Localization.getString("richtext.toolbar.insertImage.tooltip"));
		this.imageCreator = imageCreator;
		loader = new JIcon("/cydevia/ria/images/progress.gif", true);
		loader.setCssClass(css2().Loader());
		createToolbar();
		createContent();
		
		composite = new HTMLComposite();
		registerChild(composite);
		composite.setLayout(new JSBorderLayout(null, null));
		composite.addChild(toolbar, new BorderLayout.Data("top"));
		composite.addChild(content, new BorderLayout.Data("middle", null, null));
	}
	
	/**
	 * The composite is set as the popup content on each show, just before the popup is displayed.
	 */
	public void show() {
		setContent(composite);
		super.show();
	}
	
	/**
	 * Builds one HTML string holding the loader icon, a row with the file label and the upload
	 * input, and then a preview panel that lists the image attachments. The upload widget and the
	 * panel are registered as children of the scroll pane whose content receives this markup.
	 */
	private void createContent() {
		content = new HTMLScrollPane();
		content.setStyles("padding:5px");
		
		fileUpload = new JSFileUpload();
		// Any event from the upload input re-evaluates whether Insert may be enabled, so the
		// button follows the currently chosen file.
		fileUpload.setHandler(new IJSEventHandler() {
			public void handleEvent(@NotNull Event event, Node target) {
				updateButtonState();
			}
		});
		content.registerChild(fileUpload);
		
		IHTMLJsBuilder builder = new HTMLBuilder();
		loader.render(builder);
		builder.appendTable("0", "1", null, "width:100%");
		builder.appendHTML("<tr>");
		builder.appendElementStart("td", CssFonts.css().basic(), null, "valing=top nowrap");
		builder.appendText(Localization.getString("definition.file") + Localization.getString("definition.colon"));
		builder.appendHTML("</td>");
		builder.appendElementStart("td", CssFonts.css().basic(), "width:100%", "vAling=top");
		builder.appendElementStart("div", null, "overflow:hidden;height:22px", null);
		fileUpload.render(builder);
		builder.appendHTML("</div>");
		builder.appendHTML("</td></tr>");
		builder.appendHTML("</table>");
		
		JSPreviewPanel panel = new JSPreviewPanel(Localization.getString("field.WorkItem.attachments.label"), true);
		HTMLContainer panelContent = new HTMLContainer();
		IHTMLJsBuilder panelBuilder = new HTMLBuilder();
		panelBuilder.appendTable("0", "2", null, null);
		panelBuilder.appendHTML("<tr>");
		// The title column is added only when the host asks for it; the same check inside the row
		// loop keeps the cells aligned with this header.
		if(imageCreator.showAttachmentsTitle()){
			panelBuilder.appendElementStart("th", null, TABLE_HEADER_STYLE, null);
			panelBuilder.appendText(Localization.getString("definition.title"));
			panelBuilder.appendHTML("</th>");
		}
		panelBuilder.appendElementStart("th", null, "width:100%;" + TABLE_HEADER_STYLE, null);
		panelBuilder.appendText(Localization.getString("dialog.insertimage.fileName"));
		panelBuilder.appendHTML("</th>");
		panelBuilder.appendElementStart("th", null, TABLE_HEADER_STYLE, null);
		panelBuilder.appendText(Localization.getString("dialog.insertimage.length"));
		panelBuilder.appendHTML("</th>");
		panelBuilder.appendHTML("</tr>");
		Attachments attachments = imageCreator.getImages();
		// Only attachments whose name ends with a supported image extension and that are not
		// marked removed are listed; all others are skipped.
		for (final JSAttachment attachment : attachments.getAttachments()) {
			String filename = attachment.getFilename();
			if (JSImageNameValidator.isSupportedFormat(filename) && !attachment.isRemoved()) {
				panelBuilder.appendHTML("<tr>");
				if(imageCreator.showAttachmentsTitle()){
					panelBuilder.appendCellStart("1", "1", null, null, CssFonts.css().basic(), TABLE_CELL_STYLE);
					String title = attachment.getTitle();
					panelBuilder.appendText(title != null ? title : "");
					panelBuilder.appendHTML("&nbsp;");
					panelBuilder.appendHTML("</td>");
				}
				panelBuilder.appendCellStart("1", "1", null, null, CssFonts.css().basic(), TABLE_CELL_STYLE);
				// Each file name becomes a link whose click reuses that attachment's URL and
				// closes the dialog. The loop variable is final, so each handler captures its own
				// row, and propagation is stopped so the click goes no further.
				panelBuilder.appendElementStart("a", CssFonts.css().basic(), "cursor:pointer;", null, false, registerEventHandler("click", new IJSEventHandler() {
					public void handleEvent(@NotNull Event event, Node target) {
						doInsertOldImage(attachment.getAttachmentUrl());
						JSUtil.stopEventPropagation(event);
					}	
				}, false), null, null);
				// Names over 40 characters are shortened here; see getFileNameToDisplay.
				panelBuilder.appendText(getFileNameToDisplay(filename));
				panelBuilder.appendHTML("</a>");
				panelBuilder.appendHTML("</td>");
				panelBuilder.appendCellStart("1", "1", null, null, CssFonts.css().basic(), TABLE_CELL_STYLE);
				panelBuilder.appendText(attachment.getLengthLabel());
				panelBuilder.appendHTML("</td></tr>");
			}
		}
		panelBuilder.appendHTML("</table>");
		// The attachment table is built in its own builder, placed in the panel, and then rendered
		// into the outer builder so it appears below the file row.
		panelContent.setHTMLContent(panelBuilder.toString());
		panel.setContent(panelContent);
		content.registerChild(panel);
		panel.render(builder);
		
		content.setHTMLContent(builder.toString());
	}

	/**
	 * The null guard builds the toolbar only once. Insert starts disabled and is enabled by
	 * updateButtonState only after a supported file is chosen.
	 */
	private void createToolbar() {
		if (toolbar == null) {
			toolbar = new JSToolbar();
			toolbar.setCssClass(JSToolbar.css().CssNoBackground());
			insertButton  = new ToolbarButton(Localization.getString("richtext.toolbar.insert.label"), "/cydevia/ria/images/control/import.gif", null, new IJSEventHandler() {
				public void handleEvent(@NotNull Event p_event, Node p_target) {
					doInsert();
					JSUtil.stopEventPropagation(p_event);
				}				
			}, false);
			toolbar.addControl(insertButton);
			insertButton.setEnabled(false);
			
			ToolbarButton cancelButton = new ToolbarButton(Localization.getString("definition.cancel"), "/cydevia/ria/images/actions/cancel.gif", null, new IJSEventHandler() {
				public void handleEvent(@NotNull Event p_event, Node p_target) {
					close();
				}				
			}, false);
			toolbar.addControl(cancelButton);
			
			// On IE the paste button is created disabled and its tooltip uses the "unsupported"
			// text; elsewhere the tooltip includes the platform Ctrl label.
			final UiContext context = ClientUiContext.getInstance();
			String shortcutTooltip;
			boolean dsiablePasteButton = false;
			BrowserType browserType = context.browserType();
			if (!browserType.isIE()) {
				shortcutTooltip = Localization.getString("dialog.insertimage.pasteFromClipboard.tooltip", context.localization().getPlatformCtrlLabel());
			} else {
				dsiablePasteButton  = true;
				shortcutTooltip = Localization.getString("dialog.insertimage.pasteFromClipboard.tooltip.unsupported", context.localization().getPlatformCtrlLabel());
			}
			pasteButton  = new ToolbarButton(Localization.getString("dialog.insertimage.pasteFromClipboard.button.label"), 
					"/cydevia/ria/images/RTF/image.gif", shortcutTooltip, new IJSEventHandler() {
				// Clicking paste only opens an information dialog telling the user to press
				// Ctrl+V; it does not read the clipboard itself.
				public void handleEvent(@NotNull Event p_event, Node p_target) {
					String ctrlLabel = "<kbd>" + context.localization().getPlatformCtrlLabel() + "</kbd> + <kbd>V</kbd>";
					String dialogTitle = Localization.getString("dialog.insertimage.pasteFromClipboard.dialog.title");
					String dialogMessage = Localization.getString("dialog.insertimage.pasteFromClipboard.dialog.label", ctrlLabel);
					SharedDialog dialog = context.create().composite().dialog().title(dialogTitle).setContent(context.create().composite().htmlPanel(dialogMessage));
					dialog.addGreenButton(context.localization().getString("definition.ok"), true);
					dialog.show(null);
				}				
			}, dsiablePasteButton);
			toolbar.addWidget(pasteButton);
			
			registerChild(toolbar);
		}
	}
	
	/**
	 * The check is case-insensitive and matches on the ending only, so "C:\dir\photo.PNG" enables
	 * Insert and "notes.txt" disables it.
	 */
	private void updateButtonState() {
		String format = fileUpload.getInputValue();
		insertButton.setEnabled(JSImageNameValidator.isSupportedFormat(format));
	}
	
	private void doInsertOldImage(@NotNull String url) {
		imageCreator.reusedImage(url);
		close();
	}
	
	/**
	 * Takes the text after the last backslash, so "C:\dir\a.png" becomes "a.png", then rejects
	 * unsupported names with an alert. The suffix of the chosen name is passed to the validator
	 * with overwrite off; the validator calls back only once a name is accepted.
	 */
	private void doInsert() {
		String inputValue = fileUpload.getInputValue();
		final String fileName = inputValue.substring(inputValue.lastIndexOf("\\") + 1);
		if(!JSImageNameValidator.isSupportedFormat(fileName)) {
			JSSharedUtil.alert(Localization.getString("dialog.insertimage.onlyPictures"));
			return;
		}
		
		final String fileNameSuffix = getFileNameSuffix(fileName);
		JSImageNameValidator imageNameValidator = new JSImageNameValidator(fileName, false, fileNameSuffix, imageCreator, new IImageNameCallback() {
			@Override
			public void callback(final String confirmedFileName) {
				// While the upload runs, the loader is shown and Insert is disabled. Both are
				// restored when the upload succeeds or fails.
				loader.setCssClass(css2().LoaderVisible());
				insertButton.setDisabled(true);				
				fileUpload.upload(new JSFileUpload.ICallback() {
					@Override
					public void fileUploaded(String serverPath) {
						imageCreator.addedImage(confirmedFileName, null, serverPath);
						loader.setCssClass(css2().Loader());
						insertButton.setDisabled(false);
						close();
					}

					@Override
					public boolean fileUploadFailed(@Nullable Throwable p_throwable) {
						loader.setCssClass(css2().Loader());
						insertButton.setDisabled(false);
						return false;
					}	
				});
			}
		});
		imageNameValidator.validate();
	}
	
	@NotNull
	private static String getFileNameToDisplay(@NotNull String name) {
		final int length = name.length();
		final int MAX_LENGTH = 40;
		if(length <= MAX_LENGTH) {
			return name;
		}
		final int FIRST_PART = 16;
		final int LAST_PART = 16;
		return name.substring(0, FIRST_PART) + "..." + name.substring(name.length() - LAST_PART);
	}
	
	@Nullable
	private static String getFileNameSuffix(@NotNull String name) {
		String suffix = null;
		int lastDotIndex = name.lastIndexOf('.');
		if(lastDotIndex >= 0) {
			suffix = name.substring(lastDotIndex);
			if(suffix.isEmpty()) {
				suffix = null;
			}
		}
		return suffix;
	}
	
	/**
	 * Widgets built by createToolbar and createContent, kept so the handlers can update or read
	 * them later.
	 */
	private JSToolbar toolbar;
	private JSFileUpload fileUpload;
	private HTMLScrollPane content;
	/**
	 * Host supplied at construction; it is used while the content is built and again for every
	 * insert.
	 */
	private ImageCreator imageCreator;	
	private JIcon loader;
	private ToolbarButton insertButton;
	private ToolbarButton pasteButton;
	private HTMLComposite composite;
	
	/**
	 * Inline styles shared by the header cells and the data cells of the attachment table.
	 */
	private static final String PASTED_IMAGE_SUFFIX = ".jpg";	
	private static final String TABLE_HEADER_STYLE = "white-space:nowrap;font-weight:normal;border-right:1px solid #D2D7DA;border-bottom:1px solid #D2D7DA;height:23px;padding-right:4px;padding-left:4px;padding-bottom:2px";
    private static final String TABLE_CELL_STYLE = "white-space:nowrap;border-right:1px solid #D2D7DA;border-bottom:1px solid #D2D7DA;height:23px;padding-right:4px;padding-left:4px;padding-bottom:2px;padding-top:3px";
	 
	
}
