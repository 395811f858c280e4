/*
 * Converts a category into a JSCategory for the administration UI. Outside editor rendering, it
 * gathers the category's work items that belong to the category's own project. Those are handed to
 * the inherited cannot-delete message logic, so a category in use there is flagged. Its ID
 * constraint query limits ID checks to the category's project, and a changed description field
 * gets a text area editor.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSCategory;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.transformer.AdminObjectTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.model.IPrimitiveType;

import java.util.LinkedList;
import java.util.List;

/**
 * Category transformer.
 */
public class CategoryTransformer extends AdminObjectTransformer implements
        IJSObjectTransformer {

    public CategoryTransformer(ICategory object) {
        super(object);
    }

    @Override
    protected IJSUIObject createJSInstance() {
        return new JSCategory();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List getAvailableTableColumns() {
        return null;
    }

    @Override
    protected void transformPrimitiveToJS(IJSUIObject jsObject, String fieldId,
            boolean onlyIfChanged, IPrimitiveType type, Object value) {
        super.transformPrimitiveToJS(jsObject, fieldId, onlyIfChanged, type,
                value);
        // The editor hint is added only on the onlyIfChanged pass, after the base class has set
        // the value.
        if (onlyIfChanged) {
            if ("description".equals(fieldId)) { //$NON-NLS-1$
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSTextAreaEditor);
            }
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public IJSUIObject transformToJS(List fieldIds, boolean isEditor,
            List changedFieldIds, List changedTextEditFieldIds,
            boolean renderForEditor, boolean specialFieldIds, String uiRole) {
        IJSUIObject jsResult = super.transformToJS(fieldIds, isEditor,
                changedFieldIds, changedTextEditFieldIds, renderForEditor,
                specialFieldIds, uiRole);
        // Skipped when rendering for an editor, when the base produced nothing, or when no
        // category is wrapped; in those cases the base result is returned as is.
        if (!renderForEditor && jsResult != null && object != null) {
            ICategory cat = (ICategory) object;
            IPObjectList wis = cat.getWorkItemsFromCategory();
            // keep only work items of the category's own project
            IPObjectList wisOfEquivalentProject = new PObjectList(dataService,
                    new LinkedList<>());
            // Work items from other projects are dropped, so only use within the category's own
            // project blocks deletion.
            for (int i = 0, n = wis.size(); i < n; i++) {
                IWorkItem wi = ((IWorkItem) wis.get(i));
                if (wi.getProject().equals(cat.getProject())) {
                    wisOfEquivalentProject.add(wi);
                }
            }
            createCannotDeleteMessage(
                    jsResult,
                    wisOfEquivalentProject,
                    "Category", Localization.getString("administration.message.becauseItIsUsedInSomeWorkItems")); //$NON-NLS-1$ //$NON-NLS-2$
            return jsResult;
        } else {
            return jsResult;
        }
    }

    @Override
    protected String getIDConstraintQuery() {
        ICategory cat = (ICategory) object;
        // Example: a project whose local name is ABC gives project.id:ABC.
        return "project.id:" + cat.getProject().getLocalId().getObjectName(); //$NON-NLS-1$
    }

}
