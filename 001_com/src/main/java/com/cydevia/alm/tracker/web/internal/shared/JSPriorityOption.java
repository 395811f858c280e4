/*
 * Priority option that adds a priorityValue string, shown in brackets after the inherited label.
 * Equality, cloning and the transformer-context key all include that value. Short rendering shows
 * only the value next to the icon.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

public class JSPriorityOption extends JSShortOption
{
    public String priorityValue;

    @Override
    public String getKeyForTransformerContext()
    {
        // Example: inherited key "k" with value "10" gives "k/10"; a null value gives "k/null".
        return super.getKeyForTransformerContext() + '/' + priorityValue;
    }

    public boolean equals(Object object)
    {
        try
        {
            JSPriorityOption rhs = (JSPriorityOption)object;
            // Compares the flags and the id, name, description and priority value directly instead
            // of calling the inherited equals. A null argument or one of another type throws
            // inside the try and yields false.
            boolean result = isAdded() == rhs.isAdded() && isRemoved() == rhs.isRemoved();
            result = result && JSSharedUtil.areEqual(id, rhs.id);
            result = result && JSSharedUtil.areEqual(name, rhs.name);
            result = result && JSSharedUtil.areEqual(description, rhs.description);
            result = result && JSSharedUtil.areEqual(priorityValue, rhs.priorityValue);
            return result;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public Object myClone()
    {
        JSPriorityOption result = new JSPriorityOption();
        copyValuesTo(result);

        result.priorityValue = priorityValue;

        return result;
    }

    public String toString()
    {
        // toString and getLabel return the same text, for example "High [1]".
        return super.getLabel() + " [" + priorityValue + "]";
    }

    public String getLabel()
    {
        return super.getLabel() + " [" + priorityValue + "]";
    }

    public String getIconUrl()
    {
        // Falls back to a generic enum icon when no icon URL is set.
        String result = iconURL;
        if (result == null)
        {
            result = "/cydevia/ria/images/enums/enum_generic.gif";
        }
        return result;
    }

    public void renderShort(IHTMLBuilder builder, boolean withLink)
    {
        // The visible text is the priority value alone, without the bracketed label form.
        JSIconLabelTooltipRenderer.render(builder, getIconUrl(), priorityValue, false, getTooltip(), null, null, false, true, null);
    }
}
