/*
 * Keeps caption counters per sequence name and a separate PDF counter. generateNextNumber gives 1
 * on the first call for a sequence and one more on each later call. addTofSeq registers a sequence
 * at 0 and keeps any count it already has. fillData passes every known sequence key to a
 * CaptionManager.
 */
package com.cydevia.alm.shared.rt.generators;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.dle.CaptionManager;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CaptionIdGenerator implements IsSerializable, Serializable {
    @NotNull
    private Map<String, Integer> counter = new HashMap<String, Integer>();
    private int pdfCounter = 0;

    public int generateNextNumberForPdf() {
        // Post-increment, so the first call returns 0 and then 1, 2 and so on.
        return pdfCounter++;
    }

    public int generateNextNumber(@NotNull String sequence) {
        Integer c = counter.get(sequence);
        if (c != null) {
            c = c + 1;
        } else {
            c = 1;
        }

        counter.put(sequence, c);

        return c;
    }

    public void fillData(@NotNull CaptionManager captionManager) {
        for (Map.Entry<String, Integer> entry : counter.entrySet()) {
            captionManager.addSequence(new SharedItemImpl<>(entry.getKey()));
        }
    }

    public void addTofSeq(String tofSeq) {
        Integer c = counter.get(tofSeq);
        counter.put(tofSeq, c != null ? c : 0);
    }



}
