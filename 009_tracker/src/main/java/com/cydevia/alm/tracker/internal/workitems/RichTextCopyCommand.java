/*
 * Adjusts rich text taken from a source work item so it can be stored on a target work item.
 * execute returns null or non-HTML text unchanged. For HTML it wraps the text in a RichText holder
 * and rewrites live links only when the two items are in different projects and the content
 * contains the live link marker. It then returns the possibly re-serialized body content.
 */
package com.cydevia.alm.tracker.internal.workitems;

import com.cydevia.alm.tracker.internal.RenderingProvider;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RichTextCopyCommand {

    /**
     * Holds the input and parses it to a DOM only on first request. getOutputText serializes again
     * only if that parse happened, so text needing no change comes back as the same Text object
     * without an HTML round trip.
     */
    private class RichText {

        @NotNull
        private Text inputText;

        private Document outputDocument;

        public RichText(@NotNull Text inputText) {
            this.inputText = inputText;
        }

        @NotNull
        public Text getInputText() {
            return inputText;
        }

        @NotNull
        public Document getOutputDocument() {
            if (outputDocument == null) {
                outputDocument = HTMLHelper.parseHTMLAsDOM(inputText.getContent());
            }
            return outputDocument;
        }

        @NotNull
        public Text getOutputText() {
            if (outputDocument != null) {
                try {
                    // The whole document is serialized and only the body content is kept, so the
                    // wrapper elements added by parsing do not end up in the stored text.
                    String outputDocumentHtml = HTMLHelper.convertToHTMLString(outputDocument);
                    return Text.html(HTMLHelper.getHTMLBodyContent(outputDocumentHtml));
                } catch (Exception e) {
                    // Serialization failures are rethrown unchecked because execute declares no
                    // checked exceptions.
                    throw new RuntimeException(e);
                }
            }
            return inputText;
        }
    }

    @NotNull
    private final IWorkItem source;
    @NotNull
    private final IWorkItem target;


    public RichTextCopyCommand(@NotNull IWorkItem source, @NotNull IWorkItem target) {
        this.source = source;
        this.target = target;
    }

    @Nullable
    public Text execute(@Nullable Text sourceText) {

        if (sourceText == null || !sourceText.isHtml()) {
            return sourceText;
        }
        RichText richText = new RichText(sourceText);

        handleRelativeLiveLinks(richText);

        return richText.getOutputText();
    }

    private void handleRelativeLiveLinks(@NotNull RichText richText) {
        // iff source and target are in different projects
        if (source.getProjectId().equals(target.getProjectId())) {
            return;
        }

        // This cheap substring test avoids parsing HTML that cannot contain a live link.
        if (!richText.getInputText().getContent().contains("cydevia-rte-link")) {
            return;
        }

        Document document = richText.getOutputDocument();
        List<Element> spans = DOMHelper.getElements(document.getElementsByTagName("span"));
        // Every span element is handed over with the source project id; absolutizeLiveLink decides
        // which spans it changes.
        spans.stream().forEach(span -> RenderingProvider.getInstance().absolutizeLiveLink(span, source.getProjectId()));
    }
}
