/*
 * Holds the caption sequences offered when adding a caption and remembers which one was used last.
 * The factory lets the id generator fill the manager first and then adds the localized table and
 * figure sequences. It implements both GWT and Java serialization, so instances can be sent
 * between client and server.
 */
package com.cydevia.alm.shared.dle;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.rt.generators.CaptionIdGenerator;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CaptionManager implements IsSerializable, Serializable {
    @NotNull
    private StrictHashSet<SharedItem> sequences;
    @Nullable
    private String lastUsed;

    /**
     * Public no-argument constructor, required for GWT serialization, starts with no sequences.
     */
    public CaptionManager() {
        this.sequences = new StrictHashSet<SharedItem>();
    }

    public static @NotNull CaptionManager create(@NotNull CaptionIdGenerator captionIdGenerator, @NotNull SharedLocalization sharedLocalization) {
        return new CaptionManager(captionIdGenerator, sharedLocalization);
    }

    private CaptionManager(@NotNull CaptionIdGenerator captionIdGenerator, @NotNull SharedLocalization sharedLocalization) {
        sequences = new StrictHashSet<SharedItem>();
        // The generator fills data before the two built-in sequences are added.
        captionIdGenerator.fillData(this);
        addSequence(new SharedItemImpl<>(sharedLocalization.getString("dialog.addCaption.combo.table")));
        addSequence(new SharedItemImpl<>(sharedLocalization.getString("dialog.addCaption.combo.figure")));
    }

    public @NotNull StrictHashSet<SharedItem> getSequences() {
        return sequences;
    }

    public void addSequence(@NotNull SharedItem sequence) {
        sequences.add(sequence);
    }

    /**
     * Adds all given items into the existing set rather than replacing it.
     */
    public void addSequences(@NotNull StrictHashSet<SharedItem> sequences) {
        this.sequences.addAll(sequences);
    }

    public boolean isEmpty() {
        return sequences.isEmpty();
    }

    /**
     * Null until setLastUsed is called.
     */
    public @Nullable String getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(@NotNull String lastUsed) {
        this.lastUsed = lastUsed;
    }
}
