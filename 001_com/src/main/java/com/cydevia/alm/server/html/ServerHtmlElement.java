/*
 * Wraps a XOM Element as a server-side HTML element and implements the shared HtmlElement API over
 * it. Child access goes through an HtmlChildNodesImpl that is built on first use and pairs the
 * element's XOM children with ServerHtmlNode wrappers made by the factory. The tag name, id and
 * style are read from the element when first asked for and then cached. Attribute writes go
 * straight to the element and drop the cached id. getInnerHtml and getOuterHtml turn children or
 * the whole element into strings by rendering into an HtmlContentBuilder, while the layout values
 * are only stored as given through their setters.
 */
package com.cydevia.alm.server.html;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.html.style.ServerHtmlStyleProxy;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictTransformer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlFragmentBuilderImplStandalone;
import com.cydevia.alm.shared.html.HtmlAttributesReader;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlElementWithAttributes;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.HtmlTagDetector;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.impl.HtmlChildNodesImpl;
import com.cydevia.alm.shared.html.impl.HtmlImplUtil;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.html.impl.InvalidHtmlTagDetector;
import com.cydevia.alm.shared.html.style.HtmlStyle;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.StringUtils;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Node;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerHtmlElement extends ServerHtmlNode implements InternalHtmlElement, HtmlElementWithAttributes,
        Renderable {

    /**
     * Same object as the inherited node field, kept here with its Element type so XOM element
     * calls need no cast.
     */
    @NotNull
    private final Element element;

    /**
     * Lower-cased local name; null means readTagNameAndInitTag has not run yet.
     */
    private String tagName;

    /**
     * Stays null when tagName has no HtmlTag constant; a non-null tagName alone shows the lookup
     * was already done.
     */
    private HtmlTag tag;

    /**
     * Built on first use by getChildHtmlNodes; every child operation in this class goes through
     * it.
     */
    private HtmlChildNodesImpl<Node, ServerHtmlNode> childNodes;

    /**
     * Cached trimmed id, never null once read. setAttribute and clearAttributesExcept drop it so
     * the next getId reads the "id" attribute again.
     */
    private String id;

    /**
     * Dropped by setStyle so the next getStyle builds a view over the new attribute value.
     */
    private HtmlStyle style;

    /**
     * The six layout ints are only stored and returned, never computed here, and they stay 0 until
     * a setter or createNewElement fills them.
     */
    private int absoluteTop;

    private int absoluteBottom;

    private int offsetWidth;

    private int offsetHeight;

    private int clientHeight;

    private int clientWidth;

    public ServerHtmlElement(@NotNull final Element element,
            @NotNull final ServerHtmlNodeFactory factory) {
        // The element also becomes the base class's node, so node and element always refer to the
        // same XOM object.
        super(element, factory);
        this.element = element;
    }

    @NotNull
    private HtmlChildNodesImpl<Node, ServerHtmlNode> getChildHtmlNodes() {
        if (childNodes == null) {
            // The proxy ties the child list to this element's XOM children, so changes through the
            // list reach the XOM tree.
            childNodes = new HtmlChildNodesImpl<Node, ServerHtmlNode>(this, factory, new ServerHtmlChildNodesProxy(
                    element));
        }
        return childNodes;
    }

    @Override
    @NotNull
    public HtmlNode getChild(final int index) {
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
        // The largest offset inside an element is taken as its child count, so an element with 3
        // children gives 3.
        return getChildCount();
    }

    @Override
    public int getIndexOfChild(@NotNull final HtmlNode child) {
        // Only ServerHtmlNode children can be looked up, because the cast throws
        // ClassCastException for any other HtmlNode implementation.
        return getChildHtmlNodes().indexOf((ServerHtmlNode) child);
    }

    @Override
    @NotNull
    public StrictList<HtmlNode> getChildNodes() {
        // Returns the live child list itself, retyped through a raw cast rather than copied, so
        // changes through it change this element's children.
        return (StrictList<HtmlNode>) (StrictList) getChildHtmlNodes();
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
    public void appendChild(@NotNull final HtmlNode newChild) {
        getChildHtmlNodes().add((ServerHtmlNode) newChild);
    }

    @Override
    public void insertChild(final int index, @NotNull final HtmlNode child) {
        getChildHtmlNodes().add(index, (ServerHtmlNode) child);
    }

    @Override
    public void insertChildAfter(@NotNull final HtmlNode newChild, @NotNull final HtmlNode referenceChild) {
        // The new child goes one past the reference child, so a reference at index 2 puts the new
        // child at 3.
        insertChild(getIndexOfChild(referenceChild) + 1, newChild);
    }

    @Override
    public void insertChildBefore(@NotNull final HtmlNode newChild, @NotNull final HtmlNode referenceChild) {
        // The new child takes the reference child's index, which pushes the reference one place to
        // the right.
        insertChild(getIndexOfChild(referenceChild), newChild);
    }

    @Override
    public void removeChild(@NotNull final HtmlNode oldChild) {
        getChildHtmlNodes().remove((ServerHtmlNode) oldChild);
    }

    @Override
    public void removeChild(final int index) {
        getChildHtmlNodes().remove(index);
    }

    @Override
    public void replaceChild(@NotNull final HtmlNode newChild, @NotNull final HtmlNode oldChild) {
        // The arguments are passed new first and old second, the same order replace takes them.
        getChildHtmlNodes().replace((ServerHtmlNode) newChild, (ServerHtmlNode) oldChild);
    }

    @Override
    @NotNull
    public HtmlTagDetector is() {
        readTagNameAndInitTag();
        // Unknown tag names leave tag null, so callers get the invalid detector here instead of
        // null.
        return tag != null ? tag : InvalidHtmlTagDetector.INSTANCE;
    }

    /**
     * Reads and caches the tag name once; a name with no HtmlTag constant leaves tag null while
     * tagName still records that the lookup was done.
     */
    private void readTagNameAndInitTag() {
        if (tagName == null) {
            // Lower-casing means "DIV" and "div" resolve to the same HtmlTag constant through
            // valueOf.
            tagName = StringUtils.toLowerCase(element.getLocalName());
            try {
                tag = HtmlTag.valueOf(tagName);
            } catch (final IllegalArgumentException expected) {
                // unknown tag names leave the tag unset
            }
        }
    }

    @Override
    @NotNull
    public HtmlTag getTag() {
        readTagNameAndInitTag();
        // For a name with no HtmlTag constant this returns the unset tag, null; is() gives a
        // non-null alternative.
        return tag;
    }

    @Override
    @NotNull
    public String getTagName() {
        readTagNameAndInitTag();
        return tagName;
    }

    @NotNull
    public ReadOnlyStrictList<Attribute> getAttributes() {
        final StrictList<Attribute> ret = new StrictListImpl<Attribute>();
        for (int i = 0; i < element.getAttributeCount(); i++) {
            ret.add(element.getAttribute(i));
        }
        return ret;
    }

    @Override
    public boolean isOrHasDescendant(@NotNull final HtmlNode child) {
        return HtmlImplUtil.isOrHasDescendant(this, child);
    }

    @Override
    @NotNull
    public String getId() {
        // Cached until the attributes change. A missing attribute gives "".
        if (id == null) {
            id = StringUtils.getNotNullTrimmed(element.getAttributeValue("id"));
        }
        return id;
    }

    @Override
    public void setId(@Nullable final String id) {
        // The trimmed value is cached before it is written, so getId and the attribute agree.
        this.id = StringUtils.getNotNullTrimmed(id);
        writeIdToElement();
    }

    /**
     * An empty id removes the attribute instead of writing an empty value, so setId(null) or a
     * blank id deletes it.
     */
    private void writeIdToElement() {
        Attribute attribute = element.getAttribute("id");
        if (id.isEmpty()) {
            if (attribute != null) {
                element.removeAttribute(attribute);
            }
        } else {
            if (attribute != null) {
                attribute.setValue(id);
            } else {
                attribute = new Attribute("id", id);
                element.addAttribute(attribute);
            }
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
        final StringBuilder sb = new StringBuilder();
        sb.append("ServerHtmlElement [tagName=").append(getTagName());

        printAttributes(sb);

        sb.append("]");

        return sb.toString();
    }

    @Override
    public void printAttributes(@NotNull final StringBuilder sb) {
        for (final Attribute attr : getAttributes()) {
            sb.append(", ").append(attr.getLocalName());
            sb.append("=").append(attr.getValue());
        }
    }

    @Override
    @NotNull
    public HtmlStyle getStyle() {
        if (style == null) {
            style = new HtmlStyle(new ServerHtmlStyleProxy(element));
        }
        return style;
    }

    @Override
    public void setStyle(@Nullable final String value) {
        // The cached style is dropped before the write so a later getStyle reads the new value; a
        // null value removes the attribute.
        style = null;
        setAttribute("style", value);
    }

    @Override
    public void clearAttributesExcept(@Nullable final ReadOnlyStrictCollection<String> exceptAttributes) {
        // Clearing the id cache makes the next getId read the attribute again, which gives "" if
        // "id" was not kept.
        id = null;
        // Walking backwards keeps the lower indices valid while removing; a forward walk would
        // skip the attribute that moves into each removed slot.
        for (int i = element.getAttributeCount() - 1; i >= 0; i--) {
            final Attribute attribute = element.getAttribute(i);
            if (exceptAttributes == null || !exceptAttributes.contains(attribute.getLocalName().toLowerCase())) {
                element.removeAttribute(attribute);
            }
        }
    }

    @Override
    public void setAttribute(@NotNull final String name, @Nullable final String value) {
        id = null;
        Attribute attribute = element.getAttribute(name);
        if (attribute != null) {
            if (value == null) {
                element.removeAttribute(attribute);
            } else {
                attribute.setValue(value);
            }
        } else {
            if (value != null) {
                element.addAttribute(new Attribute(name, value));
            }
        }
    }

    @Override
    public void addClass(@NotNull final String className) {
        HtmlUtils.addClass(this, className);
    }

    @Override
    @NotNull
    public ImmutableStrictList<String> getClasses() {
        // Splits the class attribute on runs of whitespace, so " a  b " gives ["a", "b"]; a
        // missing attribute gives an empty list, while an empty or blank one gives a single empty
        // name.
        final String className = element.getAttributeValue("class");

        final StrictList<String> result = new StrictListImpl<String>();
        if (className != null) {
            for (final String name : className.trim().split("\\s+")) {
                result.add(name);
            }
        }
        return new ImmutableStrictList<String>(result);
    }

    @Override
    public void removeClass(@NotNull final String className) {
        HtmlUtils.removeClass(this, className);
    }

    @Override
    @Nullable
    public HtmlElement findChildElementById(@NotNull final String id) {
        return HtmlUtils.findElementById(getChildHtmlNodes(), id);
    }

    @Override
    @NotNull
    public ImmutableStrictList<HtmlElement> findChildElementsByTag(final HtmlTag tag) {
        return HtmlUtils.findChildElementsByTag(this, tag);
    }

    @Override
    @NotNull
    public HtmlAttributesReader getAttribute() {
        // A new reader over the element is made on every call.
        return new ServerHtmlAttributesReader(element);
    }

    @Override
    @NotNull
    public HtmlNode cloneNode(final boolean deep) {
        // XOM's copy is deep, so the shallow case strips the copied children afterwards. The copy
        // has no parent, so the factory records its wrapper as a root.
        final Element copy = (Element) node.copy();
        if (!deep) {
            copy.removeChildren();
        }
        return factory.createFor(copy);
    }

    @Override
    public boolean isEmpty() {
        return getChildHtmlNodes().isEmpty();
    }

    @Override
    public void setInnerHtml(@Nullable final String html) {
        // Old children are removed first; a null html leaves the element empty, otherwise the
        // parsed nodes are appended in order.
        getChildHtmlNodes().clear();
        if (html != null) {
            final StrictList<HtmlNode> nodes = new HtmlFragmentParser(html).getHtmlNodes(factory);
            for (final HtmlNode node : nodes) {
                appendChild(node);
            }
        }
    }

    @Override
    @NotNull
    public String getInnerHtml() {
        // Only the children are rendered, not this element's own tag.
        final HtmlFragmentBuilderImplStandalone builder = createHtmlBuilder();
        renderContent(builder);
        return builder.toString();
    }

    @Override
    public void setInnerText(@Nullable final String value) {
        getChildHtmlNodes().clear();
        // After this the element always has exactly one text child, empty when the value is null.
        appendChild(createNewTextNode(value != null ? value : ""));
    }

    @Override
    public void render(@NotNull final HtmlContentBuilder builder) {
        // Attributes are copied by qualified name, so namespace prefixes appear in the output.
        final HtmlTagBuilder tagBuilder = builder.tag().byName(getTagName());
        for (final Attribute attribute : getAttributes()) {
            tagBuilder.attributes().byName(attribute.getQualifiedName(), attribute.getValue());
        }

        // The XOM child count is checked directly; with no children, append is never called and
        // the tag gets no content.
        if (node.getChildCount() == 0) {
            return;
        }

        final HtmlContentBuilder contentBuilder = tagBuilder.append();
        renderContent(contentBuilder);
    }

    private void renderContent(@NotNull final HtmlContentBuilder builder) {
        // Only text nodes and ServerHtmlElement children are written, so other node kinds, such as
        // ServerHtmlUnknown wrappers, are left out of the output.
        for (final HtmlNode node : getChildNodes()) {
            if (node.isText()) {
                // script and style content is written raw, other text gets escaped
                if ("script".equals(getTagName()) || "style".equals(getTagName())) {
                    builder.html(node.asText().getData());
                } else {
                    builder.text(node.asText().getData());
                }
            } else {
                if (node instanceof ServerHtmlElement) {
                    final ServerHtmlElement element = (ServerHtmlElement) node;
                    element.render(builder);
                }
            }
        }
    }

    @Override
    @NotNull
    public String getOuterHtml() {
        final HtmlFragmentBuilder builder = createHtmlBuilder();
        render(builder);
        return builder.toString();
    }

    @NotNull
    private HtmlFragmentBuilderImplStandalone createHtmlBuilder() {
        // Each call makes a fresh builder tied to the ServerUiContext singleton.
        return new HtmlFragmentBuilderImplStandalone(ServerUiContext.getInstance(), new ServerHtmlBuilderTargetImpl());
    }

    @Override
    @NotNull
    public String getInnerText() {
        // Concatenates text depth-first with no separators, so <p>a<b>b</b>c</p> gives "abc";
        // nodes that are neither elements nor text add nothing.
        final StringBuilder builder = new StringBuilder();
        for (final ServerHtmlNode node : getChildHtmlNodes()) {
            if (node instanceof HtmlElement) {
                final HtmlElement element = (HtmlElement) node;
                builder.append(element.getInnerText());
            } else if (node instanceof HtmlText) {
                final HtmlText text = (HtmlText) node;
                builder.append(text.getData());
            }
        }
        return builder.toString();
    }

    @Override
    @Nullable
    public HtmlNode findDescendant(@NotNull final ModelNodeSelector<HtmlNode> selector) {
        // Overrides the base search with findDescendantInParent, which takes this element as the
        // parent to search.
        return HtmlUtils.findDescendantInParent(this, selector);
    }

    public void setAbsoluteTopAndBottom(final int top, final int bottom) {
        this.absoluteTop = top;
        this.absoluteBottom = bottom;
    }

    @Override
    public int getAbsoluteTop() {
        return absoluteTop;
    }

    @Override
    public int getAbsoluteBottom() {
        return absoluteBottom;
    }

    public void setOffsetHeightAndWidth(final int height, final int width) {
        this.offsetHeight = height;
        this.offsetWidth = width;
    }

    @Override
    public int getOffsetHeight() {
        return offsetHeight;
    }

    @Override
    public int getOffsetWidth() {
        return offsetWidth;
    }

    @Override
    @NotNull
    public HtmlStyle getComputedStyle() {
        // Returns the same object as getStyle, so it reflects only the style attribute and not any
        // cascade.
        return getStyle();
    }

    public void setClientHeightAndWidth(final int height, final int width) {
        this.clientHeight = height;
        this.clientWidth = width;
    }

    @Override
    public int getClientHeight() {
        return clientHeight;
    }

    @Override
    public int getClientWidth() {
        return clientWidth;
    }

    @Override
    @NotNull
    public ImmutableStrictList<HtmlElement> findElementsByTag(@NotNull final HtmlTag tag) {
        final ModelNodeSelector<HtmlNode> selector = new ModelNodeSelector<HtmlNode>() {

            @Override
            public boolean matches(@NotNull final HtmlNode node) {
                // An element whose name has no HtmlTag constant has a null tag and so never
                // matches a non-null tag.
                if (node.isElement() && node.getTag() == tag) {
                    return true;
                }
                return false;
            }
        };

        final StrictList<HtmlNode> findAllDescendant = HtmlUtils.findAllDescendant(this, selector);
        return findAllDescendant.toTransformed(
                new StrictTransformer<HtmlNode, HtmlElement>() {

                    @Override
                    @NotNull
                    public HtmlElement transform(@NotNull final HtmlNode node) {
                        // The cast holds because the selector accepts only nodes whose isElement
                        // is true.
                        return (HtmlElement) node;
                    }
                }).toImmutable();
    }

    @Override
    public boolean isComplete() {
        // A server element is always reported as complete.
        return true;
    }

}
