/*
 * Adapts a RichTextEditor to the HTMLJs editor-widget contract. The constructor builds the editor,
 * wraps its client GWT widget in an HTMLJsGwtWidget registered as this container's child, and most
 * methods then forward straight to the editor. Rendering first copies the editor's value into its
 * model and then renders the wrapped widget. Setters for object references, attachment managers,
 * links, scroll handling and callbacks only pass their arguments on, so their effect depends
 * entirely on the editor.
 */
package com.cydevia.alm.shared.rte;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.rt.actions.ObjectLockProvider;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.input.OuterScrollStateFactory;
import com.cydevia.alm.tracker.web.internal.shared.AttachmentsManager;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.shared.JSText;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextEditorBridge extends HTMLJsContainerWidget implements IJSEditor<JSText>, HasSaveCallback, HasPrintCallback {

    private final RichTextEditor editor;
    private final HTMLJsGwtWidget jsWidget;

    /**
     * Order matters here: the editor gets this bridge as its parent before its UI proxy is built.
     * The proxy is cast to ClientWidget to reach the underlying GWT widget, so construction throws
     * ClassCastException if getUiProxy returns anything else. The caption manager is created last,
     * after the wrapper has been registered as a child.
     */
    public RichTextEditorBridge() {
        editor = new RichTextEditor();
        editor.setParentWidget(this);
        SharedWidget<?> widget = editor.getUiProxy(ClientUiContext.getInstance());
        jsWidget = new HTMLJsGwtWidget(((ClientWidget) widget).getGwtWidget());
        // The wrapper is left without a CSS class of its own.
        jsWidget.setCssClass(null);
        registerChild(jsWidget);
        editor.createCaptionManager();
    }

    @Override
    public void render(IHTMLJsBuilder htmlBuilder) {
        // The editor's value is copied into its model on every render, ahead of rendering the
        // wrapped widget.
        editor.copyValueToModel();
        jsWidget.render(htmlBuilder);
    }

    @Override
    public JSEditorModel<JSText> createModel(JSText data, String fieldLabel, IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove, boolean required) {
        return editor.createModel(data, fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
    }

    @Override
    public JSEditorModel<JSText> getModel() {
        return editor.getModel();
    }

    @Override
    @Nullable
    public String validate() {
        return editor.validate();
    }

    @Override
    public void focus() {
        editor.focus();
    }

    /**
     * No-op; calling it changes nothing.
     */
    @Override
    public void setMultiEditStyle() {
    }

    @Override
    public void setTabIndex(int tabIndex) {
        editor.setTabIndex(tabIndex);
    }

    /**
     * The passed flag is ignored, and isEditOnDemand below reports true regardless of it.
     */
    @Override
    public void setEditOnDemand(boolean editOnDemand) {
    }

    @Override
    public boolean isEditOnDemand() {
        return true;
    }

    public void setCurrentReference(@NotNull ModelObjectReference value) {
        editor.setCurrentObjectReference(value);
    }

    public void setAttachmentManagers(@NotNull Map<ModelObjectReference, AttachmentsManager> map) {
        editor.setAttachmentManagers(map);
    }

    public void setPrimaryAttachmentManager(@NotNull AttachmentsManager attachmentManager) {
        editor.setPrimaryAttachmentsManager(attachmentManager);
    }

    public void setLivedocType(@Nullable String livedocType) {
        editor.setLivedocType(livedocType);
    }

    public void setLinksManager(@NotNull JSRichTextEditor.LinksManager item) {
        editor.setLinksManager(item);
    }

    /**
     * Locks are released only when the editor has a lock provider; with none, the call does
     * nothing.
     */
    public void releaseLocks() {
        ObjectLockProvider lockProvider = editor.getLockProvider();
        if (lockProvider != null) {
            lockProvider.releaseLocks();
        }
    }

    public void setParentScrollPaneId(@Nullable String id) {
        editor.setParentScrollPaneId(id);
    }

    public void handleOutsideScroll() {
        editor.handleOutsideScroll();
    }

    public void setOuterScrollStateFactory(@Nullable OuterScrollStateFactory outerScrollStateFactory) {
        editor.setOuterScrollStateFactory(outerScrollStateFactory);
    }

    /**
     * No-op; mapping support cannot be switched on through this bridge.
     */
    @Override
    public void enableMappingSupport() {
    }

    /**
     * Null is accepted, and the callback is stored on the editor rather than on the bridge.
     */
    @Override
    public void setSaveCallback(@Nullable Runnable saveCallback) {
        editor.setSaveCallback(saveCallback);
    }

    @Override
    public void setPrintCallback(@Nullable Runnable printCallback) {
        editor.setPrintCallback(printCallback);
    }

    /**
     * Forwards to the editor, which owns the save-called state.
     */
    @Override
    public void resetSaveCalled() {
        editor.resetSaveCalled();
    }

    public void setDocumentAttachmentManager(@NotNull AttachmentsManager documentAttachmentManager) {
        editor.setDocumentAttachmentManager(documentAttachmentManager);
    }
}
