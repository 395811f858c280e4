/*
 * Builds an HTML string in one StringBuilder: each append method writes a tag start, its
 * attributes, a tag end or escaped text, and toString returns the whole markup. Nothing tracks
 * open tags, so callers must pair each start method with appendElementEnd in the right order.
 * Elements can receive generated ids from a static counter shared by all instances. Handler
 * references become inline on<event> attributes that call handleEvent with the widget path and
 * handler id. The tag, fragment and decorated-label builders write back into this same buffer
 * through a factory that carries the target and UI context.
 */
package com.cydevia.reina.web.js.html;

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
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.alm.ui.shared.HasEncodedUrl;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves both the older IHTMLJsBuilder calls (appendElementStart, appendCellStart and similar) and
 * the HtmlBuilderConsumer calls (append, appendFragment). Both write into the same buffer, so
 * output from the two styles can be mixed in call order.
 */
public class HTMLBuilder implements IHTMLJsBuilder, HtmlBuilderConsumer {

	/**
	 * The single output buffer that every append method writes to. clear swaps in a fresh one, and
	 * toString reads it.
	 */
	private StringBuilder builder = new StringBuilder();

	/**
	 * Copied from JSUtil when the instance is created. isFF is set to the negation of the same
	 * flag, so exactly one of the two is true for any builder.
	 */
	protected boolean isMSIE = JSUtil.isMSIE;
	protected boolean isFF   = !JSUtil.isMSIE;
	/**
	 * True when the target is a SharedOldWikiBuilderTarget, or when the deprecated boolean
	 * constructor sets it. Otherwise it stays false.
	 */
	protected boolean isWiki;
	private int browserVersion = JSUtil.browserVersion;

	/**
	 * Static, so the count is shared by every HTMLBuilder and continues across clear(). Generated
	 * ids therefore keep growing, for example DOM_1, then DOM_2, whichever builder asks.
	 */
	private static int id = 0;
	private static String idPrefix    = "DOM_";

	/**
	 * forEdit and forPDF are set only by the deprecated two-boolean constructor. This class only
	 * reports them through isForEdit and isForPDF and does not use them in the markup it writes.
	 */
	private boolean forEdit;
	private boolean forPDF;

	private IHTMLJsContainerWidget parentWidget;

	/**
	 * target and uiContext are assigned only by the private constructor. Builders from the
	 * deprecated constructors keep both null, so canUseNewBuilder returns false and getContext
	 * returns null for them.
	 */
	private InternalHtmlBuilderTarget target;
	private UiContext uiContext;

	/**
	 * this() runs first so the default constructor's setup happens before the target-specific
	 * fields are assigned. isWiki is then derived from the concrete type of the target.
	 */
	private HTMLBuilder(InternalHtmlBuilderTarget target, UiContext uiContext) {
		this();
		this.target = target;
		this.uiContext = uiContext;
		this.isWiki=target instanceof SharedOldWikiBuilderTarget;
	}
	
	/**
	 * The only public way to get a builder that has a target and a UI context. Only such builders
	 * can use the append(), appendFragment() and appendDecoratedLabel() paths with a usable
	 * factory.
	 */
	public static HTMLBuilder createInstance(InternalHtmlBuilderTarget target, UiContext uiContext) {
		return new HTMLBuilder(target, uiContext);
	}
	
	@Deprecated
	public HTMLBuilder() {
		super();
	}

	@Deprecated
	public HTMLBuilder(@Nullable IHTMLJsContainerWidget parentWidget) {
		super();
		this.parentWidget=parentWidget;
	}

	@Deprecated
	public HTMLBuilder(boolean isWiki) {
		this();
		this.isWiki=isWiki;
	}

	@Deprecated
	public HTMLBuilder(boolean forEdit, boolean forPDF) {
		this();
		this.forEdit=forEdit;
		this.forPDF=forPDF;
	}

	/**
	 * Unlike the newer overloads, this one writes params whenever it is non-null, even when empty,
	 * which leaves a trailing space. It never adds an id or handlers.
	 */
	@Override
	@Deprecated
	public void appendElementStart(@NotNull String elementType, @Nullable String className, @Nullable String style, @Nullable String params) {

		builder.append("<");
		builder.append(elementType);

		handleStyleAndClass(className, style);

		if (params!=null) {
    		builder.append(" ");
    		builder.append(params);
		}

		builder.append(">");
	}

	@Override
    public IHTMLJsContainerWidget getParentWidget() {
		return parentWidget;
	}

