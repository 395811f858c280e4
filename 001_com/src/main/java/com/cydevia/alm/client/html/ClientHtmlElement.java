/*
 * Wraps a GWT DOM Element as the shared model's HtmlElement. Child operations go through a lazily
 * built HtmlChildNodesImpl, which pairs ClientHtmlNode wrappers from the factory with a
 * ClientHtmlChildNodesProxy over the DOM. Tag name, tag, id and the style wrappers are read once
 * and cached; setters refresh these caches, but DOM changes made around this wrapper are not seen.
 * Attribute writes branch on the browser (cssText and className on IE, plain attributes
 * elsewhere), matching ClientHtmlAttributesReader on the read side.
 */
package com.cydevia.alm.client.html;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlAttributesReader;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.HtmlTagDetector;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.impl.HtmlChildNodesImpl;
import com.cydevia.alm.shared.html.impl.HtmlImplUtil;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.html.impl.InvalidHtmlTagDetector;
import com.cydevia.alm.shared.html.style.HtmlStyle;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientHtmlElement extends ClientHtmlNode implements InternalHtmlElement {

    /**
     * Names that the IE attribute-clearing path removes separately, unless the caller lists them
     * as exceptions.
     */
    private static final ImmutableStrictList<String> IE_NOT_CLEARED_ATTRIBUTES = new ImmutableStrictList<String>(new String[] { "id",
	    "name", "style", "value" });

    @NotNull
    private final Element element;

    private String tagName;

    /**
     * Stays null when the tag name matches no HtmlTag constant; is() then falls back to
     * InvalidHtmlTagDetector.
     */
    private HtmlTag tag;

    private HtmlChildNodesImpl<Node, ClientHtmlNode> childNodes;

    private String id;

    private HtmlStyle style;

    private HtmlStyle computedStyle;

    protected ClientHtmlElement(@NotNull Element element, @NotNull ClientHtmlNodeFactory factory) {
	super(element, factory);
	this.element = element;
    }

    @NotNull
    public Element getElement() {
	return element;
    }

    @NotNull
    private HtmlChildNodesImpl<Node, ClientHtmlNode> getChildHtmlNodes() {
	if (childNodes == null) {
	    childNodes = new HtmlChildNodesImpl<Node, ClientHtmlNode>(this, factory, new ClientHtmlChildNodesProxy(element));
	}
	return childNodes;
    }

    /**
     * Drops the cached list so the next child access rebuilds it over the current DOM, for use
     * after DOM children changed without going through this wrapper.
     */
    public void resetChildNodes() {
	childNodes = null;
    }

    @Override
    @NotNull
    public HtmlNode getChild(int index) {
	return getChildHtmlNodes().get(index);
    }

    @Override
    public boolean hasChildNodes() {
	return !getChildHtmlNodes().isEmpty();
    }

    @Override
    public int getChildCount() {
	return getChildHtmlNodes().size();
    }

    @Override
    public int getMaxOffset() {
	return getChildCount();
    }

    @Override
    public int getIndexOfChild(@NotNull HtmlNode child) {
	return getChildHtmlNodes().indexOf((ClientHtmlNode) child);
    }

    @Override
    @NotNull
    public StrictList<HtmlNode> getChildNodes() {
	// The raw-type cast exposes the live ClientHtmlNode list as HtmlNode; changes made through it
	// reach the DOM.
	StrictList list = getChildHtmlNodes();
	return (StrictList<HtmlNode>) list;
    }

    @Override
    @Nullable
    public HtmlNode getFirstChild() {
	return getChildHtmlNodes().getFirstChild();
    }

    @Override
    @Nullable
    public HtmlNode getLastChild() {
	return getChildHtmlNodes().getLastChild();
    }

    @Override
    public void appendChild(@NotNull HtmlNode newChild) {
	getChildHtmlNodes().add((ClientHtmlNode) newChild);
    }

    @Override
    public void insertChild(int index, @NotNull HtmlNode child) {
	getChildHtmlNodes().add(index, (ClientHtmlNode) child);
    }

    @Override
    public void insertChildAfter(@NotNull HtmlNode newChild, @NotNull HtmlNode referenceChild) {
	// Inserts at the reference's index plus one; for example, a reference at 2 puts the new child
	// at 3. If indexOf gives -1, the child goes to index 0.
	insertChild(getIndexOfChild(referenceChild) + 1, newChild);
    }

    @Override
    public void insertChildBefore(@NotNull HtmlNode newChild, @NotNull HtmlNode referenceChild) {
	insertChild(getIndexOfChild(referenceChild), newChild);
    }

    @Override
    public void removeChild(@NotNull HtmlNode oldChild) {
	getChildHtmlNodes().remove((ClientHtmlNode) oldChild);
    }

    @Override
    public void removeChild(int index) {
	getChildHtmlNodes().remove(index);
    }

    @Override
    public void replaceChild(@NotNull HtmlNode newChild, @NotNull HtmlNode oldChild) {
	getChildHtmlNodes().replace((ClientHtmlNode) newChild, (ClientHtmlNode) oldChild);
    }

    @Override
    @NotNull
    public HtmlTagDetector is() {
	readTagNameAndInitTag();
	return tag != null ? tag : InvalidHtmlTagDetector.INSTANCE;
    }

    @Override
    @NotNull
    public String getTagName() {
	readTagNameAndInitTag();
	return tagName;
    }

    /**
     * Reads the DOM tag once. HtmlTag.valueOf throws IllegalArgumentException for names with no
     * constant; that exception is caught, so tag stays null while tagName keeps the real name.
     */
    private void readTagNameAndInitTag() {
	if (tagName == null) {
	    tagName = StringUtils.toLowerCase(element.getTagName());
	    try {
		tag = HtmlTag.valueOf(tagName);
	    } catch (IllegalArgumentException ex) {
		// just eat exception
	    }
	}
    }

    @Override
    @NotNull
    public HtmlTag getTag() {
	readTagNameAndInitTag();
	return tag;
    }

    @Override
    public boolean isOrHasDescendant(@NotNull HtmlNode child) {
	return HtmlImplUtil.isOrHasDescendant(this, child);
    }

    @Override
    @NotNull
    public String getId() {
	if (id == null) {
	    id = StringUtils.getNotNullTrimmed(element.getId());
	}
	return id;
    }

    @Override
    public void setId(@Nullable String id) {
	this.id = StringUtils.getNotNullTrimmed(id);
	writeIdToElement();
    }

    private void writeIdToElement() {
	if (id.isEmpty()) {
	    element.removeAttribute("id");
	} else {
	    element.setId(id);
	}
    }

    @Override
    public boolean isElement() {
	return true;
    }

    @Override
    @NotNull
    public HtmlElement asElement() {
	return this;
    }

    @Override
    public String toString() {
	return "ClientHtmlElement{" + "tagName='" + getTagName() + '\'' + "id='" + getId() + '\'' + '}';
    }

    @Override
    @NotNull
    public HtmlStyle getStyle() {
	if (style == null) {
	    style = new HtmlStyle(new ClientHtmlStyleProxy(element));
	}
	return style;
    }

    @Override
    public void setStyle(@Nullable String value) {
	style = null;
	if (JSUtil.isMSIE) {
	    setStyleIE(element, value);
	} else {
	    setAttributeImpl("style", value);
	}
    }

    public static native void setStyleIE(@NotNull Element element, String style)/*-{
							element.style.cssText = style;
							}-*/;

    static native String getStyleIE(@NotNull Element element)/*-{
							     return element.style.cssText;
							     }-*/;

    @Override
    public void setAttribute(@NotNull String name, @Nullable String value) {
	// "style" always goes through setStyle so the style cache is reset. On IE8, "class" is written
	// as the className property, which is how the reader gets it back.
	if ("style".equals(name)) {
	    setStyle(value);
	} else if (ClientUiContext.browserType.isIE8() && "class".equals(name)) {
	    element.setPropertyString("className", value);
	} else {
	    setAttributeImpl(name, value);
	}
    }

    private void setAttributeImpl(@NotNull String name, @Nullable String value) {
	// A null, empty or whitespace-only value removes the attribute instead of leaving it blank.
	if (StringUtils.isEmptyTrimmed(value)) {
	    element.removeAttribute(name);
	} else {
	    element.setAttribute(name, value);
	}
    }

    @Override
    public void addClass(@NotNull String className) {
	HtmlUtils.addClass(this, className);
    }

    @Override
    public void removeClass(@NotNull String className) {
	HtmlUtils.removeClass(this, className);
    }

    @Override
    @NotNull
    public ImmutableStrictList<String> getClasses() {
	// Splits on runs of whitespace after trimming; for example, "  a  b " yields [a, b], and a
	// null or blank class yields an empty list.
	String className = element.getClassName();
	StrictList<String> result = new StrictListImpl<String>();
	if (className != null && !className.trim().isEmpty()) {
	    for (String name : className.trim().split("\\s+")) {
		result.add(name);
	    }
	}
	return new ImmutableStrictList<String>(result);
    }

    @Override
    public void clearAttributesExcept(@Nullable ReadOnlyStrictCollection<String> exceptAttributes) {
	// A null exception list counts as empty, so every attribute the helper reports is removed.
	if (exceptAttributes == null) {
	    exceptAttributes = new ImmutableStrictList<String>(new String[0]);
	}
	clearAttributesExcept_Other(exceptAttributes);
    }

    private void clearAttributesExcept_IE(@NotNull ReadOnlyStrictList<String> exceptAttributes) {
	clearAttributes_IE(element);
	for (String id : IE_NOT_CLEARED_ATTRIBUTES) {
	    if (!exceptAttributes.contains(id)) {
		element.removeAttribute(id);
	    }
	}
    }

    private void clearAttributesExcept_Other(@NotNull ReadOnlyStrictCollection<String> exceptAttributes) {
	if (is().br()) {
	    return;
	}
	// The native helper returns the attribute names still present, and each one not listed as an
	// exception is removed. Any exception leaves the remaining attributes in place, and br
	// elements are skipped entirely.
	try {
	    String[] names = getSpecifiedAttributesImpl(element);
	    for (String attribute : names) {
		if (!exceptAttributes.contains(attribute)) {
		    element.removeAttribute(attribute);
		}
	    }
	} catch (Exception ex) {
	    // attributes could not be read; leave them as they are
	}
    }

    private static native void clearAttributes_IE(@NotNull Element element) /*-{
	var rm = function(n) { node.removeAttribute(n); };
	var node = element;
	var arr = node.attributes;
	$wnd.log(arr);
	for (var i=0, attr; attr=arr[i]; i++) {
	rm(attr.nodeName);
}
if (arr.length > 0) {
rm("CLASS");
}
}-*/;

/**
 * Walks the live attributes collection and removes, in place, each attribute its specified test
 * rejects and any "value" attribute that is empty. The index advances only when nothing was
 * removed, because a removal shifts later entries down.
 */
@NotNull
private static native String[] getSpecifiedAttributesImpl(@NotNull Element element) /*-{
										var a, i, attrs = element.attributes, clone, reSpecified;
										reSpecified = typeof (element).specified != 'boolean';
										if (reSpecified) {
										clone = element.cloneNode(false);
										clone.innerHTML = "";
										}
										for (i = 0; i < attrs.length;) {
										a = attrs[i];
										if (!(reSpecified ? a.specified : /=/.test(clone.outerHTML.match(
										/^<[^>]*>/)[0])) || a.name == 'value' && a.value == '')
										element.removeAttribute(a.name);
										else
										++i;
										}

										var res = [];
										for(i = 0; i < attrs.length; ++i){
										res[i] = attrs[i].name;
										}
										return res;
										}-*/;

@Override
@Nullable
public HtmlElement findChildElementById(@NotNull String id) {
    return HtmlUtils.findElementById(getChildHtmlNodes(), id);
}

@Override
@NotNull
public ImmutableStrictList<HtmlElement> findChildElementsByTag(HtmlTag tag) {
    return HtmlUtils.findChildElementsByTag(this, tag);
}

@Override
@NotNull
public HtmlAttributesReader getAttribute() {
    return new ClientHtmlAttributesReader(element);
}

@Override
public boolean isEmpty() {
    return getChildHtmlNodes().isEmpty();
}

@Override
public void setInnerHtml(@Nullable String html) {
    // The DOM write is bracketed by clearing the cached child list and calling
    // resetAfterSetInnerHtml, so the list's wrappers track the replaced DOM children; setInnerText
    // does the same.
    getChildHtmlNodes().clear();
    element.setInnerHTML(html);
    getChildHtmlNodes().resetAfterSetInnerHtml();
}

@Override
@NotNull
public String getInnerHtml() {
    String html = element.getInnerHTML();
    // some browsers can return null
    return html != null ? html : "";
}

@Override
public void setInnerText(@Nullable String value) {
    getChildHtmlNodes().clear();
    element.setInnerText(value);
    getChildHtmlNodes().resetAfterSetInnerHtml();
}

@Override
@NotNull
public String getInnerText() {
    String text = element.getInnerText();
    // A null from the DOM becomes "" to keep the NotNull contract.
    return text == null ? "" : text;
}

@Override
@NotNull
public String getOuterHtml() {
    return getOuterHtml(element);
}

private static native String getOuterHtml(@NotNull Element element) /*-{
						    return element.outerHTML;
						    }-*/;

@Override
@Nullable
public HtmlNode findDescendant(@NotNull ModelNodeSelector<HtmlNode> selector) {
    return HtmlUtils.findDescendantInParent(this, selector);
}

@Override
public int getAbsoluteTop() {
    return element.getAbsoluteTop();
}

@Override
public int getAbsoluteBottom() {
    return element.getAbsoluteBottom();
}

@Override
public int getOffsetHeight() {
    return element.getOffsetHeight();
}

@Override
public int getOffsetWidth() {
    return element.getOffsetWidth();
}

@Override
@NotNull
public HtmlStyle getComputedStyle() {
    // Cached separately from the inline style wrapper and never reset by setStyle; each property
    // read queries the browser again.
    if (computedStyle == null) {
	computedStyle = new HtmlStyle(new ClientHtmlComputedStyleProxy(element));
    }
    return computedStyle;
}

@Override
public int getClientWidth() {
    return element.getClientWidth();
}

@Override
public int getClientHeight() {
    return element.getClientHeight();
}

@Override
@NotNull
public HtmlNode cloneNode(boolean deep) {
    // On IE, a styled span is rebuilt rather than cloned: a new span in the same document gets the
    // cssText, id and class name, plus inner HTML when deep. No other attributes are copied, and
    // all other nodes use the DOM clone in ClientHtmlNode.
    if (JSUtil.isMSIE && is().span()) {
	String style = getAttribute().style();
	if (!StringUtils.isEmptyTrimmed(style)) {
	    Element clone = element.getOwnerDocument().createElement("span");
	    setStyleIE(clone, style);
	    clone.setId(getId());
	    clone.setClassName(getAttribute().className());
	    if (deep) {
		clone.setInnerHTML(element.getInnerHTML());
	    }
	    return factory.createFor(clone);
	}
    }
    return super.cloneNode(deep);
}

@Override
@NotNull
public ImmutableStrictList<HtmlElement> findElementsByTag(@NotNull HtmlTag tag) {
    // Queries all descendants with this tag through the DOM, not the model lists, and wraps each
    // one with factory.findOrCreateFor, skipping null results.
    NodeList<Element> elementsByTagName = element.getElementsByTagName(tag.name());
    StrictList<HtmlElement> result = new StrictListImpl<HtmlElement>();
    for (int i = 0; i < elementsByTagName.getLength(); i++) {
	Node item = elementsByTagName.getItem(i);
	HtmlElement findOrCreateFor = (HtmlElement) factory.findOrCreateFor(item);
	if (findOrCreateFor != null) {
	    result.add(findOrCreateFor);
	}
    }
    return result.toImmutable();
}

@Override
public boolean isComplete() {
    return isComplete(element);
}

/**
 * Returns false while the complete flag is falsy, or when naturalWidth exists and is 0; otherwise
 * returns true.
 */
private static native boolean isComplete(@NotNull Element element)/*-{
								  if (!element.complete) {
								  return false;
								  }
								  if (typeof element.naturalWidth != "undefined" && element.naturalWidth == 0) {
								  return false;
								  }
								  return true;
								  }-*/;
}
