/*
 * Holds a calendar date and shows it as a UI value whose label is the inherited date-only format,
 * written as plain text. Equality and ordering look only at the normalized date part inherited
 * from the superclass, so the time part never affects equals or compareTo. The add and
 * set-month-day methods change this instance through the superclass and return it, so calls can be
 * chained while keeping the JSDateOnly type. The parseDate factories build instances from a Date
 * or a string by way of a JSDate.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.js.util.JSAbstractDate;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @eclipseNotAccessibleDefault
 * @eclipseNotAccessibleThis
 */
public class JSDateOnly extends JSDate implements IJSUIValue, Serializable {
    private static final long serialVersionUID = 5455334751176006779L;

    /*--------------------------------------------------
     |                 C O N S T R U C T O R S                   
     | ------------------------------------------------*/
    public JSDateOnly() {
        // Takes today's date from the current clock through a JSDate; the this(...) call has to
        // come first, so the time is cleared only afterwards with clearTime.
        this(new JSDate(new Date()).getNormalizedDate());
        clearTime();
    }
    
    public JSDateOnly(@NotNull JSAbstractDate.NormalizedDate date) {
        super(date);
    }

    /*--------------------------------------------------
     |                 I M P L E M E N T   "IJSUIValue" 
     | ------------------------------------------------*/
    @NotNull    public String getLabel()    { return formatDateOnly(); }
    public String getIconUrl()  { return null; }
    public String getTooltip()  { return null; }   
    /**
     * Both flags are ignored: the output is only the label text, with no link or tooltip.
     */
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        builder.appendText(getLabel());
    }
    /**
     * The four table methods write nothing, so this value contributes no table markup.
     */
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {}
    public void renderTableEnd(IHTMLBuilder builder) {}
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {}
    public void renderTableStart(IHTMLBuilder builder) {}
    
    
    /**
     * @return real date and time for this date only
     */
    @NotNull
    public Date getDate() {
        return getDateOnly();
    }

    /**
     * @param date date to compare with
     * @return true if this date only is equal to specified date
     */
    public boolean equalsDateOnly(@Nullable Date date) {
        if (date == null) {
            return false;
        }
        // The other date is wrapped and its time cleared, and the comparison then goes through the
        // overridden compareTo, which reads only the normalized date, so 10:00 and 23:59 on the
        // same day both match.
        final JSDate otherDate = new JSDate(date);
        otherDate.clearTime();
        if (compareTo(otherDate) == 0) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof JSDateOnly)) {
            return false;
        }
        JSDateOnly nObj = (JSDateOnly)obj;
        // Only the date part is compared, so two instances for the same day but with different
        // normalized times are equal.
        return nDate.equals(nObj.nDate);
    }

    @Override
    @NotNull
    public JSDateOnly myClone() {
        // Only a clone of the normalized date is handed to the new instance; the normalized time
        // is not passed on.
        return new JSDateOnly(nDate.myClone());
    }

    @Override
    public void renderShort(IHTMLBuilder builder, boolean withLink) {
        render(builder, withLink, true);
    }

    @Override
    @NotNull
    public String toString() {
        return getLabel();
    }
    
    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style) {
        // Style and targetBlank are ignored; every style renders the plain label.
        render(builder, withLink, true);
    }
    
    @NotNull
    public static JSDateOnly parseDate(@NotNull final Date date) {
        final JSDate parseDate = new JSDate(date);
        return new JSDateOnly(parseDate.getNormalizedDate());
    }
    
    @Nullable
    public static JSDateOnly parseDate(@NotNull final String date) {
        final JSDate parseDate = JSDate.parseDate(date);
        if (parseDate != null) {
            return new JSDateOnly(parseDate.getNormalizedDate());
        } else {
            // the date can not be parsed
            return null;
        }
    }
    
    @Override
    @NotNull
    public JSDateOnly addDays(int num) {
        // Mutates this instance and returns it, so addDays(1).addMonths(1) moves the same object
        // forward a day and then a month.
        super.addDays(num);
        return this;
    }
    
    @Override
    @NotNull
    public JSDateOnly addMonths(int num) {
        super.addMonths(num);
        return this;
    }
    
    @Override
    @NotNull
    public JSDateOnly addYears(int num) {
        super.addYears(num);
        return this;
    }
    
    @Override
    @NotNull
    public JSDateOnly setFirstMonthDay() {
        super.setFirstMonthDay();
        return this;
    }
    
    @Override
    @NotNull
    public JSDateOnly setLastMonthDay() {
        super.setLastMonthDay();
        return this;
    }

    public void setNormalizedDate(@NotNull JSAbstractDate.NormalizedDate normalizedDate) {
        nDate = normalizedDate;
    }

    public void setNormalizedTime(@NotNull JSAbstractDate.NormalizedTime normalizedTime) {
        nTime = normalizedTime;
    }
    
    @Override
    @NotNull
    public JSDateOnly getJSDateOnly() {
        return this;
    }

	@Override
	public int compareTo(final JSDate other) {
        // Only the other value's normalized date is used and its time is ignored, which keeps
        // compareTo in line with equals for same-day values.
        final int result = nDate.compareTo(other.getNormalizedDate());
        return result;
	}
    
}
