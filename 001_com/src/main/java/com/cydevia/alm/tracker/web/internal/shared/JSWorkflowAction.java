/*
 * Describes a workflow choice that is either a status, when the inherited id is set, or an action
 * identified by actionId and nativeActionId, optionally carrying operations and an e-signature
 * flag. Rendering draws icon and label through JSIconLabelTooltipRenderer, falling back to a
 * generic status icon when no icon URL is set; the table rendering methods write nothing. myClone
 * produces a full copy, while getCopyForSave keeps only the identifying fields and the e-signature
 * flag.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.portal.shared.forms.condition.IOperation;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.renderers.JSIconLabelTooltipRenderer;

import java.util.ArrayList;
import java.util.List;

public class JSWorkflowAction extends JSShortOption {

    public int actionId;
    public String nativeActionId;

    public ArrayList<IOperation> operations;

    @SuppressWarnings("hiding")
    private boolean requiresESignature;

    /**
     * A non-null id is enough to make this a status; actionId is not consulted.
     */
    public boolean isStatus() {
        if (id != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Style 2 or 3 draws the label only, style 1 the icon only, and any other value both; the
     * tooltip is passed in every case.
     */
    public void render(IHTMLBuilder builder, boolean withLink, int style) {
        switch (style) {
        case 2:
        case 3:
            // label only
            JSIconLabelTooltipRenderer.render( builder, null, getLabel(), false, getTooltip() , null, null, false);
            break;
        case 1:
            // icon only
            JSIconLabelTooltipRenderer.render(builder, getIconUrl(), null, false, getTooltip(), null, null, false);
            break;
        default:
            JSIconLabelTooltipRenderer.render(builder, getIconUrl(), getLabel(), false, getTooltip(), null, null, false);
            break;
        }
    }
    
    public String getKeyForTransformerContext() {
        // Only a plain option, with actionId 0, no native id and no operations list, uses the
        // inherited key; any action data makes the result null.
        if (actionId == 0 && nativeActionId == null && operations == null) {
            return super.getKeyForTransformerContext();
        } else {
            return null;
        }
    }

    /*
     * Compares only actionId and id; nativeActionId is not taken into account.
     */
    public boolean equals(Object object) {
        // Name, description, icon, operations and the e-signature flag play no part, so two
        // objects with actionId 7 and the same id are equal even if their labels differ.
        if (object instanceof JSWorkflowAction) {
            JSWorkflowAction otherAction = (JSWorkflowAction) object;
            if (this.actionId == otherAction.actionId
                    && JSSharedUtil.areEqual(this.id, otherAction.id)) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    public Object myClone() {
        JSWorkflowAction result = new JSWorkflowAction();
        result.actionId = actionId;
        result.nativeActionId = nativeActionId;
        result.id = id;
        result.name = name;
        result.description = description;
        result.iconURL = iconURL;
        result.requiresESignature = requiresESignature;
        // The copy gets its own list holding the same operation objects, so adding or removing
        // operations on one leaves the other's list unchanged; a null list stays null.
        if (operations != null) {
            result.operations = new ArrayList<IOperation>();
            result.operations.addAll(operations);
        }
        return result;
    }

    @Override
    public String getIconUrl() {
        // A null, empty or whitespace-only URL, such as "  ", falls back to the generic status
        // image.
        String iconUrl = iconURL;
        if (iconUrl == null || iconUrl.trim().length() == 0) {
            iconUrl = "/cydevia/ria/images/enums/status_generic.gif";
        }
        return iconUrl;
    }
    
    @Override
    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip) {
        // Always draws both icon and label; the tooltip is included only when withTooltip is true.
        JSIconLabelTooltipRenderer.render( builder, getIconUrl(), getLabel(), false, withTooltip ? getTooltip() : null, null, null, false);
    }

    @Override
    public void renderTableHeaderRow(IHTMLBuilder builder, List keys, boolean wrap) {
    }

    @Override
    public void renderTableDataRow(IHTMLBuilder builder, List keys, boolean withLinks, boolean wrap) {
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder) {
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
    }
    
    @Override
    public String toString() {
        // Gives, for example, "status open" for a status with id "open", or "wf action 5 "
        // followed by the label for an action with actionId 5 and no id.
        if (isStatus()) {
            return "status " + id;
        } else {
            return "wf action " + actionId + " " + getLabel();
        }
    }

    public JSWorkflowAction getCopyForSave() {
        // Carries only id, actionId, nativeActionId and the e-signature flag; name, description,
        // icon and operations are left unset.
        JSWorkflowAction result = new JSWorkflowAction();
        result.id = this.id;
        result.actionId = this.actionId;
        result.nativeActionId = this.nativeActionId;
        result.requiresESignature = requiresESignature;
        return result;
    }

    public void setRequiresESignature(boolean requiresESignature) {
        this.requiresESignature = requiresESignature;
    }

    public boolean requiresESignature() {
    	return requiresESignature;
    }
}
