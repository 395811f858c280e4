/*
 * Renders every wiki block of a document in one pass and maps each block's element id to its HTML.
 * collectWikiSources joins the WikiBlockPart sources with a delimiter and records those parts in
 * order. render renders the joined text once, optionally inside a baseline revision, and for some
 * targets numbers or blanks the caption markers. It then splits the output on the same delimiter
 * and gives the pieces back to the parts by position.
 */
package com.cydevia.alm.shared.rt.document;

import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.CydeviaUtils;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.impl.readonly.WikiBlockPart;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.persistence.WrapperException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiBlocksRenderer {
    /**
     * Marker placed between blocks in the joined source; render and handleException both split on
     * it, so it has to come through rendering unchanged for pieces to line up with parts.
     */
    private static final String BLOCK_DELIMITER = "<hr id=\"cydevia_wiki_block_delimiter\">";
    @NotNull
    private final ReadOnlyStrictList<DlePart> parts;
    @NotNull
    private final RichTextRenderingContext context;
    /**
     * Filled by collectWikiSources in document order; entry i is paired with piece i of the split
     * output.
     */
    private final StrictList<WikiBlockPart> wikiParts = new StrictListImpl<WikiBlockPart>();
    /**
     * Keyed by element id and kept in block order; every path of render returns this same
     * instance.
     */
    private final Map<String,String> id2Content = new LinkedHashMap<String, String>();

    public WikiBlocksRenderer(@NotNull ReadOnlyStrictList<DlePart> readOnlyContainerParts, @NotNull RichTextRenderingContext richTextRenderingContext) {
        parts = readOnlyContainerParts;
        context = richTextRenderingContext;
    }

    @NotNull
    public Map<String, String> render(@Nullable final String revision) {
        FieldRichTextRenderer fieldRenderer = context.dle().getFieldRenderer();
        // Without a field renderer no part receives HTML.
        if (fieldRenderer == null) {
            return id2Content;
        }
        final String wikiSourceCode = collectWikiSources();
        String result = renderWiki(wikiSourceCode, fieldRenderer, revision);
        if (wikiSourceCode.isEmpty()) {
            return id2Content;
        }
        // Only these four targets get their caption markers rewritten; other targets keep the raw
        // '#'.
        if (context.getRenderTarget().equals(RichTextRenderTarget.ROUNDTRIP) || context.getRenderTarget().equals(RichTextRenderTarget.EDITOR) ||
            context.getRenderTarget().equals(RichTextRenderTarget.PDF_EXPORT) || context.getRenderTarget().equals(RichTextRenderTarget.COMPARE_CLIENT_CHANGES)) {
            result = findAndReplaceCaptionHash(result);
        }

        String[] splited = result.split(BLOCK_DELIMITER);
        // Extra pieces and parts without a piece are both ignored. Example in sources mode with
        // two blocks: "A\n<hr…>\nB\n<hr…>\n" splits into "A\n", "\nB\n" and "\n", so size is
        // min(3, 2) = 2.
        int size = Math.min(splited.length , wikiParts.size());
        for (int i = 0; i < size; i++) {
            String renderedContentHtml = splited[i];
            WikiBlockPart part = wikiParts.get(i);
            part.setRenderedContentHtml(renderedContentHtml);
            id2Content.put(part.getElement().getId(), renderedContentHtml);
        }

        return id2Content;
    }

    @NotNull
    private String renderWiki(@NotNull final String wikiSourceCode, @NotNull final FieldRichTextRenderer fieldRenderer, @Nullable String revision) {
        if (revision == null) {
            return renderWikiImpl(wikiSourceCode, fieldRenderer);
        }
        // A historical revision needs a transaction, which only the server provides;
        // executeInBaseline then runs the same rendering against that revision.
        InternalReadOnlyTransaction transaction = context.getTransaction();
        if (transaction == null) {
            throw new UnsupportedOperationException("This method should be called on the server only");
        }
        CydeviaUtils utils = transaction.utils();
        try {
            String result = utils.executeInBaseline(revision, new RunnableWithResult<String>() {
                @Nullable
                @Override
                public String run() {
                    return renderWikiImpl(wikiSourceCode, fieldRenderer);
                }
            });
            return (String)ObjectUtils.notNull(result);
        } catch (WrapperException e) {
            return handleException(wikiSourceCode, e);
        }
    }

    @NotNull
    private String handleException(@NotNull String wikiSourceCode, @NotNull WrapperException e) {
        SharedLocalization localization = context.getUiContext().localization();
        String historyNotAvailableMessage = localization.getString("core.persistence.message.historyNotYetAvailable");

        // Only a failure whose cause message equals the localized "history not yet available" text
        // becomes warnings; any other WrapperException is rethrown.
        if (e.getCause() != null && (historyNotAvailableMessage.equals(e.getCause().getMessage()))) {
            StringBuilder builder = new StringBuilder();
            // Emits one warning per delimiter-separated piece, each followed by the delimiter, so
            // the split in render still gives each part a piece.
            int wikiBlockCount = wikiSourceCode.split(BLOCK_DELIMITER).length;
            for (int i = 0; i < wikiBlockCount; i++) {
                builder.append("<div class=\"warningmessage\"><span class=\"messagetype\">Warning: </span>");
                builder.append(localization.getString("richtext.htmlblock.wiki.indexingHistory"));
                builder.append("</div>");
                builder.append(BLOCK_DELIMITER);
            }
            return builder.toString();
        }
        throw e;
    }

    @NotNull
    private String renderWikiImpl(@NotNull final String wikiSourceCode, @NotNull final FieldRichTextRenderer fieldRenderer) {
        // Returns the joined sources with their delimiters unrendered, which keeps the split in
        // render working.
        if (context.renderWikiAsSources()) {
            return wikiSourceCode;
        }
        return fieldRenderer.renderWiki(wikiSourceCode);
    }


    /**
     * Finds spans carrying data-sequence and replaces the first '#' inside each. For ROUNDTRIP,
     * PDF_EXPORT and COMPARE_CLIENT_CHANGES it becomes the generator's next number for that
     * sequence; for EDITOR it is removed. Example: data-sequence="1" gives group(1) "1".
     */
    @NotNull
    private String findAndReplaceCaptionHash(@NotNull String text) {
        //<span data-caption="true" data-sequence="1" style="display:none;">#</span>
        Pattern compile = Pattern.compile("<span[^<]+?data-sequence=\\\"([^\\\"]+)\\\"?[^<]+?>[^<]*?</span>");
        Matcher matcher = compile.matcher(text);
        // The matcher scans the original text while text is rebuilt after each match; one number
        // is drawn per match.
        while (matcher.find()) {
            String group = matcher.group();
            text = text.replaceFirst(group, group.replaceFirst("#", context.getRenderTarget().equals(RichTextRenderTarget.ROUNDTRIP) ||
                        context.getRenderTarget().equals(RichTextRenderTarget.PDF_EXPORT) || context.getRenderTarget().equals(RichTextRenderTarget.COMPARE_CLIENT_CHANGES) ?
                        String.valueOf(context.getCaptionIdGenerator().generateNextNumber(matcher.group(1))) : ""));
        }
        return text;
    }

    @NotNull
    private String collectWikiSources() {
        StringBuilder builder = new StringBuilder();
        for (DlePart part : parts) {
            if (part instanceof WikiBlockPart) {
                final WikiBlockPart wikiPart = (WikiBlockPart)part;
                builder.append(wikiPart.getSource());
                // Every block, the last included, is followed by newline, delimiter and newline.
                builder.append("\n").append(BLOCK_DELIMITER).append("\n");
                // Recorded in the same order its source is appended, so that pieces and parts pair
                // by index.
                wikiParts.add(wikiPart);
            }
        }
        return builder.toString();
    }
}
