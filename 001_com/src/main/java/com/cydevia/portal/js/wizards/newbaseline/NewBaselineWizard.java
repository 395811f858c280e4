/*
 * Creates a new baseline or, when built with existing baseline data, updates it, using one page
 * with name, revision and description inputs. performFinish checks the name locally, then sends an
 * asynchronous create or update call in the current navigation context. It always returns false so
 * the wizard stays open; only a reply with no error string calls fireFinished. The page reads
 * defaultData to prefill its fields and to choose between a revision editor and a fixed revision.
 */
package com.cydevia.portal.js.wizards.newbaseline;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.tracker.web.internal.shared.JSBaseline;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.BaselinesDataService;
import com.cydevia.alm.ui.client.tracker.BaselinesDataServiceAsync;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.js.widgets.wizard.Wizard;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

public class NewBaselineWizard extends Wizard {

    private final BaselinesDataServiceAsync service = (BaselinesDataServiceAsync) CydeviaRPCRB
            .setTo(GWT.create(BaselinesDataService.class));
    public JSBaseline defaultData;

    private NewBaselineWizardPage page;

    public NewBaselineWizard(JSBaseline pDefaultData) {
        defaultData = pDefaultData;
        setWindowTitle(Localization.getString("dialog.createNewBaseline"));
    }

    @Override
    public boolean performFinish() {
        // page is set in addPages, so finishing must come after the pages were added; a null or
        // empty name falls through to the fill-name alert at the end.
        final String name = page.name.getValue();
        if (name != null && !name.isEmpty()) {
            if (!InvalidChars.BASELINE.isValidName(name)) {
                JSSharedUtil.alert(Localization.getString("dialog.createNewBaseline.invalidBaselineName"));
                return false;
            }
            final String description = page.description.getValue();
            // Without default data this creates a baseline with the revision picked in the editor;
            // with it, this updates one using the existing base revision, which the page shows but
            // does not let the user change.
            if (defaultData == null) {
                service.createBaseline(NavigationControler.getInstance().getCurrentContext(), name, description,
                        page.revision.getModel().getData().getName(),
                        new RPCCallback<String>() {

                            @Override
                            public void callback(String error) {
                                // A non-null string from the server is the error text to show;
                                // null means success.
                                if (error != null) {
                                    JSSharedUtil.alert(error);
                                } else {
                                    fireFinished();
                                }
                            }
                        });
            } else {
                service.updateBaseline(NavigationControler.getInstance().getCurrentContext(), name, description,
                        defaultData.getBaseRevision(), new RPCCallback<String>() {

                            @Override
                            public void callback(String error) {
                                if (error != null) {
                                    JSSharedUtil.alert(error);
                                } else {
                                    fireFinished();
                                }
                            }
                        });
            }
            // Returns false in both branches: the wizard finishes only through fireFinished in the
            // callback, never through this return value.
            return false;
        }
        JSSharedUtil.alert(Localization.getString("dialog.createNewBaseline.message.pleaseFillName"));
        return false;
    }

    @Override
    public String getDefaultPageImage() {
        return "/cydevia/ria/images/wizards/document.gif";
    }

    @Override
    public void addPages() {
        super.addPages();
        page = new NewBaselineWizardPage("create", "");
        addPage(page);
    }

}