    /**
     * Increments the shared static counter before building the id, so the first id handed out is
     * DOM_1, never DOM_0. Returns the id so the caller can find the element after the markup is
     * inserted.
     */
    private String appendId() {
		id++;
		builder.append(" id=\"");
		String newId = idPrefix+id;
		builder.append(newId);
		builder.append("\"");
		return newId;
	}

	/**
	 * Writes the given id as it is, without escaping, so the caller must supply a value that
	 * contains no double quote.
	 */
	private void appendId(String id) {
		builder.append(" id=\"");
		builder.append(id);
		builder.append("\"");
	}

	@Override
	public String appendElementStart(String elementType, String className, String style, String params, boolean createId, List<HandlerReference> handlers) {
		return appendElementStart(elementType, className, style, params, createId, handlers, null);
	}
	
	/**
	 * Attributes are written in a fixed order: class/style, params, generated id, data-debug-id,
	 * then handlers. A non-empty selectorId replaces the generated id as the return value. For
	 * example, with createId true and selectorId "save", the tag gets id="DOM_7"
	 * data-debug-id="save" and the method returns "save". The selectorId is written unescaped.
	 */
	@Nullable
	@Override
	public String appendElementStart(@NotNull String elementType, @Nullable String className, @Nullable String style,
			@Nullable String params, boolean createId, @Nullable List<HandlerReference> handlers, @Nullable String selectorId) {
		String newId = null;
		builder.append("<");
		builder.append(elementType);

		handleStyleAndClass(className, style);

		if (params != null && params.length() > 0) {
			builder.append(" ");
			builder.append(params);
		}

		if (createId) {
			newId = appendId();
		}
		
		if (!StringUtils.isEmpty(selectorId)) {
			builder.append(" data-debug-id=\"");
			builder.append(selectorId);
			builder.append("\"");
			newId = selectorId;
		}

		if (handlers != null) {
			addHandlers(handlers);
		}

		builder.append(">");

		return newId;
	}

	/**
	 * Handler slots left null are skipped, so callers with fewer than three handlers pass null for
	 * the rest. No selector id is supported in this overload.
	 */
	@Override
	public String appendElementStart(String elementType, String className, String style, String params, boolean createId, HandlerReference handler1,
			HandlerReference handler2, HandlerReference handler3) {
		String newId = null;
		builder.append("<");
		builder.append(elementType);

		handleStyleAndClass(className, style);

		if (params != null && params.length() > 0) {
			builder.append(" ");
			builder.append(params);
		}

		if (createId) {
			newId = appendId();
		}

		if (handler1 != null) {
			addHandler(handler1);
		}

		if (handler2 != null) {
			addHandler(handler2);
		}

		if (handler3 != null) {
			addHandler(handler3);
		}

		builder.append(">");

		return newId;
	}

	/**
	 * Empty strings count as absent, so no empty class="" or style="" attribute is written. Both
	 * values are inserted unescaped, so they must not contain a double quote.
	 */
	private void handleStyleAndClass(@Nullable String className, @Nullable String style) {
		if (className != null && className.length() > 0) {
			builder.append(" class=\"");
			builder.append(className);
			builder.append("\"");
		}

		if (style != null && style.length() > 0) {
			builder.append(" style=\"");
			builder.append(style);
			builder.append("\"");
		}
	}

	/**
	 * Unlike selectorId in appendElementStart, the debug id here is passed through
	 * escapeForAttribute before it is written.
	 */
	private void handleDebugId(@Nullable String debugId) {
		if (debugId != null && debugId.length() > 0) {
			builder.append(" data-debug-id=\"");
			builder.append(escapeForAttribute(debugId));
			builder.append("\"");
		}
	}

	/**
	 * When the workbench has init data, the build id is added to the URL through
	 * JSSharedUtil.addBuildIdToUrl. Without init data the URL is written unchanged. The URL itself
	 * is not escaped, while a non-empty title is.
	 */
	private void handleImage(String url, String title) {
		builder.append(" src=\"");
		InitData initData = Workbench.getInstance().getInitData();
		if (initData != null) {
			url = JSSharedUtil.addBuildIdToUrl(url, initData.buildID);
		}
		builder.append(url);
		builder.append("\"");

		if (title != null && title.length() > 0) {
			builder.append(" title=\"");
			builder.append(escapeForAttribute(title));
			builder.append("\"");
		}
	}

	@Override
	public void appendImage(@Nullable String url, @Nullable String className, @Nullable String style, @Nullable String title) {
		appendImage(url, className, style, title, null);
	}

