/*
 * Builds HTML as text in a single StringBuilder: each append method writes an opening tag, its
 * attributes, escaped text or raw markup into it, `toString` returns everything written so far,
 * and `clear` starts over. Optional attributes are written only when their argument is non-null,
 * and for several only when it is also non-empty. Class and style always go through
 * `handleStyleAndClass`, which passes the style through `parseStyle`. Hyperlink and image URLs go
 * through `parseUrl`, where `absolutePathPrefix` is joined to relative URLs and subclasses can
 * rewrite them. The newer tag, fragment and decorated-label builders write into this same buffer
 * and get a factory that creates builders bound to the same target and context.
 */
package com.cydevia.portal.server;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilderConsumer;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilderFactory;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlDecoratedLabelBuilderImpl;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlFragmentBuilderImpl;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlFragmentBuilderImplStandalone;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlTagBuilderImpl;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlTagSelectorImpl;
import com.cydevia.alm.shared.api.utils.html.impl.InternalHtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.SharedOldWikiBuilderTarget;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.alm.ui.shared.HasEncodedUrl;
import com.cydevia.core.boot.BootPlugin;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.shared.DynURL;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves both the older `IHTMLBuilder` append methods and the `HtmlBuilderConsumer` API, so markup
 * from both styles lands in one buffer in call order.
 */
public class HTMLBuilder implements IHTMLBuilder, HtmlBuilderConsumer {

    /**
     * The output buffer. `clear` replaces it with a new instance instead of emptying it.
     */
    protected StringBuilder builder = new StringBuilder();

    /**
     * Joined to relative URLs by `parseUrl` and inserted after "url(" by `parseStyle`. It is empty
     * here; `NotificationHTMLBuilder` sets it to its base URL in every constructor.
     */
    protected String absolutePathPrefix = "";
    private boolean isMSIE;
    private boolean isFF;
    private boolean isWiki;
    private boolean isPrint;
    private int browserVersion;
    /**
     * When true, `appendImage` self-closes the img tag with "/>"; `NotificationHTMLBuilder` sets
     * it to false, which gives a plain ">".
     */
    protected boolean xhtml = true;
    private boolean forEdit;
    private boolean forPDF;

    /**
     * Stays null when a deprecated constructor is used. `canUseNewBuilder` reports this, and
     * `createFactory` hands the target on to the builders it creates.
     */
    private InternalHtmlBuilderTarget target;
    private UiContext uiContext;

    /**
     * not to be instantiated directly from outside
     * 
     * @param target
     * @param uiContext
     */
    protected HTMLBuilder(InternalHtmlBuilderTarget target, UiContext uiContext) {
        this.target = target;
        this.uiContext = uiContext;
    }

    /**
     * Creates new IHTMLBuilder instance from factory
     * 
     * @param target
     * @param uiContext
     * @return
     */
    public static IHTMLBuilder createInstance(InternalHtmlBuilderTarget target, UiContext uiContext) {
        if (target instanceof SharedOldWikiBuilderTarget) {
            return new NotificationHTMLBuilder(target, uiContext, true);
        } else {
            return new HTMLBuilder(target, uiContext);
        }
    }

    @Deprecated
    public HTMLBuilder() {
        // not to be instantiated directly from outside
    }

    @Deprecated
    public HTMLBuilder(boolean isWiki) {
        this.isWiki = isWiki;
    }

    @Deprecated
    public HTMLBuilder(boolean isMSIE, boolean isFF, int browserVersion) {
        this.isMSIE = isMSIE;
        this.isFF = isFF;
        this.browserVersion = browserVersion;
    }

    @Deprecated
    public HTMLBuilder(boolean forEdit, boolean forPDF) {
        this();
        this.forEdit = forEdit;
        this.forPDF = forPDF;
    }

    @Deprecated
    public HTMLBuilder(boolean isMSIE, boolean isFF, int browserVersion, boolean forEdit, boolean forPDF) {
        this(isMSIE, isFF, browserVersion);
        this.forEdit = forEdit;
        this.forPDF = forPDF;
    }


