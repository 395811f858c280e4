/*
 * One working interval, held as long from and to times, that can write itself as a DOM Element
 * under a day element.
 */
package com.cydevia.alm.tracker.calendar;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public interface IWorkingTime {
    long getFromTime();
    
    void setFromTime(long fromTime);

    long getToTime();
    
    void setToTime(long toTime);
    
    @NotNull
    Element createElement(@NotNull Element dayElement);
}
