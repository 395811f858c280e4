/*
 * Describes the approvalState field as an enumerated bubble with a fixed, localized list of three
 * options: approved, disapproved and waiting. The constructor first passes a bubble-specific
 * localized label to the parent. It then replaces that label with the work item field label for
 * approvalState.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubleItem;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.List;

public class AggregatedApprovalsFieldDescriptor extends EnumerationFieldDescriptor {
    
    public AggregatedApprovalsFieldDescriptor() {
        super("approvalState", Localization.getString("bubblePanel.aggregatedApprovalsBubble.label"));
        setFieldLabel(JSSharedUtil.getFieldLabel("WorkItem", "approvalState"));
    }
    
    @Override
    protected EnumeratedBubbleRequest createRequest(LuceneQueryPart initialQuery, EnumeratedBubbleModel trivialModel, EnumeratedBubbleModel initialModel) {
        // Ignores initialModel and passes the trivial model in both model positions, so the fixed
        // approval list is used whether or not the bubble is lazy.
        return new EnumeratedBubbleRequest("approvalState", "approval-status", trivialModel, trivialModel, initialQuery);
    }

    @Override
    protected EnumeratedBubbleModel getTrivialModel() {
        // Each item stores approved, disapproved or waiting as its value. Its label comes from the
        // matching enum.approval-status localization key.
        List<EnumeratedBubleItem> items = new ArrayList<EnumeratedBubleItem>();
        items.add(new EnumeratedBubleItem(Localization.getString("enum.approval-status.option.approved.label"), "approved"));
        items.add(new EnumeratedBubleItem(Localization.getString("enum.approval-status.option.disapproved.label"), "disapproved"));
        items.add(new EnumeratedBubleItem(Localization.getString("enum.approval-status.option.waiting.label"), "waiting"));
        EnumeratedBubbleModel trivialModel = new EnumeratedBubbleModel(items); 
        return trivialModel;
    }

}