    /**
     * Writes only the opening td; the caller closes it with `appendElementEnd("td")`. Null or
     * empty arguments are left out. For example, colSpan "2" with every other argument null gives
     * `<td colspan="2">`.
     */
    public void appendCellStart(String colSpan, String rowSpan, String align, String vAlign, String className, String style) {
        builder.append("<td");
        if (colSpan != null && colSpan.length() > 0) {
            builder.append(" colspan=\"");
            builder.append(colSpan);
            builder.append("\"");
        }
        if (rowSpan != null && rowSpan.length() > 0) {
            builder.append(" rowSpan=\"");
            builder.append(rowSpan);
            builder.append("\"");
        }
        if (align != null && align.length() > 0) {
            builder.append(" align=\"");
            builder.append(align);
            builder.append("\"");
        }
        if (vAlign != null && vAlign.length() > 0) {
            builder.append(" valign=\"");
            builder.append(vAlign);
            builder.append("\"");
        }
        handleStyleAndClass(className, style);
        builder.append(">");
    }

    /**
     * An empty name still gives `name=""`, because only null skips it. The checked and disabled
     * attributes appear only when their flag is true. The tag ends with "/>" whatever `xhtml` is.
     */
    public void appendCheckBox(String name, String className, String style, boolean checked, boolean disabled) {
        builder.append("<input type=\"checkbox\"");
        if (name != null) {
            builder.append(" name=\"");
            builder.append(name);
            builder.append("\"");
        }
        if (checked) {
            builder.append(" checked=\"true\"");
        }
        if (disabled) {
            builder.append(" disabled=\"true\"");
        }
        handleStyleAndClass(className, style);
        builder.append("/>");
    }

    /**
     * Puts a newline after each closing tag, so consecutive end tags come out one per line.
     */
    public void appendElementEnd(String elementType) {
        builder.append("</");
        builder.append(elementType);
        builder.append(">\n");
    }

    /**
     * `params` is copied verbatim after class and style. For example, ("div", "box", null,
     * "id=\"x\"") gives `<div class="box" id="x">`.
     */
    public void appendElementStart(String elementType, String className, String style, String params) {
        builder.append("<");
        builder.append(elementType);
        handleStyleAndClass(className, style);
        if (params != null && params.length() > 0) {
            builder.append(" ");
            builder.append(params);
        }
        builder.append(">");
    }

    /**
     * Attributes come out in the order action, name, method, enctype, target, whatever the
     * argument order. Null values are skipped but empty ones are kept. The action is written as
     * given, without `parseUrl`.
     */
    public void appendFormStart(String method, String enctype, String action, String target, String name) {
        builder.append("<form");
        if (action != null) {
            builder.append(" action=\"");
            builder.append(action);
            builder.append("\"");
        }
        if (name != null) {
            builder.append(" name=\"");
            builder.append(name);
            builder.append("\"");
        }
        if (method != null) {
            builder.append(" method=\"");
            builder.append(method);
            builder.append("\"");
        }
        if (enctype != null) {
            builder.append(" enctype=\"");
            builder.append(enctype);
            builder.append("\"");
        }
        if (target != null) {
            builder.append(" target=\"");
            builder.append(target);
            builder.append("\"");
        }
        builder.append(">");
    }

    /**
     * Markup is appended without escaping, and null adds nothing. `appendHtml` delegates here, so
     * a subclass override of this method also covers the chained form.
     */
    public void appendHTML(@Nullable String html) {
        if (html != null) {
            builder.append(html);
        }
    }

    /**
     * Chaining form required by the `HtmlBuilder` API; it returns this builder so further calls
     * append to the same buffer.
     */
    @NotNull
    public HtmlBuilder appendHtml(@Nullable String html) {
        appendHTML(html);
        return this;
    }

    public void appendHyperlinkStart(String url, String target, String className, String style) {
        appendHyperlinkStart(url, target, className, style, null);
    }

    /**
     * The href goes through `parseUrl`, so subclasses see, and can rewrite, every hyperlink made
     * by this method and its overloads. Target and params are written as given.
     */
    public void appendHyperlinkStart(String url, String target, String className, String style, String params) {
        builder.append("<a");
        if (url != null) {
            builder.append(" href=\"");
            builder.append(parseUrl(url));
            builder.append("\"");
        }
        if (target != null) {
            builder.append(" target=\"");
            builder.append(target);
            builder.append("\"");
        }
        handleStyleAndClass(className, style);
        if (params != null && params.length() > 0) {
            builder.append(" ");
            builder.append(params);
        }
        builder.append(">");
    }

