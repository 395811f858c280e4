/*
 * Tokenizer checkpoint rule: an element is a checkpoint exactly when it is a comment reference
 * whose comment id is in the given set.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.importer.ModulePageTool;
import com.cydevia.alm.tracker.internal.roundtrip.utils.IXmlTokenizer;

import java.util.Set;

import org.w3c.dom.Element;

public class ModuleCommentsCheckpointMarker implements IXmlTokenizer.ICheckPointMarker {

    private final Set<String> addedCommentIds;

    public ModuleCommentsCheckpointMarker(Set<String> addedCommentIds) {
        // The set is stored as given, not copied, so ids added to it later also count as
        // checkpoints.
        this.addedCommentIds = addedCommentIds;
    }

    @Override
    public boolean isCheckPoint(Element element) {
        if (ModulePageTool.isCommentReference(element)) {
            String commentId = ModulePageTool.getCommentId(element);
            return addedCommentIds.contains(commentId);
        }
        return false;
    }

}
