/*
 * Models a hyperlink attached to an item, made of a role, a uri and an optional repository path,
 * and writes it as HTML. getNormalizedUri turns the raw uri into the emitted href. render and
 * renderShort write one inline link, while renderTableStart, renderTableHeaderRow,
 * renderTableDataRow and renderTableEnd build a three-column table. That table uses header and
 * cell fragments built once into static fields by prepareHTML. getRepositoryPath decides whether a
 * uri points into the repository; if it does, links go to download and info paths under
 * /cydevia/hyperlinks.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.core.shared.GWT;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.Styles;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSHyperlink extends JSListItem implements IJSUIValue {

    public JSEnumOption role;
    public String uri;
    public String originalUri;

    public String label;

    public String repositoryPath;

    /**
     * The superclass check runs first, then role and both uris; label and repositoryPath are not
     * compared. Any argument that is not a JSHyperlink ends in the caught ClassCastException and
     * yields false.
     */
    @Override
    public boolean equals(Object object) {
        boolean eq = super.equals(object);
        try{
            JSHyperlink attachment = (JSHyperlink) object;

            if (eq &&
                    JSSharedUtil.areEqual(role, attachment.role) &&
                    JSSharedUtil.areStringsEqual(uri, attachment.uri) &&
                    JSSharedUtil.areStringsEqual(originalUri, attachment.originalUri)) {
                return true;
            } else {

                return false;
            }
        } catch(Exception e){
            return false;
        }
    }

    @Override
    public Object myClone() {
        // This method does not set label or repositoryPath on the copy.
        JSHyperlink result = new JSHyperlink();
        super.copyValuesTo(result);
        result.role = role;
        result.uri = uri;
        result.originalUri = originalUri;
        return result;
    }

    public String getIconUrl() {
        if (role != null) {
            return role.getIconUrl();
        } else {
            return null;
        }
    }

    /**
     * Requires a non-null role, unlike getIconUrl, which returns null when role is null.
     */
    public String getLabel() {
        return role.getLabel() + " - " + uri;
    }

    public String getTooltip() {
        return uri;
    }

    /**
     * Writes the role, then " - " and the uri text. When withLink is set, the uri text is wrapped
     * in an anchor to the normalized uri that opens in a new window. The file-URL info icon
     * follows where it applies.
     */
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        JSRendererFactory.getInstance().render(builder, role, false, withTooltip);
        builder.appendText(" - ");
        if (withLink) {
            builder.appendHyperlinkStart(getNormalizedUri(builder), "_blank", null, "cursor:pointer;");
        }
        JSRendererFactory.getInstance().render(builder, uri, false, withTooltip);
        if (withLink) {
            builder.appendHTML("</a>");
        }
        renderInfo(builder);
    }

    @Nullable
    public static String getNormalizedUri(@Nullable String uri, @NotNull IHTMLBuilder builder) {
        return getNormalizedUri(uri, builder.isMSIE());
    }

    @Nullable
    public static String getNormalizedUri(@Nullable String uri, boolean isMSIE) {
        if (uri != null && hasScriptScheme(uri)) {
            return "#";
        }
        if (isMSIE && uri != null && uri.startsWith("file:\\\\\\")) {
            return uri.replaceAll("file:\\\\", "");
        }
        if (uri != null && !(uri.startsWith("/") || uri.indexOf(':') >= 0)) {
            return "http://" + uri;
        }
        return uri;
    }

    public String getNormalizedUri(@NotNull IHTMLBuilder builder) {
        return getNormalizedUri(uri, builder);
    }

    /**
     * Drops every character at or below space, including tabs and control characters, and
     * lower-cases the rest before checking. So " Java Script:x" compacts to "javascript:x" and
     * still matches.
     */
    private static boolean hasScriptScheme(@NotNull String uri) {
        StringBuilder sb = new StringBuilder();
        for (char c : uri.toCharArray()) {
            if (c > ' ') {
                sb.append(c);
            }
        }
        String compact = sb.toString().toLowerCase();
        return compact.startsWith("javascript:") || compact.startsWith("vbscript:");
    }

    public String getRelativizedUri(String serverUrl, IHTMLBuilder builder) {
        serverUrl = serverUrl.toLowerCase();
        serverUrl = serverUrl.replaceAll("http://", "");
        serverUrl = serverUrl.replaceAll("https://", "");
        serverUrl = serverUrl.indexOf("/") >= 0 ? serverUrl.substring(0,serverUrl.indexOf("/")) : serverUrl;
        String uriLower = uri.toLowerCase();
        if(uriLower.contains(serverUrl) && uri.indexOf("/", 8) >= 0){
            return uri.substring(uri.indexOf("/", 8));
        }
        return uri;
    }

    /**
     * Relativizes first, so a result that starts with "/" passes through normalization unchanged.
     */
    public String getNormalizedRelativizedUri(String serverUrl, IHTMLBuilder builder) {
        String uriRelativized = getRelativizedUri(serverUrl, builder);
        return getNormalizedUri(uriRelativized, builder);
    }

    /**
     * HTML fragments cached in static fields shared by all instances, filled once on first use.
     * Their content follows the localization and browser of the first builder that fills them, and
     * a null headerHTML is the only sign that the cache is empty.
     */
    private static String headerHTML = null;
    private static String html0 = null;
    private static String html1 = null;

    /**
     * Builds all three fragments with one child builder that is cleared between them. html0 opens
     * a row and its first cell. html1 closes a cell and opens the next, and for Firefox and MSIE
     * it also opens an overflow-hidden div.
     */
    private static void prepareHTML(IHTMLBuilder mainBuilder) {
        if (headerHTML == null) {
            IHTMLBuilder builder = mainBuilder.createNewBuilder();
            builder.appendHTML("<tr>");
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:120px;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("definition.role"));
            builder.appendHTML("</th>");
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:70%;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("definition.url"));
            builder.appendHTML("</th>");
            builder.appendElementStart("th", getDataTableHeaderStyle(), "width:30%;" + Styles.TABLE_HEADER_STYLE, null);
            builder.appendText(Localization.getString("definition.actions"));
            builder.appendHTML("</th></tr>");
            headerHTML = builder.toString();

            builder.clear();
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
            html0 = builder.toString();

            builder.clear();
            builder.appendHTML("</td>");
            builder.appendElementStart("td", getDataTableRowStyle(), Styles.TABLE_CELL_STYLE, null);
            if (builder.isFF() || builder.isMSIE()) {
                builder.appendElementStart("div", null, "overflow:hidden", null);
            }
            html1 = builder.toString();
        }
    }

    /**
     * html1 closes the open cell and opens the next one. Each branch emits the URL cell and opens the
     * actions cell, which also holds the info icon, so every row has the three columns that the header defines.
     */
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
        // Must run before html0 and html1 are used, since they stay null until the first call.
        prepareHTML(builder);
        builder.appendHTML(html0);

        JSRendererFactory.getInstance().render(builder, role, false, true);

        String url = getNormalizedUri(builder);
        // On the client the path is computed from the workbench repository urls; elsewhere the
        // stored repositoryPath is used.
        String path = getRepositoryPath(uri, repositoryPath);

        // A repository link puts a download link and a direct link in the url cell and a
        // repository-browser link in the actions cell; any other uri gets one plain link.
        if (path != null) {
            builder.appendHTML(html1);
            renderDownloadLink(builder, path, uri);
            renderDirectLink(builder, url);
            builder.appendHTML(html1);
            renderInfoLink(builder, path);
        } else {
            builder.appendHTML(html1);
            renderNonRepositoryLink(builder, url);
            builder.appendHTML(html1);
        }

        renderInfo(builder);

        if (builder.isFF() || builder.isMSIE()) {
            builder.appendHTML("</div>");
        }
        builder.appendHTML("</td></tr>");
    }

    /**
     * The anchor points to the download path, but its text is the raw uri.
     */
    public static void renderDownloadLink(IHTMLBuilder builder, String path, String uri) {
        builder.appendHyperlinkStart(createDownloadLink(path), "_blank", null, "cursor:pointer;");
        builder.appendText(uri);
        builder.appendElementEnd("a");
    }

    public static void renderDirectLink(IHTMLBuilder builder, String url) {
        builder.appendHyperlinkStart(url, "_blank", null, "margin-left:5px");
        builder.appendText(Localization.getString("form.workitem.label.directLink"));
        builder.appendElementEnd("a");
    }

    public static void renderInfoLink(IHTMLBuilder builder, String path) {
        builder.appendHyperlinkStart(createInfoLink(path), "_blank", null, null);
        builder.appendImage("/cydevia/ria/images/repository_persp.gif", null, "vertical-align:middle; margin-right:5px; border: none;", null);
        builder.appendText(Localization.getString("form.workitem.label.showInRepositoryBrowser"));
        builder.appendElementEnd("a");
    }

    public static void renderNonRepositoryLink(IHTMLBuilder builder, String uri) {
        builder.appendHyperlinkStart(uri, "_blank", null, "cursor:pointer;");
        builder.appendText(uri);
        builder.appendElementEnd("a");
    }

    private void renderInfo(IHTMLBuilder builder) {
        if (!builder.isMSIE() && uri != null && (uri.toLowerCase().startsWith("file:\\\\\\") || uri.toLowerCase().startsWith("file://"))) {
            builder.appendHyperlinkStart("http://kb.mozillazine.org/Links_to_local_pages_do_not_work", "_blank", null, "cursor:pointer;");
            builder.appendImage("/cydevia/ria/images/actions/info.gif", null, "vertical-align:middle", Localization.getString("form.documentsAndWiki.label.infoAboutUsingFileUrlsInFirefox"), "border='0'");
            builder.appendElementEnd("a");
        }
    }

    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
        prepareHTML(builder);
        builder.appendHTML(headerHTML);

    }

    public boolean isModified() {
        return false;
    }

    @Override
    public String toString() {
        return "Hyperlink " + role + " " + uri;
    }

    public void renderTableEnd(IHTMLBuilder builder) {
        builder.appendElementEnd("table");
    }

    /**
     * The fixed layout makes the header's column widths apply to every row.
     */
    public void renderTableStart(IHTMLBuilder builder) {
        String style = "";
        style = "table-layout:fixed;";
        builder.appendTable("0", "0", null, "border-collapse:collapse;width:100%;" + style);
    }

    public void renderShort(IHTMLBuilder builder, boolean withLink) {
        render(builder, withLink, true);
    }

    /**
     * Unlike the three-argument render, this links a repository uri to its download path and lets
     * targetBlank choose _blank or _top; no info icon is added.
     */
    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style) {
        JSRendererFactory.getInstance().render(builder, role, false, true);

        builder.appendText(" - ");
        if (withLink) {
            String path = getRepositoryPath(uri, repositoryPath);

            if (path != null) {
                builder.appendHyperlinkStart(createDownloadLink(path), targetBlank ? "_blank" : "_top", null, "cursor:pointer;");
            } else {
                builder.appendHyperlinkStart(getNormalizedUri(builder), targetBlank ? "_blank" : "_top", null, "cursor:pointer;");
            }
        }
        JSRendererFactory.getInstance().render(builder, uri, false, true);
        if (withLink) {
            builder.appendHTML("</a>");
        }
    }

    public static String findRepositoryPath(String uri, String repositoryUrl, String repositoryUrlUi) {
        String uriInLowerCase = uri.toLowerCase();
        if (uriInLowerCase.startsWith(repositoryUrl.toLowerCase())) {
            return uri.substring(repositoryUrl.length());
        }
        if (uriInLowerCase.startsWith(repositoryUrlUi.toLowerCase())) {
            return uri.substring(repositoryUrlUi.length());
        }
        return null;
    }

    /**
     * On the client the repositoryPath argument is ignored in favour of matching the uri against
     * the workbench init data.
     */
    public static String getRepositoryPath(String uri, String repositoryPath) {
        if (GWT.isClient()) {
            return findRepositoryPath(uri, Workbench.getInstance().getInitData().repositoryUrl, Workbench.getInstance().getInitData().repositoryUrlUI);
        }
        return repositoryPath;
    }

    /**
     * The path is appended as given, with no encoding.
     */
    public static String createDownloadLink(String repositoryPath) {
        return "/cydevia/hyperlinks/download/" + repositoryPath;
    }

    private static String createInfoLink(String repositoryPath) {
        return "/cydevia/hyperlinks/info/" + repositoryPath;
    }

}