    /**
     * Produces the same tag as the String overload, taking the URL from `toEncodedURL()` before
     * `parseUrl` runs on it.
     */
    public void appendHyperlinkStart(HasEncodedUrl url, String target, String className, String style, String params) {
        builder.append("<a");
        if (url != null) {
            builder.append(" href=\"");
            builder.append(parseUrl(url.toEncodedURL()));
            builder.append("\"");
        }
        if (target != null) {
            builder.append(" target=\"");
            builder.append(target);
            builder.append("\"");
        }
        handleStyleAndClass(className, style);
        if (params != null && params.length() > 0) {
            builder.append(" ");
            builder.append(params);
        }
        builder.append(">");
    }

    /**
     * The src is written straight from `toEncodedURL()` and bypasses `parseUrl`, so neither the
     * prefix nor a subclass rewrite applies to iframes.
     */
    public void appendIFrameStart(String name, EasyURL src, String className, String style, String scrolling, String frameBorder) {
        builder.append("<iframe");
        if (name != null) {
            builder.append(" name=\"");
            builder.append(name);
            builder.append("\"");
        }
        if (src != null) {
            builder.append(" src=\"");
            builder.append(src.toEncodedURL());
            builder.append("\"");
        }
        if (frameBorder != null) {
            builder.append(" frameborder=\"");
            builder.append(frameBorder);
            builder.append("\"");
        }
        if (scrolling != null) {
            builder.append(" scrolling=\"");
            builder.append(scrolling);
            builder.append("\"");
        }
        handleStyleAndClass(className, style);
        builder.append(">");
    }

    public void appendImage(String url, String className, String style, String title) {
        appendImage(url, className, style, title, null);
    }

    /**
     * The build number is added to the URL first, and `parseUrl` then runs on the result. The
     * title is escaped with `escapeForAttribute`. The alt attribute is always empty, and `xhtml`
     * chooses between a "/>" and a ">" ending.
     */
    public void appendImage(String url, String className, String style, String title, String params) {
        url = JSSharedUtil.addBuildIdToUrl(url, BootPlugin.getCydeviaBuildNumber());
        builder.append("<img");
        handleStyleAndClass(className, style);
        builder.append(" src=\"");
        builder.append(parseUrl(url));
        builder.append("\"");
        if (title != null && title.length() > 0) {
            builder.append(" title=\"");
            builder.append(escapeForAttribute(title));
            builder.append("\"");
        }
        if (params != null && params.length() > 0) {
            builder.append(" ");
            builder.append(params);
        }
        if (xhtml) {
            builder.append(" alt=\"\"/>");
        } else {
            builder.append(" alt=\"\">");
        }
    }

    /**
     * `disabled` and `readonly` are strings written exactly as passed, and each is left out only
     * when null. The type attribute is written first, ahead of id, name and value.
     */
    public void appendInput(String id, String name, String type, String className, String style, String value, String disabled, String readonly) {
        builder.append("<input type=\"");
        builder.append(type);
        builder.append("\"");
        if (id != null) {
            builder.append(" id=\"");
            builder.append(id);
            builder.append("\"");
        }
        if (name != null) {
            builder.append(" name=\"");
            builder.append(name);
            builder.append("\"");
        }
        if (value != null) {
            builder.append(" value=\"");
            builder.append(value);
            builder.append("\"");
        }
        if (disabled != null) {
            builder.append(" disabled=\"");
            builder.append(disabled);
            builder.append("\"");
        }
        if (readonly != null) {
            builder.append(" readonly=\"");
            builder.append(readonly);
            builder.append("\"");
        }
        handleStyleAndClass(className, style);
        builder.append("/>");
    }

