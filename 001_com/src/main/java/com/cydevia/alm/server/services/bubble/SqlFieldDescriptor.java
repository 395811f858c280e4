/*
 * Descriptor for a field shown as an SqlBubble; any/none support is always off, since the
 * constructor passes false.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.impl.text.SqlBubble;

public class SqlFieldDescriptor extends GenericFieldDescriptor {

    public SqlFieldDescriptor() {
        super(false);
    }

    @Override
    protected SqlBubble createBubble() {
        return new SqlBubble(getFieldId(), getFieldLabel(), supportAnyNone);
    }

}
