/*
 * Turns HTML strings of document parts into DlePart objects for a save, using the transaction's
 * HTML fragment parser and a part factory. Every method of the factory's id generator throws
 * IllegalStateException. Parsing can therefore succeed only for parts whose ids are already in the
 * HTML; any attempt to create or look up ids fails. parseParts applies parsePart to each string in
 * turn.
 */
package com.cydevia.alm.shared.dle.persist;

import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.document.DlePartIdGeneratorImpl;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.dle.parts.impl.DlePartFactory;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class PartsParserForSaving {

    @NotNull
    private final InternalReadOnlyTransaction transaction;

    @NotNull
    private final DlePartFactory factory;

    public PartsParserForSaving(@NotNull InternalReadOnlyTransaction transaction, @NotNull String documentProjectId, @NotNull final WorkItemLayoutResolver layoutResolver, final boolean isOutlineNumberEnabled) {
        this.transaction = transaction;
        // Each overridden generator method throws, so a part lacking an id fails instead of
        // silently receiving a new one.
        this.factory = new DlePartFactory(new DlePartIdGeneratorImpl(documentProjectId) {

            @NotNull
            @Override
            public String generateId() {
                throw new IllegalStateException("Parts for saving must have id.");
            }

            @NotNull
            @Override
            public DocumentWorkItemElementIdHandler genereateNewWorkItemElementId() {
                throw new IllegalStateException("Parts for saving must have id.");
            }

            @Override
            public boolean isInitiallyReferencedPart(@NotNull String id) {
                throw new IllegalStateException("Not supposed to be used here.");
            }

            @NotNull
            @Override
            public String generateNewMacroId(@NotNull String macroId) {
                throw new IllegalStateException("Parts for saving must have id.");
            }

            @NotNull
            @Override
            public String generateNewPrefixedId(@NotNull String prefix) {
                throw new IllegalStateException("Parts for saving must have id.");
            }
        }, layoutResolver, isOutlineNumberEnabled, null);
    }

    @NotNull
    public ImmutableStrictList<DlePart> parseParts(@NotNull ImmutableStrictList<String> htmlParts) {
        StrictListImpl<DlePart> result = new StrictListImpl<DlePart>();
        for (String htmlPart : htmlParts) {
            result.add(parsePart(htmlPart));
        }
        return result.toImmutable();
    }

    @NotNull
    public DlePart parsePart(@NotNull String htmlPart) {
        // Trimming first keeps leading and trailing whitespace from turning into extra text nodes.
        StrictList<HtmlNode> repeatedParts = this.transaction.documents().parseHtmlFragment(htmlPart.trim());
        // Only this exact shape is forgiven: one element followed by one whitespace-only text
        // node. Three nodes, or text with content, still fail below.
        if (repeatedParts.size() == 2 && repeatedParts.get(1) instanceof HtmlText && StringUtils.isEmptyTrimmed(((HtmlText) repeatedParts.get(1)).getData())) {
            repeatedParts.remove(1); //a trailing whitespace-only text node is ignored
        }
        // Zero nodes or several elements are rejected; for example, two sibling paragraphs in one
        // string parse as 2 nodes and throw.
        if (repeatedParts.size() != 1) {
            throw new IllegalArgumentException("Following part was parsed as " + repeatedParts.size() + " nodes: " + htmlPart);
        }
        // A lone text node fails this cast with ClassCastException rather than the
        // IllegalArgumentException below.
        DlePart part = this.factory.createFor((HtmlElement) repeatedParts.get(0));
        // The factory returns null for elements it does not recognise as any part type.
        if (part == null) {
            throw new IllegalArgumentException("Unknown part type: " + htmlPart);
        }

        // The result is unused; the call is made only for its effect, and any id generation it
        // triggered would reach the throwing generator above.
        part.getId();
        return part;
    }

}