    /**
     * A non-empty debugId becomes an escaped `data-debug-id` attribute, placed after class and
     * style. Empty cell spacing or padding is left out.
     */
    public void appendTable(String cellSpacing, String cellPadding, String className, String style, String debugId) {
        builder.append("<table");
        if (cellSpacing != null && cellSpacing.length() > 0) {
            builder.append(" cellspacing=\"");
            builder.append(cellSpacing);
            builder.append("\"");
        }
        if (cellPadding != null && cellPadding.length() > 0) {
            builder.append(" cellpadding=\"");
            builder.append(cellPadding);
            builder.append("\"");
        }
        handleStyleAndClass(className, style);
        handleDebugId(debugId);
        builder.append(">");
    }

    public void appendTable(String cellSpacing, String cellPadding, String className, String style) {
        appendTable(cellSpacing, cellPadding, className, style, null);
    }

    public void appendText(String text) {
        // Null and empty text add nothing. "&" is replaced first so the entities made for "<" and
        // ">" are not escaped a second time, for example "a<b" becomes "a&lt;b".
        if (text != null && text.length() > 0) {
            try {
                text = text.replaceAll("&", "&amp;");
                text = text.replaceAll("<", "&lt;");
                text = text.replaceAll(">", "&gt;");
                builder.append(text);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes only the opening textarea tag; the caller appends the content and the end tag.
     * Attributes are skipped only when null.
     */
    public void appendTextarea(String name, String className, String style, String cols, String rows, String disabled, String readonly, String wrap) {
        builder.append("<textarea");
        if (name != null) {
            builder.append(" name=\"");
            builder.append(name);
            builder.append("\"");
        }
        if (cols != null) {
            builder.append(" cols=\"");
            builder.append(cols);
            builder.append("\"");
        }
        if (rows != null) {
            builder.append(" rows=\"");
            builder.append(rows);
            builder.append("\"");
        }
        if (disabled != null) {
            builder.append(" disabled=\"");
            builder.append(disabled);
            builder.append("\"");
        }
        if (readonly != null) {
            builder.append(" readonly=\"");
            builder.append(readonly);
            builder.append("\"");
        }
        if (wrap != null) {
            builder.append(" wrap=\"");
            builder.append(wrap);
            builder.append("\"");
        }
        handleStyleAndClass(className, style);
        builder.append(">");
    }

    /**
     * Class is written before style, and each is skipped when null or empty. Only the style is
     * rewritten by `parseStyle`; the class name is written as given.
     */
    protected void handleStyleAndClass(String className, String style) {
        if (className != null && className.length() > 0) {
            builder.append(" class=\"");
            builder.append(className);
            builder.append("\"");
        }
        if (style != null && style.length() > 0) {
            builder.append(" style=\"");
            builder.append(parseStyle(style));
            builder.append("\"");
        }
    }

    private void handleDebugId(@Nullable String debugId) {
        if (debugId != null && debugId.length() > 0) {
            builder.append(" data-debug-id=\"");
            builder.append(escapeForAttribute(debugId));
            builder.append("\"");
        }
    }

    /**
     * Only the first "url" in the style is changed. The insert point is 4 characters past it,
     * which skips "url(", and moves one further past an opening quote. Example with prefix "P": in
     * "background:url('/a.png')" the "url" sits at 11, so start is 15; that is a quote, so start
     * becomes 16, giving "url('P/a.png')".
     */
    protected String parseStyle(String style) {
        StringBuffer b = new StringBuffer(style);
        int indexOf = style.indexOf("url");
        if (indexOf >= 0) {
            int start = indexOf + 4;
            if (start < style.length() && (style.charAt(start) == '\'' || style.charAt(start) == '"')) {
                start++;
            }
            b.insert(start, absolutePathPrefix);
        }
        return b.toString();
    }

    /**
     * `url` must be non-null, or the `contains` check throws. URLs containing "://" are returned
     * unchanged; every other URL is set as the sub path of a `DynURL` built from the prefix, and
     * its complete path is returned.
     */
    protected String parseUrl(String url) {
        if (absolutePathPrefix != null && !url.contains("://")) {
            DynURL dUrl = new DynURL(absolutePathPrefix);
            dUrl.setSubPath(url);
            return dUrl.getCompletePath();
        } else {
            return url;
        }

    }

    @NotNull
    public String toString() {
        return builder.toString();
    }

    /**
     * Only the buffer is replaced; the prefix, flags, target and context stay as they are.
     */
    public void clear() {
        builder = new StringBuilder();
    }

    /**
     * The copy comes from the deprecated browser constructor and copies over only the browser
     * flags and `xhtml`. Target, context, the wiki, print, edit and PDF flags, and the prefix are
     * not copied, and the copy is a plain `HTMLBuilder` even when this object is a subclass.
     */
    @NotNull
    public IHTMLBuilder createNewBuilder() {
        HTMLBuilder builder = new HTMLBuilder(isMSIE, isFF, browserVersion);
        builder.xhtml = xhtml;
        return builder;
    }

    public String escape(String text) {
        return EscapeChars.forHTMLTag(text, true);
    }

    /**
     * After HTML escaping, newlines become spaces, and '/', ':' and '*' become the numeric
     * entities &#47;, &#58; and &#42;.
     */
    public String escapeForAttribute(String text) {
        text = EscapeChars.forHTMLTag(text, true);
        text = text.replace("\n", " ");
        text = text.replaceAll("/", "&#47;");
        text = JSSharedUtil.replaceAllSimple(text, ":", "&#58;");
        text = JSSharedUtil.replaceAllSimple(text, "*", "&#42;");
        return text;
    }

    /**
     * Same as `escape` except that it passes false instead of true as the second argument to
     * `EscapeChars.forHTMLTag`.
     */
    public String escapeWithFormatting(String text) {
        return EscapeChars.forHTMLTag(text, false);
    }

    public boolean isMSIE() {
        return isMSIE;
    }

    public boolean isFF() {
        return isFF;
    }

    public int getBrowserVersion(){
        return browserVersion;
    }
    public boolean isForEdit() {
        return forEdit;
    }

    public boolean isForPDF() {
        return forPDF;
    }

    /**
     * Returns the URL unchanged; no session or path encoding is added.
     */
    @Override
    public String encodeURL(String url) {
        return url;
    }

    /**
     * Always null: this builder is not attached to a JS container widget.
     */
    @Override
    public IHTMLJsContainerWidget getParentWidget() {
        return null;
    }

    @Override
    public boolean isWiki() {
        return isWiki;
    }

    public boolean isPrint() {
        return isPrint;
    }

    /**
     * The only setter for a flag; the others are fixed by the constructor.
     */
    public void setPrint(boolean print) {
        this.isPrint = print;
    }

    @NotNull
    @Override
    public UiContext getContext() {
        return uiContext;
    }

    /**
     * Each call returns a selector whose `handle` creates a tag builder for the chosen tag name.
     * The tag builder writes into this builder and gets a factory for nested builders.
     */
    @NotNull
    @Override
    public HtmlTagSelector<HtmlTagBuilder> append() {
        return new HtmlTagSelectorImpl<HtmlTagBuilder>() {
            @NotNull
            @Override
            protected HtmlTagBuilder handle(@NotNull String tagName) {
                return new HtmlTagBuilderImpl(tagName, HTMLBuilder.this, createFactory());
            }
        };
    }

    @NotNull
    @Override
    public HtmlFragmentBuilder appendFragment() {
        return new HtmlFragmentBuilderImpl<HTMLBuilder>(this, createFactory());
    }

    /**
     * Builders from this factory use the protected constructor with this builder's target and
     * context, so unlike `createNewBuilder` they keep both. Fragment builders use the standalone
     * implementation.
     */
    private HtmlBuilderFactory createFactory() {
        return new HtmlBuilderFactory() {
            @NotNull
            @Override
            public HtmlBuilder createNewBuilder() {
                return new HTMLBuilder(target, getContext());
            }

            @NotNull
            @Override
            public HtmlFragmentBuilder createNewFragmentBuilder() {
                return new HtmlFragmentBuilderImplStandalone(getContext(), target);
            }
        };
    }

    @NotNull
    @Override
    public HtmlDecoratedLabelBuilder appendDecoratedLabel() {
        return new HtmlDecoratedLabelBuilderImpl(this, createFactory());
    }

    @NotNull
    public InternalHtmlBuilderTarget target() {
        return target;
    }

    /**
     * True only when a target was supplied, which the deprecated constructors never do.
     */
    public boolean canUseNewBuilder() {
        return (target != null);
    }

}
