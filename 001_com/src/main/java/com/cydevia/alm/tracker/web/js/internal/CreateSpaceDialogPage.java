/*
 * Dialog page that collects a title and a name for a new wiki space and creates it through the
 * wiki data service. The constructor builds a two-column form inside an RPC-aware container, and
 * the OK callback runs handleOk. handleOk validates the name locally, asks the server whether the
 * space already exists, and only then calls createSpace. On success the dialog closes, the browser
 * navigates to the new space and the wiki page list is refreshed. A blank project id is turned
 * into null before any service call uses it.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.tracker.web.js.internal.wiki.NewWikiDialogPage;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.JSValueList;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.Nullable;

public class CreateSpaceDialogPage extends AbstractDialogPage {

    private String projectId;

    /**
     * Initial text for both the title box and the name box; may be null.
     */
    @Nullable
    private String spaceId;

    /**
     * Async wiki RPC proxy used for both the existence check and the creation call.
     */
    private final WikiDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<WikiDataService> create(WikiDataService.class));

    private HTMLRPCAwareContainer rpcAwareContainer;

    private HTMLSimpleContainer titleLabel;
    private JTextBox titleBox;

    private HTMLSimpleContainer nameLabel;
    private JTextBox nameBox;

    public CreateSpaceDialogPage(@Nullable String projectId, @Nullable String spaceId) {
        // Blank ids become null, so both "" and "  " reach the services as null, the same as a
        // missing id.
        this.projectId = projectId != null && !projectId.trim().isEmpty() ? projectId : null;
        this.spaceId = spaceId;
        // Widgets are built here, so getContent returns a non-null container as soon as the page
        // is constructed.
        create();
    }

    /**
     * Title of the dialog
     */
    @Override
    protected String getTitle() {
        return Localization.getString("dialog.newSpace");
    }

    /**
     * Title image of the dialog
     */
    @Override
    protected String getTitleImage() {
        return "/cydevia/wiki/skins/sidecar/images/wizard_new_space.png";
    }

    /**
     * Dialog content
     */
    @Override
    protected IHTMLJsWidget getContent() {
        return rpcAwareContainer;
    }

    /**
     * Label of OK button
     */
    @Override
    protected String getOkLabel() {
        return Localization.getString("definition.ok");
    }

    @Override
    protected IJSCallback getOkCallBack() {
        return new IJSCallback() {
            @Override
            public void callBack() {
                handleOk();
            }
        };
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        // No save callback is supplied for this page.
        return null;
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    /**
     * Create the page
     */
    private void create() {
        rpcAwareContainer = new HTMLRPCAwareContainer();
        // createSpace later hands this same container to its RPC callback; getContent returns this
        // instance as the dialog body.
        rpcAwareContainer.setProgressContainerLabel(Localization.getString("definition.saving"));

        final HTMLComposite composite = new HTMLComposite();
        rpcAwareContainer.setContent(composite);
        registerChild(rpcAwareContainer);
        // Two columns: each row is a label followed by its text box, so children must be added in
        // label/box pairs.
        composite.setLayout(new GridLayout(2, "3", null, null));

        // The asterisk marks the field as required; handleOk enforces this by rejecting an empty
        // or whitespace-only value.
        titleLabel = new HTMLSimpleContainer(JSValueList.REQUIRED_ASTERISK + Localization.getString("dialog.newSpace.label.spaceTitle") + Localization.getString("definition.colon"));
        titleLabel.setStyles("padding-top: 2px;");
        composite.addChild(titleLabel, new GridLayout.Data(css2().LabelStyleClass()));

        titleBox = new JTextBox("titleBox", spaceId, false, false, null);
        composite.addChild(titleBox, new GridLayout.Data(null, "width:100%"));

        nameLabel = new HTMLSimpleContainer(JSValueList.REQUIRED_ASTERISK + Localization.getString("dialog.newSpace.label.spaceName") + Localization.getString("definition.colon"));
        nameLabel.setStyles("padding-top: 2px;");
        composite.addChild(nameLabel, new GridLayout.Data(css2().LabelStyleClass()));

        nameBox = new JTextBox("nameBox", spaceId, false, true, null);
        composite.addChild(nameBox, new GridLayout.Data(null, "width:100%"));

        // Links the title box to the name box; it is created after both boxes exist because it
        // takes them as arguments.
        new AsciiIdConverterManagerForInputs(titleBox, nameBox).setup();

    }

    /**
     * Names reserved for internal spaces. They are matched exactly and case-sensitively, so
     * "_users" is rejected but "_Users" passes this check.
     */
    private static final String[] RESERVED_SPACE_NAMES = { "_users", "_modules", "_testruns", "_plans" };

    /**
     * Linear scan over the reserved names; returns false for null because equals(null) is false.
     */
    public static boolean isReservedSpaceName(String spaceName) {
        for (String reserved : RESERVED_SPACE_NAMES) {
            if (reserved.equals(spaceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A structure that defines names for css classes defined in the external
     * CreateSpaceDialogPage.css resource file. A method in this
     * interface must have the same name as the css class defined in
     * CreateSpaceDialogPage.css file.
     */
    public static interface CSS extends CssResource {

        String LabelStyleClass();

    }

    /**
     * Creates the bundle lazily on first use and injects its stylesheet once. Later calls reuse
     * the cached bundle. This page itself styles its labels through css2().
     */
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = GWT.<CssBundle> create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected static interface CssBundle extends ClientBundle {

        @Source("CreateSpaceDialogPage.css")
        public CSS css();
    }

    /**
     * Static cache shared by every page instance; it stays null until css2 first runs.
     */
    private static CssBundle CSSB;

    /**
     * Callback executed after OK button is hit; validates the input and creates
     * the space if no space with the given name exists yet.
     */
    protected void handleOk() {
        final String spaceName = nameBox.getValue();
        final String spaceTitle = titleBox.getValue();
        // Whitespace-only input counts as missing; for example, a name of "  " triggers the
        // required-fields alert.
        if (spaceName == null || spaceName.trim().isEmpty() || spaceTitle == null || spaceTitle.trim().isEmpty()) {
            JSSharedUtil.alert(Localization.getString("validation.fillRequiredFields"));
            return;
        }

        // Checks run in order: required, then format, then reserved. The first failing check
        // alerts and returns, so invalid input never triggers an RPC.
        if (!NewWikiDialogPage.isValidPageOrSpaceName(spaceName)) {
            JSSharedUtil.alert(Localization.getString("validation.enterValidSpaceName"));
            return;
        }

        if (isReservedSpaceName(spaceName)) {
            JSSharedUtil.alert(Localization.getString("validation.reservedSpaceName")); //$NON-NLS-1$
            return;
        }
        // Disabled while the existence check is pending, so a second click cannot start another
        // check; the callback enables it again before acting on the answer.
        okButton.setEnabled(false);
        service.spaceExists(projectId, spaceName, new RPCRegisteredCallback<Boolean>() {
            @Override
            public void callback(Boolean data) {
                okButton.setEnabled(true);
                if (data) {
                    JSSharedUtil.alert(Localization.getString("dialog.newSpace.message.nameSpaceAlreadyExists"));
                } else {
                    createSpace(spaceName, spaceTitle);
                }
            }
        });
    }

    private void createSpace(final String spaceName, final String spaceTitle) {
        // Disabled again for the creation call; on success the dialog is closed, so the button is
        // not enabled again here.
        okButton.setEnabled(false);
        service.createSpace(projectId, spaceName, spaceTitle,
                new RPCWidgetCallback<Boolean>(null, rpcAwareContainer, true) {
                    @Override
                    public void callback(Boolean data) {
                        // The dialog closes before navigation starts, and the returned Boolean is
                        // not inspected.
                        closeCallBack.callBack();

                        // Keeps the parameters in insertion order; the space title fills both the
                        // page title and the space title.
                        LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
                        parameters.put("pageTitle", spaceTitle);
                        parameters.put("spaceTitle", spaceTitle);
                        String spaceUrl = PortalService.getPortal().createSpaceUrlHash(projectId, spaceName, parameters);
                        NavigationControler.getInstance().navigate(spaceUrl);
                        // Refreshes the navigator's wiki pages after the navigation to the new
                        // space has been requested.
                        Navigator.getInstance().refreshWikiPages();
                    }
                });
    }
}