	/**
	 * This overload closes the tag with " >" rather than " />", and writes params after src and
	 * title whenever params is non-null.
	 */
	@Override
	public void appendImage(@Nullable String url, @Nullable String className, @Nullable String style, @Nullable String title, @Nullable String params) {
		builder.append("<img");

		handleStyleAndClass(className, style);
		handleImage(url, title);

		if (params != null) {
			builder.append(" ");
			builder.append(params);
		}

		builder.append(" >");
	}

	/**
	 * Writes the generated id after src/title and then the handlers. Returns the generated id, or
	 * null when createId is false.
	 */
	@Override
	public String appendImage(String url, String className, String style, String title, boolean createId, List<HandlerReference> handlers) {
		String newId = null;
		builder.append("<img");

		handleStyleAndClass(className, style);
		handleImage(url, title);

		if (createId) {
			newId = appendId();
		}

		if (handlers != null) {
			addHandlers(handlers);
		}

		builder.append(" />");

		return newId;
	}

	@Override
	public String appendImage(String url, String className, String style, String title, boolean createId, HandlerReference handler1,
			HandlerReference handler2, HandlerReference handler3) {
		String newId = null;
		builder.append("<img");

		handleStyleAndClass(className, style);
		handleImage(url, title);

		if (createId) {
			newId = appendId();
		}

		if (handler1 != null) {
			addHandler(handler1);
		}

		if (handler2 != null) {
			addHandler(handler2);
		}

		if (handler3 != null) {
			addHandler(handler3);
		}

		builder.append(" />");

		return newId;
	}

	/**
	 * Takes a caller-supplied id instead of a generated one. That id is written unescaped and
	 * returned unchanged, so a null staticId writes no id and returns null.
	 */
	@Override
	public String appendImage(String url, String className, String style, String title, String staticId, HandlerReference handler1,
			HandlerReference handler2, HandlerReference handler3) {
		builder.append("<img");

		handleStyleAndClass(className, style);
		handleImage(url, title);

		if (staticId != null) {
			appendId(staticId);
		}

		if (handler1 != null) {
			addHandler(handler1);
		}

		if (handler2 != null) {
			addHandler(handler2);
		}

		if (handler3 != null) {
			addHandler(handler3);
		}

		builder.append(" />");

		return staticId;
	}

	@Override
	public void appendText(@Nullable String text) {
		// Escapes &, < and > through escape2, so the text can never open a tag. Null becomes an
		// empty append.
		builder.append(escape2(text));
	}

	/**
	 * The ampersand must be replaced first. Otherwise the "&" inside the new "&lt;" and "&gt;"
	 * would be escaped a second time. For example, "a<b&c" becomes "a&lt;b&amp;c". Null or empty
	 * input yields "".
	 */
	public static String escape2(@Nullable String text) {

		if (text == null || text.length() <= 0) {
			return "";
		}

		text = text.replaceAll("&", "&amp;");
		text = text.replaceAll("<", "&lt;");
		text = text.replaceAll(">", "&gt;");

		return text;
	}

	/**
	 * Escaping comes first, so the "<br/>" and "&nbsp;" added afterwards stay as real markup.
	 */
	public static String escapeWithFormatting2(@Nullable String text) {

		if (text == null || text.length() == 0) {
			return "";
		}

		text = escape2(text);

		// Each pair of spaces keeps one ordinary space and adds one non-breaking space, so runs of
		// spaces do not collapse. For example, three spaces become " &nbsp; " and a tab becomes
		// four columns.
		text = text.replaceAll("  ", " &nbsp;");
		text = text.replaceAll("\t", " &nbsp; &nbsp;");
		text = text.replaceAll("\n", "<br/>");

		return text;
	}

	/**
	 * Escapes & first, for the same reason as escape2. It then replaces double quotes, slashes,
	 * colons and asterisks with numeric character references. For example, a"b/c becomes
	 * a&#34;b&#47;c. An HTML parser decodes these references inside attribute values, so the
	 * browser still sees the original characters.
	 */
	public static String escapeForAttribute2(@Nullable String text) {

		if (text == null || text.length() <= 0) {
			return "";
		}

		text = text.replaceAll("&", "&amp;");
		text = text.replaceAll("<", "&lt;");
		text = text.replaceAll(">", "&gt;");
		text = text.replaceAll("\"", "&#34;");
		text = text.replaceAll("/", "&#47;");
		// String.replaceAll would reject "*" as a pattern, because a lone "*" is a dangling
		// quantifier. These two characters therefore go through JSSharedUtil.replaceAllSimple
		// instead.
		text = JSSharedUtil.replaceAllSimple(text, ":", "&#58;");
		text = JSSharedUtil.replaceAllSimple(text, "*", "&#42;");

		return text;
	}

