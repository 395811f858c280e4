/*
 * Assigns a short counter id to each caption numbering sequence on first request and returns the
 * same id afterwards.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class DleCaptionNumberingManager {
    @NotNull
    private StrictMap<String, String> sequenceToCounterId = new StrictMapImpl<String, String>();

    public DleCaptionNumberingManager() {
    }

    public @NotNull String getCounterIdForSequence(@NotNull String numberingId) {
        String counter = sequenceToCounterId.get(numberingId);
        if (counter == null) {
            // The id is the map size before insertion: the first new sequence gets "0", the second
            // "1".
            counter = "" + sequenceToCounterId.size();
            sequenceToCounterId.put(numberingId, counter);
        }
        return counter;
    }
}
