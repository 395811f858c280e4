/*
 * Collects a title, page name, target space and, optionally, a template, then creates a wiki page
 * through the asynchronous WikiDataService and navigates to it. The constructor builds the widgets
 * and renders them once, as an HTML table, into a single container. handleOk validates the input
 * and asks the server whether the page already exists; only if it does not, it closes the dialog
 * and calls one of two create methods. A page named "Home" instead leads, after a confirm dialog,
 * to a space-creation call followed by navigation to that space. When a prefix is given, it is
 * shown beside the input boxes and prepended to the name and title that are read back.
 */
package com.cydevia.alm.tracker.web.js.internal.wiki;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.alm.tracker.web.js.internal.AsciiIdConverterManagerForInputs;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.widgets.ConfirmDialog;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewWikiDialogPage extends AbstractDialogPage {
    /**
     * Null means no project; the constructor turns a blank id into null, and the navigation code
     * then builds a global wiki URL instead of a project one.
     */
    String projectId;
    private String spaceId;
    /**
     * Used as the initial value of both the title box and the name box.
     */
    @Nullable
    private String pageName;
    private List<SharedModelEntityItem<SpaceReference>> spaces;
    /**
     * Template project and space are passed unchanged to createPageFromTemplate.
     */
    String templateProject;
    String templateSpace;
    private String selectedTemplate;
    private List<String> templates;
    /**
     * True only when both the template list and templateSpace are non-null; it decides whether the
     * template combo exists, whether its row is rendered, and which create call is used.
     */
    boolean showTemplates;
    /**
     * Shown in bold before the name box and prepended to the page name, while prefix plays the
     * same role for the title; both are gated by showPrefix, which tests only prefix.
     */
    private String convertedPrefix;
    private String prefix;
    private boolean showPrefix;

    private HTMLContainer cont;

    private JTextBox pageNameBox;
    private JComboBox<String> spaceCombo;
    /**
     * Stays null unless showTemplates is true, so every read of it sits behind that flag.
     */
    JComboBox<String> templateCombo;
    /**
     * The service proxy is created by GWT.create and passed through CydeviaRPCRB.setTo before use.
     */
    final WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
    /**
     * Starts as "content" and is replaced by the change handlers that appendRadioContent
     * registers.
     */
    private String docType = "content";
    private JTextBox pageTitleBox;

    public NewWikiDialogPage(@Nullable String projectId, @NotNull String spaceId, @Nullable String pageName, @NotNull ArrayList<SharedModelEntityItem<SpaceReference>> spaces) {
        // Passes no templates and empty prefixes, so both showTemplates and showPrefix end up
        // false.
        this(projectId, spaceId, pageName, spaces, null, null, null, null, "", "");
    }

    public NewWikiDialogPage(@Nullable String projectId, @NotNull String spaceId, @Nullable String pageName, @NotNull List<SharedModelEntityItem<SpaceReference>> spaces,
            @Nullable String templateProject, @Nullable String templateSpace, @Nullable List<String> templates, @Nullable String selctedTemplate,
            @NotNull String convertedPrefix, @NotNull String prefix) {
        super(false, null);
        this.projectId = (projectId == null || projectId.trim().isEmpty()) ? null : projectId;
        this.spaceId = spaceId;
        this.pageName = pageName;
        this.spaces = spaces;
        this.templateProject = templateProject;
        this.templateSpace = templateSpace;
        this.templates = templates;
        this.selectedTemplate = selctedTemplate;
        this.showTemplates = (templates != null) && (templateSpace != null);
        this.convertedPrefix = convertedPrefix;
        this.prefix = prefix;
        // The prefix must not be null, because isEmpty is called on it directly.
        this.showPrefix = !prefix.isEmpty();

        this.cont = new HTMLContainer();
        this.cont.setStyles("padding:10px;");
        // The title and name boxes must exist before AsciiIdConverterManagerForInputs receives
        // them, and the template combo must exist before renderContent, which renders it when
        // showTemplates is set.
        createPageTitleBox();
        createPageNameBox();
        createSpaceSelect();
        new AsciiIdConverterManagerForInputs(pageTitleBox, pageNameBox).setup();
        if (this.showTemplates) {
            createTemplateSelect();
        }
        // Rendering happens once, here; later changes to the fields do not rebuild the markup.
        renderContent();
    }

    private void createSpaceSelect() {
        ArrayList<ComboBoxItem<String>> items = new ArrayList<>();
        // Each space becomes an item labelled with its label and carrying its space path as data;
        // getTargetSpace later returns that path for the selected item.
        for (SharedModelEntityItem<SpaceReference> space : this.spaces) {
            String spacePath = space.getReference().spacePath();
            items.add(new ComboBoxItem<String>(space.getLabel(), spacePath, null, null, spacePath, null));
        }

        // Width 180 is used only without a prefix; with a prefix, -1 is passed, matching the name
        // box, which is then full size.
        this.spaceCombo = new JComboBox<>("spaces2", items, this.showPrefix ? -1 : 180, false, false);
        this.spaceCombo.select(this.spaceId);
        registerChild(this.spaceCombo);
    }

    private void createTemplateSelect() {
        List<ComboBoxItem<String>> items = new ArrayList<>();
        
        // Only reached when showTemplates is true, so templates is non-null here; each template
        // name serves as both label and data.
        for (String template : this.templates) {
            items.add(new ComboBoxItem<String>(template, template, null, null, template, null));
        }

        this.templateCombo = new JComboBox<>("templates", items, this.showPrefix ? -1 : 180, false, false);
        this.templateCombo.select(this.selectedTemplate);
        registerChild(this.templateCombo);
    }

    private void createPageNameBox() {
        this.pageNameBox = new JTextBox("name", this.pageName, false, false, null);
        // Without a prefix the box gets a fixed width of 178; with one, it fills the cell next to
        // the prefix text.
        if (!this.showPrefix) {
            this.pageNameBox.setWidth(178);
        } else {
            this.pageNameBox.setFullSize();
        }
        registerChild(this.pageNameBox);
    }

    private void createPageTitleBox() {
        this.pageTitleBox = new JTextBox("title", this.pageName, false, false, null);
        // Border-box sizing with width 100% keeps the 22px box inside its cell, padding and border
        // included.
        String style = "height:22px;-webkit-box-sizing: border-box; -moz-box-sizing: border-box;box-sizing: border-box; width:100%";
        this.pageTitleBox.setStyle(style);
        registerChild(this.pageTitleBox);
    }

    private void renderContent() {
        IHTMLJsBuilder builder = new HTMLBuilder();
        // Rows are, in order: title, page name, space, and the template row only when templates
        // are shown.
        builder.appendTable("2", "2", null, null);
        appendPageTitle(builder);
        builder.appendHTML("<tr>");
        builder.appendCellStart(null, null, "right", null, null, "white-space: nowrap;");
        builder.appendHTML("<span style='color:red'>*</span><span style='color:black;font-weight:bold;'>" + Localization.getString("dialog.newPage.label.pageName") + Localization.getString("definition.colon") + "</span>");
        builder.appendCellStart(null, null, null, null, null, "white-space: nowrap;");
        if (this.showPrefix) {
            // With a prefix, a nested full-width table puts the prefix in a 1px-wide no-wrap cell,
            // so the text box takes the rest of the row.
            builder.appendTable("0", "0", null, "width:100%");
            builder.appendHTML("<tr>");
            builder.appendCellStart(null, null, "left", null, null, "white-space: nowrap;font-weight:bold;width:1px");
            builder.appendHTML(this.convertedPrefix);
            builder.appendElementEnd("td");
            builder.appendCellStart(null, null, "right", null, null, "white-space: nowrap;");
            this.pageNameBox.render(builder);
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");
            builder.appendElementEnd("table");
        } else {
            this.pageNameBox.render(builder);
        }
        // Closes the name cell and row opened above, then opens the space row.
        builder.appendHTML("</td></tr><tr>");
        builder.appendCellStart(null, null, "right", null, null, null);
        builder.appendHTML("<span style='color:black;font-weight:bold;'>" + Localization.getString("definition.space") + Localization.getString("definition.colon") + "</span>");
        builder.appendHTML("</td><td>");
        this.spaceCombo.render(builder);
        builder.appendHTML("</td></tr>");
        if (this.showTemplates) {
            builder.appendHTML("<tr>");
            builder.appendCellStart(null, null, "right", null, null, null);
            builder.appendHTML("<span style='color:black;font-weight:bold;'>" + Localization.getString("definition.template") + Localization.getString("definition.colon") + "</span>");
            builder.appendHTML("</td><td>");
            this.templateCombo.render(builder);
            builder.appendHTML("</td></tr>");
        }
        builder.appendHTML("</table>");
        this.cont.setHTMLContent(builder.toString());
    }

    private void appendPageTitle(@NotNull IHTMLJsBuilder builder) {
        builder.appendHTML("<tr>");
        builder.appendCellStart(null, null, "right", null, null, "white-space: nowrap;");
        builder.appendHTML("<span style='color:red'>*</span><span style='color:black;font-weight:bold;'>" + Localization.getString("definition.title") + Localization.getString("definition.colon") + "</span>");
        builder.appendHTML("</td>");
        builder.appendHTML("<td>");
        // Same nested-table layout as the name row, but showing prefix rather than
        // convertedPrefix, with 3px of padding before the box.
        if (this.showPrefix) {
            builder.appendTable("0", "0", null, "width:100%");
            builder.appendHTML("<tr>");
            builder.appendCellStart(null, null, "left", null, null, "white-space: nowrap;font-weight:bold;width:1px; padding-right:3px;");
            builder.appendHTML(this.prefix);
            builder.appendElementEnd("td");
            builder.appendCellStart(null, null, "right", null, null, "white-space: nowrap;");
            this.pageTitleBox.render(builder);
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");
            builder.appendElementEnd("table");
        } else {
            this.pageTitleBox.render(builder);
        }
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
    }

    private void appendRadioContent(IHTMLJsBuilder builder, String type) {
        List<HandlerReference> references = new ArrayList<>();
        // The change handler sets docType to this radio's type; the radio starts checked when it
        // matches the current docType.
        references.add(registerEventHandler("change", new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                setDocType(type);
            }
        }, false));
        builder.appendRadio("docType", docType.equals(type), type, references);
    }

    protected void setDocType(String docType) {
        this.docType = docType;
    }
    @Override
    protected IHTMLJsWidget getContent() {
        return this.cont;
    }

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

    /**
     * Calls the isValidSpaceOrPageName function on the host page window and returns its result.
     */
    public static native boolean isValidPageOrSpaceName(String name) /*-{
        return $wnd.isValidSpaceOrPageName(name);
    }-*/;

    /**
     * Flow: read and validate the fields locally, check on the server that the page does not
     * exist, close the dialog, create the page, then navigate.
     */
    protected void handleOk() {
        final String pageName = getTargetPage();
        final String spaceId = getTargetSpace();
        final String pageTitle = getPageTitle();
        final String spaceTitle = getSpaceTitle();
        // "".endsWith(x) is true only for an empty x, so this rejects a null name or one that is
        // all whitespace.
        if ((pageName == null) || ("".endsWith(pageName.trim()))) {
            JSSharedUtil.alert(Localization.getString("validation.fillRequiredFields"));
            return;
        }

        // Also rejects an empty title. With a prefix such as "Doc-" and an empty title box, the
        // title becomes "Doc-" and passes.
        if (StringUtils.isEmptyTrimmed(pageName) || StringUtils.isEmptyTrimmed(pageTitle)) {
            JSSharedUtil.alert(Localization.getString("validation.fillRequiredFields"));
            return;
        }

        // The name checked includes convertedPrefix, since getTargetPage prepends it.
        if (!isValidPageOrSpaceName(pageName)) {
            JSSharedUtil.alert(Localization.getString("validation.enterValidPageName"));
            return;
        }
        // projectId may be null here, in which case the check is made against the global wiki.
        this.service.pageExist(this.projectId, spaceId, pageName, new RPCRegisteredCallback<Boolean>() {
            public void callback(final Boolean result) {
                // The Boolean result is unboxed, and an existing page only shows an alert, leaving
                // the dialog open.
                if (result) {
                    JSSharedUtil.alert(Localization.getString("validation.documentOrPageExists", pageName, spaceTitle));
                } else {
                    // The dialog is closed before the create call is sent, so the create result is
                    // handled without the dialog.
                    closeCallBack.callBack();
                    if (NewWikiDialogPage.this.showTemplates) {
                        // The item data of the selected template, which is the template name
                        // itself.
                        String selItem = NewWikiDialogPage.this.templateCombo.getSelectedItemData();
                        NewWikiDialogPage.this.service.createPageFromTemplate(NewWikiDialogPage.this.projectId, spaceId, pageName, pageTitle, NewWikiDialogPage.this.templateProject, NewWikiDialogPage.this.templateSpace, selItem,
                                new RPCRegisteredCallback<Void>() {
                                    @Override
                                    public void callback(Void result) {
                                        doNavigation();
                                    }
                                });
                    } else {
                        NewWikiDialogPage.this.service.createPageFromDefaultTemplate(NewWikiDialogPage.this.projectId, spaceId, pageName, pageTitle, new RPCRegisteredCallback<Void>() {
                            @Override
                            public void callback(Void result) {
                                doNavigation();
                            }
                        });
                    }
                }
            }

            // Runs after either create call succeeds; the Home case is routed through a confirm
            // dialog instead of navigating directly.
            final void doNavigation() {
                // The comparison is exact and case-sensitive, and it uses the full name, prefix
                // included.
                if ("Home".equals(pageName)) {
                    ConfirmDialog.confirm(
                            Localization.getString("dialog.createHomePage.title"),
                            Localization.getString("dialog.createHomePage.content"),
                            Localization.getString("dialog.createHomePage.button"),
                            "createHomePageDialogKey",
                            new IJSCallback() {
                                @Override
                                public void callBack() {
                                    doForHome(pageName, pageTitle);
                                }
                            });
                } else {
                    // The hash carries pageTitle and spaceTitle as parameters; space and page are
                    // read again from the widgets rather than from the captured values.
                    String createWikiUrlHash = "";
                    LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
                    parameters.put("pageTitle", pageTitle);
                    parameters.put("spaceTitle", spaceTitle);
                    if (NewWikiDialogPage.this.projectId == null) {
                        createWikiUrlHash = PortalService.getPortal().createGlobalWikiUrlHash("/", NewWikiDialogPage.this.getTargetSpace(), NewWikiDialogPage.this.getTargetPage(), null, parameters);
                    } else {
                        createWikiUrlHash = PortalService.getPortal().createProjectWikiUrlHash(NewWikiDialogPage.this.projectId, NewWikiDialogPage.this.getTargetSpace(), NewWikiDialogPage.this.getTargetPage(), null, parameters);
                    }
                    // Refreshes the wiki page list without waiting for it, then navigates.
                    Navigator.getInstance().refreshWikiPages();
                    NavigationControler.getInstance().navigate(createWikiUrlHash);
                }
            }
        });
    }

    /**
     * The name is checked again here because the method is not private to the Home branch. The
     * space id comes from the space selected in the combo, where the page was created.
     */
    final void doForHome(@NotNull final String pageName, @Nullable final String pageTitle) {
        // pageTitle may be null, in which case the name is also used as the title.
        if ("Home".equals(pageName)) {
            // The RPC-aware container shows a saving label while createSpace runs and is
            // registered as a child of the dialog.
            HTMLRPCAwareContainer rpcAwareContainer = new HTMLRPCAwareContainer();
            rpcAwareContainer.setProgressContainerLabel(Localization.getString("definition.saving"));
            HTMLComposite composite = new HTMLComposite();
            rpcAwareContainer.setContent(composite);
            registerChild(rpcAwareContainer);
            final String homeTitle;
            if (pageTitle != null) {
                homeTitle = pageTitle;
            } else {
                homeTitle = pageName;
            }
            // Read from the combo when the confirm button is pressed, not when the page was
            // created.
            final String targetSpaceId = getTargetSpace();
            // The Boolean returned by createSpace is not inspected; the callback always closes the
            // dialog and navigates.
            this.service.createSpace(this.projectId, targetSpaceId, homeTitle, new RPCWidgetCallback<Boolean>(null, rpcAwareContainer, true) {
                @Override
                public void callback(Boolean created) {
                    closeCallBack.callBack();
                    // Unlike doNavigation, navigation waits here until the refresh reports back
                    // through its callback.
                    Navigator.getInstance().refreshWikiPages(new RPCCallback<Boolean>() {
                        @Override
                        public void callback(Boolean result) {
                            LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
                            parameters.put("pageTitle", homeTitle);
                            // The Home title is used for both the page and the space title
                            // parameters.
                            parameters.put("spaceTitle", homeTitle);
                            String spaceUrl = PortalService.getPortal().createSpaceUrlHash(NewWikiDialogPage.this.projectId,
                                    targetSpaceId, parameters);
                            NavigationControler.getInstance().navigate(spaceUrl);
                        }});
                }
            });
        }
    }

    private String getSpaceTitle() {
        // Returns the displayed text of the selected space, that is, its label, and is used only
        // in messages and URL parameters.
        return this.spaceCombo.getText();
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        // Returning null gives the dialog no save action.
        return null;
    }

    @Override
    protected String getTitle() {
        return Localization.getString("dialog.createNewArtifact.createBlankWikiPage.title");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/wiki/skins/sidecar/images/wizard_new_page.png";
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }
    final String getTargetSpace() {
        return this.spaceCombo.getSelectedItemData();
    }

    @Nullable
    final String getTargetPage() {
        // Example: with convertedPrefix "REQ_" and the box holding " spec ", the result is
        // trim("REQ_ spec ") = "REQ_ spec"; without a prefix, only the trimmed box value is
        // returned.
        return StringUtils.trim((this.showPrefix ? this.convertedPrefix : "") + this.pageNameBox.getValue());
    }

    @Nullable
    private String getPageTitle() {
        // Builds the title the same way as getTargetPage, but prepends prefix instead of
        // convertedPrefix.
        return StringUtils.trim((this.showPrefix ? this.prefix : "") + this.pageTitleBox.getValue());
    }
}
