/*
 * Shared behaviour for attachments stored as persistent objects: it cleans file names on write,
 * offers typed getters over stored values, reads content from the repository at the object's URL
 * and revision, and builds preview streams. A preview is the file itself for image extensions; any
 * other extension gets a bundled icon chosen through SupportedPreviewFormat. Subclasses name the
 * key of their container object, which is excluded when copying and decides custom-set membership.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AttachmentBase extends UniqueObject implements IInternalAttachmentBase {

	/**
	 * Maps previewable document extensions to a large icon file and a MIME type; the constant
	 * name, compared case-insensitively, is the extension.
	 */
	public enum SupportedPreviewFormat {

		DOCX("wordBig.png", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
		DOC("wordBig.png", "application/msword"), 
		DOCM("wordBig.png", "application/vnd.ms-word.document.macroEnabled.12"), 
		XLSX("excelBig.png", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), 
		XLS("excelBig.png", "application/vnd.ms-excel"), 
		XLSM("excelBig.png", "application/vnd.ms-excel.sheet.macroEnabled.12"), 
		PPTX("powerPointBig.png", "application/vnd.openxmlformats-officedocument.presentationml.presentation"), 
		PPT("powerPointBig.png", "application/vnd.ms-powerpoint"), 
		PPTM("powerPointBig.png", "application/vnd.ms-powerpoint.presentation.macroEnabled.12"), 
		VSDX("visioBig.png", "application/vnd.ms-visio.drawing"), 
		VSD("visioBig.png", "application/visio"), 
		VSDM("visioBig.png", "application/vnd.visio"), 
		PDF("pdfBig.png", "application/pdf");
		

		private static final String UI_PLUGIN = "com.cydevia.alm.ui";
		public static final String ATTACHMENT_OTHERS_ICON = "otherBig.png";

		@NotNull private String iconPath;
		@NotNull private String mimeType;

		private SupportedPreviewFormat(@NotNull String iconFileName, @NotNull String mime) {
			iconPath = iconFileName;
			mimeType = mime;
		}
		
		
		@NotNull
		public static InputStream getBigIconStream(@NotNull String extension) {
			// Example: "DocX" matches DOCX and opens wordBig.png, while "zip" matches nothing and
			// opens otherBig.png.
			return ObjectUtils.notNull(checkSupported(SupportedPreviewFormat::getBigIconStreamImpl, SupportedPreviewFormat::getDefaultBigIconStream, extension));
		}

		@Nullable
		public static String getMimeType(@NotNull String extension) {
			// Unlisted extensions such as "txt" give null; "PDF" gives application/pdf.
			return checkSupported(SupportedPreviewFormat::getMimeType, () -> null, extension);
		}

		private static boolean isSupported(@NotNull String extension, @NotNull SupportedPreviewFormat value) {
			return value.name().equalsIgnoreCase(extension);
		}

		@Nullable
		static <R> R checkSupported(Function<SupportedPreviewFormat, R> whenSupported,
				Supplier<R> whenNotSupported, @NotNull String extension) {
			// Scans in declaration order and applies whenSupported to the first match;
			// whenNotSupported is called only when nothing matches.
			for (SupportedPreviewFormat value : SupportedPreviewFormat.values()) {
				if (isSupported(extension, value)) {
					return whenSupported.apply(value);
				}
			}
			return whenNotSupported.get();
		}
		
		@NotNull
		private static InputStream getDefaultBigIconStream() {
			return getIconStream(ATTACHMENT_OTHERS_ICON);
		}

		@NotNull
		private InputStream getBigIconStreamImpl() {
			return getIconStream(iconPath);
		}

		@NotNull
		public String getMimeType() {
			return mimeType;
		}

		@NotNull
		private static InputStream getIconStream(@NotNull String pathToIcon) {
			try {
				// Icons are read from the file system path of the UI bundle. An I/O failure is
				// logged and an empty stream is returned, so callers get no exception from here.
				String location = BundleHelper.getPath(UI_PLUGIN, "webapp/ria/images/attachment_preview/");
				return Files.newInputStream(new File(location + pathToIcon).toPath(), StandardOpenOption.READ);
			} catch (IOException e) {
				logger.error("Cannot get internal image from com.cydevia.alm.ui. Plugin broken or modified?" + e);
				return new ByteArrayInputStream(new byte[] {});
			}
		}

	}

	/**
	 * Extensions whose files are shown directly as their own preview.
	 */
	public enum SupportedImageFormat {
		JPG, JPEG, BMP, GIF, PNG;

		public static boolean isSupported(@NotNull String extension) {
			for (SupportedImageFormat value : values()) {
				if (value.name().equalsIgnoreCase(extension)) {
					return true;
				}
			}
			return false;
		}

		public static boolean isSupportedImageName(@NotNull String name) {
			// Checks the extension that FileHelper extracts from a file name, for example PNG from
			// "photo.PNG".
			return isSupported(FileHelper.getExtension(name));
		}
	}

	private static final Logger logger = Logger.getLogger(AttachmentBase.class);

	public static final String ICON_PARAMETER = "icon";

	/**
	 * Characters that are replaced with underscores in attachment file names.
	 */
	private static final String ATTACHMENT_NAME_INVALID_CHARS = "\\/:*?\"<>|;`~'#";

	private static String replaceInvalidChars(String name) {
		// Makes one replace pass per forbidden character: "a/b:c#.txt" becomes "a_b_c_.txt".
		for (int i = 0, count = ATTACHMENT_NAME_INVALID_CHARS.length(); i < count; ++i) {
			name = name.replace(ATTACHMENT_NAME_INVALID_CHARS.charAt(i), '_');
		}
		return name;
	}

	public AttachmentBase(IDataService dataSvc, IDataObject dao) {
		super(dataSvc, dao);
	}

	public AttachmentBase(IDataService dataSvc, IPrototype prototype) {
		super(dataSvc, prototype);
	}

	public AttachmentBase(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
		super(dataSvc, uri, dao);
	}

	public AttachmentBase(IDataService dataSvc, SubterraURI uri) {
		super(dataSvc, uri);
	}

	@Override
	public void setValue(String key, Object value) {
		// Every write to fileName goes through this cleaning; because of String.valueOf, a null
		// value is stored as the text "null".
		if ("fileName".equals(key)) {
			value = replaceInvalidChars(String.valueOf(value));
		}
		super.setValue(key, value);
	}

	@Override
	public IUser getAuthor() {
		return (IUser) getValue("author");
	}

	@Override
	public String getFileName() {
		return (String) getValue("fileName");
	}

	@Override
	public String getTitle() {
		return (String) getValue("title");
	}

	@Override
	public URL getURL() {
		return (URL) getValue("url");
	}

	@Override
	public void setDataStream(InputStream data) {
		setValue("content", data);
	}

	@Override
	public InputStream getDataStream() {
		// Resolves the stored URL to a repository location, pins it to this object's revision when
		// there is one, and reads the content through a read-only connection. Returns null when no
		// URL is stored, and rethrows a malformed URI wrapped in WrapperException.
		final URL url = getURL();
		if (null == url) {
			return null;
		} else {
			final URI uri;
			try {
				uri = url.toURI();
			} catch (final URISyntaxException e) {
				throw new WrapperException(e);
			}
			final IRepositoryService repoService = (IRepositoryService) PlatformContext
					.getPlatform().lookupService(IRepositoryService.class);
			ILocation loc = repoService.getLocationForAccessibleURL(uri);
			if (getRevision() != null) {
				loc = loc.setRevision(getRevision());
			}
			final IRepositoryReadOnlyConnection connection = repoService
					.getReadOnlyConnection(loc);
			return connection.getContent(loc);
		}
	}

	@Override
	@Nullable
	public InputStream getPreviewDataStream() {
		// Returns null without a URL; image extensions stream the stored content, and all other
		// extensions get an icon stream.
		URL url = getURL();
		if (url == null) {
			return null;
		}
		String extension = extractExtension(url.getFile());
		if (SupportedImageFormat.isSupported(extension)) {
			return getDataStream();
		}

		return SupportedPreviewFormat.getBigIconStream(extension);
	}

	@NotNull
	public static String extractExtension(@NotNull String filenameOrPath) {
		return FileHelper.getExtension(filenameOrPath);
	}

	@Override
	public long getLength() {
		Long value = (Long) getValue("length");
		// A missing length reads as 0.
		return value == null ? 0 : value;
	}

	@Override
	public Date getUpdated() {
		return (Date) getValue("updated");
	}

	protected abstract String getContainerKey();

	protected void modifyExcludeKeysForCopyTo(Set<String> excludeKeys) {
		// The id, project and container reference are not carried over when this attachment is
		// copied to another object.
		excludeKeys.add("id");
		excludeKeys.add("project");
		excludeKeys.add(getContainerKey());
	}

	protected void copyToInternal(IPObject dest, Set<String> keys) {
		// Content is copied only when "content" is among the copied keys, by streaming this
		// attachment's data into the destination, which must be an IAttachmentBase.
		if (keys.contains("content")) {
			((IAttachmentBase) dest).setDataStream(getDataStream());
		}
	}

	@Override
	public String getId() {
		// Once persisted, the id is the object name of the local id; before that, the inherited id
		// is used.
		return isPersisted() ? getLocalId().getObjectName() : super.getId();
	}

	@Override
	public boolean isInCustomSet(@Nullable final String customSet) {
		// When a container is set, membership follows the container, so the attachment is in the
		// same custom sets as its work item.
		final IPObject container = (IPObject)getValue(getContainerKey());
		return container != null ? ((PObject)container).isInCustomSet(customSet) : super.isInCustomSet(customSet);
	}

	@Override
	@NotNull
	public IAttachmentId getAttachmentId() {
		// Always marked as not a document, so the persisted form uses the workitemimg: prefix.
		return new AttachmentId(getId(), false);
	}
}
