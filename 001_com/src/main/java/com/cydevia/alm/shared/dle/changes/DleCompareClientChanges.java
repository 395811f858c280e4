/*
 * Shows how the live editor content differs from the stored original in a separate browser window.
 * On the client, show records the document reference, lazy-load parameters and body HTML, and
 * showImpl opens the popup before sending this object to the server through
 * universalService().initialize. On the server, initialize renders the original, splits the client
 * HTML into parts, normalizes them and fills compareHtml. When lazy loading is on, it first fills
 * work-item placeholders with loaded content. The RPC callback then writes compareHtml into the
 * popup body, retrying until that body can be reached.
 */
package com.cydevia.alm.shared.dle.changes;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.LazyLoadParams;
import com.cydevia.alm.shared.dle.document.DocumentRenderer;
import com.cydevia.alm.shared.dle.document.DocumentRendererParameters;
import com.cydevia.alm.shared.dle.lazyload.PlaceholderInfo;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.LazyWorkItems;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayouterPlaceholder;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.document.ServerRichTextDocument;
import com.cydevia.alm.shared.rt.document.ServerRichTextDocumentImpl;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCaption;
import com.cydevia.alm.shared.rt.parts.impl.CaptionPart;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleCompareClientChanges implements CanBeInitializedOnServer {

    /**
     * Captured by show on the client and read by initialize on the server. initialize clears
     * reference and clientHtml once the compare HTML is built; lazyLoadParams is left as it is.
     */
    public DocumentReference reference;
    public LazyLoadParams lazyLoadParams;
    public String clientHtml;

    /**
     * Compare HTML built by initialize and read from the returned object in the RPC callback.
     */
    private String compareHtml;

    /**
     * Popup handle set in showImpl. It is transient, so it is not serialized with the rest of the
     * object.
     */
    private transient JavaScriptObject window;

    /**
     * The three input fields are set inside the focused context, and only then is showImpl called,
     * because the server-side initialize reads all three.
     */
    public void show(@NotNull final DleModel model) {
        model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {

            @Override
            public void run(@NotNull DleEventContext context) {
                reference = model.getDocumentReference();
                lazyLoadParams = model.getLazyLoadParams();
                clientHtml = context.getBodyInnerHtml();
                showImpl(context.getUiContext());
            }

        });
    }

    private void showImpl(@NotNull final UiContext context) {
        // The popup is opened before the server call. If window.open returns null, for example
        // when the browser blocks it, the warning is shown and no RPC is made.
        window = getWindow();
        if (window == null) {
            showWarning(context);
            return;
        }

        // The callback reads compareHtml from the object the server returns, not from this
        // instance. Insertion starts with a retry counter of 0.
        context.service().universalService().initialize(this, new RPCCallback<DleCompareClientChanges>() {

            @Override
            public void callback(DleCompareClientChanges data) {
                setBodyContent(data.compareHtml, 0, context);
            }

            @Override
            public boolean handleError(Throwable caught) {
                // On failure the popup, still empty, is closed before the default error handling
                // runs.
                close(window);
                return super.handleError(caught);
            }

        });
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // Compares the rendered original with the cleaned client parts and passes the
        // high-contrast flag of the current UI mode.
        compareHtml = transaction.utils().compareHtml(
                renderOriginal(transaction),
                cleanUpClientDocument(transaction),
                transaction.context().uiMode().isHighContrast()
        );
        reference = null;
        clientHtml = null;
    }

    @NotNull
    @GwtIncompatible
    private String renderOriginal(@NotNull InternalReadOnlyTransaction transaction) {
        // Renders the stored original's home page content with the compare target; null content is
        // rendered as an empty string.
        InternalDocument document = (InternalDocument) reference.getOriginal(transaction);
        DocumentRenderer documentRenderer = new DocumentRenderer(
                transaction,
                document,
                RichTextRenderTarget.COMPARE_CLIENT_CHANGES,
                DocumentRendererParameters.empty
        );
        String content = document.getHomePageContentHtml();
        return documentRenderer.render(content != null ? content : "");
    }

    @NotNull
    @GwtIncompatible
    public String cleanUpClientDocument(@NotNull InternalReadOnlyTransaction transaction) {
        // One rendering context serves every part, so fixCaptions draws numbers from a single
        // caption id generator across the whole document, in part order.
        RichTextRenderingContext richTextRenderingContext = new RichTextRenderingContext(transaction.context(), RichTextRenderTarget.COMPARE_CLIENT_CHANGES);
        richTextRenderingContext.dle().setFieldRenderer(transaction.documents().createFieldRichTextRenderer());

        ImmutableStrictList<DlePart> parts;
        // With document lazy loading, some client parts are placeholders that must be filled from
        // the server before comparing.
        if (lazyLoadParams.isDocumentLazyLoad()) {
            parts = parseClientHtmlLazy(transaction);
        } else {
            parts = parseClientHtmlDirect(transaction);
        }

        StringBuilder result = new StringBuilder();
        // Each part is cleaned, its captions renumbered, and its outer HTML appended in document
        // order.
        for (DlePart part : parts) {
            cleanUp(part);
            fixCaptions(part.getElement(), richTextRenderingContext);
            result.append(part.getElement().getOuterHtml());
        }
        return result.toString();
    }

    @NotNull
    @GwtIncompatible
    private ImmutableStrictList<DlePart> parseClientHtmlDirect(@NotNull InternalReadOnlyTransaction transaction) {
        // Parses the whole client body against the original document; parsePartsHtml reads
        // reference, so it must not be null here.
        return parsePartsHtml(transaction, clientHtml).values();
    }

    @NotNull
    @GwtIncompatible
    private ImmutableStrictList<DlePart> parseClientHtmlLazy(@NotNull InternalReadOnlyTransaction transaction) {
        // First pass: collect placeholder info for loading and clean real work-item parts in
        // place. A placeholder without info is kept unchanged and never loaded.
        ImmutableStrictList<DlePart> parts = parseClientHtmlDirect(transaction);
        StrictList<PlaceholderInfo> toLoad = new StrictListImpl<PlaceholderInfo>();
        for (DlePart part : parts) {
            if (part.isPlaceholder()) {
                PlaceholderInfo placeholderInfo = WorkItemLayouterPlaceholder.getPlaceholderInfo(part.getElement());
                if (placeholderInfo != null) {
                    toLoad.add(placeholderInfo);
                }
                continue;
            }
            if (part instanceof WorkItemPart) {
                cleanUpWorkItem(part);
            }
        }
        // With nothing to load, the parsed parts are returned as they are.
        if (toLoad.isEmpty()) {
            return parts;
        }

        // Loads the placeholder content at the document revision the client had loaded.
        LazyWorkItems lazyWorkItems = new LazyWorkItems(reference, lazyLoadParams.getCurrentDocumentRevision(), toLoad);
        lazyWorkItems.initialize(transaction);

        StringBuilder workItemsHtml = new StringBuilder();
        // All loaded HTML is joined and parsed once, then matched to placeholders by part id. A
        // placeholder whose id was not loaded stays in the result. Loaded parts do not pass
        // through cleanUpWorkItem.
        for (String html : lazyWorkItems.getLoaded().values()) {
            workItemsHtml.append(html);
        }
        ServerRichTextDocument.Parts workItemsParts = parsePartsHtml(transaction, workItemsHtml.toString());
        StrictList<DlePart> resultParts = new StrictListImpl<DlePart>();
        for (DlePart part : parts) {
            if (part.isPlaceholder()) {
                DlePart loadedPart = workItemsParts.get(part.getId());
                if (loadedPart != null) {
                    part = loadedPart;
                }
            }
            resultParts.add(part);
        }
        return resultParts.toImmutable();
    }

    @NotNull
    @GwtIncompatible
    private ServerRichTextDocument.Parts parsePartsHtml(@NotNull InternalReadOnlyTransaction transaction, @NotNull String html) {
        InternalDocument document = (InternalDocument) reference.getOriginal(transaction);
        // The fragment nodes are wrapped in a server rich-text document tied to the original,
        // which splits them into parts keyed by id.
        StrictList<HtmlNode> nodes = transaction.documents().parseHtmlFragment(html);
        ServerRichTextDocumentImpl handle = new ServerRichTextDocumentImpl(document, nodes,
                transaction.documents().createFieldRichTextRenderer(),
                null
        );
        return handle.getParts();
    }

    @GwtIncompatible
    private void cleanUpWorkItem(@NotNull DlePart part) {
        // Nodes to drop are removed only after the traversal, so the tree is not changed while
        // findDescendant walks it.
        final List<HtmlNode> toRemove = new LinkedList<HtmlNode>();
        // The matcher always returns false, so it never reports a match and acts as a visitor over
        // the descendants.
        part.getElement().findDescendant(new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode node) {
                // Drops the outline-number attribute from divs. The title field node is removed
                // only when its style contains the exact substring "display: none;".
                if (HtmlTag.div.equals(node.getTag())) {
                    node.asElement().setAttribute("data-outline-number", null);
                }

                String styleString = node.getAttribute().style();
                if (styleString != null) {
                    boolean hiddenByStyle = styleString.contains("display: none;");
                    boolean isTitle = node.getId().equals("cydevia_editor_field=title");
                    if (hiddenByStyle && isTitle) {
                        toRemove.add(node);
                    }
                }
                return false;
            }

        });

        for (HtmlNode node : toRemove) {
            node.removeFromParent();
        }
    }

    @GwtIncompatible
    private void cleanUp(@NotNull DlePart part) {
        // Placeholders skip the type-icon cleanup, and caption parts keep their inline style. The
        // last_known_index attribute is removed only from the part's root element.
        if (!part.isPlaceholder()) {
            part.getTypeIconHelper().cleanUpForCompareClientChanges();
        }
        HtmlElement element = part.getElement();
        if (!(part instanceof CaptionPart)) {
            element.setStyle(null);
        }
        element.setAttribute("last_known_index", null);
        removeZws(element);
    }

    @GwtIncompatible
    private void fixCaptions(@NotNull HtmlElement element, @NotNull final RichTextRenderingContext richTextRenderingContext) {
        element.findDescendant(new ModelNodeSelector<HtmlNode>() {

            @Override
            public boolean matches(@NotNull HtmlNode node) {
                // A caption with a sequence has its children replaced by one text node holding the
                // next number for that sequence. For example, two captions of the same sequence in
                // different parts get 1 and 2. Captions without a sequence are left untouched.
                if (RichTextCaption.is(node)) {
                    String sequence = RichTextCaption.getSequenceFromNode(node);
                    if (sequence != null) {
                        while (node.getChildCount() > 0) {
                            node.asElement().removeChild(0);
                        }
                        int number = richTextRenderingContext.getCaptionIdGenerator().generateNextNumber(sequence);
                        HtmlText newText = node.createNewTextNode(String.valueOf(number));
                        node.asElement().appendChild(newText);
                        return false;
                    }
                }

                return false;
            }

        });
    }

    @GwtIncompatible
    private void removeZws(@NotNull HtmlElement element) {
        element.findDescendant(new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode node) {
                if (node.isText()) {
                    HtmlText text = node.asText();
                    // Strips every U+200B character from each text node under the element.
                    String vallydata = StringUtils.removeCharacter(text.getData(), (char) 0x200B);
                    text.setData(vallydata);
                }
                return false;
            }

        });
    }

    /**
     * The popup body may not be reachable yet. A failed attempt schedules the next one after 100
     * ms, so attempts run with counter 0 to 20, about 2 seconds of waiting, and a failure at 20
     * shows the warning instead.
     */
    private void setBodyContent(@NotNull final String html, final int counter, @NotNull final UiContext context) {
        Element body = getBody(window);
        if (body != null) {
            body.setInnerHTML(html);
        } else if (counter < 20) {
            context.browserProxy().scheduleTimeout(100, new Runnable() {

                @Override
                public void run() {
                    setBodyContent(html, counter + 1, context);
                }

            });
        } else {
            showWarning(context);
        }
    }

    /**
     * Localized warning dialog with a single OK button.
     */
    private void showWarning(@NotNull UiContext context) {
        String title = context.localization().getString("richtext.toolbar.compareClient.warning.title");
        String text = context.localization().getString("richtext.toolbar.compareClient.warning.text");
        SharedDialog dialog = context.create().composite().dialog().title(title).setContent(context.create().simple().label(text));
        dialog.addGreenButton(context.localization().getString("definition.ok"), true);
        dialog.show(null);
    }

    /**
     * Opens a blank 800 by 600 window at position 100,100.
     */
    private native JavaScriptObject getWindow() /*-{
    return $wnd.open("","", "resizable=yes,scrollbars=yes,status=yes,location=no,menubar=no,top=100,left=100,width=800,height=600");
    }-*/;

    /**
     * Returns null when reading the body throws, which setBodyContent treats as not ready.
     */
    @Nullable
    private native Element getBody(@NotNull final JavaScriptObject window) /*-{
    try {
        return window.document.body;
    } catch (e) {
        return null;
    }
    }-*/;

    public native void close(@NotNull final JavaScriptObject window) /*-{
    window.close();
    }-*/;

}
