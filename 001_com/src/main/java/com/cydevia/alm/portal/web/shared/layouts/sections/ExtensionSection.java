/*
 * Leaf section that places a form extension, identified by an id and an ordered attribute map. The
 * extension enum and data are public fields set after construction. The section reports itself
 * empty until both are set and the data is not hidden. Filtering does not apply, because
 * getProcessed returns the same instance.
 */
package com.cydevia.alm.portal.web.shared.layouts.sections;

import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutFilter;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionData;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionEnum;

import java.util.LinkedHashMap;

public class ExtensionSection extends AbstractSection {

    public FormExtensionEnum extensionEnum;
    public FormExtensionData data;
    public LinkedHashMap<String, String> attributes;
    private String extenstionId;

    // gwt
    public ExtensionSection() {
    }

    public ExtensionSection(String extenstionId, LinkedHashMap<String, String> attributes) {
        super();
        this.extenstionId = extenstionId;
        this.attributes = attributes;
    }

    public String getExtenstionId() {
        return extenstionId;
    }

    @Override
    public void accept(IVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean isEmpty() {
        // The section shows only when extensionEnum and data are non-null and data.isHidden() is
        // false.
        return !(extensionEnum != null && data != null && !data.isHidden());
    }

    @Override
    public ILayoutSection getProcessed(ILayoutFilter filter, ICustomFieldAccesor acesor) {
        return this;
    }

    @Override
    public String toString() {
        return "extension: " + extenstionId;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        return false;
    }

    @Override
    public ILayoutSection cloneBeforeUse() {
        // Copies the id, the enum and a new attribute map holding the same entries, but leaves
        // data null, so a clone stays empty until data is assigned again.
        ExtensionSection result = new ExtensionSection();
        result.extenstionId = extenstionId;
        result.attributes = attributes != null ? new LinkedHashMap<String, String>(attributes) : null;
        result.extensionEnum = extensionEnum;
        result.data = null;
        return result;
    }
}
