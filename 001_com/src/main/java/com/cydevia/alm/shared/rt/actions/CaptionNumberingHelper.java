/*
 * Maintains per-sequence CSS rules in the document head that number caption spans with CSS
 * counters. initializeStyles scans caption spans, adds a style element for each distinct
 * data-sequence id, refreshes the numbering body style, and adds or removes a '#' placeholder
 * style depending on whether numbering is available. addNumberingStyle registers one sequence
 * later on. Style element ids are CAPTION_NUMBERING_PREFIX plus the counter id that the caption
 * numbering manager gives for a sequence, and the rule text comes from getNumberingStyle.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleCaptionNumberingManager;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.actions.list.ListContinueNumberingHelper;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Helper which is used for caption numbering management.
 */
public class CaptionNumberingHelper {

    public static final String NUMBERING_BODY_STYLE = "numbering_body_style";
    /**
     * Id of the head style element that shows '#' in place of every caption number.
     */
    public static final String NUMBERING_HASH_STYLE = "numbering_hash_style";

    /**
     * The tool prefix which is used for CSS style identification
     */
    public static final String CAPTION_NUMBERING_PREFIX = "counterCaption";

    @NotNull
    public static String getNumberingStyle(@NotNull String numberingId, @NotNull DleEventContext context) {
        // The counter name is the prefix plus the manager's counter id, the same string used as
        // the style element id in registerNumberingStyles. For sequence "fig" with counter id "3",
        // the rule is span[data-sequence="fig"]:before {counter-increment:
        // counterCaption3;content: counter(counterCaption3);}.
        DleCaptionNumberingManager manager = context.getModel().getContentModel().getCaptionNumberingManager();
        String counterId = manager.getCounterIdForSequence(numberingId);
        StringBuilder result = new StringBuilder();
        result.append("span[data-sequence=\"")
                .append(numberingId)
                .append("\"]:before {")
                .append("counter-increment: ")
                .append(CAPTION_NUMBERING_PREFIX)
                .append(counterId)
                .append(";content: counter(")
                .append(CAPTION_NUMBERING_PREFIX)
                .append(counterId)
                .append(");}");
        return result.toString();
    }

    /**
     * <pre>
     * This method initializes CSS styles for captions, which related to their numbering IDs. Each caption has a numbering ID.
     *
     * Style is added for each specific sequence:
     * span[data-sequence="numbering_id"]:before {counter-increment: counter_id;content: counter(counter_id);}
     * span - is our caption
     * data-sequence - is Numbering ID
     * counter_id - is unique identifier, which is produced from Numbering ID
     * </pre>
     */
    public static void initializeStyles(@NotNull DleEventContext context) {
        StrictList<HtmlElement> heads = context.getElementsByTagName("head");
        // With no head element there is nowhere to put styles, so the method returns and skips the
        // body and hash style updates too.
        if (heads.isEmpty()) {
            return;
        }
        ImmutableStrictList<String> captionStyle = new ImmutableStrictList<>(new String[]{"cydevia-rte-caption"});
        // Only elements with the caption class are scanned, and of those only spans are used.
        StrictList<HtmlElement> captions = context.getElementsByClassNames(captionStyle);
        StrictList<String> processedIds = new StrictListImpl<String>();
        for (HtmlElement element : captions) {
            if (!element.is().span()) {
                continue;
            }
            String numberingId = element.getAttribute().byName("data-sequence");
            // processedIds limits each sequence id to one registration per scan, even when many
            // captions share it.
            if (numberingId != null && !processedIds.contains(numberingId)) {
                processedIds.add(numberingId);

                // An element whose id equals the sequence id blocks registration;
                // registerNumberingStyles repeats this check.
                if (context.getElementById(numberingId) == null) {
                    // checkIfExists is false here, so the head is not searched for an existing
                    // style element with the same id before appending.
                    registerNumberingStyles(context, numberingId, false);
                }
            }
        }

        // The body style refresh and the hash style update run once, after the scan, on the first
        // head element.
        ListContinueNumberingHelper.updateNumberingBodyStyle(context, heads.get(0));
        // The '#' style is added when numbering is not available and removed when it is.
        enableNumberingHashStyle(heads.get(0), !isNumberingAvailable(context.getModel()));
    }

