/*
 * Carries an object selector parameter to the server and resolves the object it points at inside a
 * read-only transaction. It then holds either rendered HTML or a localized validation message,
 * read through getHtml and getValidationMessage. initialize checks in order that the object
 * exists, is resolvable, fits the parameter's template setting and passes its allowed objects
 * query; the first failing check sets the message and stops. A parameter bound to the current
 * object is rendered with CurrentRenderer, and any other parameter with the object's own renderer
 * plus, for some types, a path suffix.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.object;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.space.HasNameAndSpaceReference;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectRenderingRequest implements CanBeInitializedOnServer {
    private ObjectSelectorParameterImpl parameter;
    /**
     * Each initialize sets at most one of html and validationMessage; both stay null when no
     * object is found or a current object's prototype differs.
     */
    @Nullable
    private String html;
    @Nullable
    private String validationMessage;

    @SuppressWarnings("unused")
    private ObjectRenderingRequest() {
    }

    public ObjectRenderingRequest(@NotNull ObjectSelectorParameterImpl parameter) {
        this.parameter = parameter;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        ModelObject object = getObject(transaction);
        if (object == null) {
            return;
        }

        SharedLocalization localization = transaction.context().localization();
        if (object.isUnresolvable()) {
            validationMessage = localization.getString("richpages.parameter.objectSelector.validation.objectIsUnresolved");
            return;
        }
        boolean objectIsTemplate = ObjectSelectorHelper.isTemplate(object);
        if (objectIsTemplate) {
            // A template object fails when selectTemplates equals isCurrent. So true with a
            // current parameter, or false with a fixed one, gives the template message; true with
            // a fixed one, or false with a current one, passes.
            if (parameter.selectTemplates == parameter.isCurrent()) {
                isTemplateMessage(localization);
                return;
            }
        } else {
            // Non-template objects are rejected whenever templates are required, whether or not
            // the parameter is current.
            if (parameter.selectTemplates) {
                isNotTemplateMessage(localization);
                return;
            }
        }

        if (!ObjectSelectorHelper.matchesQuery(transaction, object.getReference(), parameter.allowedObjectsQuery, objectIsTemplate)) {
            validationMessage = localization.getString("richpages.parameter.objectSelector.validation.objectIsNotAllowed");
            return;
        }

        if (parameter.isCurrent()) {
            // A current object of a different prototype is neither rendered nor reported, leaving
            // both results null.
            if (parameter.prototype != object.getReference().prototype()) {
                return;
            }
            renderCurrent(object);
        } else {
            render(object);
        }
    }

    public void isNotTemplateMessage(SharedLocalization localization) {
        validationMessage = localization.getString("richpages.parameter.objectSelector.validation.objectIsNotTemplate");
    }

    public void isTemplateMessage(SharedLocalization localization) {
        validationMessage = localization.getString("richpages.parameter.objectSelector.validation.objectIsTemplate");
    }

    private void render(@NotNull ModelObject object) {
        if (object instanceof Plan) {
            html = ((Plan) object).render().withDueDate(false).htmlFor().gwt();
        } else {
            html = object.render().htmlFor().gwt();
        }
        // Work items, plans, test runs and objects whose reference has a name and space get a path
        // suffix worked out against the main object reference.
        if (object instanceof WorkItem
                || object instanceof Plan
                || object instanceof TestRun
                || object.getReference() instanceof HasNameAndSpaceReference) {
            html += new PathSuffixRenderer(parameter.mainObjectReference, object)
                    .render(object.transaction().context().createHtmlFragmentBuilderFor().gwt())
                    .toString();
        }
    }

    private void renderCurrent(@NotNull ModelObject object) {
        ReadOnlyTransaction transaction = object.transaction();
        HtmlFragmentBuilder builder = transaction.context().createHtmlFragmentBuilderFor().gwt();
        CurrentRenderer renderer = new CurrentRenderer(object);
        this.html = renderer.render(builder).toString();
    }

    @Nullable
    private ModelObject getObject(@NotNull InternalReadOnlyTransaction transaction) {
        // A current parameter resolves the main object reference; otherwise the parameter builds
        // its own reference. A null reference from either gives a null object.
        if (parameter.isCurrent()) {
            ModelObjectReference mainObjectReference = parameter.mainObjectReference;
            return mainObjectReference == null ? null : mainObjectReference.get(transaction);
        }
        ModelObjectReference reference = parameter.createReference();
        return reference != null ? reference.get(transaction) : null;
    }

    @Nullable
    public String getHtml() {
        return html;
    }

    @Nullable
    public String getValidationMessage() {
        return validationMessage;
    }

}
