/*
 * Holds the shared machinery of HTML event contexts: one ClientHtmlNodeFactory wraps every DOM
 * node, and the body wrapper is cached from the subclass's root element. Work queued with
 * executeLater runs when finish() is called: with nothing queued, finished() runs at once;
 * otherwise a 1 ms timer runs the queue in order and then calls finished().
 * holdTransactionTillLater hands out a single Runnable; the shown subclasses' finished() returns
 * early while it is set, and running it clears it and calls finished() again. Node references
 * record a DOM node and its index among body children, so they can be resolved again later.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.html.ClientHtmlNode;
import com.cydevia.alm.client.html.ClientHtmlNodeFactory;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlSelection;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.input.HtmlEvent;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ClientHtmlEventContextBase implements HtmlEventContext {

    /**
     * Resolves a remembered node against a context: first near its old index in the body, then
     * through the factory.
     */
    private static class Reference<T extends HtmlNode> implements HtmlNodeReference<T, HtmlEventContext> {

        private final Node node;
        private final int indexInBody;

        public Reference(@NotNull final T node, @NotNull final HtmlElement body) {
            // The node must be a ClientHtmlNode; the underlying DOM node is what gets stored and
            // compared.
            this.node = ((ClientHtmlNode) node).getNode();
            // Compares the parent with the body wrapper by identity; -1 marks a node that was not
            // a direct child of the body.
            if (node.getParent() == body) {
                this.indexInBody = body.getIndexOfChild(node);
            } else {
                this.indexInBody = -1;
            }
        }

        @Override
        @Nullable
        public T get(@NotNull final HtmlEventContext context) {
            final ClientHtmlEventContextBase clientContext = (ClientHtmlEventContextBase) context;
            // A node no longer inside the context's root resolves to null.
            if (clientContext.getRootGwtElement().isOrHasChild(this.node)) {
                // The index path is taken only while the old index is still below the body's
                // current child count.
                if (this.indexInBody >= 0 && this.indexInBody < context.getBody().getChildCount()) {
                    return tryToFindByIndex(clientContext);
                }
                // Any exception from the factory on this path yields null.
                try {
                    @SuppressWarnings("unchecked") final T found = (T) clientContext.factory.findOrCreateFor(this.node);
                    return found;
                } catch (final Exception e) {
                    return null;
                }
            }
            return null;
        }

        @Nullable
        private T tryToFindByIndex(@NotNull final ClientHtmlEventContextBase context) {
            final HtmlElement body = context.getBody();
            final HtmlNode child = body.getChild(this.indexInBody);
            // The exact old index is tried first.
            if (isRightChild(child)) {
                @SuppressWarnings("unchecked") final T result = (T) child;
                return result;
            }
            final int childCount = body.getChildCount();
            // Probes outward up to nine positions on each side, below before above. For an old
            // index of 5 the order is 4, 6, 3, 7, 2, 8, 1, 9, 0, 10, then 11 to 14, since negative
            // indexes are skipped.
            for (int i = 1; i < 10; i++) {
                int j = this.indexInBody - i;
                if (j >= 0 && isRightChild(body.getChild(j))) {
                    @SuppressWarnings("unchecked") final T result = (T) body.getChild(j);
                    return result;
                }

                j = this.indexInBody + i;
                if (j < childCount && isRightChild(body.getChild(j))) {
                    @SuppressWarnings("unchecked") final T result = (T) body.getChild(j);
                    return result;
                }
            }
            // Outside that window the factory is used; unlike in get, exceptions from it are not
            // caught here.
            @SuppressWarnings("unchecked") final T result = (T) context.factory.findOrCreateFor(this.node);
            return result;
        }

        private boolean isRightChild(@NotNull final HtmlNode child) {
            // Matches on the underlying DOM node, not on the wrapper instance.
            if (((ClientHtmlNode) child).getNode() == this.node) {
                return true;
            }
            return false;
        }

    }

    @Nullable
    private HtmlEvent event;

    /**
     * This single factory serves all lookups in the context, including Reference.get and
     * tryToFindByIndex.
     */
    @NotNull
    protected final ClientHtmlNodeFactory factory = new ClientHtmlNodeFactory();

    /**
     * Created lazily by subclasses in getSelection and detached in their finished().
     */
    protected HtmlSelection selection;

    /**
     * Filled by executeLater and run in insertion order by runLaterRunnables.
     */
    private final StrictListImpl<Runnable> laterRunnables = new StrictListImpl<Runnable>();

    /**
     * Set while the queue runs, so executeLater refuses to add to the list being iterated.
     */
    private boolean executingLaterRunnables;

    /**
     * Non-null between holdTransactionTillLater and the run of the Runnable it returned.
     */
    protected Runnable holder;

    protected boolean rememberIESelection;

    /**
     * Cached by getBody on first use.
     */
    private HtmlElement body;

    protected abstract @NotNull com.google.gwt.dom.client.Element getRootGwtElement();

    public ClientHtmlEventContextBase(final boolean rememberIESelection) {
        this.rememberIESelection = rememberIESelection;
    }

    public final void setEvent(@Nullable final HtmlEvent event) {
        this.event = event;
    }

    @Override
    @Nullable
    public final HtmlEvent getEvent() {
        return this.event;
    }

    @NotNull
    public final ClientHtmlNodeFactory getFactory() {
        return this.factory;
    }

    @Override
    @NotNull
    public final Runnable holdTransactionTillLater() {
        // Only one holder may be taken per context; a second request throws.
        if (this.holder != null) {
            throw new IllegalStateException("Holder already used for this transaction.");
        }
        this.holder = new Runnable() {

            @SuppressWarnings({"synthetic-access"})
            @Override
            public void run() {
                // Cleared before finished() so that the subclass's holder check lets finishing
                // proceed.
                ClientHtmlEventContextBase.this.holder = null;
                finished();
            }
        };
        return this.holder;
    }

    public final void finish() {
        // With nothing queued, finishing is synchronous; otherwise it is deferred by 1 ms and
        // completed by runLaterRunnables.
        if (this.laterRunnables.isEmpty()) {
            finished();
        } else {
            new CydeviaTimer() {

                @SuppressWarnings({"synthetic-access"})
                @Override
                public void run() {
                    runLaterRunnables();
                }
            }.schedule(1);
        }
    }

    protected final void runLaterRunnables() {
        this.executingLaterRunnables = true;
        try {
            for (final Runnable runnable : this.laterRunnables) {
                runnable.run();
            }
        } finally {
            // The flag is reset even if a runnable throws, but the exception then propagates and
            // finished() below is not reached.
            this.executingLaterRunnables = false;
        }
        finished();
    }

    protected abstract void finished();

    @Override
    @NotNull
    public final UiContext getUiContext() {
        return ClientUiContext.getInstance();
    }

    @Override
    @NotNull
    public final HtmlElement getBody() {
        // Built once from the root element; if the factory does not return an HtmlElement, an
        // IllegalStateException is thrown.
        if (this.body == null) {
            final HtmlNode node = this.factory.findOrCreateFor(getRootGwtElement());
            if (!(node instanceof HtmlElement)) {
                throw new IllegalStateException();
            }
            this.body = (HtmlElement) node;
        }
        return this.body;
    }

    public static int getScrollTop(@NotNull final Document document) {
        // On IE9/10 the offset is read from the document element, otherwise from the document.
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
    public final void executeLater(@NotNull final Runnable runnable) {
        // Runnables cannot be queued from inside a running queued runnable.
        if (this.executingLaterRunnables) {
            throw new IllegalStateException(
                    "Cannot use executeLater during the execution of the previously sheduled.");
        }
        this.laterRunnables.add(runnable);
    }

    @NotNull
    @Override
    public final <T extends HtmlNode> HtmlNodeReference<T, HtmlEventContext> getNodeReference(
            @NotNull final T node) {
        // The reference captures the body as it is now, to record the node's index.
        return new Reference<T>(node, getBody());
    }

    @Override
    @NotNull
    public final HtmlNode getHtmlNode(@NotNull final Node node) {
        return ObjectUtils.notNull(this.factory.findOrCreateFor(node));
    }

    @Override
    @NotNull
    public HtmlElement getElement(@NotNull final Element element) {
        return (HtmlElement) getHtmlNode(element);
    }

    @Override
    @NotNull
    public final StrictListImpl<HtmlElement> getDocumentAttachmentImages(@NotNull final String srcPart) {
        // Collects the img elements under the root whose src contains srcPart. Images without a
        // src, or whose wrapper is null, are left out.
        final StrictListImpl<HtmlElement> images = new StrictListImpl<HtmlElement>();
        final NodeList<Element> elements = getRootGwtElement().getElementsByTagName("img");
        for (int i = 0; i < elements.getLength(); i++) {
            final Element element = elements.getItem(i);
            final String src = element.getAttribute("src");
            if (src != null && src.contains(srcPart)) {
                final HtmlElement image = (HtmlElement) this.factory.findOrCreateFor(element);
                if (image != null) {
                    images.add(image);
                }
            }
        }
        return images;
    }
}