	/**
	 * Handlers are written in list order. Null entries are skipped by addHandler.
	 */
	private void addHandlers(List<HandlerReference> handlers) {
		for (HandlerReference handler : handlers) {
			addHandler(handler);
		}
	}

	/**
	 * Turns a handler into an inline attribute. For example, event type "click", widget path
	 * "p/q", id "h1" and delayed false give onclick="return handleEvent(event,'p/q','h1',false)".
	 * The path and id go inside single quotes without escaping, so they must not contain a quote.
	 */
	private void addHandler(HandlerReference handler) {
		if (handler != null) {
			builder.append(" on");
			builder.append(handler.__hr_eventType);
			builder.append("=\"return handleEvent(event,'");
			builder.append(handler.__hr_widget.getPath());
			builder.append("','");
			builder.append(handler.__hr_id);
			builder.append("',");
			builder.append(handler.__hr_delayed + "");
			builder.append(")\"");
		}
	}

	/**
	 * Only writes the closing tag. It does not check that a matching start tag was appended, so
	 * callers must keep starts and ends balanced and in order.
	 */
	@Override
	public void appendElementEnd(@NotNull String elementType) {
		builder.append("</");
		builder.append(elementType);
		builder.append(">");
	}

	@Override
	@NotNull
    public String toString() {
		return builder.toString();
	}

	/**
	 * The name, value and autocomplete values are escaped, while type and params are written as
	 * given. The attribute order is type, name, value, disabled, readonly, params, tabindex,
	 * autocomplete, class/style, id, handlers.
	 */
	@Override
	public String appendInput(String name, String type, String className, String style, String value, boolean disabled, boolean readonly,
			int tabIndex, boolean createId, String params, @Nullable String autoComplete, List<HandlerReference> handlers) {
		String newId = null;
		builder.append("<input type=\"");
		builder.append(type);
		builder.append("\"");

		if (name != null && name.length() > 0) {
			builder.append(" name=\"");
			builder.append(escapeForAttribute2(name));
			builder.append("\"");
		}
		if (value != null && value.length() > 0) {
			builder.append(" value=\"");
			builder.append(escapeForAttribute2(value));
			builder.append("\"");
		}

		if (disabled) {
			builder.append(" disabled=\"true\"");
		}
		if (readonly) {
			builder.append(" readonly=\"true\"");
		}

		if (params != null && params.length() > 0) {
			builder.append(" ");
			builder.append(params);
		}

		// A tabIndex of 0 or below writes no tabindex attribute, so callers cannot emit
		// tabindex="0" or negative values through this method.
		if (tabIndex > 0) {
			builder.append(" tabindex=\"" + tabIndex);
			builder.append("\"");
		}

		// Only null suppresses this attribute. An empty string still writes autocomplete="".
		if (autoComplete != null) {
			builder.append(" autocomplete=\"");
			builder.append(escapeForAttribute2(autoComplete));
			builder.append("\"");
		}
		
		handleStyleAndClass(className, style);

		if (createId) {
			newId = appendId();
		}

		if (handlers != null) {
			addHandlers(handlers);
		}

		builder.append("/>");

		return newId;
	}
	
	@Override
	public String appendInput(String name, String type, String className, String style, String value, boolean disabled, boolean readonly,
			int tabIndex, boolean createId, String params, List<HandlerReference> handlers) {
		// Delegates with a null autoComplete, so no autocomplete attribute is written.
		return appendInput(name, type, className, style, value, disabled, readonly, tabIndex, createId, params, null, handlers);
	}
	
