/*
 * Converts cell values from a round-trip Excel sheet into work item values by adding
 * sheet-specific rules to the generic converter. Enum options and referenced objects are looked up
 * by the label shown in the sheet, through the document's validation handler. Rich text has its
 * inline markers, such as {caption:...}, rewritten into editor HTML.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.importer;

import com.cydevia.alm.tracker.internal.roundtrip.WorkItemValueConverter;
import com.cydevia.alm.tracker.internal.roundtrip.excel.RoundTripSmlDocument;
import com.cydevia.alm.tracker.internal.roundtrip.excel.ValidationHandler;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IReferenceType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class ExcelWorkItemValueConverter extends WorkItemValueConverter {

    private ValidationHandler validationHandler;

    public ExcelWorkItemValueConverter(RoundTripSmlDocument rtDocument) {
        this.validationHandler = rtDocument.getValidationHandler();
    }

    /**
     * When the handler knows no id for the label, the raw cell string is passed on as the id.
     */
    @Override
    protected String guessEnumOptionId(String valueStr, IEnumType type, String fieldId) {
        String pattern = validationHandler.getValueId(valueStr, fieldId);
        return (pattern != null) ? pattern : valueStr;
    }

    @Override
    protected String guessReferencedObjectId(String valueStr, IReferenceType referenceType, String fieldId,
            IWorkItem workItem) {
        String pattern = validationHandler.getValueId(valueStr, fieldId);
        return (pattern != null) ? pattern : valueStr;
    }

    @Override
    protected Object convertText(Object value, String fieldId, IWorkItem workItem) {
        Text result = (Text) super.convertText(value, fieldId, workItem);
        if (result == null) {
            return null;
        }
        String content = result.getContent();
        content = transformCaptions(content);
        if (!"description".equals(fieldId)) {
            return new Text(result.getType(), content, result.isContentLossy());
        }
        content = transformCommentsInDescription(content);
        return Text.html(content);
    }

    @NotNull
    private String transformCaptions(@NotNull String content) {
        // "{caption:Table 1}" becomes a span with data-sequence="Table 1" and the text "#".
        // Matching ignores case, and "{caption:}" is left as it is because at least one character
        // is needed.
        Matcher matcher = Pattern.compile("\\{caption:([^\\}]+?)\\}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(content);

        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, "<span data-sequence=\"$1\" class=\"cydevia-rte-caption\">#</span>");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private String transformCommentsInDescription(String content) {
        // Only numeric ids match, so {comment:12} becomes an empty span with id
        // cydevia-comment:12, while {comment:x} is left as text.
        Matcher matcher = Pattern.compile("\\{comment:([0-9]+)\\}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(content);

        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, "<span id=\"cydevia-comment:$1\" contentEditable=\"false\"/>");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

}
