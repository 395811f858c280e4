/*
 * Represents one workflow transition that links a source status to a target status through an
 * action, and writes it as a transition element into the workflow XML. Equality combines the
 * inherited list-object comparison with the two endpoint statuses and ignores the action. Every
 * JSUIListObject hook in this class returns null or false or has an empty body, so construction,
 * equals and buildXML are the only members with behaviour.
 */
package com.cydevia.portal.shared.workflowdesigner;

import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.List;

public class WFTransitionInfo extends JSUIListObject
{
    public WFTransitionInfo()
    {
        super();
    }

    public WFTransitionInfo(WFStatusInfo fromStatus, WFStatusInfo toStatus, WFActionInfo action)
    {
        super();

        this.fromStatus = fromStatus;
        this.toStatus = toStatus;
        this.action = action;
    }

    /**
     * Starts from the superclass result and ANDs in null-tolerant comparisons of the from and to
     * statuses. Two transitions with the same endpoints but different actions therefore compare
     * equal if the superclass agrees. An argument of another type makes the cast throw, and a null
     * argument fails on the field access; both exceptions are caught and reported as false.
     */
    public boolean equals(Object oobj)
    {
        boolean bEqual = super.equals(oobj);
        try
        {
            WFTransitionInfo obj = (WFTransitionInfo) oobj;
            bEqual &= JSSharedUtil.areEqual(this.fromStatus, obj.fromStatus);
            bEqual &= JSSharedUtil.areEqual(this.toStatus, obj.toStatus);
        }
        catch(Exception e)
        {
            return false;
        }

        return bEqual;
    }

    public WFStatusInfo fromStatus;
    public WFStatusInfo toStatus;
    public WFActionInfo action;

    public void buildXML(XMLBuilder builder)
    {
        // Writes nothing unless both endpoints and the action are set and neither this transition
        // nor either endpoint is marked removed. Removing a status therefore drops its transitions
        // from the output without any error.
        if (
            fromStatus != null && toStatus != null && !isRemoved() &&
            !fromStatus.isRemoved() && !toStatus.isRemoved() &&
            action != null
            )
        {
            // Opens a child element under the builder's current node. The upOneLevel call below
            // must follow so that the cursor returns to the parent; without it, later transitions
            // would nest inside this element.
            builder.addBelow("transition");

            builder.addAttribute("from", fromStatus.id);
            builder.addAttribute("to", toStatus.id);

            builder.addAttribute("action", action.id);

            builder.upOneLevel();
        }
    }

    //JSUIListObject overrides
    @Override
    public Object myClone()
    {
        return null;
    }

    @Override
    public boolean isModified()
    {
        return false;
    }

    public Object cloneForRendering()
    {
        return null;
    }

    @Override
    public List getFieldIdsForRendering()
    {
        return null;
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    @Override
    public String getPrototypeName()
    {
        return null;
    }

    @Override
    public String getIconUrl()
    {
        return null;
    }

    @Override
    public String getTooltip()
    {
        return null;
    }

    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip)
    {
    }

    public void renderTableEnd(IHTMLBuilder builder)
    {
    }

    public void renderTableStart(IHTMLBuilder builder)
    {
    }
}
