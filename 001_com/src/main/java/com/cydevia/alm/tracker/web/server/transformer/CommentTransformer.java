/*
 * Converts a comment into a JSComment with four additions: whether the current user may resolve
 * it, whether it is resolved, whether it carries the secure tag, and its parent comment as a
 * nested object. The container reference field name given at construction is removed from the
 * default field list. A synthetic resolvedComment field is added in its place, and
 * transformFieldToJS fills it from the comment itself.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.ICommentTagOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.IEnumSet;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IJSUIObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CommentTransformer extends AbstractTransformer implements IJSObjectTransformer {

    /**
     * Name of the field that points back to the owning object; it is used only to drop that field
     * from the default list.
     */
    @NotNull
    private String containerReference;

    public CommentTransformer(@NotNull ICommentBase object, @NotNull String containerReference) {
        super(object);
        this.containerReference = containerReference;
    }

    @NotNull
    private ICommentBase getCommentBase() {
        return (ICommentBase) getPObject();
    }

    @Override
    protected IJSUIObject createJSInstance() {
        JSComment instance = new JSComment();
        // The resolve permission is read when the instance is created, before any field is
        // transformed.
        instance.setCanResolveComment(getCommentBase().can().resolve());
        return instance;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List getAvailableTableColumns() {
        return null;
    }

    /**
     * Removes the container reference field and adds the resolved comment field to the returned fields.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List getActualFieldIds(List fieldsToCalculate, boolean ignoreHiddenAndDisabledFields, boolean isEditor) {
        // An explicit field list passes through unchanged, so resolvedComment appears only in the
        // default set.
        if (fieldsToCalculate == null) {
            List result = super.getActualFieldIds(fieldsToCalculate, ignoreHiddenAndDisabledFields, isEditor);
            result.remove(containerReference);
            result.add("resolvedComment");
            return result;
        } else {
            return super.getActualFieldIds(fieldsToCalculate, ignoreHiddenAndDisabledFields, isEditor);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void transformFieldToJS(IJSUIObject jsObject, String fieldId,
            boolean isEditor, boolean onlyIfChanged,
            boolean renderForEditor, boolean specialFieldIds, String uiRole) {
        if ("parentComment".equals(fieldId) && object.getValue("parentComment") != null) {
            // The nested parent uses the default fields minus childComments, so it does not carry
            // its own list of replies.
            List ids = getActualFieldIds(null, false, true);
            ids.remove("childComments");
            jsObject.setValue("parentComment", transformToJS((IPObject)object.getValue("parentComment"), ids, false, true, false));
        } else if("resolvedComment".equals(fieldId)) {
            ICommentBase comment = (ICommentBase) this.object;
            jsObject.setValue("resolvedComment", comment.isResolvedComment());
        } else {
            super.transformFieldToJS(jsObject, fieldId, isEditor, onlyIfChanged, renderForEditor, specialFieldIds, uiRole);
        }
    }

    @SuppressWarnings({ "rawtypes" })
    @Override
    public IJSUIObject transformToJS(List fieldsToCalculate,
            boolean ignoreHiddenAndDisabledFields,
            List fieldsOfTextEditor,
            List htmlEditorFields,
            boolean isEditor,
            boolean setupLocalizationInfo, String uiRole) {

        JSComment transformToJS = (JSComment) super.transformToJS(fieldsToCalculate, ignoreHiddenAndDisabledFields, fieldsOfTextEditor, htmlEditorFields, isEditor, setupLocalizationInfo, uiRole);

        // The secure flag is set only for a present, resolvable comment, and a null tag set counts
        // as not secure. Otherwise the flag keeps the value it had when the instance was created.
        if (getPObject() != null && !getPObject().isUnresolvable()) {
            final IEnumSet<ICommentTagOpt> tags = getCommentBase().getTags();
            transformToJS.secure = tags != null ? tags.containsOption("secure") : false;
        }

        return transformToJS;
    }
}
