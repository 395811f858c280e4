/*
 * Counts occurrences of a search text inside a list of work items of one document, and does the
 * counting on the server. The client builds it with the document reference, revision, ids, text
 * and case flag. The server calls initialize with a read-only transaction, which renders one
 * placeholder div per id through the document renderer, parses the result into nodes and counts
 * the matches in each node. The counts come back in foundOccurrences keyed by element id. Each
 * requested id starts at zero, so ids with no match still appear.
 */
package com.cydevia.alm.shared.dle.findandreplace;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.html.HtmlFragmentParser;
import com.cydevia.alm.server.html.ServerHtmlNodeFactory;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.dle.document.DocumentRenderer;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.fnr.HtmlFulltextFinder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LazyWorkItemsFind implements CanBeInitializedOnServer {

    private DocumentReference documentReference;
    private String currentDocumentRevision;
    private List<String> workItemsToSearch;
    private String searchText;
    private boolean matchCase;

    /**
     * Starts empty, so a getter call before initialize returns an empty map rather than null;
     * initialize replaces the whole map.
     */
    @NotNull
    private StrictMap<String, Integer> foundOccurrences = new StrictMapImpl<String, Integer>();

    private LazyWorkItemsFind() {
    }

    public LazyWorkItemsFind(
            @NotNull DocumentReference documentReference,
            @NotNull String currentDocumentRevision,
            @NotNull List<String> workItemsToSearch,
            @NotNull String searchText,
            boolean matchCase) {
        this.documentReference = documentReference;
        this.currentDocumentRevision = currentDocumentRevision;
        this.workItemsToSearch = workItemsToSearch;
        this.searchText = searchText;
        this.matchCase = matchCase;
    }

    @NotNull
    public StrictMap<String, Integer> getFoundOccurrences() {
        return foundOccurrences;
    }

    @NotNull
    public String getSearchText() {
        return searchText;
    }

    public boolean isMatchCase() {
        return matchCase;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        foundOccurrences = findInWorkItems(transaction);
    }

    @NotNull
    @GwtIncompatible
    private StrictMap<String, Integer> findInWorkItems(@NotNull InternalReadOnlyTransaction transaction) {
        // Every requested id is seeded with zero first, so an id whose node holds no match still
        // reports 0. An empty search text returns this all-zero map without rendering anything.
        StrictMap<String, Integer> foundOccurrences = initializeOccurrences();
        if (!searchText.isEmpty()) {

            StrictList<HtmlNode> workItemNodes = renderWorkItems(transaction);

            // Each parsed node's id becomes the key. For example, with requested ids "a" and "b",
            // where "b" contains 3 matches, the map ends as {a=0, b=3}.
            for (HtmlNode workItemNode : workItemNodes) {
                int numberOfOccurrences = findInWorkItem(workItemNode);
                foundOccurrences.put(workItemNode.getId(), numberOfOccurrences);
            }
            return foundOccurrences;
        }
        return foundOccurrences;
    }

    @GwtIncompatible
    private int findInWorkItem(@NotNull HtmlNode workItemNode) {
        // The range spans the whole content of the work item node. The same range is passed for
        // both finder arguments, so the count is limited to this node's contents.
        HtmlRange workItemRange = HtmlRange.createForNodeContents(workItemNode);
        HtmlFulltextFinder fulltextFinder = new HtmlFulltextFinder(workItemRange, workItemRange);
        return fulltextFinder.getNumberOfOccurrences(searchText, matchCase);
    }

    @NotNull
    @GwtIncompatible
    private StrictMap<String, Integer> initializeOccurrences() {
        StrictMap<String, Integer> foundOccurrences = new StrictMapImpl<String, Integer>();
        for (String workItemId : workItemsToSearch) {
            foundOccurrences.put(workItemId, 0);
        }
        return foundOccurrences;
    }

    @NotNull
    @GwtIncompatible
    private StrictList<HtmlNode> renderWorkItems(@NotNull InternalReadOnlyTransaction transaction) {
        // The document is read at the stored revision, so the counts match the revision the
        // request was built from.
        InternalDocument document = (InternalDocument) documentReference.getFromRevision(transaction,
                currentDocumentRevision);
        DocumentRenderer documentRenderer = new DocumentRenderer(document);

        // The renderer receives one empty div per id, and its output HTML is parsed back into
        // server-side nodes.
        String workItemsHtml = documentRenderer.render(getWorkItemsSourceHtml());

        HtmlFragmentParser htmlParser = new HtmlFragmentParser(workItemsHtml);
        return htmlParser.getHtmlNodes(new ServerHtmlNodeFactory());
    }

    @NotNull
    @GwtIncompatible
    private String getWorkItemsSourceHtml() {
        // The capacity is only an estimate of 24 characters per id; the StringBuilder grows past
        // it as needed.
        StringBuilder source = new StringBuilder(workItemsToSearch.size() * 24);
        for (String workItemId : workItemsToSearch) {
            // For example, the id WI-1 produces <div id='WI-1'></div>.
            source.append(new StringBuilder().append("<div id='").append(workItemId).append("'></div>")
                    .toString());
        }
        return source.toString();
    }

}
