/*
 * Base for merge actions whose copied fields can be limited by configuration. configure first
 * applies the base class configuration, then reads the optional "fields" and "excluded-fields"
 * child elements, each listing "field" children whose id attributes name work item fields.
 * Subclasses read the two resulting sets when they copy fields.
 */
package com.cydevia.alm.shared.dle.compare.merge;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeAction;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.xml.DOMHelper;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public abstract class DleWIsMergeActionWithConfigurableFields extends DleWIsMergeAction {

    /**
     * Null means the element was absent or gave no ids, and an empty set is never stored in its
     * place.
     */
    @Nullable
    protected StrictHashSet<String> includedFields = null;
    @Nullable
    protected StrictHashSet<String> excludedFields = null;

    @Nullable
    public StrictHashSet<String> getIncludedFields() {
        return includedFields;
    }

    @Nullable
    public StrictHashSet<String> getExcludedFields() {
        return excludedFields;
    }

    @Override
    @GwtIncompatible
    public void configure(@NotNull Element element) {
        super.configure(element);
        includedFields = getFieldsFor(element, "fields");
        excludedFields = getFieldsFor(element, "excluded-fields");
    }

    @GwtIncompatible
    @Nullable
    private StrictHashSet<String> getFieldsFor(@NotNull Element parentNode, @NotNull String nodeName) {
        Element fieldsElement = DOMHelper.getContainedElement(parentNode, nodeName);
        if (fieldsElement == null) {
            return null;
        }
        List<Element> elements = DOMHelper.getContainedElements(fieldsElement, "field");
        StrictHashSet<String> fields = new StrictHashSet<>();
        for (Element element : elements) {
            // Ids that getNullIfEmptyTrimmed maps to null are skipped rather than added.
            String fieldName = StringUtils.getNullIfEmptyTrimmed(element.getAttribute("id"));
            if (fieldName != null) {
                fields.add(fieldName);
            }
        }
        // An element with no usable ids counts as absent. For example, a bare <fields/> element
        // leaves includedFields null rather than holding an empty set.
        return fields.isEmpty() ? null : fields;
    }
}
