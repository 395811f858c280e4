/*
 * Turns a user persistence object into a `JSUser` for the client UI by overriding hooks of
 * `AbstractTransformer`. In read-only mode the default field list drops watches and votes. The
 * description field gets a text-area editor, and votes and watches get a list editor to which
 * elements cannot be added. `transformToJS` post-processes the inherited result: in editable mode
 * it attaches a cannot-remove message, then copies avatar data and the notification flag. ID
 * fields receive validity, duplicate and character constraints.
 */
package com.cydevia.portal.server.transformer;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.forms.condition.ConditionNotContainsForeignChars;
import com.cydevia.portal.shared.forms.condition.ConditionNotDuplicateIdCaseInsensitive;
import com.cydevia.portal.shared.forms.condition.ConditionValidId;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserTransformer extends AbstractTransformer implements IJSObjectTransformer {

    /**
     * Looked up once when the class loads and shared by all instances; it is used to find the
     * current user.
     */
    private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);

    public UserTransformer(IUser user) {
        super(user);
    }

    protected IUser getUser() {
        return (IUser) object;
    }

    @Override
    protected IJSUIObject createJSInstance() {
        return new JSUser();
    }

    @Override
    public List getAvailableTableColumns() {
        return null;
    }

    @Override
    protected List getActualFieldIds(List fieldIds, boolean onlyFieldsForRendering, boolean readOnly) {
        // Applies only when the caller gives no explicit field list and the view is read-only; an
        // explicit list, or editable mode, gets the inherited result unchanged.
        if (fieldIds == null && readOnly) {
            List result = super.getActualFieldIds(fieldIds, onlyFieldsForRendering, readOnly);
            result.remove("watches");
            result.remove("votes");
            return result;
        }
        return super.getActualFieldIds(fieldIds, onlyFieldsForRendering, readOnly);
    }

    @Override
    protected void transformPrimitiveToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, IPrimitiveType type, Object value) {
        super.transformPrimitiveToJS(jsObject, fieldId, addEditorInfo, type, value);
        // Runs after the inherited transform, so this editor choice is the last one set for
        // description.
        if (addEditorInfo && "description".equals(fieldId)) {
            jsObject.setEditorEnum(fieldId, JSEditorEnum.JSTextAreaEditor);
        }
    }

    @Override
    public IJSUIObject transformToJS(List fieldIds, boolean onlyFieldsForRendering, List notFieldIds, List noValueFieldIds, boolean readOnly, boolean addLabels, String uiRole) {
        IJSUIObject result = super.transformToJS(fieldIds, onlyFieldsForRendering, notFieldIds, noValueFieldIds, readOnly, addLabels, uiRole);
        // Deletion messages are needed only in editable mode and for users already persisted.
        if (!readOnly && result != null && object != null && object.isPersisted()) {
            ITrackerUser user = (ITrackerUser) object.adapt(ITrackerUser.class);
            IPObjectList wis = user.getAssignedToItems();
            // Users are compared by id: removing yourself gets a fixed message. Any other user
            // gets the assigned-items message built from `wis` by `createCannotDeleteMessage`.
            if (user.getId().equals(projectService.getCurrentUser().getId())) {
                result.setCannotRemoveMsg(Localization.getString("administration.deleteSelfAttempt"));
            } else {
                createCannotDeleteMessage(result, wis, "User", Localization.getString("administration.message.someWIAreAssignedToThisUser"));
            }
        }
        // The cast relies on `createJSInstance` producing a `JSUser`.
        JSUser jsUser = (JSUser) result;
        if (getUser() != null) {
            jsUser.setAvatarURL(getUser().getAvatarURL());
            jsUser.setHasAvatarFile(getUser().hasAvatarFile());
            // The avatar fields are copied for any user, but the disabled-notifications value is
            // added only when the user is resolvable.
            if (!getUser().isUnresolvable()) {
                jsUser.setValue("disabledNotifications", getUser().hasDisabledNotifications());
            }
        }
        return result;
    }

    @Override
    protected void transformListToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, IListType type, Collection collection) {
        super.transformListToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, type, collection);
        // Votes and watches get a list editor, while `canAddElemToField` below blocks adding to
        // them.
        if (addEditorInfo && ("votes".equals(fieldId) || "watches".equals(fieldId))) {
            jsObject.setEditorEnum(fieldId, JSEditorEnum.JSWIListEditor);
        }
    }

    @Override
    protected boolean canAddElemToField(String fieldId) {
        if ("votes".equals(fieldId) || "watches".equals(fieldId)) {
            return false;
        }
        return super.canAddElemToField(fieldId);
    }

    @Override
    protected void addIdConstraints(IJSUIObject jsObject, ArrayList<String> ids) {
        // Constraints are added in order: allowed id characters, then a case-insensitive duplicate
        // check only when existing ids are supplied, then the foreign-character check on the "id"
        // field.
        jsObject.addConstraint(new ConditionValidId("!\"#$%&'()*+,/: ;<=>?[\\]^`{|}~\t\n\r"));
        if (ids.size() > 0) {
            jsObject.addConstraint(new ConditionNotDuplicateIdCaseInsensitive(object.getPrototype().getName(), ids));
        }
        jsObject.addConstraint(new ConditionNotContainsForeignChars("id"));
    }
}
