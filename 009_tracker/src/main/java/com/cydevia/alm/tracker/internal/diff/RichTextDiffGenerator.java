package com.cydevia.alm.tracker.internal.diff;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.diff.FieldDiff;

import java.util.List;

/**
 * Diffs rich text values like {@link TextDiffGenerator} (document images compared by content), and
 * also counts as changed a text that shows an attachment which itself changed between the two
 * sides.
 */
public class RichTextDiffGenerator {

    private final TextDiffGenerator textDiffGenerator;

    public RichTextDiffGenerator(ITrackerService trackerService) {
        this.textDiffGenerator = new TextDiffGenerator(trackerService);
    }

    /**
     * Returns null when the values do not differ.
     *
     * @param changedAttachments attachments that differ between the two sides
     */
    public IFieldDiff generateDiff(String field, Object firstValue, Object secondValue, List<IPObject> changedAttachments) {
        // A difference in the text itself is returned as the text diff gives it.
        IFieldDiff diff = textDiffGenerator.generateDiff(field, null, firstValue, secondValue);
        if (diff != null) {
            return diff;
        }
        // The text is the same, but an attachment it shows changed, so the diff carries both
        // values unchanged.
        if (showsAny(firstValue, changedAttachments) || showsAny(secondValue, changedAttachments)) {
            return new FieldDiff(field, firstValue, secondValue);
        }
        return null;
    }

    /**
     * Whether the text refers to one of the attachments by a work item image ("workitemimg:id") or
     * attachment ("attachment:id") URL.
     */
    private static boolean showsAny(Object value, List<IPObject> attachments) {
        // Values that are not Text, null included, never count as showing an attachment.
        if (!(value instanceof Text) || attachments == null) {
            return false;
        }
        String content = ((Text) value).getContent();
        if (content == null) {
            return false;
        }
        for (IPObject attachment : attachments) {
            // Changed objects that are not attachments are skipped.
            if (attachment instanceof IAttachmentBase) {
                String id = ((IAttachmentBase) attachment).getId();
                // The id must be followed by a closing quote, so id "a1" does not match a
                // reference to "a12".
                if (id != null && (content.contains("workitemimg:" + id + "\"") || content.contains("attachment:" + id + "\""))) {
                    return true;
                }
            }
        }
        return false;
    }
}
