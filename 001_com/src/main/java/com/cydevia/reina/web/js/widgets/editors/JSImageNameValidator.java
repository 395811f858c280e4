/*
 * Settles the file name for an image upload and offers static helpers for image extensions and
 * attachment icons. An instance holds the name, the suffix, the overwrite flag, a
 * FilesInfoProvider and a callback. validate() either passes the final name to the callback or
 * opens a dialog. The dialog's buttons re-run the same check with the edited name, or with
 * overwrite set, so each accepted path ends in one callback, while Cancel ends without it. Invalid
 * characters are checked before duplicates, so a renamed file is checked for both again.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.client.widgets.EasyDialog;
import com.cydevia.alm.ui.client.widgets.basic.SinglePanel;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSImageNameValidator {

	/**
	 * Icon paths returned by getImageUrlFromFileName for each group of extensions.
	 */
	public static final String ATTACHMENT_WORD = "ria/images/sidebars/AttachmentWord.png";
	public static final String ATTACHMENT_ALL_OTHERS = "ria/images/sidebars/AttachmentAllOthers.png";
	public static final String ATTACHMENT_EXCEL = "ria/images/sidebars/AttachmentExcel.png";
	public static final String ATTACHMENT_PDF = "ria/images/sidebars/AttachmentPDF.png";
	public static final String ATTACHMENT_IMAGE = "ria/images/sidebars/AttachmentImage.png";
	
	/**
	 * Source of the invalid-character rules, the existing attachment names, and whether duplicates
	 * are checked at all.
	 */
	@NotNull
	private FilesInfoProvider provider;
	private String fileName;
	private String fileNameSuffix;
	/**
	 * When true, the duplicate check is skipped; it is set only when the user picks Overwrite.
	 */
	private boolean overwite;
	private JSImageDialog.IImageNameCallback imageCallback;
	/**
	 * Extensions without dots. isSupportedFormat matches them by suffix, and isValidImage compares
	 * them with a dot added.
	 */
	private static final String[] SUPPORTED_FORMATS = new String[] { "jpg", "jpeg", "bmp", "gif", "png" };

	public interface FilesInfoProvider {
		@NotNull
		InvalidChars getInvalidChars();
		
		@NotNull
		Collection<String> getExistingFileNames();
		
		boolean checkIfFileAlreadyExists();
	}
	
	/**
	 * Adapts an ImageCreator into a provider. Existing names are read from getImages() on each
	 * query, so they reflect the host's current attachments.
	 */
	public JSImageNameValidator(@NotNull final String fileName, final boolean overwite, final String fileNameSuffix, @NotNull final JSImageDialog.ImageCreator imageCreator, JSImageDialog.IImageNameCallback imageCallback) {
		this(fileName, overwite, fileNameSuffix, new FilesInfoProvider() {
			
			@Override
			@NotNull
			public InvalidChars getInvalidChars() {
				return imageCreator.getInvalidChars();
			}
			
			@Override
			@NotNull
			public Collection<String> getExistingFileNames() {
				return imageCreator.getImages().getAttachmentFileNames();
			}

			@Override
			public boolean checkIfFileAlreadyExists() {
				return imageCreator.checkIfFileAlreadyExists();
			}
		}, imageCallback);
	}
	
	public JSImageNameValidator(@NotNull final String fileName, final boolean overwite, final String fileNameSuffix, @NotNull final FilesInfoProvider provider, final JSImageDialog.IImageNameCallback imageCallback) {
		this.fileName = fileName;
		this.overwite = overwite;
		this.fileNameSuffix = fileNameSuffix;
		this.provider = provider;
		this.imageCallback = imageCallback;
	}
	
	public void validate() {
		validateImageName(fileName, overwite, fileNameSuffix, imageCallback);
	}
	
	/**
	 * A name that already ends with the suffix or with a supported extension is kept as it is;
	 * otherwise the suffix is appended, so "photo" with ".png" becomes "photo.png".
	 */
	private void validateImageName(final String fileName, final boolean overwite, final String fileNameSuffix, final JSImageDialog.IImageNameCallback imageCallback) {
		
		final String fullFileName;
		if(fileName.endsWith(fileNameSuffix) || isSupportedFormat(fileName)) {
			fullFileName = fileName;
		} else {
			fullFileName = fileName + fileNameSuffix;
		}
		
		final InvalidChars invalidChars = provider.getInvalidChars();
		// The text box is filled with the name after invalid characters are replaced. OK
		// re-validates the edited text with overwrite off, and the return keeps the callback from
		// firing on this pass.
		if(!invalidChars.isValidName(fullFileName)) {
			HorizontalPanel textBoxPanel = new HorizontalPanel();
			textBoxPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
			textBoxPanel.add(new Label(Localization.getString("dialog.insertimage.invalidFileName.fileName") + ":"));
			final TextBox textBox = new TextBox();
			textBox.setText(invalidChars.replaceInvalidChars(fullFileName));
			textBoxPanel.add(textBox);
			final SinglePanel widget = new SinglePanel(textBoxPanel);
			widget.setPadding(20, 0, 0, 0);
			final EasyDialog.Dialog dialog = EasyDialog.custom()
				.title(Localization.getString("dialog.insertimage.invalidFileName.title"))
				.text(Localization.getString("dialog.insertimage.invalidFileName.text"))
				.widget(widget)
				.buttonGreen(Localization.getString("definition.ok"), null, new IJSCallback(){
					@Override
					public void callBack() {
						validateImageName(textBox.getText(), false, fileNameSuffix, imageCallback);
					}
				}, true)
				.button(Localization.getString("definition.cancel"), null, null, true);
			dialog.show();
			return;
		}
		// Duplicates are checked only when the provider asks for it and overwrite is off; the
		// names are copied into a HashSet for the repeated lookups made by proposeFullFileName.
		if(provider.checkIfFileAlreadyExists() && !overwite) {
			final Set<String> existingFileNames = new HashSet<String>(provider.getExistingFileNames());
			if(existingFileNames.contains(fullFileName)) {
				HorizontalPanel textBoxPanel = new HorizontalPanel();
				textBoxPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
				textBoxPanel.add(new Label(Localization.getString("dialog.insertimage.fileAlreadyExists.fileName") + ":"));
				final TextBox textBox = new TextBox();
				textBox.setText(proposeFullFileName(existingFileNames, fullFileName));
				textBoxPanel.add(textBox);
				final SinglePanel widget = new SinglePanel(textBoxPanel);
				widget.setPadding(20, 0, 0, 0);
				final EasyDialog.Dialog dialog = EasyDialog.custom()
					.title(Localization.getString("dialog.insertimage.fileAlreadyExists.title"))
					.text(Localization.getString("dialog.insertimage.fileAlreadyExists.text"))
					.widget(widget)
					.buttonGreen(Localization.getString("dialog.insertimage.fileAlreadyExists.buttonUploadNew"), null, new IJSCallback(){
						@Override
						public void callBack() {
							validateImageName(textBox.getText(), false, fileNameSuffix, imageCallback);
						}
					}, true)
					.buttonGreen(Localization.getString("dialog.insertimage.fileAlreadyExists.buttonOverwrite"), null, new IJSCallback(){
						@Override
						public void callBack() {
							validateImageName(fullFileName, true, fileNameSuffix, imageCallback);
						}
					}, true)
					.button(Localization.getString("definition.cancel"), null, null, true);
				dialog.show();
				return;
			}
		}
		// Reached only when no dialog was needed; this is the single point where the accepted name
		// is handed on.
		imageCallback.callback(fullFileName);
	}

	/**
	 * Lowercases the text and tests whether it ends with any listed extension, without needing a
	 * dot. So "photo.PNG" and the bare "png" both pass, "x.svg" fails, and null fails.
	 */
	public static boolean isSupportedFormat(@Nullable String format) {
		if (format == null) {
			return false;
		}
		format = format.toLowerCase();
		for (String element : SUPPORTED_FORMATS) {
			if (format.endsWith(element)) {
				return true;
			}
		}
		return false;
	}
	
	@NotNull
	public static String proposeFullFileName(@NotNull final Set<String> existingFileNames, @NotNull final String name) {
		String result = name;
		int i = 2;
		final String prefix;
		final String suffix;
		if(name.startsWith(".")) {
			prefix = "";
			suffix = name;
		} else if(name.contains(".")) {
			int lastDotIndex = name.lastIndexOf('.');
			prefix = name.substring(0, lastDotIndex);
			suffix = name.substring(lastDotIndex);
		} else {
			prefix = name;
			suffix = "";
		}
		while(existingFileNames.contains(result)) {
			final String p = prefix.isEmpty() ? "" : prefix + "-";
			result = p + (i++) + suffix;
		}
		return result;
	}
	
	/**
	 * Same rule as the dialog's suffix helper, but a null name returns null.
	 */
	public static String getFileNameSuffix(@Nullable String name) {
		if(name == null) {
			return null;
		}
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
	
	@NotNull
	public static String getImageUrlFromFileName(@Nullable String filename) {
		String extension = getFileNameSuffix(filename);
		if (!StringUtils.isEmptyTrimmed(extension)) {
			if (extension.startsWith(".")) {
				extension = extension.substring(1);
			}
			if ("doc".equalsIgnoreCase(extension) || "docx".equalsIgnoreCase(extension)) {
				return ATTACHMENT_WORD;
			} else if ("xls".equalsIgnoreCase(extension) || "xlsx".equalsIgnoreCase(extension)) {
				return ATTACHMENT_EXCEL;
			} else if ("pdf".equalsIgnoreCase(extension)) {
				return ATTACHMENT_PDF;
			} else if (isSupportedFormat(extension)) {
				return ATTACHMENT_IMAGE;
			}
		}
		return ATTACHMENT_ALL_OTHERS;
	}
	
	/**
	 * Stricter than isSupportedFormat, because the whole suffix must equal a dotted extension,
	 * ignoring case. "x.PNG" passes, while "xpng" passes isSupportedFormat but has no dotted
	 * suffix here.
	 */
	public static boolean isValidImage(@NotNull final String fileName) {
		final String suffix = getFileNameSuffix(fileName);
		for(String format : SUPPORTED_FORMATS) {
			if(StringUtils.areEqualIgnoreCase(suffix, "." + format)) {
				return true;
			}
		}
		return false;
	}
}
