/*
 * Lets the user edit a document's module rendering layouts in a dialog and push the result back to
 * the MHPELayouts part editor. The constructor fills a ModuleLayoutDialogEditor with myClone()
 * results of the part editor's layouts, sets a help pane rendered from wiki markup below it, and
 * wraps both in a scroll pane inside an RPC-aware root container. Only the OK callback writes
 * anything back: it filters the edited rows and passes them to setLayouts. If the part editor then
 * reports a modification, the document is saved, with a save-fields dialog first when other
 * unsaved changes were already pending.
 */
package com.cydevia.portal.js.editors.richtext;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.sidebar.wi.DleSaveDocumentFieldsDialog;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.portal.js.editors.richtext.modulehome.MHPELayouts;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.wiki.WikiPage;
import com.cydevia.portal.shared.wiki.WikiParser;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ModuleLayoutDialogPage extends AbstractDialogPage {

    private MHPELayouts layoutsPartEditor;
    private int highestUsedLayout;

    private JSListEditor<JSModuleRenderingLayout> editor;
    private IJSCallback callback;

    private HTMLRPCAwareContainer root;
    private HTMLScrollPane holder;
    private DleModel model;
    private UiContext context;

    public ModuleLayoutDialogPage(UiContext context, DleModel model, MHPELayouts partEditor, int highestUsedLayout, List<JSEnumOption> typeOptions,
            IJSCallback callback) {
        this.layoutsPartEditor = partEditor;
        this.highestUsedLayout = highestUsedLayout;
        this.callback = callback;
        this.model = model;
        this.context = context;

        holder = new HTMLScrollPane();
        // createEditor reads context, model and highestUsedLayout from fields, so those must be
        // assigned before this call, as they are above.
        createEditor(partEditor, typeOptions);

        List<JSModuleRenderingLayout> layouts = new ArrayList<JSModuleRenderingLayout>();
        // The editor is given a list built from myClone() results rather than the part editor's
        // own list; the part editor only sees edits through setLayouts in the OK callback.
        for (JSModuleRenderingLayout layout : partEditor.getLayouts()) {
            layouts.add(layout.myClone());
        }

        // The one document-management permission flag is passed for two separate createModel
        // arguments.
        boolean canManageDoc = model.getPermissions().canManageDocument();
        editor.createModel((List) layouts, Localization.getString("dialog.configureWorkItemPresentation.layout"), //$NON-NLS-1$
                null, false, canManageDoc, canManageDoc, false);
        editor.setEditOnDemand(false);

        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new GridLayout(1, "0", null, null, false)); //$NON-NLS-1$
        composite.addChild(editor, null);

        HTMLContainer helpPane = new HTMLContainer();
        helpPane.setStyles("padding-top: 10px; padding-left: 10px; padding-right: 10px; padding-bottom: 10px;"); //$NON-NLS-1$
        // The part editor's layout help text is parsed as wiki markup and rendered through an
        // HTMLBuilder into the HTML the help pane shows.
        WikiParser parser = new WikiParser(partEditor.getLayoutHelpHTML());
        WikiPage page = parser.parse();
        HTMLBuilder builder = new HTMLBuilder();
        page.render(builder);
        helpPane.setHTMLContent(builder.toString());
        composite.addChild(helpPane, null);

        holder.setContent(composite);

        root = new HTMLRPCAwareContainer();
        root.setContent(holder);
    }

    private void createEditor(MHPELayouts partEditor, List<JSEnumOption> typeOptions) {
        editor = new ModuleLayoutDialogEditor(context, model, partEditor, typeOptions, highestUsedLayout, this);
    }

    @Override
    protected IHTMLJsWidget getContent() {
        return root;
    }

    @Override
    protected IJSCallback getOkCallBack() {
        return new IJSCallback() {
            @Override
            public void callBack() {
                // Read before setLayouts, so the flag reflects only changes made outside this
                // dialog; reading it afterwards could count this dialog's own layout edits.
                boolean wasModified = model.getNavigationHelper().getComponentWithChanges().areThereChangesForSave();
                layoutsPartEditor.setLayouts(getLayoutsFromEditor());
                if (layoutsPartEditor.isModified()) {
                    // With other pending changes, DleSaveDocumentFieldsDialog is shown: its first
                    // Runnable fires the caller's callback and saves, and its second runs the
                    // cancel callback.
                    if (wasModified) {
                        new DleSaveDocumentFieldsDialog(context, new Runnable() {
                            public void run() {
                                fireCallback();
                                model.save();
                            }
                        }, new Runnable() {
                            public void run() {
                                getCancelCallBack().callBack();
                            }
                        }).show(null);
                    } else {
                        fireCallback();
                        model.save();
                    }
                } else {
                    fireCallback();
                }
            }

            private void fireCallback() {
                // The caller may pass a null callback, so it is checked before use.
                if (callback != null) {
                    callback.callBack();
                }
            }
        };
    }

    @NotNull
    private ArrayList<JSModuleRenderingLayout> getLayoutsFromEditor() {
        ArrayList<JSModuleRenderingLayout> layouts = new ArrayList<>();
        for (IJSListItem item : (List<IJSListItem>) (List) editor.getModel().getData()) {
            JSModuleRenderingLayout layout = (JSModuleRenderingLayout) item;
            // Rows with a blank label, a removed flag or a null type are dropped. For example, a
            // row labelled "  " is skipped because trim() leaves an empty string. Kept rows have
            // their added and adding-row flags cleared before they are returned.
            if (layout.label != null && !"".equals(layout.label.trim()) && !layout.isRemoved() && layout.type != null) { //$NON-NLS-1$
                layout.setAdded(false);
                layout.setAddingRow(false);
                layouts.add(layout);
            }
        }
        return layouts;
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        // Returning null means no separate save action is supplied for this page.
        return null;
    }

    @Override
    protected String getTitle() {
        return Localization.getString("richtext.toolbar.configureWorkItemPresentation"); //$NON-NLS-1$
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/module_properties.png"; //$NON-NLS-1$
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

}
