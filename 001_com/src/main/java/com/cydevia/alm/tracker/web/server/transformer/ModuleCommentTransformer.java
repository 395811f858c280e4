/*
 * Converts a module comment into a JSComment UI object on top of the base transformer's field
 * handling. When no field list is requested, the default set leaves out module and parentComment.
 * A parent comment, when present, is nested as its own read-only transformed object built with
 * that reduced field set. After the base transformation, the imported author is added if the
 * comment carries one.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IJSUIObject;

import java.util.List;

public class ModuleCommentTransformer extends AbstractTransformer implements IJSObjectTransformer {

    public ModuleCommentTransformer(IModuleComment comment) {
        super(comment);
    }

    @Override
    protected IJSUIObject createJSInstance() {
        return new JSComment();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List getAvailableTableColumns() {
        // Comments offer no table column list to callers.
        return null;
    }

    @Override
    protected List getActualFieldIds(List fieldIds, boolean onlyFieldsForRendering, boolean readOnly) {
        // Only the default field set requested with null is trimmed; an explicit list is passed
        // through unchanged, so a caller that names module or parentComment still gets those
        // fields.
        if (fieldIds == null) {
            List result = super.getActualFieldIds(fieldIds, onlyFieldsForRendering, readOnly);
            result.remove("module");
            result.remove("parentComment");
            return result;
        } else {
            return super.getActualFieldIds(fieldIds, onlyFieldsForRendering, readOnly);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public IJSUIObject transformToJS(List fieldIds, boolean onlyFieldsForRendering, List notFieldIds, List noValueFieldIds, boolean readOnly, boolean addLabels,
            String uiRole) {
        IJSUIObject jsInstance = super.transformToJS(fieldIds, onlyFieldsForRendering, notFieldIds, noValueFieldIds, readOnly, addLabels, uiRole);
        IModuleComment moduleComment = (IModuleComment) getPObject();
        IModuleComment.IImportedCommentStruct importedComment = moduleComment.getImportedComment();
        // The value is set only when both the imported struct and its author are non-null, so
        // comments without import data carry no importedAuthor entry.
        if (importedComment != null && importedComment.getAuthor() != null) {
            jsInstance.setValue("importedAuthor", importedComment.getAuthor());
        }
        return jsInstance;
    }

    @Override
    protected void transformFieldToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, boolean addLabels, boolean addValue,
            String uiRole) {
        // A comment with no parent falls through to the base handling like any other field.
        if ("parentComment".equals(fieldId) && object.getValue("parentComment") != null) {
            @SuppressWarnings("unchecked")
            List<String> ids = getActualFieldIds(null, false, true);
            jsObject.setValue("parentComment", transformToJS((IPObject) object.getValue("parentComment"), ids, false, true, false));
        } else {
            super.transformFieldToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, addLabels, addValue, uiRole);
        }
    }
}
