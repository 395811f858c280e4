/*
 * Value object that pairs a date with a constraint option and displays them as plain text
 * "<constraint> <date>". Every render variant writes that label, and the table hooks write
 * nothing. Equality and cloning combine the inherited list-item state with the two public fields.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.List;

public class JSPlanningConstraint extends JSListItem implements IJSUIValue
{
    public JSDate date;
    public JSEnumOption constraint;

    public JSPlanningConstraint()
    {
    }

    public JSPlanningConstraint(JSDate date, JSEnumOption constraint)
    {
        this.date = date;
        this.constraint = constraint;
    }

    /**
     * Both fields must be non-null here, unlike in getLabel, which skips missing parts.
     */
    public String toString()
    {
        return constraint.toString() + " " + date.toString();
    }

    public boolean equals(Object object)
    {
        // Starts from the inherited comparison and then adds both fields. An argument of another
        // type fails the cast, which is caught and reported as not equal.
        boolean result = super.equals(object);
        try
        {
            JSPlanningConstraint rhs = (JSPlanningConstraint)object;
            result = result && JSSharedUtil.areEqual(date, rhs.date);
            result = result && JSSharedUtil.areEqual(constraint, rhs.constraint);
            return result;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public Object myClone()
    {
        JSPlanningConstraint result = new JSPlanningConstraint();
        // Shallow copy: the clone shares the same JSDate and option instances.
        super.copyValuesTo(result);

        result.date = date;
        result.constraint = constraint;

        return result;
    }

    public boolean isModified()
    {
        return false;
    }

    public String getIconUrl()
    {
        return null;
    }

    @Override
    public String getLabel()
    {
        // Example: option label "Start" plus a date gives "Start " followed by the formatted date.
        // With both fields null, the label is a single space.
        String label = " ";
        if (constraint != null)
        {
            label = constraint.getLabel() + label;
        }
        if (date != null)
        {
            label = label + date.formatDateOrDateAndTime();
        }
        return label;
    }

    public String getTooltip()
    {
        return null;
    }

    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip)
    {
        builder.appendText(getLabel());
    }

    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap)
    {
    }

    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap)
    {
    }

    public void renderTableEnd(IHTMLBuilder builder)
    {
    }

    public void renderTableStart(IHTMLBuilder builder)
    {
    }

    /**
     * Both overloads ignore their flags and delegate to the three-argument render, which writes
     * only the label text.
     */
    public void renderShort(IHTMLBuilder builder, boolean withLink)
    {
        render(builder, withLink, true);
    }

    public void render(IHTMLBuilder builder, boolean withLink, boolean targetBlank, int style)
    {
        render(builder, withLink, true);
    }
}
