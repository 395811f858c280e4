/*
 * Provides the event context for a read-only preview whose root is the preview's content widget
 * element in the main page document. There is no selection or focus here: getSelection returns a
 * cached EmptyHtmlSelection, the IE and focus queries answer false or null, and scroll state is
 * fixed at zero and ignored when set. Several lookups return empty results. Scrolling and
 * visibility are measured against the preview's scroll panel element instead of the document.
 * finished() detaches the selection and notifies the preview unless a transaction holder is
 * outstanding.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.client.html.selection.EmptyHtmlSelection;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorId;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlSelection;
import com.cydevia.alm.shared.rt.selection.impl.HtmlScrollState;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClientHtmlPreviewEventContext extends ClientHtmlEventContextBase implements HtmlEventContext {

    /**
     * Supplies the root content element, the scroll panel used for positions, and the
     * end-of-processing callback.
     */
    @NotNull
    private final ClientRichTextPreview preview;

    public ClientHtmlPreviewEventContext(@NotNull final ClientRichTextPreview preview, final boolean rememberIESelection) {
        super(rememberIESelection);
        this.preview = preview;
    }

    @Override
    @NotNull
    protected Element getRootGwtElement() {
        // The root is the content widget's element, so getBody and node references stay within the
        // preview.
        return this.preview.contentWidget.getElement();
    }

    @Override
    @NotNull
    public HtmlSelection getSelection() {
        // The same EmptyHtmlSelection is returned on every call until finished() detaches it.
        if (this.selection == null) {
            this.selection = new EmptyHtmlSelection();
        }
        return this.selection;
    }

    @Override
    public boolean isIEControlSelection() {
        return false;
    }

    @Override
    @Nullable
    public HtmlRange getRememberedIESelection() {
        return null;
    }

    @Override
    protected void finished() {
        // Skipped while a holder is outstanding; the holder's run calls this again.
        if (this.holder != null) {
            return;
        }
        if (this.selection != null) {
            this.selection.detach();
        }
        this.preview.eventProcessingFinished(this.rememberIESelection);
    }

    @Override
    public void setFocusToArea() {
    }

    @Override
    public boolean areaHasFocus() {
        return false;
    }

    @Override
    public boolean wasFocusEvent() {
        return false;
    }

    @Override
    public void setScrollState(@NotNull final HtmlScrollState scrollState) {
    }

    @Override
    @NotNull
    public HtmlScrollState getScrollState() {
        // Always zero offsets with no outer state, matching setScrollState doing nothing.
        return new HtmlScrollState(0, 0, null);
    }

    @Override
    public void scrollToElement(@Nullable final HtmlElement element, final boolean advanced) {
        if (element != null) {
            GWT.log("scrollToElement " + element.getTagName() + " " + element.getId());
            // The scroll panel element serves as the scrolling container for both modes.
            final Element docElement = this.preview.scrollPanel.getElement();
            final ClientHtmlElement clientElement = (ClientHtmlElement) element;
            final Element clientDomElement = clientElement.getElement();

            if (advanced) {
                JSUtil.scrollTo(docElement, clientDomElement);
            } else {
                // On Chrome, scrolling happens only when the element's bottom is below the panel's
                // visible bottom (scrollTop plus clientHeight); other browsers always call
                // scrollIntoView.
                if (getUiContext().browserType().isChrome()) {
                    final int scrollTop = docElement.getScrollTop();
                    final int docClientHeight = docElement.getClientHeight();
                    final int elementOffsetTop = JSUtil.getOffsetTop(docElement, clientDomElement);
                    final int elementOffsetHeight = clientDomElement.getOffsetHeight();
                    if (scrollTop + docClientHeight < elementOffsetTop + elementOffsetHeight) {
                        scrollToElement(clientDomElement);
                    }
                } else {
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
        return new StrictListImpl<HtmlNode>();
    }

    @Override
    @Nullable
    public HtmlElement getElementById(@NotNull final String id) {
        // Looks the id up in the whole page, returning null when nothing matches.
        final Element element = Document.get().getElementById(id);
        if (element == null) {
            return null;
        }
        final com.google.gwt.dom.client.Element rootGwtElement = getRootGwtElement();
        // If the first match lies inside the root it is wrapped directly. Otherwise the root's
        // descendants are searched for the id, so a same-id element elsewhere on the page is not
        // returned.
        if (rootGwtElement.isOrHasChild(element)) {
            return (HtmlElement) getHtmlNode(element);
        }
        return (HtmlElement) getHtmlNode(rootGwtElement).findDescendant(new HtmlNodeSelectorId(id));
    }

    @Override
    public boolean isElementExists(@NotNull final String id) {
        // Always false here, even when getElementById would find the element.
        return false;
    }

    @NotNull
    @Override
    public StrictList<HtmlElement> getElementsByTagName(@NotNull final String tagName) {
        return new StrictListImpl<HtmlElement>();
    }

    @NotNull
    @Override
    public StrictList<HtmlElement> getElementsByClassNames(@NotNull final ImmutableStrictList<String> classNames) {
        return new StrictListImpl<HtmlElement>();
    }

    @Override
    public boolean isElementVisible(@Nullable final HtmlElement element, final boolean wholeElement) {
        boolean isElementVisibleOnPage = false;
        if (element != null) {
            final Element docElement = this.preview.scrollPanel.getElement();
            final ClientHtmlElement clientElement = (ClientHtmlElement) element;
            final Element clientDomElement = clientElement.getElement();

            final int scrollTop = docElement.getScrollTop();

            // Converts page positions into the panel's content coordinates. For example, a panel
            // at absolute top 100 scrolled by 50, with an element at absolute top 180, gives 180 −
            // 100 + 50 = 130, which is compared against the window 50 to 50 + clientHeight.
            final int elementTop = clientDomElement.getAbsoluteTop() - docElement.getAbsoluteTop() + scrollTop;
            final int elementBottom = clientDomElement.getAbsoluteBottom() - docElement.getAbsoluteTop() + scrollTop;
            final int docClientHeight = docElement.getClientHeight();

            final int bottomPosition;

            // For a whole-element check, the bottom must be in view, unless the element is taller
            // than the panel's client height; then only its top is tested.
            if (wholeElement) {
                if ((elementBottom - elementTop) > docClientHeight) {
                    bottomPosition = elementTop;
                } else {
                    bottomPosition = elementBottom;
                }
            } else {
                bottomPosition = elementTop;
            }

            // Both bounds are strict, so an element whose top equals scrollTop counts as not
            // visible.
            isElementVisibleOnPage = scrollTop < elementTop && bottomPosition < scrollTop + docClientHeight;
        }
        return isElementVisibleOnPage;
    }

}
