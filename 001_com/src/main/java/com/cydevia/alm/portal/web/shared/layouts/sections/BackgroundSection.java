/*
 * Leaf section holding an ordered list of field ids, which may still contain "-", "+" and
 * custom-field markers. getProcessed expands that list with FieldIdHelper.getParsedFieldIds,
 * filters it when a filter is given, and builds the result through createNewSection so subclasses
 * get a copy of their own type. Processed and cloned copies are new objects built by constructors,
 * so they start with no layouter and widthInPx 0.
 */
package com.cydevia.alm.portal.web.shared.layouts.sections;

import com.cydevia.alm.portal.web.shared.layouts.FieldIdHelper;
import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutFilter;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;

import java.util.ArrayList;
import java.util.List;

public class BackgroundSection extends AbstractSection {

    private ArrayList<String> fields;

    // for GWT serialization
    public BackgroundSection() {
        this(new ArrayList<String>());
    }

    public BackgroundSection(ArrayList<String> fields) {
        this.fields = fields;
    }

    /**
     * Returns the live list, so changes made by callers affect this section.
     */
    public List<String> getFields() {
        return fields;
    }

    @Override
    public final ILayoutSection getProcessed(ILayoutFilter filter, ICustomFieldAccesor accesor) {
        ArrayList<String> processedFields = FieldIdHelper.getParsedFieldIds(accesor, fields);
        if (filter != null) {
            processedFields = FieldIdHelper.getFilteredList(processedFields, filter);
        }
        return createNewSection(processedFields);
    }

    /**
     * Hook that PanelSection overrides to keep its description.
     */
    protected ILayoutSection createNewSection(ArrayList<String> processedFields) {
        return new BackgroundSection(processedFields);
    }

    @Override
    public boolean isEmpty() {
        // A null list and an empty list both count as empty.
        if (fields == null || fields.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return fields.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fields == null) ? 0 : fields.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Objects of other types are never equal. Subclass state such as a panel
        // description and widthInPx is not compared.
        if (!(obj instanceof BackgroundSection)) {
            return false;
        }
        final BackgroundSection other = (BackgroundSection) obj;
        if (fields == null) {
            if (other.fields != null) {
                return false;
            }
        } else if (!fields.equals(other.fields)) {
            return false;
        }
        return true;
    }

    @Override
    public void accept(IVisitor visitor) {
        // Leaf node, so the visitor's return value is ignored.
        visitor.visit(this);
    }

    @Override
    public ILayoutSection cloneBeforeUse() {
        return new BackgroundSection(cloneFields());
    }

    protected ArrayList<String> cloneFields() {
        // Copies the list itself, not the strings; a null list stays null.
        return fields != null ? new ArrayList<String>(fields) : null;
    }

    private int widthInPx;

    public int getWidthInPx() {
        return widthInPx;
    }

    public void setWidthInPx(int px) {
        this.widthInPx = px;
    }
}
