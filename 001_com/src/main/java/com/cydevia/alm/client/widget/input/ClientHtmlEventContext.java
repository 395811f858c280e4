/*
 * Provides the event context for a rich text area whose content lives in its own document, so the
 * root, scroll offsets and element lookups all come from that document. The selection is built
 * lazily and cached, and focus and IE selection queries are delegated to the area. Scroll state is
 * read from the document, or from its document element on IE9/10. It is written back directly, or
 * after a 10 ms timer on IE9–11, and an optional outer scroll state is captured and restored
 * alongside. DOM results are wrapped through the shared node factory, and finished() detaches the
 * selection and notifies the area unless a transaction holder is still outstanding.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.client.html.selection.ClientHtmlSelection;
import com.cydevia.alm.client.html.selection.EmptyHtmlSelection;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlSelection;
import com.cydevia.alm.shared.rt.parts.impl.fields.VisibleTopLevelElementsSearch;
import com.cydevia.alm.shared.rt.selection.impl.HtmlScrollState;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.OuterScrollState;
import com.cydevia.alm.shared.widget.input.OuterScrollStateFactory;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClientHtmlEventContext extends ClientHtmlEventContextBase {

    /**
     * Supplies the document used for every lookup and scroll calculation, and is told when event
     * processing finishes.
     */
    @NotNull
    protected final ClientRichTextArea area;

    public ClientHtmlEventContext(@NotNull final ClientRichTextArea area, final boolean rememberIESelection) {
        super(rememberIESelection);
        this.area = area;
    }

    @Override
    @NotNull
    protected Element getRootGwtElement() {
        // The body of the area's document is the root, so the base class's getBody, node
        // references and image search all work inside it.
        return this.area.getDocument().getBody();
    }

    @Override
    @NotNull
    public HtmlSelection getSelection() {
        // The selection is created on first request and cached until finished() detaches it.
        if (this.selection == null) {
            try {
                this.selection = new ClientHtmlSelection(this.area, this.factory);
            } catch (JavaScriptException e) {
                // If the browser throws while the selection is read, an EmptyHtmlSelection is used
                // instead, so callers still get a non-null value.
                this.selection = new EmptyHtmlSelection();
            }
        }
        return this.selection;
    }

    @Override
    public boolean isIEControlSelection() {
        return this.area.isIEControlSelection();
    }

    @Override
    @Nullable
    public HtmlRange getRememberedIESelection() {
        return this.area.getRememberedIESelection();
    }

    @Override
    protected void finished() {
        // While a holder from holdTransactionTillLater is outstanding, finishing is skipped; the
        // holder's run clears it and calls this method again.
        if (this.holder != null) {
            return;
        }
        // Only a selection that was actually created needs detaching.
        if (this.selection != null) {
            this.selection.detach();
        }
        // Passes on the remember flag given at construction.
        this.area.eventProcessingFinished(this.rememberIESelection);
    }

    @Override
    public void setFocusToArea() {
        this.area.setFocus(true);
    }

    @Override
    public boolean areaHasFocus() {
        return this.area.hasFocus;
    }

    @Override
    public boolean wasFocusEvent() {
        return this.area.wasFocusEvent;
    }

    @Override
    public void setScrollState(@NotNull final HtmlScrollState scrollState) {
        final Document document = this.area.getDocument();
        GWT.log("setScrollState scrollTop: " + scrollState.getScrollTop());
        // On IE9, IE10 and IE11 the offsets are applied to the document element after a 10 ms
        // timer; other browsers set them on the document at once. In both branches the outer
        // scroll state is restored in the same step as the inner one.
        if (ClientUiContext.getInstance().browserType().isIE9() || ClientUiContext.getInstance().browserType()
                .isIE10() || ClientUiContext.getInstance().browserType().isIE11()) {
            new CydeviaTimer() {

                @Override
                public void run() {
                    final Element documentElement = document.getDocumentElement();
                    documentElement.setScrollTop(scrollState.getScrollTop());
                    documentElement.setScrollLeft(scrollState.getScrollLeft());
                    scrollState.restoreOuter();
                }
            }.schedule(10);
        } else {
            document.setScrollTop(scrollState.getScrollTop());
            document.setScrollLeft(scrollState.getScrollLeft());
            scrollState.restoreOuter();
        }
    }

    /**
     * On IE9/10 the offset is read from the document element, otherwise from the document;
     * getScrollState uses both of these helpers.
     */
    public static int getScrollTop(@NotNull final Document document) {
        return isIE9Or10() ? document.getDocumentElement().getScrollTop() : document.getScrollTop();
    }

    public static int getScrollLeft(@NotNull final Document document) {
        return isIE9Or10() ? document.getDocumentElement().getScrollLeft() : document.getScrollLeft();
    }

    static boolean isIE9Or10() {
        final BrowserType browserType = ClientUiContext.getInstance().browserType();
        return browserType.isIE9() || browserType.isIE10();
    }

    @Override
    @NotNull
    public HtmlScrollState getScrollState() {
        final Document document = this.area.getDocument();
        final int scrollTop = getScrollTop(document);
        final int scrollLeft = getScrollLeft(document);
        GWT.log("getScrollState scrollTop: " + scrollTop);
        OuterScrollState outerScrollState = null;
        // An outer scroll state is captured only when the area has a factory for it; otherwise
        // null goes into the HtmlScrollState.
        final OuterScrollStateFactory outerScrollStateFactory = this.area.outerScrollStateFactory;
        if (outerScrollStateFactory != null) {
            outerScrollState = outerScrollStateFactory.create();
        }
        return new HtmlScrollState(scrollTop, scrollLeft, outerScrollState);
    }

    @Override
    public void scrollToElement(@Nullable final HtmlElement element, final boolean advanced) {
        if (element != null) {
            GWT.log("scrollToElement " + element.getTagName() + " " + element.getId());
            // The element must be a ClientHtmlElement, or the cast fails.
            final ClientHtmlElement clientElement = (ClientHtmlElement) element;
            final Element clientDomElement = clientElement.getElement();
            // Advanced mode hands positioning to JSUtil.scrollTo with the area's document.
            if (advanced) {
                JSUtil.scrollTo(this.area.getDocument(), clientDomElement);
            } else {
                // On Chrome, scrolling happens only when the element's bottom lies below the
                // visible bottom. For example, scrollTop 200 and clientHeight 600 give a visible
                // bottom of 800, so an element at offset 750 with height 100 (bottom 850) is
                // scrolled to, while one ending at 780 is left alone. An element above the
                // viewport is not scrolled to.
                if (getUiContext().browserType().isChrome()) {
                    final Element docElement = this.area.getDocument().getDocumentElement();
                    final int scrollTop = this.area.getDocument().getScrollTop();
                    final int docClientHeight = docElement.getClientHeight();
                    final int elementOffsetTop = JSUtil.getOffsetTop(docElement, clientDomElement);
                    final int elementOffsetHeight = clientDomElement.getOffsetHeight();
                    if (scrollTop + docClientHeight < elementOffsetTop + elementOffsetHeight) {
                        scrollToElement(clientDomElement);
                    }
                } else {
                    // Other browsers call scrollIntoView unconditionally.
                    clientDomElement.scrollIntoView();
                }
            }

        }
    }

    /**
     * Passing true aligns the element's top with the top of the scrolled view.
     */
    private native void scrollToElement(Element elem)/*-{
                                                     elem.scrollIntoView(true);
                                                     }-*/;

    @Override
    @NotNull
    public StrictList<HtmlNode> getVisibleChildrenOfBody(final int tolerance) {
        // The window handed to VisibleTopLevelElementsSearch is the document's scrollTop plus the
        // area's client height, widened by the tolerance; the search result is copied into a new
        // list.
        final int scrollTop = this.area.getDocument().getScrollTop();
        return new StrictListImpl<HtmlNode>(
                new VisibleTopLevelElementsSearch((ClientHtmlElement) getBody(), scrollTop, this.area.getClientHeight(),
                        tolerance).search());
    }

    @Override
    @Nullable
    public HtmlElement getElementById(@NotNull final String id) {
        return (HtmlElement) this.factory.findOrCreateFor(this.area.getDocument().getElementById(id));
    }

    @Override
    public boolean isElementExists(@NotNull final String id) {
        // Checks the raw DOM, so no wrapper is created for the element.
        if (this.area.getDocument().getElementById(id) != null) {
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public StrictList<HtmlElement> getElementsByTagName(@NotNull final String tagName) {
        final NodeList<Element> elementsByTagName = this.area.getDocument().getElementsByTagName(tagName);
        final StrictList<HtmlElement> result = new StrictListImpl<HtmlElement>();
        // Nodes for which the factory returns null are skipped, so the result can be shorter than
        // the DOM list.
        for (int i = 0; i < elementsByTagName.getLength(); i++) {
            final HtmlElement findOrCreateFor = (HtmlElement) this.factory.findOrCreateFor(elementsByTagName.getItem(i));
            if (findOrCreateFor != null) {
                result.add(findOrCreateFor);
            }
        }
        return result;
    }

    @NotNull
    @Override
    public StrictList<HtmlElement> getElementsByClassNames(@NotNull final ImmutableStrictList<String> classNames) {
        // Names are joined with spaces, so ["a","b"] becomes "a b", and getElementsByClassName
        // then matches only elements that carry every listed class.
        final String joinedClassNames = StringUtils.join(classNames, " ");
        final NodeList<Element> elementsByTagName = getElementByClassNames(area.getDocument(), joinedClassNames);
        final StrictList<HtmlElement> result = new StrictListImpl<HtmlElement>();
        for (int i = 0; i < elementsByTagName.getLength(); i++) {
            final HtmlElement findOrCreateFor = (HtmlElement) this.factory.findOrCreateFor(elementsByTagName.getItem(i));
            if (findOrCreateFor != null) {
                result.add(findOrCreateFor);
            }
        }
        return result;
    }

    @NotNull
    private native NodeList<Element> getElementByClassNames(final Document document, final String classNames)/*-{
                                                                                                             return document.getElementsByClassName(classNames);
                                                                                                             }-*/;

    @Override
    public boolean isElementVisible(@Nullable final HtmlElement element, final boolean wholeElement) {
        // Positions are compared in document coordinates: getAbsoluteTop and getAbsoluteBottom
        // against the document's scrollTop and the area's client height.
        boolean isElementVisibleOnPage = false;
        if (element != null) {
            final ClientHtmlElement clientElement = (ClientHtmlElement) element;
            final Element clientDomElement = clientElement.getElement();

            final int scrollTop = this.area.getDocument().getScrollTop();

            final int elementTop = clientDomElement.getAbsoluteTop();
            final int elementBottom = clientDomElement.getAbsoluteBottom();
            final int docClientHeight = this.area.getClientHeight();

            final int bottomPosition;

            // For a whole-element check, the bottom must be in view, unless the element is taller
            // than the view; then only its top is tested. Otherwise only the top is tested.
            if (wholeElement) {
                if ((elementBottom - elementTop) > docClientHeight) {
                    bottomPosition = elementTop;
                } else {
                    bottomPosition = elementBottom;
                }
            } else {
                bottomPosition = elementTop;
            }

            // Both comparisons are strict. With scrollTop 100 and clientHeight 500, an element
            // spanning 150–400 is visible (100 < 150 and 400 < 600), while one starting exactly at
            // 100 is not.
            isElementVisibleOnPage = scrollTop < elementTop && bottomPosition < scrollTop + docClientHeight;
        }
        return isElementVisibleOnPage;
    }
}
