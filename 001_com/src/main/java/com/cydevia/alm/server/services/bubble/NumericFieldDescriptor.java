/*
 * Describes a numeric field for the bubble panel: it builds NumericBubble instances and claims
 * more query parts than the generic descriptor does.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.text.GenericBubble;
import com.cydevia.alm.shared.tracker.query.impl.text.NumericBubble;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class NumericFieldDescriptor extends GenericFieldDescriptor {

    public NumericFieldDescriptor(boolean supportAnyNone) {
        super(supportAnyNone);
    }

    @Override
    protected GenericBubble createBubble() {
        // Passes the custom flag and the any/none setting given at construction on to the bubble.
        return new NumericBubble(getFieldId(), getFieldLabel(), isCustom(), supportAnyNone);
    }

    @Override
    public boolean isForQueryPart(@NotNull LuceneQueryPart queryPart) {
        if (super.isForQueryPart(queryPart)) {
            return true;
        }
        String queryPartFieldId = queryPart.getFieldId();
        // Valueless query parts on the field's ".KEY" or ".1" sub-id are also claimed. For
        // example, a field "size" matches a valueless part on "size.KEY" or "size.1", but not one
        // that carries a value.
        if (!queryPart.isHasValue()) {
            if (StringUtils.areEqual(getFieldId() + ".KEY", queryPartFieldId) || StringUtils.areEqual(getFieldId() + ".1", queryPartFieldId)) {
                return true;
            }
        }
        return false;
    }

}