	/**
	 * Here disabled and readonly are strings and are written verbatim when non-empty. An empty or
	 * null value omits the attribute. The title is escaped like name and value.
	 */
	@Override
	public String appendInput(String name, String type, String className, String style, String value, String title, String disabled, String readonly,
			boolean createId, String params, List<HandlerReference> handlers) {
		
		builder.append("<input type=\"");
		builder.append(type);
		builder.append("\"");
		
		if(name!=null && name.length()>0) {
			builder.append(" name=\"");
			builder.append(escapeForAttribute2(name));
			builder.append("\"");
		}
		if(value!=null && value.length()>0) {
			builder.append(" value=\"");
			builder.append(escapeForAttribute2(value));
			builder.append("\"");
		}
		
		if(title!=null && title.length()>0) {
			builder.append(" title=\"");
			builder.append(escapeForAttribute2(title));
			builder.append("\"");
		}

		if(disabled!=null && disabled.length()>0) {
			builder.append(" disabled=\"");
			builder.append(disabled);
			builder.append("\"");
		}
		if(readonly!=null && readonly.length()>0) {
			builder.append(" readonly=\"");
			builder.append(readonly);
			builder.append("\"");
		}
		
		if(params!=null && params.length()>0) {
			builder.append(" ");
			builder.append(params);
		}

		handleStyleAndClass(className, style);
		
		String newId=null;
		if(createId) {
			newId=appendId();
		}
		
		if(handlers!=null) {
			addHandlers(handlers);
		}
		
		builder.append("/>");
		
		return newId;
	}
	
	/**
	 * Writes a caller-given id, escaped, instead of a generated one. It adds no handlers and
	 * returns nothing.
	 */
	@Override
	public void appendInput(String id, String name, String type, String className, String style, String value, String disabled, String readonly) {
		
		builder.append("<input type=\"");
		builder.append(type);
		builder.append("\"");
		
		if(id!=null && id.length()>0) {
			builder.append(" id=\"");
			builder.append(escapeForAttribute2(id));
			builder.append("\"");
		}
		if(name!=null && name.length()>0) {
			builder.append(" name=\"");
			builder.append(escapeForAttribute2(name));
			builder.append("\"");
		}
		if(value!=null && value.length()>0) {
			builder.append(" value=\"");
			builder.append(escapeForAttribute2(value));
			builder.append("\"");
		}
		
		if(disabled!=null && disabled.length()>0) {
			builder.append(" disabled=\"");
			builder.append(disabled);
			builder.append("\"");
		}
		if(readonly!=null && readonly.length()>0) {
			builder.append(" readonly=\"");
			builder.append(readonly);
			builder.append("\"");
		}

		handleStyleAndClass(className, style);
		builder.append("/>");
	}

