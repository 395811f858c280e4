/*
 * A search panel with a single text filter and a toolbar button that opens an add-user-to-project
 * wizard in a dialog. The button cell and the splitter cell after it are rendered hidden when
 * there is no project id. setScope shows or hides both cells, finding them by the ids recorded
 * during rendering and caching the elements. constructQuery turns the filter's state into the
 * query string that the owning table uses.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPComponentSimpleFilter;
import com.cydevia.portal.js.viewers.querypanel.SimpleQueryPanel;
import com.cydevia.portal.js.wizards.addusertoproject.AddUserToProjectWizard;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.wizard.WizardContainer;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

public class UsersQueryPanel extends SimpleQueryPanel {

    /**
     * Registered as a child in the constructor; its URL hash parameter becomes the search query.
     */
    private QPComponentSimpleFilter filter = new QPComponentSimpleFilter();
    private JButton addButton;
    private IJSCallback addCallback;
    /**
     * Its handler opens the wizard on every click.
     */
    private ToolbarButton showAddWizard;

    /**
     * Element ids returned by the builder at render time; the matching cell fields cache the DOM
     * lookups.
     */
    private String buttonId;
    private String splitterTdId;
    private TableCellElement splitterTd;
    private TableCellElement buttonTd;

    public UsersQueryPanel() {
        super(Localization.getString("administration.userManagement.button.createNewUser")); //$NON-NLS-1$
        registerChild(filter);

        showAddWizard = new ToolbarButton(Localization.getString("administration.userManagement.addUserToProject"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                showWizard();
            }

        }, false);
        registerChild(showAddWizard);
    }

    protected void showWizard() {
        // The wizard gets the project id from the current scope; a new wizard and a new dialog,
        // 330 by 280, are created on each call.
        WizardContainer cont = new WizardContainer(new AddUserToProjectWizard(getProjectId()), null);
        Dialog< WizardContainer > dialog = new Dialog< WizardContainer >(cont, Localization.getString("administration.userManagement.addUserToProject"), true);
        dialog.setHeight(280);
        dialog.setWidth(330);
        // Each call registers one more dialog as a child of this panel.
        registerChild(dialog);
        dialog.show();
    }

    public String constructQuery() {
        return filter.getURLHashParam();
    }

    @Override
    protected void renderSearchComponents(@NotNull IHTMLJsBuilder builder) {
        // The label is the localized "search" text followed by the localized colon.
        renderTextCell(builder, Localization.getString("definition.search") + Localization.getString("definition.colon")); //$NON-NLS-1$ //$NON-NLS-2$
        renderQPComponent(builder, filter);
    }

    @Override
    protected String getSearchButtonLabel() {
        return Localization.getString("definition.search"); //$NON-NLS-1$
    }

    @Override
    protected void renderStartComponents(IHTMLJsBuilder builder) {
        String style = null;
        // Without a project there is nothing to add users to, so both cells are rendered hidden.
        if (getProjectId() == null) {
            style = "display:none;";
        }
        // The cached cell is cleared because this render creates a new cell with a new id; the
        // next getButtonTd looks it up again.
        buttonTd = null;
        // appendElementStart returns the generated id, which is kept for the later lookup.
        buttonId = builder.appendElementStart("td", css().Cell(), style, null, true, null);
        showAddWizard.render(builder);
        builder.appendElementEnd("td");

        splitterTd = null;
        splitterTdId = builder.appendElementStart("td", css().Cell(), style, null, true, null);
        renderSplitterImage(builder);
        builder.appendElementEnd("td");
    }

    @Override
    public void setScope(IScope newScope) {
        super.setScope(newScope);
        // Visibility follows the new scope: both cells are shown only when it has a project id.
        boolean visible = getProjectId() != null;
        JSUtil.showTd(getButtonTd(), visible);
        JSUtil.showTd(getSplitterTd(), visible);
    }

    private TableCellElement getButtonTd() {
        if (buttonTd == null) {
            // Looked up by the id from the last render and then reused until the next render
            // clears it.
            buttonTd = (TableCellElement)Document.get().getElementById(buttonId);
        }
        return buttonTd;
    }

    private TableCellElement getSplitterTd() {
        if (splitterTd == null) {
            splitterTd = (TableCellElement)Document.get().getElementById(splitterTdId);
        }
        return splitterTd;
    }

    public void setAddCallback(IJSCallback callback) {
        this.addCallback = callback;
    }

}
