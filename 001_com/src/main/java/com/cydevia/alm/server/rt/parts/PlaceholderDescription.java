/*
 * Builds a lightweight placeholder for a work item's description. parseFrom reads the description
 * HTML once: every node is shown to the numbering and caption collectors, and also to the
 * attachment and comment collectors when the item belongs to the document itself, while each
 * top-level node goes to the height estimator. render then writes a div sized to the estimated
 * height, holding a loading status, the collected numbering, captions and attachments in a hidden
 * block, and the comments. parseFrom has to run first, because render reads the work item id and
 * the state the collectors gathered.
 */
package com.cydevia.alm.server.rt.parts;

import com.cydevia.alm.server.html.HtmlFragmentParser;
import com.cydevia.alm.server.html.ServerHtmlNodeFactory;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.fields.Text;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;

import org.jetbrains.annotations.NotNull;

public class PlaceholderDescription {

    /**
     * Set only by parseFrom, even when it returns false; renderStatus reads it for the status
     * line.
     */
    private String workItemId;

    @NotNull
    private PlaceholderContinuousNumbering continuousNumbering = new PlaceholderContinuousNumbering();

    @NotNull
    private PlaceholderModuleAttachments moduleAttachments = new PlaceholderModuleAttachments();

    @NotNull
    private PlaceholderCaptions captions = new PlaceholderCaptions();
    
    @NotNull
    private PlaceholderComments comments = new PlaceholderComments();

    /**
     * Supplied by the caller; parseFrom calls init and then process for each top-level node, and
     * render reads getEstimatedHeight.
     */
    @NotNull
    private WorkItemHeightEstimator heightEstimator;

    public PlaceholderDescription(@NotNull WorkItemHeightEstimator heightEstimator) {
        this.heightEstimator = heightEstimator;
    }

    @NotNull
    public PlaceholderContinuousNumbering getContinuousNumbering() {
        return continuousNumbering;
    }

    @NotNull
    public PlaceholderModuleAttachments getModuleAttachments() {
        return moduleAttachments;
    }
    
    @NotNull
    public PlaceholderCaptions getCaptions() {
        return captions;
    }

    @NotNull
    public PlaceholderComments getComments() {
        return comments;
    }

    /**
     * Returns false when the description field yields no value, before the estimator is
     * initialised or any collector sees a node; otherwise returns true.
     */
    public boolean parseFrom(@NotNull WorkItem dbWorkItem, @NotNull WorkItemReference workItem, @NotNull InternalDocument documentWithRevision) {
        this.workItemId = workItem.id();
        Text description = dbWorkItem.fields().description().getIfCan();
        if (description == null) {
            return false;
        }
        this.heightEstimator.init(dbWorkItem, documentWithRevision);
        // True when the document's items do not count this work item as internal; such items skip
        // attachment and comment collection from markup.
        boolean referencedWorkItem = !documentWithRevision.items().isInternal(dbWorkItem);
        HtmlFragmentParser parser = new HtmlFragmentParser(description.asHtml());

        // Top-level nodes of the fragment; their descendants are reached through findDescendant
        // below.
        StrictList<HtmlNode> nodes = parser.getHtmlNodes(new ServerHtmlNodeFactory());

        for (HtmlNode node : nodes) {
            // the selector never matches, so every descendant is visited and collected
            node.findDescendant(new ModelNodeSelector<HtmlNode>() {

                @Override
                public boolean matches(@NotNull HtmlNode node) {
                    continuousNumbering.matches(node);
                    captions.matches(node);
                    if (!referencedWorkItem) {
                        moduleAttachments.matches(node);
                        comments.matches(node);
                    }
                    return false;
                }
                
            });
            // Runs after the collectors have seen every descendant of this top-level node.
            this.heightEstimator.process(node);
        }
        
        // Comments of a referenced item are looked up through the document rather than taken from
        // its markup.
        if (referencedWorkItem) {
            this.comments.findReferencedComments(workItem, documentWithRevision);
        }
        
        return true;
    }


    /**
     * An estimated height of 240 gives the outer div the style "height: 240px;". The status comes
     * first, the hidden block only when there is something to put in it, and the comments last,
     * outside the hidden block.
     */
    public void render(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        HtmlTagBuilder div = builder.tag().div();
        div.attributes().style("height: " + this.heightEstimator.getEstimatedHeight() + "px;");

        renderStatus(div.append(), context);

        if (hasHiddenData()) {
            HtmlTagBuilder hiddenDiv = div.append().tag().div();
            // Under CSS, visibility hidden keeps these elements in the layout while not showing
            // them.
            hiddenDiv.attributes().style("visibility: hidden;");

            this.continuousNumbering.render(hiddenDiv.append(), context);
            this.captions.render(hiddenDiv.append(), context);
            this.moduleAttachments.render(hiddenDiv.append(), context);
            hiddenDiv.finished();
        }
        comments.render(div.append(), context);
        div.finished();
    }

    /**
     * Writes an italic span whose text is the work item id, " - ", then the localized
     * "definition.loadingBig" string.
     */
    private void renderStatus(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        HtmlTagBuilder span = builder.tag().span();
        span.attributes().style("font-style: italic;");
        String statusText = context.getUiContext().localization().getString("definition.loadingBig");
        span.append().text(this.workItemId + " - " + statusText);
        span.finished();
    }

    /**
     * True when at least one of numbering, attachments or captions has data; comments are left out
     * because they are rendered outside the hidden block.
     */
    private boolean hasHiddenData() {
        if (!this.continuousNumbering.hasData() && !moduleAttachments.hasData() && !this.captions.hasData()) {
            return false;
        }
        return true;
    }
}
