/*
 * Holds one read-only rule, the inherited id plus a comma-separated field list, and writes itself
 * as a "status" element with one "field" child per list entry. Removed items and items with an
 * empty id write nothing. Equality also compares id and fields.
 */
package com.cydevia.alm.ui.shared.wiki.readonly;

import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.shared.JSSharedUtil;

/**
 * Entity for Read-Only Fields.
 */
public class ReadOnlyItem extends EnumerationInfo {

    public String fields;

    public ReadOnlyItem(String refId, String fields) {
        this.id = refId;
        this.fields = fields;
    }

    public ReadOnlyItem() {
    }

    /**
     * @inheritDoc
     */
    @Override
    public void buildXML(XMLBuilder builder) {
        if (!isRemoved() && !JSSharedUtil.isEmptyString(id)) {
            builder.addBelow("status");
            builder.addAttribute("id", id);
            buildChildXML(builder);
            builder.upOneLevel();
        }
    }

    @Override
    public boolean equals(Object object) {
        // A non-ReadOnlyItem argument throws on the cast, and the catch turns that into false.
        boolean superResult = super.equals(object);
        try {
            ReadOnlyItem other = (ReadOnlyItem) object;
            if (superResult && JSSharedUtil.areEqual(id, other.id) && JSSharedUtil.areEqual(fields, other.fields)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void buildChildXML(XMLBuilder builder) {
        if (fields != null) {
            // Each comma-separated piece becomes a field element with trimmed whitespace. For
            // example, "a, b" gives ids "a" and "b". String.split drops trailing empty pieces, so
            // "a," gives only "a".
            String[] split = fields.split(",");
            for (String field : split) {
                builder.addBelow("field");
                builder.addAttribute("id", field.trim());
                builder.upOneLevel();
            }
        }
    }

}