    public static void addNumberingStyle(@NotNull DleEventContext context, @NotNull String numberingId) {
        // This path checks for an existing style element first. The body style is refreshed only
        // when a new element was appended, which also means a head exists for heads.get(0).
        boolean added = registerNumberingStyles(context, numberingId, true);
        StrictList<HtmlElement> heads = context.getElementsByTagName("head");
        if (added) {
            ListContinueNumberingHelper.updateNumberingBodyStyle(context, heads.get(0));
        }
    }

    private static boolean registerNumberingStyles(@NotNull DleEventContext context, @NotNull String numberingId, boolean checkIfExists) {
        if (context.getElementById(numberingId) != null) {
            return false;
        }
        StrictList<HtmlElement> heads = context.getElementsByTagName("head");
        if (heads.isEmpty()) {
            return false;
        }
        HtmlElement head = heads.get(0);
        String numberingStyleId = new StringBuilder()
                .append(CAPTION_NUMBERING_PREFIX)
                .append(context.getModel().getContentModel().getCaptionNumberingManager().getCounterIdForSequence(numberingId))
                .toString();
        // With checkIfExists, the style is appended only when the head has no child with that id;
        // without it, the style is always appended. The return value says whether a style element
        // was appended.
        boolean registerStyle = checkIfExists ? head.findChildElementById(numberingStyleId) == null : true;
        if (registerStyle) {
            HtmlElement numberingStyle = head.createNewElement().style();
            numberingStyle.setId(numberingStyleId);
            numberingStyle.setInnerHtml(getNumberingStyle(numberingId, context));
            head.appendChild(numberingStyle);
        }
        return registerStyle;
    }

    /**
     * Numbering should be available if document is not in the lazy load mode. In lazy load mode it should be available
     * only if there no layouts with TestStep & rich text fields.
     *
     * @param model         - model for layouts access
     * @return              - true if numbering is available
     */
    private static boolean isNumberingAvailable(@NotNull DleModel model) {
        // Outside document lazy load mode, numbering is always available.
        if (!model.getLazyLoadParams().isDocumentLazyLoad()) {
            return true;
        }

        WorkItemLayoutResolver layoutsResolver = model.getLayoutsModel().getLayoutResolver();
        // Any layout with test steps, or with a rich-text custom field among its start or end
        // fields, makes numbering unavailable. With zero layouts, numbering is available.
        for (int i = 0; i < layoutsResolver.getLayoutCount(); i++) {
            WorkItemLayout layout = layoutsResolver.getLayout(i);
            if (layout.getContentType().hasTestSteps()) {
                return false;
            }

            if (hasRichTextCustomField(layout.getFieldsAtStart())) {
                return false;
            }
            if (hasRichTextCustomField(layout.getFieldsAtEnd())) {
                return false;
            }
        }

        return true;
    }

    private static boolean hasRichTextCustomField(@NotNull ImmutableStrictList<WorkItemLayout.Field> fields) {
        // Stops at the first rich-text custom field. An empty list gives false.
        Iterator<WorkItemLayout.Field> iterator = fields.iterator();
        while (iterator.hasNext()) {
            WorkItemLayout.Field field = iterator.next();
            if (field.isRichTextCustomField()) {
                return true;
            }
        }
        return false;
    }

    private static void enableNumberingHashStyle(@NotNull HtmlElement head, boolean enable) {
        HtmlElement hashStyle = head.findChildElementById(NUMBERING_HASH_STYLE);
        // Enabling adds the style only if it is missing, and disabling removes it only if present,
        // so repeated calls with the same flag change nothing.
        if (enable) {
            if (hashStyle == null) {
                hashStyle = head.createNewElement().style();
                hashStyle.setId(NUMBERING_HASH_STYLE);
                // The !important rule forces the before content of every span with data-sequence
                // to '#', overriding the counter content set by the per-sequence rules.
                hashStyle.setInnerHtml("span[data-sequence]:before { content: '#' !important };");
                head.appendChild(hashStyle);
            }
        } else {
            if (hashStyle != null) {
                head.removeChild(hashStyle);
            }
        }
    }
}
