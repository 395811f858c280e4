/*
 * Tells the exporter that any field can be exported, and decides which fields may only be exported
 * as read-only. The decision checks the WorkItem prototype's read-only keys and two fixed field
 * ids first, then the field's type.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.exporter;

import com.cydevia.alm.tracker.exporter.IExporterDescriptor;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IType;

public class FieldExportCapability implements IExporterDescriptor.IFieldExportCapability {
    /**
     * Set by setDataService, which must run before canExportOnlyReadOnly.
     */
    private IPrototype workItemProto;

    public void setDataService(IDataService dataService) {
        this.workItemProto = dataService.getPrototype("WorkItem");
    }

    @Override
    public boolean canExport(String fieldId, IType fieldType) {
        return true;
    }

    @Override
    public boolean canExportReadOnly() {
        return true;
    }

    /**
     * Checks run in order and the first match wins. Enumerations and non-text primitives are
     * editable, HTML text is read-only, and references are read-only unless they point to
     * TimePoint. Any other type is read-only. For example, a Text field with subtype text/plain
     * returns false, and one with text/html returns true.
     */
    @Override
    public boolean canExportOnlyReadOnly(String fieldId, IType fieldType) {
        if (workItemProto.isKeyReadOnly(fieldId)) {
            return true;
        }
        // previousStatus column is readonly
        if ("previousStatus".equals(fieldId)) {
            return true;
        }
        // type column is readonly
        if ("type".equals(fieldId)) {
            return true;
        }
        if (fieldType instanceof IEnumType) {
            return false;
        }
        if (fieldType instanceof IPrimitiveType) {
            IPrimitiveType primitiveType = (IPrimitiveType) fieldType;
            if (Text.class.getName().equals(((IPrimitiveType) fieldType).getTypeName())) {
                return "text/html".equals(primitiveType.getSubtype());
            }
            return false;
        }
        if (fieldType instanceof IReferenceType) {
            IReferenceType referenceType = (IReferenceType) fieldType;
            return !"TimePoint".equals(referenceType.getPrototype());
        }
        return true;
    }
}
