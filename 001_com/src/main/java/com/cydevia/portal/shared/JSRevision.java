/*
 * Models a repository revision whose name, author, creation date, message and deleted-in-head flag
 * live in the inherited value map, while the external repository id, label and view URL are plain
 * public fields. A revision counts as external when repoId is set to anything other than
 * "default". That choice selects the icon, the tooltip prefix and whether the link is viewURL or
 * an in-portal hash link. Rendering goes through JSIconLabelTooltipRenderer in several variants
 * chosen by rendererId. The two-column table output (revision and message) reuses static HTML
 * fragments. Those fragments wrap each cell's content in an overflow:hidden div when the builder
 * reports Firefox or Internet Explorer.
 */
package com.cydevia.portal.shared;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSRevision extends JSUIListObject {
    public static final String ICON_URL = "/cydevia/ria/images/revision.gif";
	public static final String ICON_URL_EXTERNAL = "/cydevia/ria/images/revision_external.gif";

    
    public final static String PROTO = "Revision";
    /**
     * Revision internal name
     */
    public final static String KEY_NAME = "name";
    /**
     * Author
     */
    public final static String KEY_AUTHOR = "author";
    public final static String KEY_CREATED = "created";
    public final static String KEY_MESSAGE = "message";
    
    public final static String KEY_BASELINE_NAME = "baselineName";
    public final static String KEY_BASELINE_DESCRIPTION = "baselineDescription";
    public final static String KEY_TIME_DIFFERENCE = "timeDifference";

    public final static String KEY_DELETED_IN_HEAD = "deletedInHead";
    
    public String viewURL; // External Repository view URL
    public String repoId; // External Repository Id
    public String repoLabel; // External Repository Label

	private boolean isBaselineDocumentRevision = false;

	/**
	 * This is a lazily filled static list of field keys. It is shared by all instances and handed
	 * out only as copies.
	 */
	private static ArrayList renderingIds;
    
    public JSRevision() {
        super();
    }
    
    public JSRevision(String uri, Map values) {
        super(uri, values);
    }
    
    /**
     * Creates a clone of this object
     */
    public Object myClone() {
        JSRevision revision = new JSRevision();
        copyValuesTo(revision);
        return revision;
    }

    /**
     * Returns the raw stored value without a cast, so callers get whatever type was put under
     * KEY_AUTHOR.
     */
    public Object getAuthor() {
        return getValue(KEY_AUTHOR);
    }
    
    public void setAuthor(String author) {
        setValue(KEY_AUTHOR, author);
    }
    
    public JSDate getCreated() {
        // Both JSDate and java.util.Date values are accepted, and a Date is wrapped in a new
        // JSDate. A missing value or one of any other type yields null.
        Object created = getValue(KEY_CREATED);
        if (created instanceof JSDate) {
            return (JSDate)created;        
        }
        if (created instanceof Date) {
            return new JSDate((Date)created);        
        }
        return null;
    }

    public void setCreated(JSDate created) {
        setValue(KEY_CREATED, created);
    }

    public String getMessage() {
        return (String)getValue(KEY_MESSAGE);
    }
    
    public void setMessage(String message) {
        setValue(KEY_MESSAGE, message);
    }
    
    public String getName() {
        return (String)getValue(KEY_NAME);
    }
    
    public void setName(String name) {
        setValue(KEY_NAME, name);
    }
    
    public void setDeletedInHead(String deleted) {
        setValue(KEY_DELETED_IN_HEAD, deleted);
    }

    public String getDeletedInHead() {
        return (String)getValue(KEY_DELETED_IN_HEAD);
    }
    
    @Override
    public String getIconUrl() {
        return isExternal() ? ICON_URL_EXTERNAL : ICON_URL;
    }
    
    @Override
    public String getLabel() {
        // The name is passed with a localized "revision" fallback to the inherited getLabel
        // overload, which builds the final label text.
        return getLabel(getName(), null, Localization.getString("definition.revision"));
    }
    
    private String getLabelShort() {
    	String ret = getLabel();
    	// Labels longer than 8 characters are cut: "123456789abc" becomes "12345678...". An
    	// 8-character label is returned as is.
    	if(ret != null && ret.length() > 8) {
    		ret = ret.substring(0,8);
    		ret += "...";
    	}
    	return ret;
    }
    
    @Override
    public String getTooltip() {
        String tip = getShortTooltip();
        if(isExternal()) {
            // For an external revision the repository label (or id) comes first. With repoLabel
            // "Git" and short tooltip "r5: msg", the result is "Git" + colon + " r5: msg". If the
            // short tooltip is null, only the repository part remains.
            return getIconTooltip() + (tip != null ? Localization.getString("definition.colon") +  " " + tip : "");
        }
        else { 
            return getShortTooltip();
        }
    }
    
    public String getShortTooltip() {
        String message = getMessage();
        // The localized colon and the message are appended only when a message exists. Otherwise
        // the result is just the label.
        return getLabel() + (message != null ? Localization.getString("definition.colon") + " " + message : "");        
    }
    
    public String getIconTooltip() {
        // Falls back to repoId when no label is set. It is null for a non-external revision that
        // has neither field set.
        return repoLabel != null ? repoLabel : repoId;
    }
    
    
    /**
     * Whether this revision corresponds to a baseline document
     */
	public boolean isBaselineDocumentRevision() {
		return isBaselineDocumentRevision;
	}

	public void setBaselineDocumentRevision(boolean isBaselineDocumentRevision) {
		this.isBaselineDocumentRevision = isBaselineDocumentRevision;
	}
    
    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        // The tooltip arguments are dropped when withTooltip is false, and the link URL is dropped
        // when withLink is false.
        JSIconLabelTooltipRenderer.render(builder, getIconUrl(), getLabel(), false, withTooltip ? getShortTooltip() : null, getStyleForUnresolvable(), withLink ? getRevisionUrl() : null, true, true, null, null, withTooltip ? getIconTooltip() : null);
    }
    
    public String getRevisionUrl() {
    	// An unresolvable revision gets no URL, whether or not it is external.
    	if (isUnresolvable()) {
    		return null;
    	}
    	
        if (isExternal()) {
            return viewURL;
        } else {
            // Non-external revisions link into the portal through a hash fragment built from the
            // revision name.
            return "/cydevia/#" + PortalService.getPortal().createBrowserRevisionHash(getName());
        }
    }
    
    @NotNull
    public PortalLink getRevisionViewLink(@NotNull UiContext context) {
        return context.createPortalLink().repository().revisionView(getName());
    }
    
    
    public void renderIconId(IHTMLBuilder builder) {
        JSIconLabelTooltipRenderer.render(builder, getIconUrl(), getLabel(), false, null, getStyleForUnresolvable(), null, false, true, null);
    }
    
    // Cached HTML fragments for table rendering
    private static String headerHTML;
    private static String html0;
    private static String html1;
    
    private static void prepareHeaderHTML(IHTMLBuilder mainBuilder) {
        // Print output rebuilds the header on every call so the print column widths (300px and
        // 100%) are used. Screen output builds it once with widths of 10% and 90%.
        if (headerHTML == null || mainBuilder.isPrint()) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();
            builder.appendHTML("<tr>");
            if (mainBuilder.isPrint()) {
                builder.appendElementStart("th", getDataTableHeaderStyle(), "width:300px;" + Styles.TABLE_HEADER_STYLE, null);
            } else {
                builder.appendElementStart("th", getDataTableHeaderStyle(), "width:10%;" + Styles.TABLE_HEADER_STYLE, null);
            }
            builder.appendText(JSSharedUtil.getFieldLabel(PROTO, null));
            builder.appendHTML("</th>");
            if (mainBuilder.isPrint()) {
                builder.appendElementStart("th", getDataTableHeaderStyle(), "width:100%;" + Styles.TABLE_HEADER_STYLE, null);
            } else {
                builder.appendElementStart("th", getDataTableHeaderStyle(), "width:90%;" + Styles.TABLE_HEADER_STYLE, null);
            }
            builder.appendText(JSSharedUtil.getFieldLabel(PROTO, KEY_MESSAGE));
            builder.appendHTML("</th></tr>");
            
            headerHTML = builder.toString();
        }
    }
    
    private static void prepareHTML(IHTMLBuilder mainBuilder) {
        // html0 and html1 are checked separately, so each is built at most once after it is first
        // set.
        if (html0 == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();
            builder.appendHTML("<tr>");
            prepareHTML2(builder);
            html0 = builder.toString();
        }
        if (html1 == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();
            builder.appendHTML("</td>");
            prepareHTML2(builder);
            html1 = builder.toString();
        }
    }
    
    private static void prepareHTML2(IHTMLBuilder builder) {
        builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
        // The same browser test on the builder decides whether renderTableDataRow closes a div
        // after each cell's content. The two must match or the markup is left unbalanced.
        if (builder.isFF() || builder.isMSIE()) builder.appendElementStart("div", null, "overflow:hidden", null);
    }

    @Override
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        prepareHTML(builder);
        builder.appendHTML(html0);
        render(builder, withLinks, true);
        // Closes the overflow div that html0 opened around the revision cell.
        if (builder.isFF() || builder.isMSIE()) builder.appendHTML("</div>");
        builder.appendHTML(html1);
        builder.appendText(getMessage());
        // Closes the overflow div that html1 opened around the message cell.
        if (builder.isFF() || builder.isMSIE()) builder.appendHTML("</div>");
        builder.appendHTML("</td></tr>");
    }
    
    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
        prepareHeaderHTML(builder);
        builder.appendHTML(headerHTML);
    }
    
    public boolean isModified() {
        return false;
    }

    @Override
    public List getFieldIdsForRendering() {
        if (renderingIds == null) {
            renderingIds = new ArrayList();
            renderingIds.add(KEY_NAME);
            renderingIds.add(KEY_AUTHOR);
            renderingIds.add(KEY_MESSAGE);
            renderingIds.add(KEY_CREATED);
        }
        // A copy is returned so callers can change the list without altering the cached one.
        return new ArrayList(renderingIds);
    }

    @Override
    public String getPrototypeName() {
        return PROTO;
    }

    @Override
    public Object cloneForRendering() {
        return null;
    }
    
    protected void copyValuesTo(JSUIListObject lst) {
        // The base values are copied first, and then viewURL and repoId from this object's fields
        // are set on the target. The cast requires the target to be a JSRevision.
        super.copyValuesTo(lst);
        JSRevision rev = (JSRevision)lst;
        rev.viewURL = viewURL;
        rev.repoId = repoId;
    }

    /**
     * Returns false for an argument that is not a JSRevision. repoLabel and viewURL are not
     * compared.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof JSRevision)) return false;
        JSRevision rev = (JSRevision)obj;
        if (!super.equals(obj)) {
            return false;
        }
        if (!JSSharedUtil.areEqual(repoId, rev.repoId)) return false;
        return true;
    }

    public boolean isExternal() {
        // Example: repoId null gives false, "default" gives false, and "svn2" gives true.
        if (repoId == null || "default".equals(repoId)) return false;
        return true;
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder) {
        String style = "";
        style = "table-layout:fixed;";
        // The fixed table layout makes the browser take column widths from the header cells, which
        // the overflow:hidden divs rely on for clipping long content.
        builder.appendTable("0", "0", null, "border-collapse:collapse;width:100%;" + style);
    }


    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int rendererId) {
        // Case 1 renders the icon only. Cases 2 and 3 render the label only. Case 4 renders the
        // icon with the label shortened to 8 characters plus "...". Any other id renders icon and
        // full label. Every variant uses the full tooltip.
        switch (rendererId) {
        case 1:
        	JSIconLabelTooltipRenderer.render(builder, getIconUrl(), null, false, getTooltip(), getStyleForUnresolvable(), withLink ? getRevisionUrl() : null, targetBlank, true, null);
        	break;
        case 2: 
		case 3: 
        	JSIconLabelTooltipRenderer.render(builder, null, getLabel(), false, getTooltip(), getStyleForUnresolvable(), withLink ? getRevisionUrl() : null, targetBlank, true, null);
        	break;
        case 4:
        	JSIconLabelTooltipRenderer.render(builder, getIconUrl(), getLabelShort(), false, getTooltip(), getStyleForUnresolvable(), withLink ? getRevisionUrl() : null, targetBlank, true, null);
        	break;
        default:
            JSIconLabelTooltipRenderer.render(builder, getIconUrl(), getLabel(), false, getTooltip(), getStyleForUnresolvable(), withLink ? getRevisionUrl() : null, targetBlank, true, null);
            break;
        }
    }
    
    public static boolean isRevisionUri( String uri ) {
        // True only when the prototype that getPrototype extracts from the uri is exactly
        // "Revision".
        return PROTO.equals( getPrototype( uri ) );
    }
}
