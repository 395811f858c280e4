/*
 * Classifies which mouse button a SharedEvent carries, using GWT NativeEvent button constants and
 * a BrowserType to handle Internet Explorer separately.
 */
package com.cydevia.alm.shared.widget;

import com.google.gwt.dom.client.NativeEvent;
import com.cydevia.alm.shared.api.utils.html.BrowserType;

import org.jetbrains.annotations.NotNull;

public final class MouseEventAnalyzer {

    @NotNull
    private final SharedEvent event;
    
    @NotNull
    private final BrowserType browserType;

    public MouseEventAnalyzer(@NotNull SharedEvent event, @NotNull BrowserType browserType) {
        this.event = event;
        this.browserType = browserType;
    }

    /**
     * On IE, any button value that is neither middle nor right counts as left. Elsewhere only
     * BUTTON_LEFT does, so left() and middle() or right() never both return true.
     */
    public boolean left() {
        //IE sets button to 0
        if (event.getButton() == NativeEvent.BUTTON_LEFT || 
            (browserType.isIE() && !middle() && !right())) {
            return true;
        }
        return false;
    }
    
    public boolean middle() {
        if (event.getButton() == NativeEvent.BUTTON_MIDDLE) {
            return true;
        }
        return false;
    }
    
    public boolean right() {
        if (event.getButton() == NativeEvent.BUTTON_RIGHT) {
            return true;
        }
        return false;
    }
    
}
