/*
 * Stores parts by id in insertion order and serves lookups and list snapshots of ids and parts.
 * The constructor rejects a blank or repeated id with IllegalStateException. put checks neither
 * and replaces any part with the same id. Each put drops the cached lists so the next ids or
 * values call rebuilds them.
 */
package com.cydevia.alm.shared.rt.document;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerPartsImpl implements ServerRichTextDocument.Parts {

    private LinkedHashMap<String, DlePart> parts = new LinkedHashMap<String, DlePart>();
    /**
     * Lazily built snapshots; null means they must be rebuilt from the map.
     */
    private ImmutableStrictList<String> ids;
    private ImmutableStrictList<DlePart> values;

    public ServerPartsImpl(@NotNull Iterable<DlePart> parts) {
        for (DlePart richTextPart : parts) {
            String id = richTextPart.getId();
            // Blank or whitespace-only ids fail here, before any duplicate check.
            if (StringUtils.isEmptyTrimmed(id)) {
                throw new IllegalStateException("Part with empty id.");
            } else if (this.parts.containsKey(id)) {
                throw new IllegalStateException("Part with not unique id: " + id);
            } else {
                this.parts.put(id, richTextPart);
            }
        }
    }

    public ServerPartsImpl() {
        super();
    }

    /**
     * Returns the part previously stored under the id, or null. Replacing a part keeps its
     * original position, because LinkedHashMap does not reorder on re-insertion.
     */
    public DlePart put(@NotNull DlePart newPart) {
        ids = null;
        values = null;
        return parts.put(newPart.getId(), newPart);
    }

    @Override
    public boolean has(@NotNull String objectId) {
        return parts.containsKey(objectId);
    }

    @Override
    @Nullable
    public DlePart get(@NotNull String objectId) {
        return parts.get(objectId);
    }

    @Override
    @NotNull
    public ImmutableStrictList<String> ids() {
        // Cached until the next put, so parts put afterwards are missing from lists
        // already returned.
        if (ids == null) {
            ids = new StrictListImpl<String>(parts.keySet()).toImmutable();
        }
        return ids;
    }

    @Override
    @NotNull
    public ImmutableStrictList<DlePart> values() {
        // Built from the map in insertion order, so it lines up index by index with ids().
        if (values == null) {
            values = new StrictListImpl<DlePart>(parts.values()).toImmutable();
        }
        return values;
    }

    @Override
    public boolean isEmpty() {
        return parts.isEmpty();
    }

}
