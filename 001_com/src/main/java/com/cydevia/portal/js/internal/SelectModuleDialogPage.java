/*
 * Shows a dialog page where the user picks a target module from a combo box and reports the
 * choice, or a cancellation, to a SelectModuleDialog.ICallback. The constructor builds a
 * label-and-combo grid inside a container and starts an asynchronous module listing. When the
 * reply arrives, modulesLoaded drops the module whose dsPath equals the given one and fills the
 * combo. If nothing remains, it instead replaces the whole content with a message and disables OK.
 * The OK callback reads the selected item's dsPath and passes it to finished, while closing the
 * window and pressing Cancel both call canceled.
 */
package com.cydevia.portal.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.tracker.web.internal.shared.JSModule;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SelectModuleDialogPage extends AbstractDialogPage {
    
    public interface CSS extends CssResource {
        String LabelStyleClass();
    }
    
    protected interface CssBundle extends ClientBundle {
        @Source("SelectModuleDialogPage.css")
        CSS css();
    }
    
    /**
     * Created lazily on the first css2 call; the stylesheet is injected that one time and the same
     * bundle is reused on every later call.
     */
    private static CssBundle CSSB;
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
 
    private final ModulesDataServiceAsync service = (ModulesDataServiceAsync) CydeviaRPCRB
            .setTo(GWT.<ModulesDataService> create(ModulesDataService.class));
    
    private String moduleDSPath;
    private SelectModuleDialog.ICallback callback;
    
    /**
     * Outer holder of the form; modulesLoaded replaces its content with a plain message when no
     * module can be offered.
     */
    private HTMLSimpleContainer mainContainer;
    private HTMLComposite subContainer;
    private JComboBox<JSModule> moduleCombo;

    public SelectModuleDialogPage(String projectId, Set<String> WITypes, String moduleDSPath, SelectModuleDialog.ICallback callback) {
        super();
        this.moduleDSPath = moduleDSPath;
        
        this.callback = callback;
        
        GridLayout gl;
        
        this.subContainer = new HTMLComposite();
        
        // Two columns: the label cell takes its style class from css2 and the combo sits in the
        // second cell.
        gl = new GridLayout(2, "5", null, null);
        subContainer.setLayout(gl);

        //Module:label
        GridLayout.Data gridLabelLayoutData = new GridLayout.Data(css2().LabelStyleClass()); 
        
        //Select module to move to...:combobox
        this.moduleCombo = new JComboBox<JSModule>("", null, 200, false, false);
        
        subContainer.addChild(new HTMLTextWidget(Localization.getString("definition.module") + Localization.getString("definition.colon")), gridLabelLayoutData);
        subContainer.addChild(moduleCombo, null);
        
        mainContainer = new HTMLSimpleContainer();
        mainContainer.setContent(subContainer);

        
        // Closing the dialog window is reported to the callback as a cancellation, the same as the
        // Cancel button.
        setCloseCallBack(new IJSCallback() {
            
            @Override
            public void callBack() {
                SelectModuleDialogPage.this.callback.canceled();
            }
        });
        
        // The reply arrives asynchronously, so the combo stays empty until modulesLoaded runs with
        // the returned list.
        service.listModules(new ProjectScope(projectId), null, (HashSet<String>)WITypes, true, new RPCCallback<ArrayList<JSModule>>() {
            
            @Override
            public void callback(ArrayList<JSModule> modules) {
                modulesLoaded(modules);
            }
        });
    }

    /**
     * Mutates the list it is given. Example: modules A and B with moduleDSPath equal to A's dsPath
     * leave only B in the combo; with only A, the list becomes empty and the "no other modules"
     * message is shown instead.
     */
    protected void modulesLoaded(List<JSModule> modules) {
        
        boolean removedCurrentModule = false;
        
        if (this.moduleDSPath != null) {
            // Only the first module with a matching dsPath is removed; a null moduleDSPath skips
            // the filter entirely.
            for (Iterator<JSModule> i = modules.iterator(); i.hasNext();) {
                JSModule module = i.next();
                if (this.moduleDSPath.equals(module.dsPath)) {
                    i.remove();
                    removedCurrentModule = true;
                    break;
                }
            }
        }
        
        if (modules.size() == 0) {
            
            // The message tells apart "only the current module matched" from "no module of these
            // types exists at all".
            String messageKey = removedCurrentModule? "dialog.moveWorkItems.message.noOtherModulesWithSameType" : "dialog.moveWorkItems.message.noModulesWithSameType";
            
            String message = Localization.getString(messageKey);
            
            mainContainer.setHTMLContent(HTMLBuilder.escapeWithFormatting2(message));
            // With no module to pick, OK is disabled, so finished cannot be reached from this
            // page.
            okButton.setDisabled(true);
            return;
        }
        
        final List<ComboBoxItem<JSModule>> items = new ArrayList<ComboBoxItem<JSModule>>();
        
        if (modules.size() > 0) {
            for (JSModule opt : modules) {
                items.add(new ComboBoxItem<JSModule>(opt.name, null, "/cydevia/ria/images/topicIconsSmall/document.png", null, opt, null));
            }
            
            moduleCombo.setItems(items);
        }
        else {
            moduleCombo.setItems(new ArrayList<ComboBoxItem<JSModule>>());
        }
    }
    
    /**
     * Returns null when nothing is selected or when the selected item carries no module.
     */
    private String getSelectedModuleDSPath() {
        
        ComboBoxItem<JSModule> selectedItem = moduleCombo.getSelectedItem();
        
        if (selectedItem != null) {
            
            if (selectedItem.getData() != null) {
                return selectedItem.getData().dsPath;
            }
        }
        
        return null;
    }

    @Override
    protected IHTMLJsWidget getContent() {
        return mainContainer;
    }

    @Override
    protected IJSCallback getOkCallBack() {
        return new IJSCallback() {
            @Override
            public void callBack() {
                
                // Without a selection the user gets an alert and finished is not called.
                if (getSelectedModuleDSPath() == null) {
                    JSSharedUtil.alert(Localization.getString("dialog.moveWorkItems.message.pleaseSelectModule"));
                    return;
                }
                
                callback.finished(getSelectedModuleDSPath());
            }
        };
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }

    @Override
    protected String getTitle() {
        return Localization.getString("dialog.selectModule");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/module_left_arrow.gif";
    }

    @Override
    public IJSCallback getCancelCallBack() {
        // Captured before wrapping so the base class's own cancel handling still runs after the
        // callback has been told.
        final IJSCallback cancelCallBack = super.getCancelCallBack();
        
        return new IJSCallback() {
            
            @Override
            public void callBack() {
                callback.canceled();
                cancelCallBack.callBack();
            }
        };
    }
    
    @Override
    protected boolean showCancelButton() {
        return true;
    }
}
