/*
 * Lets the user pick a project template from a combo box and fill in that template's parameters.
 * The combo lists templates sorted by name after a leading "no template" item. Each selection
 * shows the template's description and rebuilds one text editor per parameter, and edits are
 * written straight back into the parameter objects. Completion starts from whether any parameter
 * has a preset value, and after that follows a FormModel required-field check. A template given at
 * construction is selected once, shortly after the page is shown.
 */
package com.cydevia.portal.js.wizards.newproject;

import com.cydevia.alm.projects.web.shared.JSProjectTemplate;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.wizards.WizardValueList;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSTextEditor;
import com.cydevia.reina.web.js.widgets.wizard.WizardPage;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WPNewProjectTemplate extends WizardPage<NewProjectWizard> {

    /**
     * Cleared after it has been applied, so later shows keep the user's own choice.
     */
    private JSProjectTemplate preselectTemplate;
    private HTMLContainer container;
    private HTMLComposite mainComposite;
    private HTMLComposite topComposite;
    private JComboBox<JSProjectTemplate> combo;
    private HTMLContainer descriptionContainer;
    private HTMLSimpleContainer middleContainer;
    /**
     * Holds the editors for the currently selected template's parameters.
     */
    private WizardValueList valueList;
    /**
     * Rebuilt for each template that has parameters, with one field model registered per parameter
     * id.
     */
    private FormModel model;
    /**
     * One listener instance is moved from the old model to the new one so that only the current
     * editors affect completion.
     */
    private FormModel.DefaultListener listener;

    public WPNewProjectTemplate(String pageName, String title, JSProjectTemplate[] templates,
            JSProjectTemplate preselectTemplate) {
        super(pageName, title);
        this.preselectTemplate = preselectTemplate;

        container = new HTMLContainer();
        mainComposite = new HTMLComposite();
        mainComposite.setLayout(new JSBorderLayout(null, "table-layout:fixed;height:200px"));
        container.setContent(mainComposite);
        topComposite = new HTMLComposite();
        topComposite.setLayout(new RowLayout(true, null, null, null));
        mainComposite.addChild(topComposite, new BorderLayout.Data("top"));        
        combo = new JComboBox<JSProjectTemplate>("project_template", createComboItems(templates), 613, false, false);
        combo.addListener(new JComboBox.Listener() {
            
            @Override
            public void selectionChanged() {
                templateSelected();
            }

            @Override
            public void openChanged() {
            }
        });
        topComposite.addChild(combo, null);        
        descriptionContainer = new HTMLContainer();     
        topComposite.addChild(descriptionContainer, null);
        
        middleContainer = new HTMLSimpleContainer();
        middleContainer.setStyles("height:100px");
        mainComposite.addChild(middleContainer, new BorderLayout.Data("middle"));
        
        valueList = new WizardValueList();
            
        listener = new FormModel.DefaultListener() {
            
            @Override
            public void dataChanged(String fieldId) {
                dataChanged2();
            }
        };
    }

    @Override
    public void cleanup() {
        combo.hide();
    }
    
    protected void dataChanged2() {
        // The page is complete only when the required-field check over all registered field models
        // returns no entries.
        setPageComplete(model.checkRequiredFields(null).size() == 0);
    }

    protected void templateSelected() {
        // Old editors are unregistered from the composite and removed from the list before new
        // ones are built, so editors from a previous template do not stay registered.
        for (IHTMLJsWidget w : valueList.getWidgets()) {
            mainComposite.unRegisterChild(w);
        }
        valueList.removeAllWidgets();
        JComboBox.ComboBoxItem<JSProjectTemplate> selected = combo.getSelectedItem();
        // Detaches the shared listener so edits in the previous model no longer change completion.
        if (model != null) {
            model.removeListener(listener);
        }
        // The placeholder item carries null data, which gives an empty description, no parameters
        // and a complete page.
        JSProjectTemplate template = selected.getData();  
        descriptionContainer.setHTMLContent(template != null ? HTMLBuilder.escape2(template.description) : "");
        JSProjectTemplate.Parameter [] parameters = template != null ? template.parameters : null;
        if (parameters != null && parameters.length != 0) {
            // True when at least one parameter has a non-empty preset value. Example: three
            // parameters all empty leave the page incomplete until an edit triggers the
            // required-field check.
            boolean filled = false;
            model = new FormModel();            
            model.addListener(listener);
            for (final JSProjectTemplate.Parameter parameter : parameters) {
                IJSEditor editor = new JSTextEditor();
                String value = parameter.value; 
                if (value != null && value.length() > 0) {
                    filled = true;
                }               
                final JSEditorModel editorModel = editor.createModel(value, parameter.name, null, false, true, true, true);
                editorModel.addListener(new JSEditorModel.DefaultListener() {
                    
                    @Override
                    public void dataChanged() {
                        // Copies each edit into the parameter object, so the template returned by
                        // getTemplate carries the entered values to the creation step.
                        parameter.value = (String) editorModel.getData();
                    }
                });
                editor.setEditOnDemand(false);
                // Registered under the parameter id so that checkRequiredFields covers this
                // editor.
                model.setFieldModel(parameter.id, editor.getModel());
                valueList.addWidget(editor);
            }      
            middleContainer.setContent(valueList);
            // Lets the container lay out again after the middle content is swapped.
            container.sizeChanged();
            setPageComplete(filled);
        } else {
            setPageComplete(true);
            middleContainer.setHTMLContent("");
        }
    }

    private List<JComboBox.ComboBoxItem<JSProjectTemplate>> createComboItems(JSProjectTemplate[] templates) {
        ArrayList<JSProjectTemplate> sorted = new ArrayList<JSProjectTemplate>(Arrays.asList(templates));
        Collections.sort(sorted, new Comparator<JSProjectTemplate>() {
            
            @Override
            public int compare(JSProjectTemplate t1, JSProjectTemplate t2) {
                if (t1.name != null) {
                    return t1.name.compareTo(t2.name);
                } else {
                    return 0;
                }
            }
        });
        List<JComboBox.ComboBoxItem<JSProjectTemplate>> result = new ArrayList<JComboBox.ComboBoxItem<JSProjectTemplate>>();
        if (templates != null) {
            for (int i = 0; i < sorted.size(); i++) {
                JSProjectTemplate template = sorted.get(i);
                result.add(new JComboBox.ComboBoxItem<JSProjectTemplate>(template.name, null, null, null, template, null));
            }
            if (result.size() == 0 || result.get(0) != null) {
                // The placeholder has null data and is inserted at index 0. Example: templates "B"
                // and "A" give the items "-- no template --", "A", "B".
                result.add(0, new JComboBox.ComboBoxItem<JSProjectTemplate>("-- " + Localization.getString("dialog.newProject.noTemplate") + " --", null, null, null, null, null));
            }
        }
        return result;
    }

    @Override
    public void performHelp() {
        // empty
    }

    @Override
    public void renderControl(IHTMLJsBuilder builder) {
        container.render(builder);
    }

    @Override
    public IHTMLJsWidget getControl() {
        return container;
    }

    @Override
    public void setVisible(boolean visible) {
        container.setVisible(visible);

        if (visible && preselectTemplate != null) {
            // Selection is deferred by a 100 ms timeout instead of being done while the page is
            // becoming visible, and preselectTemplate is cleared inside the callback.
            JSContext.setJSTimeout(new IJSCallback() {
                @Override
                public void callBack() {
                    combo.select(preselectTemplate);
                    preselectTemplate = null;
                }
            }, 100);
        }
    }

    public JSProjectTemplate getTemplate() {
        // Returns null when the placeholder item is selected, which is how the other pages see "no
        // template".
        return combo.getSelectedItem().getData();
    }

}
