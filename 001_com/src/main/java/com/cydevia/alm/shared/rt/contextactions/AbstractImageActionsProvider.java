/*
 * Base for rich-text image context actions that detects user resizes of images and normalizes the
 * resized element. On Firefox, mouse-up records each clicked image's rendered size in
 * resizedImages and, after a 100 ms timeout, compares the recorded sizes against the current ones.
 * On IE11 it instead keeps the last checked element and size in two fields and compares them on
 * the next delayed check. Any detected change goes through detectImageChange, which rewrites size
 * attributes or style and then calls the handleImageChanged hook. Control-select handling blocks
 * selection in non-editable parts and of comment markers and icons, and forwards other clicks to
 * the manager.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.google.gwt.dom.client.Element;
import com.google.gwt.regexp.shared.RegExp;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCommentMarker;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCydeviaLink;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.fields.WorkItemIconContainer;
import com.cydevia.alm.shared.rte.events.RteEvent;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractImageActionsProvider<T extends CommonEventContextBase> implements ElementActionsProvider<T> {

    /**
     * Matches any src with a "/cydevia/" segment followed later by a segment ending in
     * "-attachment/".
     */
    private static final RegExp attachmentsUrlPattern = RegExp.compile(".*?/cydevia/.*?-attachment/.*");

    /**
     * returns true if this is a non editable html node
     */
    @NotNull
    protected final ModelNodeSelector<HtmlNode> selector = new ModelNodeSelector<HtmlNode>() {

        // Only elements can match: a node matches when its contentEditable attribute, trimmed and
        // compared ignoring case, equals "false"; a missing attribute or any other value,
        // including "true", does not match.
        @Override
        public boolean matches(@NotNull HtmlNode node) {
            if (node.isElement()) {
                HtmlElement e = node.asElement();
                String contentEditable = e.getAttribute().contentEditable();
                if (contentEditable != null) {
                    if ("false".equalsIgnoreCase(contentEditable.trim())) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
    };

    /**
     * Exposed to subclasses; matches nodes that RichTextCydeviaLink.is accepts.
     */
    @NotNull
    protected final ModelNodeSelector<HtmlNode> rteLinkSelector = new ModelNodeSelector<HtmlNode>() {

        @Override
        public boolean matches(@NotNull HtmlNode node) {
            return RichTextCydeviaLink.is(node);
        }
    };

    @NotNull
    private final ContextActionsManager manager;

    @NotNull
    protected final UiContext context;

    /**
     * Firefox-only record of images clicked on mouse-up, keyed by a node reference that is
     * resolved against the event context later, with the rendered size as "WIDTHxHEIGHT" at that
     * moment; insertion order sets the order in which detectImageResizes checks them.
     */
    @NotNull
    private final LinkedHashMap<HtmlNodeReference, String> resizedImages = new LinkedHashMap<>();

    /**
     * IE11-only: the DOM element of the image checked last by detectSingleImageResize, paired with
     * selectedImageSize, so the next check of the same element can tell whether its size changed.
     */
    @Nullable
    private Element selectedImageIE = null;

    @Nullable
    private String selectedImageSize = null;

    public AbstractImageActionsProvider(@NotNull ContextActionsManager manager, @NotNull UiContext context) {
        super();
        this.manager = manager;
        this.context = context;
    }

    /**
     * Checks the Firefox resize record at once with no image excluded, so every recorded image
     * whose size now differs is normalized here rather than on a later mouse-up.
     */
    public void handleUnsavedChanges(@NotNull T eventContext) {
        this.detectImageResizes(eventContext, null);
    }

    public void handleMouseUp(@NotNull AbstractEvent<T> event) {
        BrowserType browserType = event.getEventContext().getUiContext().browserType();

        // Firefox: record the size at mouse-up, then compare all recorded images after a 100 ms
        // delay.
        if (browserType.isFF()) {
            final HtmlNode target = event.getTarget();
            if (target != null) {
                if (target.is().img()) {
                    HtmlNodeReference<HtmlNode, T> reference = event.getEventContext().getNodeReference(target);
                    // Stores the size as shown now, e.g. "570x270"; a node that is not a
                    // ClientHtmlElement is stored as an empty string.
                    this.resizedImages.put(reference, this.getImageSize(target));
                }
            }

            // Captured in a final local so the delayed Runnable can use it after this handler
            // returns.
            final T eventContext = event.getEventContext();
            this.context.browserProxy().scheduleTimeout(100, new Runnable() {

                @Override
                public void run() {
                    // The mouse-up target is excluded so its just-stored size is not compared
                    // right away; its entry stays in the map for a later pass, such as
                    // handleUnsavedChanges or a mouse-up on another node.
                    AbstractImageActionsProvider.this.detectImageResizes(eventContext, target);
                }
            });
        } else if (browserType.isIE11()) {
            final HtmlNode target = event.getTarget();
            if (target != null) {
                if (target.is().img()) {
                    final T eventContext = event.getEventContext();
                    this.context.browserProxy().scheduleTimeout(100, new Runnable() {

                        @Override
                        public void run() {
                            AbstractImageActionsProvider.this.detectSingleImageResize(eventContext, target);
                        }
                    });

                }
            }
        }
    }

    /**
     * Control selection in a part that reports itself not editable is cancelled and stopped.
     * Comment markers, type icons and images inside an icon container only have the default action
     * prevented. Everything else goes to the manager's click handling.
     */
    public void handleControlSelect(@NotNull AbstractEvent<? extends CommonEventContextWithParts> event) {
        HtmlNode target = event.getTarget();

        CommonEventContextWithParts eventContext = event.getEventContext();
        CommonRichTextPart part = eventContext.getParts().getPartFor(target);
        if (part != null && !part.isEditable()) {
            event.getBasicEvent().preventDefault();
            event.getBasicEvent().stopPropagation();
            return;
        }

        if (target != null) {
            if (target.is().img()) {
                boolean isComment = RichTextCommentMarker.is(target);
                boolean isTypeIcon = WorkItemIconContainer.isTypeIcon(target);
                boolean isIconContainer = this.isIconContainer(target);
                if ((isComment || isTypeIcon || isIconContainer)) {
                    if (isComment) {
                        // Place cursor after current selected image.
                        event.getEventContext().setHtmlRange(HtmlRange.createAfterNode(target));
                    }
                    // Propagation is not stopped here, unlike in the non-editable case, so outer
                    // handlers still see the event.
                    event.getBasicEvent().preventDefault();
                    return;
                }
            }
        }

        this.manager.handleClick(event);
    }

    /**
     * RTE events skip all checks and go straight to the manager.
     */
    public void handleControlSelect(@NotNull RteEvent event) {
        this.manager.handleClick(event);
    }

    /**
     * Reads the rendered offset size, not the width/height attributes, as "WIDTHxHEIGHT"; nodes
     * that are not ClientHtmlElement give an empty string.
     */
    private String getImageSize(@NotNull HtmlNode image) {
        if (image instanceof ClientHtmlElement) {
            ClientHtmlElement clientImage = (ClientHtmlElement) image;

            Element el = clientImage.getElement();
            return el.getOffsetWidth() + "x" + el.getOffsetHeight(); // NON-NLS
        }
        return "";
    }

    /**
     * A change is reported only when the same DOM element as last time now has a different size.
     * For example, a stored 200x100 followed by 300x150 triggers detectImageChange, while the
     * first check of an element only remembers it. Element and size are stored on every call, so
     * each check becomes the baseline for the next one.
     */
    private void detectSingleImageResize(@NotNull T eventContext, @NotNull HtmlNode image) {
        if (image instanceof ClientHtmlElement) {
            Element imageElement = ((ClientHtmlElement) image).getElement();
            String newSize = this.getImageSize(image);
            if (this.selectedImageIE != null) {
                if (this.selectedImageIE.equals(imageElement) && this.selectedImageSize != null && !this.selectedImageSize.equals(newSize)) {
                    this.detectImageChange(eventContext, image);
                }
            }

            this.selectedImageIE = imageElement;
            this.selectedImageSize = newSize;
        }
    }

    /**
     * Resolves each recorded reference against the current context. Entries that resolve to null
     * or to ignoreThisOne are kept; all others are removed and, if their stored size differs from
     * the current one, passed to detectImageChange.
     */
    private void detectImageResizes(@NotNull T eventContext, @Nullable HtmlNode ignoreThisOne) {
        if (this.resizedImages.isEmpty()) {
            return;
        }

        Iterator<HtmlNodeReference> i = this.resizedImages.keySet().iterator();
        while (i.hasNext()) {
            HtmlNodeReference<HtmlNode, T> reference = i.next();
            HtmlNode image = reference.get(eventContext);
            if (image != null && image != ignoreThisOne) {
                String oldSize = this.resizedImages.get(reference);
                String newSize = this.getImageSize(image);
                // Removing through the iterator avoids the ConcurrentModificationException that
                // removing from the map directly would cause during this walk.
                i.remove();
                if (oldSize != null && !oldSize.equals(newSize)) {
                    this.detectImageChange(eventContext, image);
                }
            }
        }
    }

    /**
     * Unlike the browser-specific paths, treats any image target as changed without comparing
     * sizes.
     */
    public void detectResizing(@NotNull AbstractEvent<T> event) {
        HtmlNode target = event.getTarget();
        if (target != null && target.is().img()) {
            this.detectImageChange(event.getEventContext(), target);
        }
    }

    /**
     * On IE10/IE11 every attribute but src and style is stripped, because the style already
     * carries the new size. Elsewhere the width and height attributes are copied into the style,
     * e.g. width="300" height="150" becomes "width:300px;height:150px", and nothing is written if
     * either one is blank. The subclass hook runs in both cases.
     */
    protected void detectImageChange(@NotNull T eventContext, @NotNull HtmlNode image) {
        BrowserType browserType = eventContext.getUiContext().browserType();
        if (browserType.isIE10() || browserType.isIE11()) {
            // removing width, height, leaving style, which contains updated size like this style="width:570px; height:270px"
            image.asElement().clearAttributesExcept(new ImmutableStrictList<>(new String[] { "src", "style" }));
        } else {
            String width = image.getAttribute().byName("width");
            String height = image.getAttribute().byName("height");
            if (!StringUtils.isEmptyTrimmed(width) && !StringUtils.isEmptyTrimmed(height)) {
                image.asElement().setStyle("width:" + width + "px;height:" + height + "px");
            }
        }
        this.handleImageChanged(eventContext, image);
    }

    /**
     * Hook for subclasses, called after each normalized image change; does nothing by default.
     */
    protected void handleImageChanged(@NotNull T eventContext, @NotNull HtmlNode image) {
        // Do nothing
    }

    /**
     * True only for img elements that are not comment markers, type icons or inside an icon
     * container, the same images that handleControlSelect lets through to the manager.
     */
    protected boolean isResizableImage(@NotNull HtmlElement element) {
        if (element.is().img()) {
            boolean isComment = RichTextCommentMarker.is(element);
            boolean isTypeIcon = WorkItemIconContainer.isTypeIcon(element);
            boolean isIconContainer = this.isIconContainer(element);
            if (!isComment && !isTypeIcon && !isIconContainer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if provided node or some of its parent are 'icon container'
     *
     * @param node node to start check from
     * @return true if one of the node or its parent is 'icon container'. False otherwise
     */
    protected boolean isIconContainer(@Nullable HtmlNode node) {
        // Walks from the node itself up through each parent until a node's id starts with the
        // prefix or the top is passed; a null start returns false.
        while (node != null) {
            if (node.getId().startsWith("cydevia_icon_container")) {
                return true;
            }
            node = node.getParent();
        }
        return false;
    }

    /**
     * The default ignores the event context and relies only on ancestor contentEditable;
     * subclasses may override it to add context checks.
     */
    protected boolean isEditable(@NotNull T eventContext, @NotNull HtmlElement element) {
        return this.isContentEditable(element);
    }

    /**
     * Editable unless findAncestor with selector finds an element whose contentEditable is
     * "false"; a null element counts as editable.
     */
    protected boolean isContentEditable(@Nullable HtmlElement element) {
        if (element != null && element.findAncestor(this.selector) != null) {
            return false;
        }
        return true;
    }

    /**
     * Tests the src attribute against attachmentsUrlPattern; e.g.
     * "/cydevia/wiki/page-attachment/a.png" matches because "/cydevia/" is followed by
     * "page-attachment/".
     */
    protected boolean isAttachmentUrl(@NotNull HtmlElement element) {
        return attachmentsUrlPattern.test(element.getAttribute().src());
    }

}
