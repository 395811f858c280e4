/*
 * Represents a widget embedded in rich-page HTML as a div part. It renders the widget's markup,
 * recognises its own nodes by class and data attribute, restyles an in-place toolbar to show
 * selected or dirty state, and works out where the caret or selection goes when the widget is
 * selected. Rendering writes the outer div with id, class and widget id. Only in the editor does
 * it then add a toolbar table with a message cell and two image buttons, and after that the
 * content and parameters supplied by the delegate. The decoration methods later find that toolbar
 * in the live element and rewrite its class and message cell. Pasting gives the part a new id and
 * clears its decorations.
 */
package com.cydevia.alm.shared.rpe.parts.impl;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorId;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTagAndClass;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.html.selection.HtmlRangeTreeIterator;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RpeWidgetPart extends RpePartBase implements RpeWidgetDecorator {

    public static final String CLASS_NAME = "cydevia-rp-widget-part";
    /**
     * Both names sit in one string, and is() compares the whole class attribute against it
     * exactly, so an element whose class list is reordered or carries any extra class is not
     * recognised as this part.
     */
    public static final String CLASS_NAME_WITH_SELECTED = CLASS_NAME + " cydevia-rp-widget-part-selected";
    public static final String TOOLBAR_CLASS_NAME = "cydevia-rp-widget-toolbar";
    private static final String TOOLBAR_TABLE_CLASS_NAME = "cydevia-rp-widget-toolbar-content";
    private static final String TOOLBAR_MESSAGE_CONTAINER_CLASS_NAME = "cydevia-rp-widget-toolbar-messageContainer";
    private static final String TOOLBAR_ICON_CONTAINER_CLASS_NAME = "cydevia-rp-widget-toolbar-iconContainer";
    /**
     * Matches the toolbar's message cell; only createSelectionRange uses this constant, while
     * updateToolbarTextAndStyle builds an equivalent selector inline.
     */
    private static final ModelNodeSelector<HtmlNode> TOOLBAR_MESSAGE_CONTAINER_SELECTOR = new HtmlNodeSelectorTagAndClass(HtmlTag.td, TOOLBAR_MESSAGE_CONTAINER_CLASS_NAME);
    private static final String SELECTION_PLACEHOLDER_CLASS_NAME = "cydevia-rp-widget-selection-placeholder";
    private static final String TOOLBAR_EDIT_BUTTON_CLASS_NAME = "cydevia-rp-widget-toolbar-edit";
    public static final String TOOLBAR_OPERATIONS_BUTTON_CLASS_NAME = "cydevia-rp-widget-toolbar-operations";
    /**
     * These three strings, the plain, selected and dirty variants, are the only class values
     * TOOLBAR_SELECTOR accepts, so any new toolbar state needs its constant added to that check as
     * well.
     */
    public static final String TOOLBAR_CLASS_NAME_SELECTED = TOOLBAR_CLASS_NAME + " " + TOOLBAR_CLASS_NAME + "-selected"; 
    public static final String TOOLBAR_CLASS_NAME_DIRTY = TOOLBAR_CLASS_NAME + " " + TOOLBAR_CLASS_NAME + "-dirty";
    /**
     * Holds the delegate's widget id; render writes it and isWidget compares against it.
     */
    private static final String ATTR_WIDGET = "data-widget";
    
    /**
     * Matches a div only when its entire class attribute equals one of the three toolbar class
     * values.
     */
    public static final ModelNodeSelector<HtmlNode> TOOLBAR_SELECTOR = new ModelNodeSelector<HtmlNode>() {
        @Override
        public boolean matches(@NotNull HtmlNode node) {
            if (!node.is().div()) {
                return false;
            }
            
            String className = node.getAttribute().className();
            
            if (!TOOLBAR_CLASS_NAME.equals(className) && !TOOLBAR_CLASS_NAME_SELECTED.equals(className) && !TOOLBAR_CLASS_NAME_DIRTY.equals(className)) {
                return false;
            }
            
            return true;
        }
    };

    @NotNull
    private final RpeWidgetElementDelegate delegate;

    public RpeWidgetPart(@NotNull HtmlElement element, @NotNull PartIdGenerator idGenerator) {
        super(element, idGenerator);
        delegate = new RpeWidgetElementDelegate(element, false);
    }
    
    /**
     * Non-div nodes return false before any attribute is read; for divs only an exact match with
     * the plain or the selected class value counts.
     */
    public static boolean is(@NotNull HtmlNode node) {
        if (node.is().div()) {
            String className = node.getAttribute().className();
            
            if (!CLASS_NAME.equals(className) && !CLASS_NAME_WITH_SELECTED.equals(className)) {
                return false;
            }
            
            return true;
        }

        return false;
    }
    
    /**
     * A node lacking the data-widget attribute fails the equality check and yields false.
     */
    public static boolean isWidget(@NotNull HtmlNode node, @NotNull String widgetId) {
        if (is(node) && widgetId.equals(node.getAttribute().byName(ATTR_WIDGET))) {
            return true;
        }
        
        return false;
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, int inlineDepth) {
        render(builder.tag(), context, inlineDepth);
    }

    @Override
    public void render(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context, int inlineDepth) {
        render(builder.append(), context, inlineDepth);
    }
    
    /**
     * Both public overloads route here. Output order inside the div is the toolbar (EDITOR only),
     * then the content container (every target except SAVE), then the parameters (all targets), so
     * SAVE output holds just the div and its parameters.
     */
    private void render(@NotNull HtmlTagSelector<HtmlTagBuilder> tagSelector, @NotNull RichTextRenderingContext context, int inlineDepth) {
        HtmlTagBuilder div = tagSelector.div();
        div.attributes().id(this.getId()).className(CLASS_NAME).byName(ATTR_WIDGET, delegate.getWidgetId());
        
        RichTextRenderTarget target = context.getRenderTarget();

        if (target == RichTextRenderTarget.EDITOR) {
            if (useContentNotEditable(context.getUiContext())) {
                div.attributes().contentNotEditable();
            }

            renderToolbar(div.append());
        }

        if (target != RichTextRenderTarget.SAVE) {
            delegate.renderContentContainer(context, div);
        }

        delegate.renderParameters(context, div.append());
        // Closes the div, so it must follow every append made above.
        div.finished();
    }
    
    public static boolean useContentNotEditable(@NotNull UiContext context) {
        // IE and Chrome do not get the content-not-editable marker
        BrowserType browserType = context.browserType();
        if (browserType.isIE() || browserType.isIE11() || browserType.isChrome()) {
            return false;
        }
        
        return true;
    }

    /**
     * Builds div.toolbar > table > tr > td.message plus td.icons; updateToolbarTextAndStyle and
     * createSelectionRange find the message cell by exactly this td tag and class.
     */
    private void renderToolbar(@NotNull HtmlContentBuilder builder) {
        HtmlTagBuilder contentDiv = builder.tag().div();
        contentDiv.attributes().className(TOOLBAR_CLASS_NAME);
        
        HtmlTagBuilder table = contentDiv.append().tag().table();
        table.attributes().className(TOOLBAR_TABLE_CLASS_NAME);

        HtmlTagBuilder contentRow = table.append().tag().tr();
        HtmlTagBuilder textContainer = contentRow.append().tag().td();
        textContainer.attributes().className(TOOLBAR_MESSAGE_CONTAINER_CLASS_NAME);
        textContainer.append().text("\u200b"); // invisible character for ckeditor to position cursor

        renderToolbarActions(contentRow.append());
    }

    /**
     * The two image class names written here are what isEditParametersElement and
     * isOperationsElement test for, and only the edit image receives a localized title.
     */
    private void renderToolbarActions(@NotNull HtmlContentBuilder builder) {
        HtmlTagBuilder actionsContainer = builder.tag().td();
        actionsContainer.attributes().className(TOOLBAR_ICON_CONTAINER_CLASS_NAME);

        actionsContainer.append().tag().img().attributes()
                                                                    .className(TOOLBAR_EDIT_BUTTON_CLASS_NAME)
                                                                    .title(builder.context().localization().getString("richpages.blockWidget.edit"))
                                                                    .src(HtmlLinkFactory.fromEncodedUrl("/cydevia/ria/images/rpe/widgetEdit.png"));

        actionsContainer.append().tag().img().attributes()
                                                                        .className(TOOLBAR_OPERATIONS_BUTTON_CLASS_NAME)
                                                                        .src(HtmlLinkFactory.fromEncodedUrl("/cydevia/ria/images/rpe/widgetMenu.png"));
    }
    
    private void updateToolbarTextAndStyle(@NotNull String className, @Nullable String text) {
        HtmlElement toolbar = findToolbar();
        
        if (toolbar != null) {
            toolbar.setAttribute("class", className);
            HtmlElement element = (HtmlElement) toolbar.findDescendant(new HtmlNodeSelectorTagAndClass(HtmlTag.td, TOOLBAR_MESSAGE_CONTAINER_CLASS_NAME));
            
            if (element != null) {
                // Dropping the old children first means repeated decoration never stacks message
                // spans.
                element.getChildNodes().clear();
                element.asElement().setInnerText("\u200b");
                
                if (!StringUtils.isEmptyTrimmed(text)) {
                    HtmlElement span = element.createNewElement().span();
                    span.setAttribute("class", "cydevia-rp-widget-toolbar-message");
                    span.setInnerText(text);
                    element.appendChild(span);
                }
            }
        }
    }
    
    /**
     * Returns the first descendant matching TOOLBAR_SELECTOR, or null when no toolbar was
     * rendered.
     */
    @Nullable
    private HtmlElement findToolbar() {
        return (HtmlElement) element.findDescendant(TOOLBAR_SELECTOR);
    }

    /**
     * The outer div gets the combined class value, which is() still recognises, while the toolbar
     * message is emptied.
     */
    @Override
    public void decorateAsSelected(@NotNull SharedLocalization localization) {
        updateToolbarTextAndStyle(TOOLBAR_CLASS_NAME_SELECTED, null);
        element.setAttribute("class", CLASS_NAME_WITH_SELECTED);
    }

    @Override
    public void decorateAsDirty(@NotNull SharedLocalization localization) {
        updateToolbarTextAndStyle(TOOLBAR_CLASS_NAME_DIRTY, localization.getString("richpages.widget.dirty"));
    }

    /**
     * Resets both the toolbar and outer div classes to their plain values, undoing either decorate
     * method.
     */
    @Override
    public void clearDecorations(@NotNull SharedLocalization localization) {
        updateToolbarTextAndStyle(TOOLBAR_CLASS_NAME, null);
        element.setAttribute("class", CLASS_NAME);
    }
    
    /**
     * Tests only the node's own class, with no ancestor check; null and non-element nodes give
     * false.
     */
    public static boolean isOperationsElement(@Nullable HtmlNode target) {
        if (target != null && target.isElement()) {
            if (TOOLBAR_OPERATIONS_BUTTON_CLASS_NAME.equals(target.asElement().getAttribute().className())) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * The operations image also lies inside the toolbar, so it passes this test too; to tell the
     * two apart, call isOperationsElement first.
     */
    public static boolean isEditParametersElement(@Nullable HtmlNode target) {
        if (target != null && target.isElement()) {
            if (TOOLBAR_EDIT_BUTTON_CLASS_NAME.equals(target.asElement().getAttribute().className())
                    || target.findAncestor(TOOLBAR_SELECTOR) != null) { // anything inside the toolbar counts as well
                return true;
            }
        }
        
        return false;
    }

    @NotNull
    public RpeWidgetElementDelegate getDelegate() {
        return delegate;
    }

    @Override
    public void cleanUp() {
        // nothing to do
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * Returns false and changes nothing for the page-parameters widget id. Otherwise it assigns a
     * fresh id, lets the delegate adjust the content, strips inline styles from the toolbar,
     * clears decorations and returns true.
     */
    @Override
    public boolean processForPasting(@NotNull RichTextPasteContext pasteContext) {
        if ("com.cydevia.pageParametersForm".equals(delegate.getWidgetId())) {
            return false;
        }
        
        generateNewId(null);
        
        delegate.clipboardProcessor().processForPasting(pasteContext);
        
        HtmlElement toolbar = findToolbar();
        
        if (toolbar != null) {
            // Used as a walker: the matcher always returns false, so no node matches, every
            // descendant is visited and each element loses its style attribute.
            toolbar.findDescendant(new ModelNodeSelector<HtmlNode>() {
                @Override
                public boolean matches(@NotNull HtmlNode node) {
                    if (node.isElement()) {
                        node.asElement().setAttribute("style", null); // remove inline styles from all toolbar elements
                    }
                    
                    return false;
                }
            });
        }
        
        // A widget copied while selected or dirty therefore arrives in its plain state.
        this.clearDecorations(pasteContext.getEventContext().getUiContext().localization());
        return true;
    }

    @Override
    public void processBeforeCutCopy(boolean cut, @NotNull CommonEventContextWithParts eventContext) {
        delegate.clipboardProcessor().processBeforeCutCopy(cut, eventContext); 
    }

    @Nullable
    public HtmlRange createContentRange() {
        // Null when the widget holds no descendant with that id.
        HtmlElement content = (HtmlElement) element.findDescendant(new HtmlNodeSelectorId("cydevia-rp-widget-content"));
        return content != null ? HtmlRange.createForNodeContents(content) : null;
    }
    
    /**
     * Returns the widget content for a non-collapsed range, otherwise a collapsed range
     * placed at the start of the toolbar message container.
     */
    @NotNull
    public HtmlRange createSelectionRange(@Nullable HtmlRange range) {
        // A real selection is widened to the widget content, falling back to the caller's range
        // when no content element exists.
        if (range != null && !range.isCollapsed()) {
            HtmlRange contentRange = createContentRange();
            
            if (contentRange == null) {
                return range;
            }
            
            return contentRange;
        }
        
        // ClientUiContext is consulted only when running as client code; otherwise the generic
        // placement below is used.
        if (GWT.isClient()) {
            // IE gets the caret inside a dedicated placeholder text node
            BrowserType browserType = ClientUiContext.getInstance().browserType();
            
            if (browserType.isIE() || browserType.isIE11()) {
                return createSelectionRangeForIE();
            }
        }
        
        // Fallback chain: start of the message cell's leading text node, else start of the cell,
        // else start of the widget element when no toolbar exists.
        HtmlNode messageContainer = element.findDescendant(TOOLBAR_MESSAGE_CONTAINER_SELECTOR);
        
        if (messageContainer == null) { // no toolbar rendered
            return HtmlRange.startOf(element).collapsed();
        }
        
        HtmlNode firstChild = messageContainer.getFirstChild();
        
        // This text node is normally the zero-width space written by renderToolbar or
        // updateToolbarTextAndStyle.
        if (firstChild != null && firstChild.isText()) {
            return HtmlRange.startOf(firstChild).collapsed();
        }
        
        return HtmlRange.startOf(messageContainer).collapsed();
    }
    
    @NotNull
    private HtmlRange createSelectionRangeForIE() {
        // Places the caret between two zero-width spaces inside a placeholder span appended to the widget
        HtmlElement placeholderElement = findSelectionPlaceholderElement();

        // An existing placeholder is reused, so repeated selection does not add spans; a new one
        // is appended as the widget's last child.
        if (placeholderElement == null) {
            placeholderElement = element.createNewElement().span();
            placeholderElement.setAttribute("class", SELECTION_PLACEHOLDER_CLASS_NAME);
            element.appendChild(placeholderElement);
        }

        placeholderElement.setInnerHtml("\u200b\u200b");
        // Child 0 is the text node created by setInnerHtml, and offset 1 falls between its two
        // characters.
        return new HtmlRangePoint(placeholderElement.getChild(0), 1).toRange();
    }
    
    /**
     * Walks the widget's contents and records the first node whose class equals the placeholder
     * class, or returns null if none is found. The one-slot array lets the anonymous visitor hand
     * its result out.
     */
    @Nullable
    private HtmlElement findSelectionPlaceholderElement() {
        final HtmlElement[] result = new HtmlElement[1];

        new HtmlRangeTreeIterator(HtmlRange.createForNodeContents(element)).visit(new HtmlRangeTreeIterator.Visitor() {
            @Override
            public boolean visit(@NotNull HtmlNode node) {
                if (SELECTION_PLACEHOLDER_CLASS_NAME.equals(node.getAttribute().className())) {
                    result[0] = (HtmlElement) node;
                    return true;
                }

                return false;
            }

            @Override
            public boolean shouldGoDeep(@NotNull HtmlNode node) {
                // The content subtree is not entered, so a matching class inside widget content is
                // never taken for the placeholder.
                if ("cydevia-rp-widget-content".equals(node.getAttribute().byName("id"))) {
                    return false;
                }

                return true;
            }
        });

        return result[0];
    }

}
