/*
 * Converts a module into a JSModule for the UI and writes UI edits back to it. On update, HTML
 * rich-text values are taken out of the incoming object and saved through a parse, clean-up and
 * render pass. A workflow action carried in status is also taken out, and it is performed only
 * after the base update has written the remaining fields. On output, workflowSignatures is left
 * out and the result is finished by ModulesDataProvider. Modify rights for status and the module's
 * custom fields come from the module's own permission check.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.server.rt.ServerRichTextUtils;
import com.cydevia.alm.server.rt.parts.ServerFieldRichTextRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;
import com.cydevia.core.util.types.Text;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.shared.JSText;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ModuleTransformer extends WorkflowObjectTransformer {

    public ModuleTransformer(IModule module) {
        super(module);
    }

    @Override
    protected IJSUIObject createJSInstance() {
        // The title with space is set when the instance is created, before any field is filled.
        JSModule jsModule = new JSModule();
        jsModule.setTitleWithSpace(((IModule) object).getTitleWithSpace());
        return jsModule;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List getAvailableTableColumns() {
        return null;
    }

    protected IModule getModule() {
        return (IModule) object;
    }

    @Override
    public void updateFromJS(IJSUIObject jsObject) {
        // The ids are copied first because the loop removes values from jsObject while it
        // iterates.
        List<String> fieldIds = new ArrayList<>(jsObject.getFieldIds());
        for (String key : fieldIds) {
            Object value = jsObject.getValue(key);
            if (value instanceof JSText) {
                JSText richCustomField = (JSText) value;
                // Only HTML text is handled here; it is removed so the base update does not write
                // it a second time, while non-HTML JSText values stay for super.updateFromJS.
                if (richCustomField.isHtml()) {
                    updateRichTextField(key, jsObject.removeValue(key), getModule());
                }
            }
        }
        Integer wfActionId = null;
        Object status = jsObject.getValue("status");
        // A JSWorkflowAction in status is a transition request rather than a field value, so it is
        // removed before the base update and only its action id is kept.
        if (status instanceof JSWorkflowAction) {
            jsObject.removeValue("status");
            wfActionId = ((JSWorkflowAction) status).actionId;
        }
        super.updateFromJS(jsObject);

        // The action runs last, after every other field from jsObject has been applied to the
        // module.
        if (wfActionId != null) {
            getModule().performAction(wfActionId);
        }

    }

    /**
     * Any value that is not a JSText is ignored without writing anything.
     */
    public static void updateRichTextField(String key, Object value, IModule module) {
        if (value instanceof JSText) {
            module.setValue(key, Text.html(transfromRichTextForSave((JSText) value)));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public IJSUIObject transformToJS(List fieldIds, boolean onlyFieldsForRendering, List notFieldIds, List noValueFieldIds, boolean readOnly, boolean addLabels,
            String uiRole) {
        // A null list is replaced with a new one; a non-null list from the caller is changed in
        // place and keeps the added entry afterwards.
        if (notFieldIds == null) {
            notFieldIds = new ArrayList();
        }
        // The contains check avoids adding workflowSignatures twice when the same list is reused
        // across calls.
        if (!notFieldIds.contains("workflowSignatures")) {
            notFieldIds.add("workflowSignatures");
        }
        JSModule result = (JSModule) super.transformToJS(fieldIds, onlyFieldsForRendering, notFieldIds, noValueFieldIds, readOnly, addLabels, uiRole);
        return ModulesDataProvider.transformModule(getModule(), result);
    }

    @NotNull
    private static String transfromRichTextForSave(@NotNull JSText value) {
        String html = value.getText();
        // Null or whitespace-only input is saved as an empty string without parsing; for example "
        // " gives "".
        if (html == null || StringUtils.isEmptyTrimmed(html)) {
            return "";
        }
        // The HTML is parsed into a fragment, cleaned up and rendered again with the SAVE target,
        // so the stored text is the renderer's output rather than the raw input.
        RichTextFragment fragment = ServerRichTextUtils.parseHtmlToRichTextFragment(html);
        fragment.cleanUp();
        RichTextRenderingContext renderingContext = createRenderingContextForSave();
        HtmlBuilder builder = renderingContext.getRenderTarget().selectBuilderTarget(ServerUiContext.getInstance().createHtmlBuilderFor());
        HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
        fragment.render(fragmentBuilder, renderingContext);
        fragmentBuilder.finished();
        return builder.toString();
    }

    @NotNull
    private static RichTextRenderingContext createRenderingContextForSave() {
        // One read-only transaction is shared by the field renderer and the context, so field
        // content inside the rich text is rendered within that same transaction.
        ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
        FieldRichTextRenderer renderer = new ServerFieldRichTextRenderer(transaction);
        RichTextRenderingContext context = new RichTextRenderingContext(ServerUiContext.getInstance(), RichTextRenderTarget.SAVE);
        context.dle().setFieldRenderer(renderer);
        context.setTransaction(transaction);
        return context;
    }

    @Override
    public boolean canModifyField(String fieldId) {
        // For status and the module's custom fields, the module's modify permission decides; all
        // other fields use the base per-field check.
        if (fieldId.equals("status") || ((IModule) object).getCustomFieldsList().contains(fieldId)) {
            return ((IModule) object).can().modifyFields();
        } else {
            return super.canModifyField(fieldId);
        }
    }
}
