/*
 * Declares what an HTML event handler works against: the UI context, the current event, the
 * selection (including IE control selection and a remembered IE range), focus, scroll state,
 * visibility checks, element lookup and deferred execution. Wrapper methods turn GWT Node and
 * Element objects into HtmlNode and HtmlElement.
 */
package com.cydevia.alm.shared.widget.input;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlSelection;
import com.cydevia.alm.shared.rt.selection.impl.HtmlScrollState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HtmlEventContext {
    @NotNull
    UiContext getUiContext();

    /**
     * Nullable, so callers must handle a context with no current event.
     */
    @Nullable
    HtmlEvent getEvent();

    @NotNull
    HtmlSelection getSelection();
    boolean isIEControlSelection();
    @Nullable
    HtmlRange getRememberedIESelection();

    void setFocusToArea();
    boolean areaHasFocus();
    boolean wasFocusEvent();

    @NotNull
    HtmlElement getBody();

    void setScrollState(@NotNull HtmlScrollState scrollState);
    @NotNull
    HtmlScrollState getScrollState();

    void scrollToElement(@Nullable HtmlElement el, boolean isTopEl);

    boolean isElementVisible(@Nullable HtmlElement element, boolean isLeft);

    void executeLater(@NotNull Runnable runnable);
    @NotNull
    Runnable holdTransactionTillLater();

    @NotNull
    StrictList<HtmlNode> getVisibleChildrenOfBody(int depth);

    @NotNull
    StrictList<HtmlElement> getElementsByTagName(@NotNull String tagName);

    /**
     * Nullable result, so check it before use.
     */
    @Nullable
    HtmlElement getElementById(@NotNull String id);

    boolean isElementExists(@NotNull String id);

    /**
     * Resolve the returned reference later with get(context); that result is nullable, so the node
     * may not be found.
     */
    @NotNull
    <T extends HtmlNode> HtmlNodeReference<T, HtmlEventContext> getNodeReference(@NotNull T node);

    @NotNull
    HtmlNode getHtmlNode(@NotNull Node node);

    @NotNull
    HtmlElement getElement(@NotNull Element element);

    /**
     * Returns the concrete StrictListImpl, unlike the other list getters here, which return
     * StrictList.
     */
    @NotNull
    StrictListImpl<HtmlElement> getDocumentAttachmentImages(@NotNull String attachmentName);

    @NotNull
    StrictList<HtmlElement> getElementsByClassNames(@NotNull ImmutableStrictList<String> matchClasses);

}
