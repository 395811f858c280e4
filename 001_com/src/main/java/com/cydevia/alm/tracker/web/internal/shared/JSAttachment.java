/*
 * Represents a file attachment whose data sits in the inherited keyed value map, read and written
 * through typed accessors over the KEY_ constants, plus plain fields for the uploaded file id and
 * the formatted length. It builds preview and view URLs from the stored attachment URL. It renders
 * itself as a link or as a plain name, and as a six-column table row from static HTML fragments
 * that are built on first use and shared by all instances. Static factories create new attachments
 * that point at a temporary server file. Helpers strip test-case prefixes from file names, pull
 * ids out of URLs and order attachments by update time.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextImage;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.Styles;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.js.widgets.editors.JSImageNameValidator;
import com.cydevia.reina.web.shared.DynURL;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAttachment extends JSUIListObject implements IsSerializable {
    /**
     * Query parameter that getAttachmentPreviewUrl adds for files the image validator rejects.
     */
    public static final String ICON_QUERY = "icon";
    /**
     * Query parameter that getViewUrlFromAttachmentUrl adds to every parsable URL.
     */
    public static final String VIEW_IN_NEW_WINDOW = "view";
    
    public static final String PROTO = "Attachment"; //$NON-NLS-1$
    public static final String KEY_AUTHOR = "author"; //$NON-NLS-1$
    public static final String KEY_ID = "id"; //$NON-NLS-1$
    public static final String KEY_FILE_NAME = "fileName"; //$NON-NLS-1$

    public static final String KEY_URL = "url"; //$NON-NLS-1$
    public static final String KEY_DATA = "data"; //$NON-NLS-1$
    public static final String KEY_TITLE = "title"; //$NON-NLS-1$
    public static final String KEY_UPDATED = "updated"; //$NON-NLS-1$
    public static final String KEY_LENGTH = "length"; //$NON-NLS-1$
    public static final String KEY_ATTACHMENT_URL = "attachmentUrl"; //$NON-NLS-1$
    public static final String KEY_SHOW_REVISIONS_URL = "showRevisionsUrl"; //$NON-NLS-1$
    public static final String KEY_IS_UPDATE = "isUpdate"; //$NON-NLS-1$
    public static final String KEY_IS_TITLE_UPDATE = "isTitleUpdate"; //$NON-NLS-1$
    public static final String KEY_OVERWRITTEN_ID = "overwrittenId"; //$NON-NLS-1$
    
    public String updatedAgo;
    public String projectName;
    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * createWithPrefix sets this to the server path of the uploaded file; equals compares it and
     * myClone copies it.
     */
    public String uploadedFileId;
    public String formatedLength;

    public JSAttachment() {
    }

    public JSAttachment(String url, Map revisionValues) {
        super(url, revisionValues);
    }

    @Override
    public boolean equals(Object object) {
        // The base map equality is narrowed by uploadedFileId and formatedLength. A cast failure
        // for a foreign type, or any other exception, gives false.
        boolean result = super.equals(object);
        try {
            JSAttachment another = (JSAttachment) object;
            if (result && JSSharedUtil.areEqual(uploadedFileId, another.uploadedFileId)
                    && JSSharedUtil.areEqual(formatedLength, another.formatedLength)
                    ) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    /**
     * Copies the inherited values plus uploadedFileId and formatedLength; updatedAgo and
     * projectName are not carried over to the copy.
     */
    public Object myClone() {
        JSAttachment attachment = new JSAttachment();
        super.copyValuesTo(attachment);
        attachment.uploadedFileId = uploadedFileId;
        attachment.formatedLength = formatedLength;
        return attachment;
    }

    public String getId() {
        return (String) getValue(KEY_ID);
    }

    public void setId(@NotNull String id) {
        setValue(KEY_ID, id);
    }

    public JSUser getAuthor() {
        return (JSUser) getValue(KEY_AUTHOR);
    }

    public void setAuthor(JSUser author) {
        setValue(KEY_AUTHOR, author);
    }

    public String getFilename() {
        return (String) getValue(KEY_FILE_NAME);
    }

    public void setFilename(String fileName) {
        setValue(KEY_FILE_NAME, fileName);
    }

    public Long getLength() {
        return (Long) getValue(KEY_LENGTH);
    }

    public String getLengthLabel() {
        Long value = getLength();
        // Returns "?" when no length is stored, so callers always get text.
        return value != null ? value.toString() : "?";
    }

    public void setLength(Long value) {
        setValue(KEY_LENGTH, value);
    }

    public String getTitle() {
        return (String) getValue(KEY_TITLE);
    }

    public void setTitle(String title) {
        setValue(KEY_TITLE, title);
    }

    /**
     * The stored value may be a JSDate, returned as is, or a java.util.Date, wrapped in a new
     * JSDate each call. Any other value, null included, gives null.
     */
    public JSDate getUpdated() {
        Object value = getValue(KEY_UPDATED);
        if (value instanceof JSDate) {
            return (JSDate) value;
        }

        if (value instanceof Date) {
            return new JSDate((Date) value);
        }
        return null;
    }

    public void setUpdated(JSDate updated) {
        setValue(KEY_UPDATED, updated);
    }

    public String getUrl() {
        return (String) getValue(KEY_URL);
    }

    public void setUrl(String url) {
        setValue(KEY_URL, url);
    }

    public String getAttachmentUrl() {
        return (String) getValue(KEY_ATTACHMENT_URL);
    }

    public void setAttachmentUrl(String url) {
        setValue(KEY_ATTACHMENT_URL, url);
    }
    
    @NotNull
    public String getAttachmentPreviewUrl() {
        // A URL that DynURL cannot parse yields an empty string rather than null, which keeps the
        // NotNull contract.
        String url = (String) getValue(KEY_ATTACHMENT_URL);
        DynURL dynURL = DynURL.parse(url);
        if (dynURL == null) {
            return "";
        }
        // Only for file names that the image validator rejects is icon=true appended; image files
        // keep the plain attachment URL.
        if (!JSImageNameValidator.isValidImage(getFilename())) {
            dynURL.addQueryData(ICON_QUERY, Boolean.TRUE.toString());
        }
        return dynURL.toString();
    }
    
    @NotNull
    public String getAttachmentViewUrl() {
        String url = (String) getValue(KEY_ATTACHMENT_URL);
        return getViewUrlFromAttachmentUrl(url);
    }

    @NotNull
    public static String getViewUrlFromAttachmentUrl(@NotNull String attachmentUrl) {
        DynURL dynURL = DynURL.parse(attachmentUrl);
        if (dynURL == null) {
            return "";
        }
        dynURL.addQueryData(VIEW_IN_NEW_WINDOW, Boolean.TRUE.toString());
        return dynURL.toString();
    }

    public String getShowRevisionsUrl() {
        return (String) getValue(KEY_SHOW_REVISIONS_URL);
    }

    public void setShowRevisionsUrl(String path) {
        setValue(KEY_SHOW_REVISIONS_URL, path);
    }

    public String getIconUrl() {
        return "/cydevia/ria/images/topicIconsSmall/wiki1.png";
    }

    public String getLabel() {
        return getFilename();
    }

    public String getTooltip() {
        return null;
    }

    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        // With links, the file name becomes an anchor to the attachment URL in a new window,
        // followed by a space. Without links, only the plain file name is written.
        if (withLink) {
            builder.appendHyperlinkStart(getAttachmentUrl(),"_blank",null,null);
            builder.appendText(getFilename());
            builder.appendHTML("</a>");
            builder.appendHTML(" ");
            // The extra direct link to the stored URL appears only when the UI configuration
            // reports the default authentication method.
            if (UiContextFactory.getInstance().config().isDefaultAuthMethod()) {
                builder.appendHyperlinkStart(getUrl(),"_blank",null,null);
                builder.appendText(Localization.getString("form.workitem.label.directLink"));
                builder.appendHTML("</a>");
            }
        } else {
            builder.appendText(getFilename());
        }
    }

    private static String headerHTML;
    private static String html0;
    private static String html1;

    /**
     * The header is built on the first call and cached statically. Column widths are 150, 60, 90,
     * 133 and 87 pixels, and the file name column takes the remaining space through width:100%.
     * Labels are the Attachment prototype's field labels, except the localized actions heading.
     */
    private static void prepareHTMLHeader(IHTMLBuilder mainBuilder) {
        if (headerHTML == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();
            builder.appendHTML("<tr>");

            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:150px;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(JSSharedUtil.getFieldLabel(PROTO, KEY_TITLE));
            builder.appendHTML("</th>");
            
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(JSSharedUtil.getFieldLabel(PROTO, KEY_FILE_NAME));
            builder.appendHTML("</th>");
            
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:60px;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(JSSharedUtil.getFieldLabel(PROTO, KEY_LENGTH));
            builder.appendHTML("</th>");
            
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:90px;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(JSSharedUtil.getFieldLabel(PROTO, KEY_AUTHOR));
            builder.appendHTML("</th>");
            
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:133px;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(JSSharedUtil.getFieldLabel(PROTO, KEY_UPDATED));
            builder.appendHTML("</th>");
            
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:87px;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("definition.actions"));
            builder.appendHTML("</th>");

            builder.appendHTML("</tr>");
            headerHTML = builder.toString();
        }
    }

    /**
     * Builds the row-opening and cell-separator fragments once. The cell style is chosen from wrap
     * on that first call only; later calls reuse the cached fragments whatever wrap they pass.
     */
    private static void prepareHTML(IHTMLBuilder mainBuilder, boolean wrap) {
        if (html0 == null || html1 == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", getDataTableRowStyle(), wrap ? Styles.TABLE_CELL_WRAP_STYLE : Styles.TABLE_CELL_STYLE, null);
            html0 = builder.toString();
            builder.clear();

            builder.appendHTML("</td>");
            builder.appendElementStart("td", getDataTableRowStyle(), wrap ? Styles.TABLE_CELL_WRAP_STYLE : Styles.TABLE_CELL_STYLE, null);
            html1 = builder.toString();
        }
    }

    /**
     * Writes six cells in header order: title, file link, length, author, update time and a
     * revisions link. html1 closes the previous cell and opens the next, so it appears between
     * each pair of cells.
     */
    public void renderTableDataRow(IHTMLBuilder builder, List fields, boolean withLinks, boolean wrap) {
        prepareHTML(builder, wrap);
        builder.appendHTML(html0);
        
        renderOverflowContainerStart(builder);
        // A null title renders as an empty cell rather than the text "null".
        builder.appendText(getTitle() != null ? getTitle() : "");
        renderOverflowContainerEnd(builder);
        builder.appendHTML(html1);
        
        renderOverflowContainerStart(builder);
        render(builder, withLinks, true);
        renderOverflowContainerEnd(builder);
        builder.appendHTML(html1);
        if (getLength() != null) {
            // Length is shown as raw bytes, so 2048 renders as "2048 B"; an unknown length leaves
            // the cell empty.
            builder.appendText(getLength() + " B");
        }
        builder.appendHTML(html1);
        renderOverflowContainerStart(builder);
        JSRendererFactory.getInstance().render(builder, getAuthor(), false, true);
        renderOverflowContainerEnd(builder);
        builder.appendHTML(html1);
        renderOverflowContainerStart(builder);
        if (getUpdated() != null) {
            builder.appendText(getUpdated().toString());
        }
        renderOverflowContainerEnd(builder);
        builder.appendHTML(html1);
        // The revisions cell has no overflow wrapper and holds only a new-window link to the
        // show-revisions URL.
        builder.appendHyperlinkStart(getShowRevisionsUrl(),"_blank",null,null);
        builder.appendText(Localization.getString("form.message.attachments.showAttachmentRevisions"));
        builder.appendHTML("</a>");
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
    }

    public void renderTableHeaderRow(IHTMLBuilder builder, List fields, boolean wrap) {
        prepareHTMLHeader(builder);
        builder.appendHTML(headerHTML);
    }

    public boolean isModified() {
        // Always false; attachments report no change tracking here.
        return false;
    }

    public List getFieldIdsForRendering() {
        return null;
    }

    public String getPrototypeName() {
        return PROTO;
    }

    public Object cloneForRendering() {
        return null;
    }

    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    public void renderTableStart(IHTMLBuilder builder) {
        // Fixed table layout with collapsed borders makes the header's pixel widths govern every
        // row.
        builder.appendTable("0", "0", null, "width:100%;border-collapse:collapse;table-layout:fixed;");
    }

    /**
     * Works as a presence flag: true stores a non-null marker under KEY_IS_UPDATE, false stores
     * null. isUpdateExisting tests only for non-null.
     */
    public void setUpdateExisting(boolean update) {
        setValue(KEY_IS_UPDATE, update ? "" : null);
    }

    public boolean isUpdateExisting() {
        if (getValue(KEY_IS_UPDATE) != null) {
            return true;
        }
        return false;
    }

    public void setUpdateTitle(boolean updateTitle) {
        // Same presence flag scheme under KEY_IS_TITLE_UPDATE.
        setValue(KEY_IS_TITLE_UPDATE, updateTitle ? "" : null);
    }
    
    public void setOverwrittenId(@Nullable String id) {
        setValue(KEY_OVERWRITTEN_ID, id);
    }
    
    @Nullable
    public String getOverwrittenId() {
        return (String) getValue(KEY_OVERWRITTEN_ID);
    }

    /**
     * True whenever any overwritten id has been set, whatever its content.
     */
    public boolean isOverwriteExisting() {
        if (getValue(KEY_OVERWRITTEN_ID) != null) {
            return true;
        }
        return false;
    }

    private void renderOverflowContainerEnd(IHTMLBuilder builder) {
        // Closes the div only under the same Firefox or Internet Explorer test as the start
        // method, so the tags stay paired.
        if (builder.isFF() || builder.isMSIE()) {
            builder.appendHTML("</div>");
        }
    }

    private void renderOverflowContainerStart(IHTMLBuilder builder) {
        // Adds an overflow:hidden div only for Firefox or Internet Explorer builders; other
        // builders get the cell content directly.
        if (builder.isFF() || builder.isMSIE()) {
            builder.appendElementStart("div",null, "overflow:hidden;",null);
        }
    }

    /**
     * Builds the prefix testCaseId_, then iN_ and step_ when they apply. For example, "TC",
     * iteration 1 and stepIndex 2 give "TC_i2_3_", so "TC_i2_3_log.txt" becomes "log.txt".
     */
    public String getFileNameWithoutTestCasePrefix(@NotNull String testCaseId, int iteration,  int stepIndex) {
        String fileName = getFilename();
        String attachmentPrefix = testCaseId + '_';
        // Iterations are shown one-based and only from the second one: iteration 0 adds no
        // segment, and a negative stepIndex adds none.
        if (iteration > 0) {
            attachmentPrefix += "i" + (iteration + 1);
            attachmentPrefix += '_';
        }
        if (stepIndex >= 0) {
            // The compound assignment evaluates stepIndex + 1 as a number before appending it, so
            // stepIndex 2 appends "3".
            attachmentPrefix += stepIndex + 1;
            attachmentPrefix += '_';
        }
        // A null name, or one without this exact prefix, is returned unchanged.
        if (fileName != null && fileName.startsWith(attachmentPrefix)) {
            fileName = fileName.substring(attachmentPrefix.length());
        }

        return fileName;
    }
    
    @NotNull
    public static JSAttachment createForTestRun(@NotNull String fileName, @Nullable String title, @NotNull String serverPath) {
        return createWithPrefix(fileName, title, serverPath, PrototypeEnum.TestRun);
    }
    
    @NotNull
    public static JSAttachment createWithPrefix(@NotNull String fileName, @Nullable String title, @NotNull String serverPath, @NotNull PrototypeEnum prototype) {
        // Uses the file name as the attachment id as well.
        return createWithPrefix(fileName, fileName, title, serverPath, prototype);
    }

    @NotNull
    public static JSAttachment createWithPrefix(@NotNull String id, @NotNull String fileName, @Nullable String title, @NotNull String serverPath, @NotNull PrototypeEnum prototype) {
        // Marks the attachment as added. Its URL is the prototype's attachment prefix plus the id,
        // with tempFileName pointing at the uploaded server file, whose path is also kept in
        // uploadedFileId.
        String attachmentsUrlPrefix = RichTextImage.getAttachmentsUrlPrefix(prototype);
        JSAttachment att = new JSAttachment();
        att.setAdded(true);
        att.setId(id);
        att.setFilename(fileName);
        att.setTitle(title);
        
        DynURL attUrl = new DynURL(attachmentsUrlPrefix + id);
        attUrl.addQueryData("tempFileName", serverPath);
        
        att.setAttachmentUrl(attUrl.toString());
        att.uploadedFileId = serverPath;
        return att;
    }

    @NotNull
    public static JSAttachment createWithPrefixFromUrl(@NotNull String attachmentUrl, @NotNull String fileName, @Nullable String title, @NotNull String serverPath, @NotNull PrototypeEnum prototype) {
        // The id is the last path segment of the given URL, as extracted by getIdFromUrl.
        return createWithPrefix(getIdFromUrl(attachmentUrl), fileName, title, serverPath, prototype);
    }

    /**
     * Takes the text after the last slash, cut at a '?' only when that '?' comes after the slash.
     * "/a/b/f.png?r=5" gives "f.png", "x?y/z" gives "z", and a URL with no slash gives null.
     */
    public static String getIdFromUrl(String url) {
        int lastSlashIndex = url.lastIndexOf('/');
        if (lastSlashIndex >= 0) {
            int endIndex = url.length();
            int revisionIdx = url.indexOf('?');
            if (revisionIdx > lastSlashIndex) {
                endIndex = revisionIdx;
            }
            return url.substring(lastSlashIndex + 1, endIndex);
        }
        return null;
    }
    
    public boolean isPersisted() {
        // An attachment counts as persisted once the inherited data revision is non-null.
        if (getDataRevision() != null) {
            return true;
        }
        return false;
    }

    public static final Comparator ATTACHMENTS_UPDATED_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            JSAttachment a1 = (JSAttachment) o1;
            JSAttachment a2 = (JSAttachment) o2;
            
            // A null attachment and a missing update time are both treated as having no date.
            Date u1 = (a1 != null && a1.getUpdated() != null) ? a1.getUpdated().getDate() : null;
            Date u2 = (a2 != null && a2.getUpdated() != null) ? a2.getUpdated().getDate() : null;
            
            // Undated entries sort after dated ones and compare equal to each other. Dated entries
            // sort ascending, earlier before later, followed by any undated ones.
            if (u1 == null) {
                return u2 == null ? 0 : 1;
            } else {
                return u2 == null ? -1 : u1.compareTo(u2);
            }
        }
    };

    @NotNull
    public String getFormattedLength() {
        return formatedLength;
    }
}
