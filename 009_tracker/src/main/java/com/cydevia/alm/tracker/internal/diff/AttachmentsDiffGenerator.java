package com.cydevia.alm.tracker.internal.diff;

import com.cydevia.alm.tracker.model.IAttachmentBase;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.spi.diff.FieldDiff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Diffs two collections of attachments, for example of two revisions of one object. An attachment
 * counts as unchanged when the other side holds one with the same id, file name, length and update
 * time; a changed attachment therefore shows as removed (older version) and added (newer one).
 */
public class AttachmentsDiffGenerator {

    /**
     * Returns null when both sides hold the same attachments; otherwise a collection diff whose
     * added items are only in the second collection and whose removed items are only in the first.
     */
    public IFieldDiff generateDiff(String field, Collection<? extends IAttachmentBase> first, Collection<? extends IAttachmentBase> second) {
        // A null collection counts as empty, so against a non-empty side every attachment shows as
        // added or removed.
        Collection<? extends IAttachmentBase> firstAttachments = first != null ? first : Collections.<IAttachmentBase>emptyList();
        Collection<? extends IAttachmentBase> secondAttachments = second != null ? second : Collections.<IAttachmentBase>emptyList();
        // Each candidate is checked against every attachment of the other side, which takes n × m
        // comparisons. Duplicates among the candidates are each reported.
        List<IAttachmentBase> added = missingIn(firstAttachments, secondAttachments);
        List<IAttachmentBase> removed = missingIn(secondAttachments, firstAttachments);
        // Callers get null, not an empty diff, when nothing changed.
        if (added.isEmpty() && removed.isEmpty()) {
            return null;
        }
        return new FieldDiff(field, added, removed);
    }

    /**
     * The attachments of candidates that have no same version among others.
     */
    private static List<IAttachmentBase> missingIn(Collection<? extends IAttachmentBase> others, Collection<? extends IAttachmentBase> candidates) {
        List<IAttachmentBase> result = new ArrayList<IAttachmentBase>();
        for (IAttachmentBase candidate : candidates) {
            boolean found = false;
            for (IAttachmentBase other : others) {
                if (sameVersion(candidate, other)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                result.add(candidate);
            }
        }
        return result;
    }

    private static boolean sameVersion(IAttachmentBase a, IAttachmentBase b) {
        // A change in any of the four fields makes an attachment show as both removed and added.
        // Ids, names and times may be null on either side.
        return ObjectUtils.equalsWithNull(a.getId(), b.getId())
                && ObjectUtils.equalsWithNull(a.getFileName(), b.getFileName())
                && a.getLength() == b.getLength()
                && ObjectUtils.equalsWithNull(a.getUpdated(), b.getUpdated());
    }
}