	/**
	 * The checkbox name is written unescaped, unlike the name in appendInput. Returns the
	 * generated id, or null when createId is false.
	 */
	@Override
	public String appendCheckBox(String name, String className, String style, boolean checked, boolean disabled, boolean createId,
			List<HandlerReference> handlers) {
		String newId = null;
		builder.append("<input type=\"checkbox\"");

		if (name != null && name.length() > 0) {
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
		
		if (createId) {
			newId = appendId();
		}

		if (handlers != null) {
			addHandlers(handlers);
		}
		
		builder.append("/>");

		return newId;
	}

	/**
	 * Same markup as the id-returning overload, minus the id and handlers.
	 */
	@Override
	public void appendCheckBox(String name, String className, String style, boolean checked, boolean disabled) {
		builder.append("<input type=\"checkbox\"");

		if (name != null && name.length() > 0) {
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
	 * Attribute order is spacing/padding, class/style, then the escaped debug id. Empty values are
	 * omitted.
	 */
	@Override
	public void appendTable(String cellSpacing, String cellPadding, String className, String style, String debugId) {
		builder.append("<table");
		handleSpacingPadding(cellSpacing, cellPadding);
		handleStyleAndClass(className, style);
		handleDebugId(debugId);
		builder.append(">");
	}
	
	@Override
	public void appendTable(String cellSpacing, String cellPadding, String className, String style) {
		appendTable(cellSpacing, cellPadding, className, style, null);
	}

	/**
	 * Both values are written verbatim, and an empty string counts as absent.
	 */
	private void handleSpacingPadding(String cellSpacing, String cellPadding) {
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
	}

	/**
	 * Combines a debug id with an optional generated id and handlers. The returned value is only
	 * the generated id, never the debug id.
	 */
	@Override
	public String appendTable(String cellSpacing, String cellPadding, String className, String style, String debugId, boolean createId,
			List<HandlerReference> handlers) {

		String newId = null;
		builder.append("<table");

		handleSpacingPadding(cellSpacing, cellPadding);
		handleStyleAndClass(className, style);
		handleDebugId(debugId);

		if (createId) {
			newId = appendId();
		}

		if (handlers != null) {
			addHandlers(handlers);
		}

		builder.append(">");

		return newId;
	}
	
	@Override
	public String appendTable(String cellSpacing, String cellPadding, String className, String style, boolean createId,
			List<HandlerReference> handlers) {
		return appendTable(cellSpacing, cellPadding, className, style, null, createId, handlers);
	}

	/**
	 * No debug id in this overload. Null handler slots are skipped.
	 */
	@Override
	public String appendTable(String cellSpacing, String cellPadding, String className, String style, boolean createId, HandlerReference handler1,
			HandlerReference handler2, HandlerReference handler3) {

		String newId = null;
		builder.append("<table");

		handleSpacingPadding(cellSpacing, cellPadding);
		handleStyleAndClass(className, style);

		if (createId) {
			newId = appendId();
		}

		if (handler1 != null) {
			addHandler(handler1);
		}

		if (handler2 != null) {
			addHandler(handler2);
		}

		if (handler3 != null) {
			addHandler(handler3);
		}

		builder.append(">");

		return newId;
	}

	/**
	 * A String URL is escaped, while target, class and style are not. The target is written only
	 * when non-empty.
	 */
	@Override
	public String appendHyperlinkStart(String url, String target, String className, String style, boolean createId, List<HandlerReference> handlers) {
		String newId = null;
		builder.append("<a");

		appendHref(url);

		if (target != null && target.length() > 0) {
			builder.append(" target=\"");
			builder.append(target);
			builder.append("\"");
		}

		handleStyleAndClass(className, style);

		if (createId) {
			newId = appendId();
		}

		if (handlers != null) {
			addHandlers(handlers);
		}

		builder.append(">");

		return newId;
	}
	
	/**
	 * The encoded URL from HasEncodedUrl is written without further escaping.
	 */
	@Override
	public String appendHyperlinkStart(HasEncodedUrl url, String target, String className, String style, boolean createId,
			List<HandlerReference> handlers) {
		String newId = null;
		builder.append("<a");

		appendHref(url);

		if (target != null && target.length() > 0) {
			builder.append(" target=\"");
			builder.append(target);
			builder.append("\"");
		}

		handleStyleAndClass(className, style);

		if (createId) {
			newId = appendId();
		}

		if (handlers != null) {
			addHandlers(handlers);
		}

		builder.append(">");

		return newId;
	}
	
	private void appendHref(@Nullable String url) {
		if (url != null) {
			builder.append(" href=\"");
			builder.append(escapeForAttribute(url));
			builder.append("\"");
		}
	}
	
	/**
	 * toEncodedURL is trusted to produce attribute-ready text, so nothing else is escaped here.
	 */
	private void appendHref(@Nullable HasEncodedUrl url) {
		if (url != null) {
			builder.append(" href=\"");
			builder.append(url.toEncodedURL());
			builder.append("\"");
		}
	}

	/**
	 * Delegates with null params, so only href, target and class/style are written.
	 */
	@Override
	public void appendHyperlinkStart(String url, String target, String className, String style) {
		appendHyperlinkStart(url, target, className, style, null);
	}

	@Override
	public void appendHyperlinkStart(String url, String target, String className, String style, String params) {
		builder.append("<a");

		appendHref(url);

		// In this overload an empty, non-null target still writes target="". The list-based
		// overloads omit it instead.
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

	@Override
	public void appendHyperlinkStart(HasEncodedUrl url, String target, String className, String style, String params) {
		builder.append("<a");

		appendHref(url);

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
	 * Each attribute is written only when non-null, and every value is written unescaped. Returns
	 * the generated id, or null when createId is false.
	 */
	@Override
	public String appendFormStart(String method, String enctype, String action, String target, String name, boolean createId,
			List<HandlerReference> handlers) {

		String newId = null;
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

		if (createId) {
			newId = appendId();
		}

		if (handlers != null) {
			addHandlers(handlers);
		}

		builder.append(">");

		return newId;
	}

	@Override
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
	 * Passes the plain string src straight to the shared implementation, without encoding it.
	 */
	@Override
	public String appendIFrameStart(String name, String src, String className, String style, String scrolling, String frameBorder, int tabIndex,
			boolean createId, List<HandlerReference> handlers) {
		return appendIFrameStartImpl(name, src, className, style, scrolling, frameBorder, tabIndex, createId, handlers);
	}
	
	/**
	 * A null EasyURL becomes a null src, so no src attribute is written.
	 */
	@Override
	public String appendIFrameStart(String name, EasyURL src, String className, String style, String scrolling, String frameBorder, int tabIndex,
			boolean createId, List<HandlerReference> handlers) {
		return appendIFrameStartImpl(name, src != null ? src.toEncodedURL() : null, className, style, scrolling, frameBorder, tabIndex, createId, handlers);
	}
	
	/**
	 * Shared body of both id-returning iframe overloads. The tabindex attribute appears only for
	 * values above 0, and name, src, frameborder and scrolling only when non-null.
	 */
	private String appendIFrameStartImpl(String name, String encodedSrc, String className, String style, String scrolling, String frameBorder, int tabIndex,
			boolean createId, List<HandlerReference> handlers) {

		String newId = null;
		builder.append("<iframe");

		if (name != null) {
			builder.append(" name=\"");
			builder.append(name);
			builder.append("\"");
		}

		if (encodedSrc != null) {
			builder.append(" src=\"");
			builder.append(encodedSrc);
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

		if (tabIndex > 0) {
			builder.append(" tabindex=\"" + tabIndex);
			builder.append("\"");
		}

		handleStyleAndClass(className, style);

		if (createId) {
			newId = appendId();
		}

		if (handlers != null) {
			addHandlers(handlers);
		}

		builder.append(">");

		return newId;
	}

	/**
	 * Same as the shared implementation but with no tabindex, id or handlers.
	 */
	@Override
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

	/**
	 * Empty strings are treated as absent for all four layout attributes. Returns the generated
	 * id, or null when createId is false.
	 */
	@Override
	public String appendCellStart(String colSpan, String rowSpan, String align, String vAlign, String className, String style, boolean createId,
			List<HandlerReference> handlers) {
		String newId = null;
		builder.append("<td");

		if (colSpan != null && colSpan.length() > 0) {
			builder.append(" colspan=\"");
			builder.append(colSpan);
			builder.append("\"");
		}

		if (rowSpan != null && rowSpan.length() > 0) {
			// HTML attribute names are case-insensitive, so rowSpan here acts as rowspan in the
			// browser.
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

		if (createId) {
			newId = appendId();
		}

		if (handlers != null) {
			addHandlers(handlers);
		}

		builder.append(">");

		return newId;
	}

	@Override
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
	 * Appends raw markup with no escaping. Null is ignored, so callers must escape any user text
	 * themselves before passing it in.
	 */
	@Override
	public void appendHTML(@Nullable String html) {
		if (html != null) {
			builder.append(html);
		}
	}

	/**
	 * Same as appendHTML but returns this, so calls on the HtmlBuilder interface can be chained.
	 */
	@Override
	public @NotNull HtmlBuilder appendHtml(@Nullable String html) {
		appendHTML(html);
		return this;
	}

	/**
	 * Each attribute is written only when non-null, so an empty disabled or readonly string still
	 * writes disabled="" or readonly="". Returns the generated id, or null when createId is false.
	 */
	@Override
	public String appendTextarea(String name, String className, String style, String cols, String rows, String disabled, String readonly, String wrap, boolean createId,
			List<HandlerReference> handlers) {

		String newId = null;
		builder.append("<textarea");

		if (rows != null) {
			builder.append(" rows=\"");
			builder.append(rows);
			builder.append("\"");
		}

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

		if (createId) {
			newId = appendId();
		}

		if (handlers != null) {
			addHandlers(handlers);
		}

		builder.append(">");

		return newId;
	}

	/**
	 * Same attributes and order as the id-returning overload, without id or handlers.
	 */
	@Override
	public void appendTextarea(String name, String className, String style, String cols, String rows, String disabled, String readonly, String wrap) {
		builder.append("<textarea");

		if (rows != null) {
			builder.append(" rows=\"");
			builder.append(rows);
			builder.append("\"");
		}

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
	 * Only the buffer is replaced. The static id counter keeps its value, so ids generated after
	 * clear() do not restart at DOM_1.
	 */
	@Override
	public void clear() {
		builder=new StringBuilder();
	}

	/**
	 * The new builder carries only the parent widget. Its target and UI context are null, and
	 * isWiki, forEdit and forPDF fall back to false.
	 */
	@Override
	@NotNull
	public IHTMLBuilder createNewBuilder() {
		return new HTMLBuilder(parentWidget);
	}

	/**
	 * Instance entry points that delegate to the static helpers, so both call styles produce
	 * identical escaping.
	 */
	@Override
	public String escape(String text) {
		return escape2(text);
	}
	
 	@Override
	public String escapeForAttribute(String text) {
		return escapeForAttribute2(text);
	}

 	@Override
	public String escapeWithFormatting(String text) {
		return escapeWithFormatting2(text);
	}

 	@Override
	public boolean isMSIE() {
		return isMSIE;
	}

 	@Override
	public boolean isFF() {
		return isFF;
	}

 	@Override
	public int getBrowserVersion() {
		return browserVersion;
	}

 	@Override
	public boolean isForEdit() {
		return forEdit;
	}

 	@Override
	public boolean isForPDF() {
		return forPDF;
	}

 	/**
 	 * Delegates to JSContext.encodeURI. Unlike escapeForAttribute, this encodes for use as a URL,
 	 * not as HTML.
 	 */
 	@Override
	public String encodeURL(String url) {
	 	return JSContext.encodeURI(url);
	}

    /**
     * The id, when non-empty, is written both as the escaped id and as the value. checked is
     * written as a bare boolean attribute. The method returns null whatever the input.
     */
    @Override
    public String appendRadio(String name, boolean checked, String id, List<HandlerReference> handlers) {
        builder.append("<input type=\"radio\" ");

        if(name!=null && name.length()>0) {
            builder.append(" name=\"");
            builder.append(escapeForAttribute2(name));
            builder.append("\"");
        }
        if(id!=null && id.length()>0) {
            builder.append(" id=\"");
            builder.append(escapeForAttribute2(id));
            builder.append("\"");

            builder.append(" value=\"");
            builder.append(escapeForAttribute2(id));
            builder.append("\"");
        }

        if (checked) {
            builder.append(" checked");
        }

        if (handlers != null) {
            addHandlers(handlers);
        }

        builder.append("/>");

        return null;
    }

	@Override
	public boolean isWiki() {
		return isWiki;
	}

	/**
	 * Builds a string for the params argument of the append methods. Null yields null, which those
	 * methods treat as no params. For example, a"b gives id="a&#34;b".
	 */
	public static String createIdParamString(String id) {
		if (id == null) {
			return null;
		}

		return "id=\"" + escapeForAttribute2(id) + "\"";
	}
	
	/**
	 * Same shape as createIdParamString, but for a title attribute.
	 */
	public static String createTitleParamString(String title) {
		if (title == null) {
			return null;
		}

		return "title=\"" + escapeForAttribute2(title) + "\"";
	}

	/**
	 * Always false for this builder.
	 */
	@Override
	public boolean isPrint() {
		return false;
	}
	
	/**
	 * Returns the context given to the private constructor. It is null for builders made by the
	 * deprecated constructors.
	 */
	@Override
	public @NotNull UiContext getContext() {
		return uiContext;
	}
	
	/**
	 * Each tag name chosen on the selector yields a tag builder that writes into this HTMLBuilder,
	 * with a factory for any nested builders it needs.
	 */
	@Override
	public @NotNull HtmlTagSelector<HtmlTagBuilder> append() {
		return new HtmlTagSelectorImpl<HtmlTagBuilder>() {
			@Override
			protected @NotNull HtmlTagBuilder handle(@NotNull String tagName) {
				return new HtmlTagBuilderImpl(tagName, HTMLBuilder.this, createFactory());
			}
		};
	}
	
	/**
	 * The fragment builder writes into this instance and uses a fresh factory for anything it
	 * creates.
	 */
	@Override
	public @NotNull HtmlFragmentBuilder appendFragment() {
		return new HtmlFragmentBuilderImpl<HTMLBuilder>(this, createFactory());
	}

	/**
	 * Builders from this factory get the same target and UI context through the private
	 * constructor, so their canUseNewBuilder matches this one's. Standalone fragment builders
	 * receive the same context and target.
	 */
	private HtmlBuilderFactory createFactory() {
		return new HtmlBuilderFactory() {
			@Override
			public @NotNull HtmlBuilder createNewBuilder() {
				return new HTMLBuilder(target, getContext());
			}

			@Override
			public @NotNull HtmlFragmentBuilder createNewFragmentBuilder() {
				return new HtmlFragmentBuilderImplStandalone(uiContext, target);
			}
		};
	}
	
	/**
	 * Like appendFragment, this writes into this buffer and gets its own factory.
	 */
	@Override
	public @NotNull HtmlDecoratedLabelBuilder appendDecoratedLabel() {
		return new HtmlDecoratedLabelBuilderImpl(this, createFactory());
	}

	@Override
	public @NotNull InternalHtmlBuilderTarget target() {
		return target;
	}
	
	/**
	 * True only when a target was supplied, which in practice means the builder came from
	 * createInstance or from a factory built by such a builder.
	 */
	@Override
	public boolean canUseNewBuilder() {
		if (target != null) {
			return true;
		}
		return false;
	}
}
