/*
 * Produces ids for inline widgets by appending a running counter to the part id. The first call
 * yields partId_iw_1.
 */
package com.cydevia.alm.shared.rpe;

import org.jetbrains.annotations.NotNull;

public class InlineWidgetIdGenerator {

    @NotNull
    private final String partId;
    private int counter;
    
    public InlineWidgetIdGenerator(@NotNull String partId) {
        this.partId = partId;
    }
    
    @NotNull
    public String generateNextId(){
        counter ++;
        return partId+"_iw_"+counter;
    }

}
