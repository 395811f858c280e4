/*
 * Tracks which rich-text parts have changed by keeping a set of their ids, and reports unsaved
 * changes whenever that set is non-empty. A browser event goes to the part under its target or, if
 * no part is found there, to the selection, and this detector is passed along with it. Clearing
 * the set is the only way both change queries return false again.
 */
package com.cydevia.alm.shared.rt.parts;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;

import java.io.Serializable;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public abstract class PartsChangeDetector implements IsSerializable, Serializable, CommonComponentWithChanges {

    protected HashSet<String> originalPartIs;
    /**
     * Duplicate ids collapse, so a part reported many times counts once.
     */
    protected HashSet<String> externallyChangedPartIds = new HashSet<>();

    public void partContentWasChanged(@NotNull CommonRichTextPart part) {
        this.externallyChangedPartIds.add(part.getId());
    }

    public void clearChangedPartsCache() {
        this.externallyChangedPartIds.clear();
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return this.externallyChangedPartIds.isEmpty() == false;
    }

    @Override
    public boolean areThereChangesForSave() {
        return areThereUnsavedChanges();
    }

    public void setOriginalPartIs(@NotNull ImmutableStrictList<String> partIds) {
        // A fresh set replaces any earlier one instead of merging into it.
        this.originalPartIs = new HashSet<>();
        partIds.addAllTo(this.originalPartIs);
    }

    public void detectChangeFromBrowserEvent(@NotNull AbstractEvent<? extends CommonEventContextWithParts> event) {
        CommonEventContextWithParts context = event.getEventContext();
        AbstractRichTextPageLayout parts = context.getParts();
        CommonRichTextPart part = parts.getPartFor(event.getTarget());
        // An event whose target lies in no part is handed to the current selection instead.
        if (part != null) {
            part.detectChangeFromBrowserEvent(event, null, this);
        }
        else {
            context.getSelection().detectChangeFromBrowserEvent(event, this);
        }
    }

}
