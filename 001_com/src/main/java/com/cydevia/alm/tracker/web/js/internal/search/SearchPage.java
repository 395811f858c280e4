/*
 * Runs a site-search page. A toolbar with a query field and a search button sits above a scrolling
 * column that holds a summary box and one heading-and-body pair per result category. setParameters
 * turns URL parameters into a fresh SearchData request, and handleSearch reuses the last reply as
 * its request; both go through search, which shows a spinner and sends the request over RPC. A
 * reply equal to the newest request becomes lastData, and the update methods then rebuild each
 * category's HTML from it. Every navigation link starts from a copy of getParameters, which
 * rebuilds the URL parameters from the query field and lastData, and then changes a few keys
 * before it is turned into a URL hash.
 */
package com.cydevia.alm.tracker.web.js.internal.search;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.PortalLinkBuilder;
import com.cydevia.alm.tracker.web.internal.shared.IJSAttachmentContainer;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.alm.tracker.web.internal.shared.JSRichPage;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.shared.SearchData;
import com.cydevia.alm.ui.shared.wiki.WikiIndexDataNode;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.DynURL;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchPage extends JSPageWidget {

    /**
     * Inline style shared by the small icons placed before labels in wiki, attachment, test-run
     * and document rows, so they sit on the text's middle line with a 2px gap and no border.
     */
    private static final String iconStyle = "vertical-align:middle;margin-right:2px;border:0px;";

    /**
     * Root widget, a border layout with the toolbar in its top region and resultArea in its middle
     * region; render and registerChild both work through it alone.
     */
    private final HTMLComposite composite;
    /**
     * Latest reply accepted from the server, or a blank request made by handleSearch; null until
     * one of those happens. The update methods, the info box and getParameters all read it, and
     * handleSearch sends this same object again as its next request.
     */
    private SearchData lastData;
    /**
     * RPC proxy for doSearch, created with GWT.create and handed through CydeviaRPCRB.setTo before
     * it is stored.
     */
    private final PortalDataServiceAsync service = CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));

    /**
     * Body container for each category; its update method replaces its whole HTML. The rich-page
     * and plan bodies are null when that feature is off at construction.
     */
    private final HTMLContainer modulesContainer;
    private final HTMLContainer workItemsContainer;
    private final HTMLContainer testRunsContainer;
    private final HTMLContainer attachmentsContainer;
    private final HTMLContainer richPagesContainer;
    private final HTMLContainer plansContainer;

    /**
     * Query input; getParameters reads the query from it, and setParameters writes the decoded URL
     * query back into it.
     */
    private JTextBox searchField;

    /**
     * Context from the latest setParameters call. search falls back to its scope, and the info
     * box, the links and the test-run footer read its scope and baseline, so setParameters must
     * run before any search.
     */
    private PortalSiteContext lastContext;

    private final HTMLContainer wikiContainer;

    /**
     * Row-layout column holding the info box and every category heading and body in display order;
     * it is hidden whenever loadingContainer shows the spinner.
     */
    private final HTMLComposite resultComposite;

    /**
     * Scroll pane in the composite's middle region; its HTML is set once in the constructor from
     * the pre-rendered spinner and result column.
     */
    private final HTMLScrollPane resultArea;

    /**
     * Category headings made by initContainer. Each update method shows or hides its own heading,
     * so an empty category leaves no stray title.
     */
    private final HTMLContainer wikiText;

    private final HTMLContainer docText;

    private final HTMLContainer workItemsText;

    private final HTMLContainer testRunsText;

    private final HTMLContainer attachmentsText;

    private final HTMLContainer richPagesText;

    private final HTMLContainer plansText;

    /**
     * Summary box at the top of the results, rebuilt by updateInfoContainer after each accepted
     * reply.
     */
    private final HTMLContainer infoContainer;

    /**
     * Holds only the progress spinner; startLoading and stopLoading switch it against
     * resultComposite so that one of the two is visible at a time.
     */
    private final HTMLContainer loadingContainer;

    /**
     * Feature flag read from the workbench init data on every call. The plan widgets are created
     * only when it is true at construction, so every later call that touches them relies on the
     * flag keeping that value.
     */
    private static boolean canUsePlans() {
        return Workbench.getInstance().getInitData().canUsePlans;
    }

    /**
     * Same pattern as canUsePlans, guarding richPagesContainer and richPagesText and the rich-page
     * parts of the request and the links.
     */
    private static boolean canUseRichPages() {
        return Workbench.getInstance().getInitData().canUseRichPages;
    }

    /**
     * Builds the heading for one result category. The label floats left inside a container styled
     * with cydevia-SiteSearchLabel. Each heading is hidden or shown by its category's update
     * method.
     */
    private static HTMLContainer initContainer(String name) {
        HTMLContainer container = new HTMLContainer();
        IHTMLJsBuilder builder = createHtmlBuilder();
        HTMLTextWidget label = new HTMLTextWidget(name, null);
        label.setStyle("float:left;");
        // The label is rendered into a separate builder and only its markup is installed as the
        // container's HTML.
        label.render(builder);
        container.setHTMLContent(builder.toString());
        container.setCssClass("cydevia-SiteSearchLabel");
        return container;
    }

    /**
     * Called before each request, so old results are not shown while a reply is pending.
     */
    private void startLoading() {
        resultComposite.setVisible(false);
        loadingContainer.setVisible(true);
    }

    /**
     * Called only from the accepted-reply branch of search. A reply that is ignored leaves the
     * spinner showing until a matching reply arrives.
     */
    private void stopLoading() {
        loadingContainer.setVisible(false);
        resultComposite.setVisible(true);
    }

    /**
     * Listener supplied by the page host. handleSearch calls it after a toolbar search, when the
     * values getParameters reports have changed.
     */
    private IJSCallback paramsCallback;

    /**
     * The request most recently sent. search's callback compares each reply with it using equals
     * and ignores any reply that is not equal to it.
     */
    private SearchData requestedInput;
    /**
     * Built and added to the composite's top region by createSearchPane.
     */
    private JSToolbar toolbar;

    private ToolbarButton searchButton;

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        this.paramsCallback = callback;
    }

    /**
     * Builds the widget tree once: toolbar, scroll pane, row-layout results column and spinner.
     * The results column is pre-rendered into the scroll pane's HTML, so later updates only
     * replace the HTML of single containers. The page starts in the loading state and shows no
     * results until setParameters triggers the first search.
     */
    public SearchPage(JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
        composite = new HTMLComposite();

        // Fixed table layout keeps column widths from following content size, so long result
        // titles cannot widen the page.
        composite.setLayout(new JSBorderLayout(null, "table-layout:fixed;"));

        resultArea = new HTMLScrollPane();
        resultArea.setStyles("padding-left:10px;padding-right:10px;");

        resultComposite = new HTMLComposite();
        // The results column uses fixed table layout as well, which lets the per-row tables size
        // their 25% or 40% detail cells reliably.
        RowLayout rowLayout = new RowLayout(true, "0", null, "table-layout:fixed;");
        resultComposite.setLayout(rowLayout);

        infoContainer = new HTMLContainer();
        // Padded grey box with the search image drawn at its top left; the 65px left padding keeps
        // the text clear of that image.
        infoContainer.setStyles("background:#F8F8F8 url('/cydevia/ria/images/backgrounds/search.png') 8px 8px no-repeat;font-size:12px;margin:10px;padding:10px;padding-left:65px;");

        modulesContainer = new HTMLContainer();
        wikiContainer = new HTMLContainer();
        workItemsContainer = new HTMLContainer();
        testRunsContainer = new HTMLContainer();
        attachmentsContainer = new HTMLContainer();
        // Optional bodies stay null when the feature is off; each later use is guarded by the same
        // flag check.
        richPagesContainer = canUseRichPages() ? new HTMLContainer() : null;
        plansContainer = canUsePlans() ? new HTMLContainer() : null;

        // Must run after composite exists, since it adds the toolbar to composite's top region.
        createSearchPane();

        composite.addChild(resultArea, new BorderLayout.Data("middle"));

        // -- results --

        docText = initContainer(Localization.getString("definition.documents"));
        wikiText = initContainer(Localization.getString("definition.wiki"));
        workItemsText = initContainer(Localization.getString("definition.workItems"));
        testRunsText = initContainer(Localization.getString("definition.testRuns"));
        attachmentsText = initContainer(Localization.getString("definition.attachments"));
        richPagesText = canUseRichPages() ? initContainer(Localization.getString("definition.richPages")) : null;
        plansText = canUsePlans() ? initContainer(Localization.getString("definition.plans")) : null;

        // The order of these addChild calls is the on-screen order: info box, then work items,
        // documents, wiki, optional rich pages and plans, test runs and attachments, each heading
        // directly above its body.
        resultComposite.addChild(infoContainer, new RowLayout.Data());
        resultComposite.addChild(workItemsText, new RowLayout.Data());
        resultComposite.addChild(workItemsContainer, new RowLayout.Data());
        resultComposite.addChild(docText, new RowLayout.Data());
        resultComposite.addChild(modulesContainer, new RowLayout.Data());
        resultComposite.addChild(wikiText, new RowLayout.Data());
        resultComposite.addChild(wikiContainer, new RowLayout.Data());
        // Heading and body are added under separate checks of the same flag; both checks must
        // agree with the ones that created the fields, or a null child would be added.
        if (canUseRichPages()) {
            resultComposite.addChild(richPagesText, new RowLayout.Data());
        }
        if (canUseRichPages()) {
            resultComposite.addChild(richPagesContainer, new RowLayout.Data());
        }
        if (canUsePlans()) {
            resultComposite.addChild(plansText, new RowLayout.Data());
        }
        if (canUsePlans()) {
            resultComposite.addChild(plansContainer, new RowLayout.Data());
        }
        resultComposite.addChild(testRunsText, new RowLayout.Data());
        resultComposite.addChild(testRunsContainer, new RowLayout.Data());
        resultComposite.addChild(attachmentsText, new RowLayout.Data());
        resultComposite.addChild(attachmentsContainer, new RowLayout.Data());

        // Adds a fixed 20px gap after the last category.
        HTMLContainer bottomSpace = new HTMLContainer();
        bottomSpace.setStyles("height:20px;");

        resultComposite.addChild(bottomSpace, new RowLayout.Data());

        loadingContainer = new HTMLContainer();
        loadingContainer.setStyles("padding-top:10px;");
        // The spinner is the only content of loadingContainer; it is never replaced.
        loadingContainer.setContent(new JIcon("/cydevia/ria/images/progress.gif", true));

        // Hidden before rendering, so the first markup already shows only the spinner.
        resultComposite.setVisible(false);

        // Both children are rendered into one builder in this order, and that markup becomes the
        // scroll pane's content. Both are also registered as children of the scroll pane.
        IHTMLJsBuilder builder = createHtmlBuilder();
        loadingContainer.render(builder);
        resultComposite.render(builder);

        resultArea.registerChild(resultComposite);
        resultArea.registerChild(loadingContainer);
        resultArea.setHTMLContent(builder.toString());

        // Sets the visibility of both children through the same toggle that search uses; the page
        // stays in this state until the first accepted reply.
        startLoading();

        registerChild(composite);
    }

    /**
     * Builds the toolbar: a label, a 300px query field and a Search button. The Enter key in the
     * field and the button both lead to handleSearch.
     */
    private void createSearchPane() {

        toolbar = new JSToolbar();

        searchField = new JTextBox(null, null, false, false, null);
        searchField.setWidth(300);

        searchField.setHandler("keyup", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // Key code 13 is Enter; any other key only edits the text and starts no search.
                if (13 == event.getKeyCode()) {
                    handleSearch();
                }
            }
        }, false);
        // The button's text and its tooltip use the same localized string.
        searchButton = new ToolbarButton(Localization.getString("definition.search"), null, Localization.getString("definition.search"), new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                handleSearch();
            }
        }, false);

        // Controls appear left to right in the order they are added: label, field, button.
        toolbar.addControl(new HTMLTextWidget(Localization.getString("definition.search")));
        toolbar.addControl(searchField);
        toolbar.addControl(searchButton);
        composite.addChild(toolbar, new BorderLayout.Data("top"));
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        super.setParameters(context, subPath, parameters);

        lastContext = context;

        // A new request object each time, so nothing from lastData carries over and only what the
        // URL states is sent.
        SearchData input = new SearchData();
        input.scope = context.getScope();
        // With null parameters the request has only a scope, the query field keeps its old text,
        // and the search runs with a null query, which the info box reports as nothing to search.
        if (null != parameters) {
            String queryDecoded = parameters.get("query");
            if (queryDecoded != null) {
                // Only plus signs are replaced, each by a space: foo+bar becomes foo bar.
                queryDecoded = queryDecoded.replaceAll("\\+", " ");
            }
            // The query is written back into the field even when it is null, so getParameters
            // later reports the same query.
            searchField.setValue(queryDecoded);
            input.query = queryDecoded;

            if (parameters.get("moreDocuments") != null) {
                input.moreModuleWorkItems = true;
            }
            if (parameters.get("moreWiki") != null) {
                input.moreWikiPages = true;
            }
            if (parameters.get("moreWorkItems") != null) {
                input.moreWorkItems = true;
            }
            if (parameters.get("moreTestRuns") != null) {
                input.moreTestRuns = true;
            }
            if (parameters.get("moreAttachments") != null) {
                input.moreAttachments = true;
            }
            // Rich-page and plan flags are honoured only while their feature is on. The rich-page
            // URL key is moreRichpages with a lower-case p, the same key that getMoreLink and
            // addMoreToParameters write.
            if (canUseRichPages() && parameters.get("moreRichpages") != null) {
                input.moreRichPages = true;
            }
            if (canUsePlans() && parameters.get("morePlans") != null) {
                input.morePlans = true;
            }
            // Any sorting value is passed on as given, while getParameters writes any non-null
            // sort back as date.
            if (parameters.get("sorting") != null) {
                input.sort = parameters.get("sorting");
            }
            if (parameters.get("space") != null) {
                input.spaceId = parameters.get("space");
            }
            // Like the more flags, everywhere is set by the key's presence, whatever its value.
            if (parameters.get("everywhere") != null) {
                input.everywhere = true;
            }
            if (parameters.get("type") != null) {
                input.type = parameters.get("type");
            }
        }
        search(input);
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        if (searchField.getValue() != null) {
            // The field text goes through DynURL.encodeQueryValue before it is stored in the map.
            parameters.put("query", DynURL.encodeQueryValue(searchField.getValue()));
        }
        if (lastData != null && lastData.sort != null) {
            // Whatever lastData.sort holds, the value written is date. Relevance ordering is
            // expressed by leaving the key out, as getSortRelevancyLink does.
            parameters.put("sorting", "date");
        }
        addMoreToParameters(parameters);
        if (lastData != null && lastData.spaceId != null) {
            parameters.put("space", lastData.spaceId);
        }
        if (lastData != null && lastData.type != null) {
            parameters.put("type", lastData.type);
        }
        return parameters;
    }

    private String getBaseline() {
        // Null before the first setParameters; the URL-hash builders then receive a null baseline.
        return lastContext != null ? lastContext.getBaseline() : null;
    }

    /**
     * Sends one request and arranges for its reply to refresh the page. The result fields are
     * cleared first, so the request carries only the criteria. When handleSearch passes lastData
     * itself, its lists are wiped here while the spinner hides the old rendering.
     */
    private void search(SearchData input) {
        input.moduleWorkItems = null;
        input.wikiPages = null;
        input.workItems = null;
        input.testRuns = null;
        input.attachmentContainers = null;
        input.richPages = null;
        input.plans = null;

        // A request without a scope, such as the blank one handleSearch makes before any reply,
        // takes the scope of the last context; lastContext must already be set at this point.
        if (null == input.scope) {
            input.scope = lastContext.getScope();
        }

        startLoading();
        // Recorded before the call, so a reply to an earlier request that arrives afterwards is
        // compared with this newer request.
        requestedInput = input;
        service.doSearch(input, new RPCRegisteredCallback<SearchData>() {

            @Override
            public void callback(SearchData result) {
                // Replies that are not equal to the newest request are ignored entirely, and the
                // spinner is left showing for them.
                if (requestedInput.equals(result)) {
                    // lastData is set before the updates because each of them, and the links they
                    // build through getParameters, read it.
                    lastData = result;
                    stopLoading();
                    // The info box comes first; the bodies follow in a fixed order. None of them
                    // depends on another having run.
                    updateInfoContainer();
                    updateModuleWorkItems();
                    updateWikiPages();
                    updateWorkItems();
                    updateTestRuns();
                    updateAttachments();
                    // The optional sections are updated only under the same flags that created
                    // their widgets, whose fields are null otherwise.
                    if (canUseRichPages()) {
                        updateRichPages();
                    }
                    if (canUsePlans()) {
                        updatePlans();
                    }
                }
            }
        });
    }

    /**
     * True when the reply's type is wiki; the info box then leaves out the work-item, test-run and
     * attachment choices.
     */
    private boolean isFromWiki() {
        return "wiki".equals(lastData.type);
    }

    /**
     * A result counts as empty only when every category list is null or has no entries.
     */
    private boolean isEmptyResult() {
        boolean emptyModuleWIs = lastData.moduleWorkItems == null || lastData.moduleWorkItems.size() == 0;
        boolean emptyWiki = lastData.wikiPages == null || lastData.wikiPages.size() == 0;
        boolean emptyWorkItems = lastData.workItems == null || lastData.workItems.size() == 0;
        boolean emptyTestRuns = lastData.testRuns == null || lastData.testRuns.size() == 0;
        boolean emptyAttachments = lastData.attachmentContainers == null || lastData.attachmentContainers.size() == 0;
        // A category whose feature is off always counts as empty, so any data it holds cannot make
        // the result look non-empty.
        boolean emptyRichPages = !canUseRichPages() || (lastData.richPages == null || lastData.richPages.size() == 0);
        boolean emptyPlans = !canUsePlans() || (lastData.plans == null || lastData.plans.size() == 0);

        if (emptyModuleWIs && emptyWiki && emptyWorkItems && emptyTestRuns && emptyAttachments && emptyRichPages && emptyPlans) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null query, an empty one or one of only spaces, such as three spaces, counts as empty.
     */
    private boolean isEmptyQuery() {
        if (lastData.query == null || lastData.query.trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the summary box in three parts: a bold headline; then, for a non-empty query, a
     * line naming where the results came from, with links to widen or narrow the scope; then a
     * Show line with one entry per category and a Sort by line. In each choice the current setting
     * is bold text and the alternatives are links built from getParameters.
     */
    private void updateInfoContainer() {
        String linkStyle = "color:#0033CC;text-decoration:underline;";
        IHTMLJsBuilder builder = createHtmlBuilder();
        builder.appendElementStart("div", null, "font-family:arial;font-weight:bold;font-size:18px;line-height:1.5;", null);
        // The headline takes the first case that matches: empty query, no results, or results
        // found. The query text is inserted into the last two messages, with an empty string for a
        // null query.
        if (isEmptyQuery()) {
            builder.appendText(Localization.getString("search.nothingToSearch"));
        } else if (isEmptyResult()) {
            builder.appendText(Localization.getString("search.nothingFound", lastData.query == null ? "" : lastData.query));
        } else {
            builder.appendText(Localization.getString("search.searchResults", lastData.query == null ? "" : lastData.query));
        }
        builder.appendElementEnd("div");
        // For an empty query only a line break follows the headline; no scope, category or sort
        // links are offered.
        if (!isEmptyQuery()) {
            // The first matching case wins. A space inside a project (not repo_root) shows the
            // space, a project link and an everywhere link. A space without a project shows the
            // space, a global-spaces link and an everywhere link. A project alone shows its name
            // and an everywhere link, or the reverse when everywhere is set. A project group shows
            // a plain everywhere. A wiki search outside these shows global spaces and everywhere.
            // Otherwise there is no scope line.
            if (lastData.spaceId != null && lastContext.getScope().getProjectId() != null && !isRepoRootSpace()) {
                builder.appendText(Localization.getString("search.resultsFrom") + " ");
                if (lastData.spaceId != null) {
                    builder.appendHTML("<b>");
                    builder.appendText(lastData.getSpaceTitleOrName());
                    builder.appendHTML("</b>");
                }
                builder.appendText(", ");
                builder.appendHyperlinkStart(getProjectLink(), "_self", null, linkStyle);
                builder.appendText(lastData.projectName);
                builder.appendElementEnd("a");
                builder.appendText(" " + Localization.getString("search.or") + " ");
                builder.appendHyperlinkStart(getRepositoryLinkWithEverywhere(), "_self", null, linkStyle);
                builder.appendText(Localization.getString("search.everywhere"));
                builder.appendElementEnd("a");
                builder.appendText(".");
                builder.appendHTML("<br/>");
            } else if (lastData.spaceId != null && !isRepoRootSpace()) {
                builder.appendText(Localization.getString("search.resultsFrom") + " ");
                if (lastData.spaceId != null) {
                    builder.appendHTML("<b>");
                    builder.appendText(lastData.getSpaceTitleOrName());
                    builder.appendHTML("</b>");
                }
                builder.appendText(", ");
                builder.appendHyperlinkStart(getGlobalSpacesLink(), "_self", null, linkStyle);
                builder.appendText(Localization.getString("search.globalSpaces"));
                builder.appendElementEnd("a");
                builder.appendText(" " + Localization.getString("search.or") + " ");
                builder.appendHyperlinkStart(getRepositoryLinkWithEverywhere(), "_self", null, linkStyle);
                builder.appendText(Localization.getString("search.everywhere"));
                builder.appendElementEnd("a");
                builder.appendText(".");
                builder.appendHTML("<br/>");
            } else if (lastContext.getScope().getProjectId() != null && !lastData.everywhere) {
                builder.appendText(Localization.getString("search.resultsFrom") + " ");
                if (lastData.projectName != null) {
                    builder.appendHTML("<b>");
                    builder.appendText(lastData.projectName);
                    builder.appendHTML("</b>");
                }
                builder.appendText(" " + Localization.getString("search.or") + " ");
                builder.appendHyperlinkStart(getProjectLinkWithEverywhere(), "_self", null, linkStyle);
                builder.appendText(Localization.getString("search.everywhere"));
                builder.appendElementEnd("a");
                builder.appendText(".");
                builder.appendHTML("<br/>");
            } else if (lastContext.getScope().getProjectId() != null && lastData.everywhere) {
                builder.appendText(Localization.getString("search.resultsFrom") + " ");
                if (lastData.projectName != null) {
                    builder.appendHyperlinkStart(getProjectLink(), "_self", null, linkStyle);
                    builder.appendText(lastData.projectName);
                    builder.appendElementEnd("a");
                }
                builder.appendText(" " + Localization.getString("search.or") + " ");
                // Here everywhere is the current scope, so it is bold and only the project name
                // links back to the narrower search.
                builder.appendHTML("<b>" + Localization.getString("search.everywhere") + " </b>");
                builder.appendText(".");
                builder.appendHTML("<br/>");
            } else if (lastContext.getScope().getProjectGroupPath() != null) {
                builder.appendHTML(Localization.getString("search.resultsFrom") + " <b>" + Localization.getString("search.everywhere") + "</b>.<br/>");
            } else if (isFromWiki()) {
                builder.appendText(Localization.getString("search.resultsFrom") + " ");
                // In the global-spaces scope (space repo_root), that entry is bold and everywhere
                // links to the repository with no space; in any other space the roles swap.
                if (isRepoRootSpace()) {
                    builder.appendHTML("<b>" + Localization.getString("search.globalSpaces") + "</b>");
                } else {
                    builder.appendHyperlinkStart(getGlobalSpacesLink(), "_self", null, linkStyle);
                    builder.appendText(Localization.getString("search.globalSpaces"));
                    builder.appendElementEnd("a");
                }
                builder.appendText(" " + Localization.getString("search.or") + " ");
                if (!isRepoRootSpace()) {
                    builder.appendHTML("<b>" + Localization.getString("search.everywhere") + "</b>");
                } else {
                    builder.appendHyperlinkStart(getRepositoryLink(), "_self", null, linkStyle);
                    builder.appendText(Localization.getString("search.everywhere"));
                    builder.appendElementEnd("a");
                }
                builder.appendText(".");
                builder.appendHTML("<br/>");
            }
            // In the Show line, each category is bold when its more flag is set and is otherwise a
            // link to view only that category. Work items, test runs and attachments are left out
            // for wiki searches, documents need read permission, test runs need test management,
            // and rich pages and plans need their features.
            builder.appendText(Localization.getString("search.show") + " ");
            if (!isFromWiki()) {
                if (lastData.moreWorkItems) {
                    builder.appendHTML("<b>" + Localization.getString("definition.workItems") + "</b>");
                } else {
                    builder.appendHyperlinkStart(getMoreLink("moreWorkItems"), "_self", null, linkStyle);
                    builder.appendText(Localization.getString("definition.workItems"));
                    builder.appendElementEnd("a");
                }
                // Each entry is followed by a comma; the last entry shown is followed by the word
                // for or instead.
                builder.appendText(", ");
            }
            if (Workbench.getInstance().getInitData().canReadDocuments) {
                if (lastData.moreModuleWorkItems) {
                    builder.appendHTML("<b>" + Localization.getString("definition.documents") + "</b>");
                } else {
                    builder.appendHyperlinkStart(getMoreLink("moreDocuments"), "_self", null, linkStyle);
                    builder.appendText(Localization.getString("definition.documents"));
                    builder.appendElementEnd("a");
                }
                builder.appendText(", ");
            }
            if (lastData.moreWikiPages) {
                builder.appendHTML("<b>" + Localization.getString("definition.wiki") + "</b>");
            } else {
                builder.appendHyperlinkStart(getMoreLink("moreWiki"), "_self", null, linkStyle);
                builder.appendText(Localization.getString("definition.wiki"));
                builder.appendElementEnd("a");
            }
            builder.appendText(", ");

            if (canUseRichPages()) {
                if (lastData.moreRichPages) {
                    builder.appendHTML("<b>" + Localization.getString("definition.richPages") + "</b>");
                } else {
                    builder.appendHyperlinkStart(getMoreLink("moreRichpages"), "_self", null, linkStyle);
                    builder.appendText(Localization.getString("definition.richPages"));
                    builder.appendElementEnd("a");
                }
                builder.appendText(", ");
            }
            if (canUsePlans()) {
                if (lastData.morePlans) {
                    builder.appendHTML("<b>" + Localization.getString("definition.plans") + "</b>");
                } else {
                    builder.appendHyperlinkStart(getMoreLink("morePlans"), "_self", null, linkStyle);
                    builder.appendText(Localization.getString("definition.plans"));
                    builder.appendElementEnd("a");
                }
                builder.appendText(", ");
            }

            // Test runs need both a non-wiki search and test management; either alone is not
            // enough.
            if (!isFromWiki() && Workbench.getInstance().getInitData().canUseTestManagement) {
                if (lastData.moreTestRuns) {
                    builder.appendHTML("<b>" + Localization.getString("definition.testRuns") + "</b>");
                } else {
                    builder.appendHyperlinkStart(getMoreLink("moreTestRuns"), "_self", null, linkStyle);
                    builder.appendText(Localization.getString("definition.testRuns"));
                    builder.appendElementEnd("a");
                }
                builder.appendText(", ");
            }
            if (!isFromWiki()) {
                if (lastData.moreAttachments) {
                    builder.appendHTML("<b>" + Localization.getString("definition.attachments") + "</b>");
                } else {
                    builder.appendHyperlinkStart(getMoreLink("moreAttachments"), "_self", null, linkStyle);
                    builder.appendText(Localization.getString("definition.attachments"));
                    builder.appendElementEnd("a");
                }
            }
            builder.appendText(" " + Localization.getString("search.or") + " ");
            // Everything is a link back to the unexpanded view when any more flag is set, and bold
            // when none is.
            if (lastData.moreWikiPages || lastData.moreTestRuns || lastData.moreModuleWorkItems || lastData.moreWorkItems || lastData.moreAttachments || lastData.moreRichPages || lastData.morePlans) {
                builder.appendHyperlinkStart(getShowAllLink(), "_self", null, linkStyle);
                builder.appendText(Localization.getString("search.everything"));
                builder.appendElementEnd("a");
            } else {
                builder.appendHTML("<b>" + Localization.getString("search.everything") + "</b>");
            }

            builder.appendText(". ");
            builder.appendText(Localization.getString("search.sortBy") + " ");
            // Relevance is current when sort is null, and date is current only when sort equals
            // date; any other sort value leaves both as links.
            if (lastData.sort == null) {
                builder.appendHTML("<b>" + Localization.getString("search.relevance") + "</b>");
            } else {
                builder.appendHyperlinkStart(getSortRelevancyLink(), "_self", null, linkStyle);
                builder.appendText(Localization.getString("search.relevance"));
                builder.appendElementEnd("a");
            }
            builder.appendText(" " + Localization.getString("search.or") + " ");
            if (lastData.sort != null && lastData.sort.equals("date")) {
                builder.appendHTML("<b>" + Localization.getString("search.dateUpdated") + "</b>");
            } else {
                builder.appendHyperlinkStart(getSortDateLink(), "_self", null, linkStyle);
                builder.appendText(Localization.getString("search.dateUpdated"));
                builder.appendElementEnd("a");
            }
            builder.appendText(".");
        } else {
            builder.appendHTML("<br/>");
        }
        infoContainer.setHTMLContent(builder.toString());
    }

    /**
     * getGlobalSpacesLink sets the space to repo_root, and this test recognises that scope. It
     * needs lastData to be set.
     */
    private boolean isRepoRootSpace() {
        return "repo_root".equals(lastData.spaceId);
    }

    /**
     * Renders the rich-page rows and their footer into richPagesContainer. The section is hidden
     * and emptied when the list is null or empty, or when documents, work items, attachments, test
     * runs or wiki are expanded; morePlans does not hide it.
     */
    private void updateRichPages() {
        if (lastData == null) {
            return;
        }
        if (lastData.moreModuleWorkItems || lastData.moreWorkItems || lastData.moreAttachments || lastData.moreTestRuns || lastData.moreWikiPages || lastData.richPages == null || lastData.richPages.size() == 0) {
            richPagesText.setVisible(false);
            richPagesContainer.setHTMLContent("");
            return;
        }

        richPagesText.setVisible(true);
        IHTMLJsBuilder builder = createHtmlBuilder();

        // Rich pages pass a null node, so renderNodeStart opens no link. Each row writes its own
        // link to the page's hash and closes it, and renderNodeEnd, given the null node, closes no
        // anchor.
        for (JSRichPage page : lastData.richPages) {
            WikiIndexDataNode dummyNode = null;
            renderNodeStart(builder, dummyNode);
            builder.appendHyperlinkStart("#" + page.urlHash, "_self", null, "color:#427482");
            builder.appendImage("/cydevia/ria/" + "images/topicIconsSmall/richpage.png", null, "vertical-align:middle;margin-right:2px;border:0px;", null);
            builder.appendText(page.getTitleOrName());
            builder.appendElementEnd("a");
            // The page object, not a node, supplies the grey details on the right.
            renderNodeEnd(builder, dummyNode, page);
            builder.appendElementEnd("div");
        }
        // The footer goes into a separate builder and is appended as markup after the rows.
        IHTMLJsBuilder richPageBuilder = createHtmlBuilder();
        richPageBuilder.appendElementStart("div", "cydevia-SiteSearchPanelFooter", null, null);
        // The footer takes the first case that matches. A server showMore flag gives a show-more
        // link to the expanded view. An already expanded view gives a count through
        // appendResultsCount. Otherwise the plain count appears, worded in the singular for
        // exactly one item.
        if (lastData.showMoreRichPages) {
            richPageBuilder.appendHyperlinkStart(getMoreLink("moreRichpages"), "_self", null, null);
            richPageBuilder.appendHTML("<i>" + Localization.getString("search.showingFirst10ItemsShowMore") + "</i>");
            richPageBuilder.appendElementEnd("a");
        } else {
            if (lastData.moreRichPages) {
                richPageBuilder.appendElementStart("span", "inactiveLink", null, null);
                appendResultsCount(richPageBuilder, 100, lastData.richPages.size());
                richPageBuilder.appendElementEnd("span");
            } else {
                richPageBuilder.appendElementStart("span", "inactiveLink", null, null);
                String foundItemsText = "";
                if (lastData.richPages.size() == 1) {
                    foundItemsText = Localization.getString("search.foundOneItem");
                } else {
                    foundItemsText = Localization.getString("search.foundItems", String.valueOf(lastData.richPages.size()));
                }
                richPageBuilder.appendHTML("<i>" + foundItemsText + "</i>");
                richPageBuilder.appendElementEnd("span");
            }
        }
        richPageBuilder.appendElementEnd("div");
        builder.appendHTML(richPageBuilder.toString());
        richPagesContainer.setHTMLContent(builder.toString());
    }

    /**
     * Same layout and footer cases as updateRichPages, but each plan renders its own label through
     * plan.render. The section is hidden when the list is empty or when any other category's more
     * flag is set.
     */
    private void updatePlans() {
        if (lastData == null) {
            return;
        }
        if (lastData.moreModuleWorkItems || lastData.moreWorkItems || lastData.moreAttachments || lastData.moreTestRuns || lastData.moreWikiPages || lastData.moreRichPages || lastData.plans == null || lastData.plans.size() == 0) {
            plansText.setVisible(false);
            plansContainer.setHTMLContent("");
            return;
        }

        plansText.setVisible(true);
        IHTMLJsBuilder builder = createHtmlBuilder();

        for (JSPlan plan : lastData.plans) {
            WikiIndexDataNode dummyNode = null;
            renderNodeStart(builder, dummyNode);
            // The two true arguments are passed to the plan's own renderer, which writes the
            // visible label inside the left cell.
            plan.render(builder, true, true);
            renderNodeEnd(builder, dummyNode, plan);
            builder.appendElementEnd("div");
        }
        IHTMLJsBuilder planBuilder = createHtmlBuilder();
        planBuilder.appendElementStart("div", "cydevia-SiteSearchPanelFooter", null, null);
        if (lastData.showMorePlans) {
            planBuilder.appendHyperlinkStart(getMoreLink("morePlans"), "_self", null, null);
            planBuilder.appendHTML("<i>" + Localization.getString("search.showingFirst10ItemsShowMore") + "</i>");
            planBuilder.appendElementEnd("a");
        } else {
            if (lastData.morePlans) {
                planBuilder.appendElementStart("span", "inactiveLink", null, null);
                appendResultsCount(planBuilder, 100, lastData.plans.size());
                planBuilder.appendElementEnd("span");
            } else {
                planBuilder.appendElementStart("span", "inactiveLink", null, null);
                String foundItemsText = "";
                if (lastData.plans.size() == 1) {
                    foundItemsText = Localization.getString("search.foundOneItem");
                } else {
                    foundItemsText = Localization.getString("search.foundItems", String.valueOf(lastData.plans.size()));
                }
                planBuilder.appendHTML("<i>" + foundItemsText + "</i>");
                planBuilder.appendElementEnd("span");
            }
        }
        planBuilder.appendElementEnd("div");
        builder.appendHTML(planBuilder.toString());
        plansContainer.setHTMLContent(builder.toString());
    }

    private void updateWikiPages() {
        if (lastData == null) {
            return;
        }
        // Hidden when the list is empty or another category is expanded. moreTestRuns is not among
        // the checks, so wiki results still show beside expanded test runs.
        if (lastData.moreModuleWorkItems || lastData.moreWorkItems || lastData.moreAttachments || lastData.moreRichPages || lastData.morePlans || lastData.wikiPages == null || lastData.wikiPages.size() == 0) {
            wikiText.setVisible(false);
            wikiContainer.setHTMLContent("");
            return;
        }

        wikiText.setVisible(true);
        IHTMLJsBuilder builder = createHtmlBuilder();

        // Wiki rows pass the page as the node, so renderNodeStart opens a link to its hash, and
        // renderNodeEnd closes that link and shows project, space and update time from the node.
        for (WikiIndexDataNode page : lastData.wikiPages) {
            renderNodeStart(builder, page);
            builder.appendImage(page.iconUrl, null, iconStyle, null);
            builder.appendText(page.name);
            // The page with id Home gets an italic bracketed home marker just after its link,
            // outside the link.
            if ("Home".equals(page.id)) {
                renderNodeEndWithAppend(builder, page, null, "&nbsp;<i>" + Localization.getString("definition.openBracket") + Localization.getString("definition.home") + Localization.getString("definition.closeBracket") + "</i>");
            } else {
                renderNodeEnd(builder, page, null);
            }
            builder.appendElementEnd("div");
        }
        IHTMLJsBuilder wikiTextBuilder = createHtmlBuilder();
        wikiTextBuilder.appendElementStart("div", "cydevia-SiteSearchPanelFooter", null, null);
        // Same three footer cases as the rich-page section, with the moreWiki key in the show-more
        // link.
        if (lastData.showMoreWikiPages) {
            wikiTextBuilder.appendHyperlinkStart(getMoreLink("moreWiki"), "_self", null, null);
            wikiTextBuilder.appendHTML("<i>" + Localization.getString("search.showingFirst10ItemsShowMore") + "</i>");
            wikiTextBuilder.appendElementEnd("a");
        } else {
            if (lastData.moreWikiPages) {
                wikiTextBuilder.appendElementStart("span", "inactiveLink", null, null);
                appendResultsCount(wikiTextBuilder, 100, lastData.wikiPages.size());
                wikiTextBuilder.appendElementEnd("span");
            } else {
                wikiTextBuilder.appendElementStart("span", "inactiveLink", null, null);
                String foundItemsText = "";
                if (lastData.wikiPages.size() == 1) {
                    foundItemsText = Localization.getString("search.foundOneItem");
                } else {
                    foundItemsText = Localization.getString("search.foundItems", String.valueOf(lastData.wikiPages.size()));
                }
                wikiTextBuilder.appendHTML("<i>" + foundItemsText + "</i>");
                wikiTextBuilder.appendElementEnd("span");
            }
        }
        wikiTextBuilder.appendElementEnd("div");
        builder.appendHTML(wikiTextBuilder.toString());
        wikiContainer.setHTMLContent(builder.toString());
    }

    /**
     * Each call returns a fresh builder. The update methods build rows and footers separately and
     * join them through appendHTML and toString.
     */
    private static IHTMLJsBuilder createHtmlBuilder() {
        return (IHTMLJsBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
    }

    /**
     * Hidden when the list is empty or when any category other than work items is expanded. The
     * footer also carries, on the right, an icon link that opens the tracker's work-item table
     * with the same query.
     */
    private void updateWorkItems() {
        if (lastData == null) {
            return;
        }
        if (lastData.moreModuleWorkItems || lastData.moreWikiPages || lastData.moreTestRuns || lastData.moreAttachments || lastData.moreRichPages || lastData.morePlans || lastData.workItems == null || lastData.workItems.size() == 0) {
            workItemsText.setVisible(false);
            workItemsContainer.setHTMLContent("");
            return;
        }

        workItemsText.setVisible(true);
        IHTMLJsBuilder builder = createHtmlBuilder();

        for (JSWorkItem workItem : lastData.workItems) {
            WikiIndexDataNode dummyNode = null;
            renderNodeStart(builder, dummyNode);
            // Each work item renders its id, title and icon, with a link, through its own
            // renderer.
            workItem.idTitleIconRenderer(builder).withLink(true).noWrap(true).render();
            renderNodeEnd(builder, dummyNode, workItem);
            builder.appendElementEnd("div");
        }
        IHTMLJsBuilder workItemsTextBuilder = createHtmlBuilder();
        workItemsTextBuilder.appendElementStart("div", "cydevia-SiteSearchPanelFooter", null, null);
        // With showMore the left span holds the show-more link; otherwise it holds the count. Both
        // cases add the same table link on the right.
        if (lastData.showMoreWorkItems) {
            workItemsTextBuilder.appendElementStart("span", "left", null, null);
            workItemsTextBuilder.appendHyperlinkStart(getMoreLink("moreWorkItems"), "_self", null, null);
            workItemsTextBuilder.appendHTML("<i>" + Localization.getString("search.showingFirst10ItemsShowMore") + "</i>");
            workItemsTextBuilder.appendElementEnd("a");
            workItemsTextBuilder.appendElementEnd("span");

            workItemsTextBuilder.appendElementStart("span", "right", null, null);
            String link;
            // With everywhere set, the table link targets the repository-wide tracker through a
            // null context; otherwise it uses the current context.
            if (lastData.everywhere) {
                link = getTrackerRepositoryLink();
            } else {
                link = getTrackerLink();
            }

            workItemsTextBuilder.appendHyperlinkStart(link, "_self", null, null);
            workItemsTextBuilder.appendImage("/cydevia/ria/images/portlet/portletOpenInTable.png", null, null, Localization.getString("search.searchInTable"));
            workItemsTextBuilder.appendElementEnd("a");
            workItemsTextBuilder.appendElementEnd("span");
        } else {
            // For example, moreWorkItems set with 37 items shows found 37 items, and 100 or more
            // items show the top-100 message instead.
            if (lastData.moreWorkItems) {
                workItemsTextBuilder.appendElementStart("span", "left inactiveLink", null, null);
                appendResultsCount(workItemsTextBuilder, 100, lastData.workItems.size());
                workItemsTextBuilder.appendElementEnd("span");
            } else {
                workItemsTextBuilder.appendElementStart("span", "left inactiveLink", null, null);
                String foundItemsText = "";
                if (lastData.workItems.size() == 1) {
                    foundItemsText = Localization.getString("search.foundOneItem");
                } else {
                    foundItemsText = Localization.getString("search.foundItems", String.valueOf(lastData.workItems.size()));
                }
                workItemsTextBuilder.appendHTML("<i>" + foundItemsText + "</i>");
                workItemsTextBuilder.appendElementEnd("span");
            }
            workItemsTextBuilder.appendElementStart("span", "right", null, null);
            String link;
            if (lastData.everywhere) {
                link = getTrackerRepositoryLink();
            } else {
                link = getTrackerLink();
            }

            workItemsTextBuilder.appendHyperlinkStart(link, "_self", null, null);
            workItemsTextBuilder.appendImage("/cydevia/ria/images/portlet/portletOpenInTable.png", null, null, Localization.getString("search.searchInTable"));
            workItemsTextBuilder.appendElementEnd("a");
            workItemsTextBuilder.appendElementEnd("span");
        }
        workItemsTextBuilder.appendElementEnd("div");
        builder.appendHTML(workItemsTextBuilder.toString());
        workItemsContainer.setHTMLContent(builder.toString());
    }

    /**
     * Writes the italic count for an expanded category. A count below maxCount uses the found
     * text, singular for 1 (so 0 reads as found 0 items). maxCount or more, for example 100 with
     * maxCount 100, shows the top-100 message instead of a number. Every caller passes 100.
     */
    private static void appendResultsCount(IHTMLJsBuilder builder, int maxCount, int currentCount) {
        String text;
        if (currentCount < maxCount) {
            if (currentCount == 1) {
                text = Localization.getString("search.foundOneItem");
            } else {
                text = Localization.getString("search.foundItems", String.valueOf(currentCount));
            }
        } else {
            text = Localization.getString("search.showingTop100Items");
        }
        builder.appendHTML("<i>" + text + "</i>");
    }

    /**
     * Each row shows the file link and, on a second line, the wiki page or work item that holds
     * it. The section is hidden when the list is empty or when documents, wiki, work items or test
     * runs are expanded; the rich-page and plan flags do not hide it.
     */
    private void updateAttachments() {
        if (lastData == null) {
            return;
        }
        if (lastData.moreModuleWorkItems || lastData.moreWikiPages || lastData.moreWorkItems || lastData.moreTestRuns || lastData.attachmentContainers == null || lastData.attachmentContainers.size() == 0) {
            attachmentsText.setVisible(false);
            attachmentsContainer.setHTMLContent("");
            return;
        }

        attachmentsText.setVisible(true);
        IHTMLJsBuilder builder = createHtmlBuilder();

        for (IJSAttachmentContainer container : lastData.attachmentContainers) {
            // Each result pairs one attachment with the object that holds it.
            JSAttachment attachment = container.getAttachment();
            WikiIndexDataNode dummyNode = null;
            renderNodeStart(builder, dummyNode);
            String label = attachment.getFilename();
            // The file opens in a new window at its attachment URL, with an icon chosen from the
            // file name.
            builder.appendHyperlinkStart(attachment.getAttachmentUrl(), "_blank", null, null);
            String iconURL = getIconURL(label);
            builder.appendImage(iconURL, null, iconStyle, null);
            builder.appendText(label);
            // Uses the tag builder to add a second icon after the file name, still inside the
            // link.
            builder.append().img().attributes().src(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/" + "images/details/testruns.png")).style(iconStyle);
            builder.appendHTML("</a>");
            builder.appendElementEnd("br");
            builder.appendElementStart("span", null, "color:#797979;font-size:12px;", null);
            builder.appendText(Localization.getString("search.matchingAttachments") + Localization.getString("definition.colon") + "    ");
            builder.appendElementEnd("span");
            // A holder that is neither a wiki page nor a work item gets nothing after the matching
            // label.
            if (container.getContainer() instanceof WikiIndexDataNode) {
                WikiIndexDataNode page = (WikiIndexDataNode)container.getContainer();
                builder.appendHyperlinkStart("#" + page.urlHash, "_self", null, "color:#427482");
                builder.appendImage(page.iconUrl, null, iconStyle, null);
                builder.appendText(page.name);
                builder.appendHTML("</a>");
            } else if (container.getContainer() instanceof JSWorkItem) {
                JSWorkItem item = (JSWorkItem)container.getContainer();
                item.idTitleIconRenderer(builder).withLink(true).noWrap(true).render();
            }
            // The attachment, not its holder, supplies the grey details on the right.
            renderNodeEnd(builder, dummyNode, attachment);
            builder.appendElementEnd("div");
        }
        IHTMLJsBuilder attachmentsTextBuilder = createHtmlBuilder();
        attachmentsTextBuilder.appendElementStart("div", "cydevia-SiteSearchPanelFooter", null, null);
        if (lastData.showMoreAttachments) {
            attachmentsTextBuilder.appendHyperlinkStart(getMoreLink("moreAttachments"), "_self", null, null);
            attachmentsTextBuilder.appendHTML("<i>" + Localization.getString("search.showingFirst10ItemsShowMore") + "</i>");
            attachmentsTextBuilder.appendElementEnd("a");
        } else {
            if (lastData.moreAttachments) {
                attachmentsTextBuilder.appendElementStart("span", "inactiveLink", null, null);
                // Counts here come from attachmentsCount sent by the server, not from the number
                // of containers in the list.
                appendResultsCount(attachmentsTextBuilder, 100, lastData.attachmentsCount);
                attachmentsTextBuilder.appendElementEnd("span");
            } else {
                attachmentsTextBuilder.appendElementStart("span", "inactiveLink", null, null);
                String foundItemsText = "";
                if (lastData.attachmentsCount == 1) {
                    foundItemsText = Localization.getString("search.foundOneItem");
                } else {
                    foundItemsText = Localization.getString("search.foundItems", String.valueOf(lastData.attachmentsCount));
                }
                attachmentsTextBuilder.appendHTML("<i>" + foundItemsText + "</i>");
                attachmentsTextBuilder.appendElementEnd("span");
            }
            attachmentsTextBuilder.appendElementStart("span", "right", null, null);
            attachmentsTextBuilder.appendElementEnd("span");
        }
        attachmentsTextBuilder.appendElementEnd("div");
        builder.appendHTML(attachmentsTextBuilder.toString());
        attachmentsContainer.setHTMLContent(builder.toString());
    }

    /**
     * Picks an icon from everything after the first dot: report.pdf gives pdf and the PDF icon,
     * but archive.v2.pdf gives v2.pdf and the generic icon. Only pdf is compared ignoring case, so
     * Plan.DOCX also gets the generic icon, as do names with no dot.
     */
    private static String getIconURL(String fileName) {
        int pointIndex = fileName.indexOf(".");
        if (pointIndex != -1) {
            String ending = fileName.substring(pointIndex + 1);
            if (ending.equalsIgnoreCase("pdf")) {
                return "/cydevia/ria/" + "images/control/pdf.gif";
            } else if (ending.equals("doc") || ending.equals("docx")) {
                return "/cydevia/ria/" + "images/documents/type_word.gif";
            } else if (ending.equals("xls") || ending.equals("xlsx")) {
                return "/cydevia/ria/" + "images/documents/type_excel.gif";
            }
        }
        return "/cydevia/ria/" + "images/documents/type_generic.gif";
    }

    /**
     * Hidden when the list is empty or any other category is expanded. Each row links to the run's
     * own portal page in a new window, built from its project id and run id rather than from a
     * hash.
     */
    private void updateTestRuns() {
        if (lastData == null) {
            return;
        }
        if (lastData.moreModuleWorkItems || lastData.moreWikiPages || lastData.moreWorkItems || lastData.moreRichPages || lastData.morePlans || lastData.moreAttachments || lastData.testRuns == null || lastData.testRuns.size() == 0) {
            testRunsText.setVisible(false);
            testRunsContainer.setHTMLContent("");
            return;
        }

        testRunsText.setVisible(true);
        IHTMLJsBuilder builder = createHtmlBuilder();

        for (JSTestRun testRun : lastData.testRuns) {
            WikiIndexDataNode dummyNode = null;
            renderNodeStart(builder, dummyNode);
            String label = testRun.getLabel();
            // Uses the tag builder: the anchor gets href, target and style, then an icon and the
            // label, and finished() closes it.
            HtmlTagBuilder a = builder.append().a();

            PortalLinkBuilder portalLink = builder.getContext().createPortalLink();
            PortalLink link = portalLink.project(testRun.getProject().getId()).testRun(testRun.getId());
            a.attributes().href(link).target("_blank").style("vertical-align: middle;");
            a.append().tag().img().attributes().src(HtmlLinkFactory.fromEncodedRelativeUrl("/cydevia/ria/" + "images/details/testruns.png")).style(iconStyle);
            a.append().text(label);
            a.finished();
            renderNodeEnd(builder, dummyNode, testRun);
            builder.appendElementEnd("div");
        }
        IHTMLJsBuilder testRunsTextBuilder = createHtmlBuilder();
        testRunsTextBuilder.appendElementStart("div", "cydevia-SiteSearchPanelFooter", null, null);
        // The left span holds the show-more link or the count; the table link on the right is
        // added in both cases under the same condition.
        if (lastData.showMoreTestRuns) {
            testRunsTextBuilder.appendElementStart("span", "left", null, null);
            testRunsTextBuilder.appendHyperlinkStart(getMoreLink("moreTestRuns"), "_self", null, null);
            testRunsTextBuilder.appendHTML("<i>" + Localization.getString("search.showingFirst10ItemsShowMore") + "</i>");
            testRunsTextBuilder.appendElementEnd("a");
            testRunsTextBuilder.appendElementEnd("span");

            // The table link appears only inside a project and not when searching everywhere; its
            // target uses the current context.
            if (lastContext.getScope().getProjectId() != null && !lastData.everywhere) {
                testRunsTextBuilder.appendElementStart("span", "right", null, null);
                testRunsTextBuilder.appendHyperlinkStart(getTestRunTrackerLink(), "_self", null, null);
                testRunsTextBuilder.appendImage("/cydevia/ria/images/portlet/portletOpenInTable.png", null, null, Localization.getString("search.searchInTable"));
                testRunsTextBuilder.appendElementEnd("a");
                testRunsTextBuilder.appendElementEnd("span");
            }

        } else {
            if (lastData.moreTestRuns) {
                testRunsTextBuilder.appendElementStart("span", "left inactiveLink", null, null);
                appendResultsCount(testRunsTextBuilder, 100, lastData.testRuns.size());
                testRunsTextBuilder.appendElementEnd("span");
            } else {
                testRunsTextBuilder.appendElementStart("span", "left inactiveLink", null, null);
                String foundItemsText = "";
                if (lastData.testRuns.size() == 1) {
                    foundItemsText = Localization.getString("search.foundOneItem");
                } else {
                    foundItemsText = Localization.getString("search.foundItems", String.valueOf(lastData.testRuns.size()));
                }
                testRunsTextBuilder.appendHTML("<i>" + foundItemsText + "</i>");
                testRunsTextBuilder.appendElementEnd("span");
            }
            if (lastContext.getScope().getProjectId() != null && !lastData.everywhere) {
                testRunsTextBuilder.appendElementStart("span", "right", null, null);
                testRunsTextBuilder.appendHyperlinkStart(getTestRunTrackerLink(), "_self", null, null);
                testRunsTextBuilder.appendImage("/cydevia/ria/images/portlet/portletOpenInTable.png", null, null, Localization.getString("search.searchInTable"));
                testRunsTextBuilder.appendElementEnd("a");
                testRunsTextBuilder.appendElementEnd("span");
            }
        }
        testRunsTextBuilder.appendElementEnd("div");
        builder.appendHTML(testRunsTextBuilder.toString());
        testRunsContainer.setHTMLContent(builder.toString());
    }

    /**
     * Shorthand for renderNodeEndWithAppend with nothing appended.
     */
    private static void renderNodeEnd(IHTMLJsBuilder builder, WikiIndexDataNode node, JSUIListObject obj) {
        renderNodeEndWithAppend(builder, node, obj, null);
    }

    /**
     * Closes the left cell opened by renderNodeStart and adds a right cell with grey details. When
     * node is non-null, the link opened by renderNodeStart is closed first and toAppend, if any,
     * follows it outside the link; with a null node toAppend is ignored.
     */
    private static void renderNodeEndWithAppend(IHTMLJsBuilder builder, WikiIndexDataNode node, JSUIListObject obj, @Nullable String toAppend) {
        if (node != null) {
            builder.appendElementEnd("a");
            builder.appendHTML(toAppend == null ? "" : toAppend);
        }
        builder.appendElementEnd("span");
        builder.appendElementEnd("td");
        // The details cell is 25% wide for work items and 40% for everything else, leaving the
        // rest of the fixed-layout table to the label.
        builder.appendCellStart(null, null, "right", null, null, isWorkItem(obj) ? "width:25%;" : "width:40%;");
        builder.appendElementStart("span", null, "white-space:nowrap;font-size:12px;color:#797979;", null);
        renderNodeDetails(builder, node, obj);
        builder.appendElementEnd("span");
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
    }

    /**
     * Checks the prototype name; null means not a work item, so wiki and document rows, which pass
     * a null object, get the 40% column.
     */
    private static boolean isWorkItem(JSUIListObject wi) {
        return wi != null ? wi.getPrototypeName().equals("WorkItem") : false;
    }

    /**
     * Opens a bordered row: a div, a fixed-layout full-width table, a row, the left cell, an
     * overflow-hidden div and a 12px span. With a node it also opens a link to the node's hash.
     * Callers then write the label, call renderNodeEnd, and append a closing div.
     */
    private static void renderNodeStart(IHTMLJsBuilder builder, WikiIndexDataNode node) {
        builder.appendElementStart("div", null, "border-bottom:1px solid #F2F2F2;padding:2px;margin-top:2px;line-height:1.3;", null);
        builder.appendTable("0", "0", null, "table-layout:fixed;width:100%;");
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", null, "", null);
        builder.appendElementStart("div", null, "overflow:hidden;", null);
        builder.appendElementStart("span", null, "font-size:12px;", null);
        if (node != null) {
            builder.appendHyperlinkStart("#" + node.urlHash, "_self", null, "color:#427482");
        }
    }

    /**
     * Writes the grey right-hand text. Wiki nodes show project and space, then the update time;
     * otherwise the object's type picks the format. For example, a node with project Alpha and
     * space Notes reads Alpha/Notes , followed by the relative time and the rendered date in
     * brackets.
     */
    private static void renderNodeDetails(IHTMLJsBuilder builder, WikiIndexDataNode node, JSUIListObject jsElement) {
        if (node != null) {
            if (node.projectName != null || node.space != null) {
                boolean somethingRendered = false;
                if (node.projectName != null) {
                    builder.appendText(node.projectName);
                    somethingRendered = true;
                }
                // The spaces _default and _modules are not shown, so a node with project Alpha and
                // space _default reads only Alpha and the separator.
                if (node.space != null && !"_default".equals(node.space) && !"_modules".equals(node.space)) {
                    if (node.projectName != null) {
                        builder.appendText("/");
                    }
                    builder.appendText(node.getSpaceTitleOrName());
                    somethingRendered = true;
                }
                if (somethingRendered) {
                    builder.appendText(" , ");
                }
            }
            // The update part appears only when the node has an update time; the relative text
            // comes from updatedAgo and the full date from the renderer factory.
            if (node.updated != null) {
                builder.appendText(node.updatedAgo + " (");
                JSRendererFactory.getInstance().render(builder, node.updated, true, true);
                builder.appendText(")");
            }
        } else {
            // Work items, test runs and plans always show their project label and separator, then
            // the update time when the updated value is present.
            if (jsElement instanceof JSWorkItem) {
                JSWorkItem wi = (JSWorkItem)jsElement;
                builder.appendText(wi.getProject().getLabel() + " , ");
                if (jsElement.getValue("updated") != null) {
                    builder.appendText(wi.updatedAgo + " (");
                    JSRendererFactory.getInstance().render(builder, jsElement.getValue("updated"), true, true);
                    builder.appendText(")");
                }
            } else if (jsElement instanceof JSTestRun) {
                JSTestRun tr = (JSTestRun)jsElement;
                builder.appendText(tr.getProject().getLabel() + " , ");
                if (jsElement.getValue("updated") != null) {
                    builder.appendText(tr.updatedAgo + " (");
                    JSRendererFactory.getInstance().render(builder, jsElement.getValue("updated"), true, true);
                    builder.appendText(")");
                }
            } else if (jsElement instanceof JSAttachment) {
                JSAttachment attachment = (JSAttachment)jsElement;
                builder.appendText(attachment.getProjectName());
                // Attachments show the project name, followed by the separator only when the name
                // is non-empty.
                if (!attachment.getProjectName().isEmpty()) {
                    builder.appendText(" , ");
                }
                if (jsElement.getValue("updated") != null) {
                    builder.appendText(attachment.updatedAgo + " (");
                    JSRendererFactory.getInstance().render(builder, jsElement.getValue("updated"), true, true);
                    builder.appendText(")");
                }
            } else if (jsElement instanceof JSRichPage) {
                JSRichPage page = (JSRichPage)jsElement;

                if (page.getProject() != null || page.getSpace() != null) {
                    boolean somethingRendered = false;
                    if (page.getProject() != null) {
                        builder.appendText(page.getProject().getName());
                        somethingRendered = true;
                    }
                    String space = page.space;
                    // Rich pages hide only the _default space, not _modules.
                    if (space != null && !"_default".equals(space)) {
                        if (page.getProject() != null) {
                            builder.appendText("/");
                        }
                        builder.appendText(page.getSpaceTitleOrName());
                        somethingRendered = true;
                    }
                    if (somethingRendered) {
                        builder.appendText(" , ");
                    }

                }
                if (page.getValue("updated") != null) {
                    builder.appendText(page.updatedAgo + " (");
                    JSRendererFactory.getInstance().render(builder, jsElement.getValue("updated"), true, true);
                    builder.appendText(")");
                }
            } else if (jsElement instanceof JSPlan) {
                JSPlan plan = (JSPlan)jsElement;
                builder.appendText(plan.getProject().getLabel() + " , ");
                if (jsElement.getValue("updated") != null) {
                    // Plans take the relative part from getUpdated rather than from an updatedAgo
                    // field.
                    builder.appendText(plan.getUpdated() + " (");
                    JSRendererFactory.getInstance().render(builder, jsElement.getValue("updated"), true, true);
                    builder.appendText(")");
                }
            }
        }
    }

    /**
     * Renders one row per matching document, with its matching parts listed under it. The section
     * is hidden when the list is empty or when wiki, work items, attachments, rich pages or plans
     * are expanded. The loop walks the keys of moduleWorkItems and looks each document up in
     * lastData.modules, so each key is expected to have an entry there.
     */
    protected void updateModuleWorkItems() {
        if (lastData == null) {
            return;
        }
        if (lastData.moreWikiPages || lastData.moreWorkItems || lastData.moreAttachments || lastData.moreRichPages || lastData.morePlans || lastData.moduleWorkItems == null || lastData.moduleWorkItems.size() == 0) {
            docText.setVisible(false);
            modulesContainer.setHTMLContent("");
            return;
        }

        docText.setVisible(true);
        IHTMLJsBuilder builder = createHtmlBuilder();

        for (String moduleKey : lastData.moduleWorkItems.keySet()) {
            WikiIndexDataNode module = lastData.modules.get(moduleKey);
            renderNodeStart(builder, module);
            builder.appendImage(module.iconUrl, null, iconStyle, null);
            builder.appendText(module.name);
            renderNodeEnd(builder, module, null);
            // The matching-parts label appears only when the document has at least one part; the
            // parts follow, separated by two spaces.
            if (lastData.moduleWorkItems.get(moduleKey).size() > 0) {
                builder.appendHTML("<br/>");
                builder.appendElementStart("span", null, "color:#797979;font-size:12px;", null);
                builder.appendText(Localization.getString("search.matchingParts") + Localization.getString("definition.colon") + " ");
                builder.appendElementEnd("span");
            }
            for (JSWorkItem workItem : lastData.moduleWorkItems.get(moduleKey)) {
                workItem.renderForModule(builder, null, false, false, null);
                builder.appendHTML("  ");
            }
            // A single closing div per document follows its parts, so the parts stay inside the
            // document's bordered row.
            builder.appendElementEnd("div");
        }
        IHTMLJsBuilder documentsTextBuilder = createHtmlBuilder();
        documentsTextBuilder.appendElementStart("div", "cydevia-SiteSearchPanelFooter", null, null);
        if (lastData.showMoreModuleWorkItems) {
            documentsTextBuilder.appendHyperlinkStart(getMoreLink("moreDocuments"), "_self", null, null);
            documentsTextBuilder.appendHTML("<i>" + Localization.getString("search.showingFirst10ItemsShowMore") + "</i>");
            documentsTextBuilder.appendElementEnd("a");
        } else {
            if (lastData.moreModuleWorkItems) {
                documentsTextBuilder.appendElementStart("span", "inactiveLink", null, null);
                // The count here is the number of documents, that is the number of keys, not the
                // number of matching parts.
                appendResultsCount(documentsTextBuilder, 100, lastData.moduleWorkItems.size());
                documentsTextBuilder.appendElementEnd("span");
            } else {
                documentsTextBuilder.appendElementStart("span", "inactiveLink", null, null);
                String foundItemsText = "";
                if (lastData.moduleWorkItems.size() == 1) {
                    foundItemsText = Localization.getString("search.foundOneItem");
                } else {
                    foundItemsText = Localization.getString("search.foundItems", String.valueOf(lastData.moduleWorkItems.size()));
                }
                documentsTextBuilder.appendHTML("<i>" + foundItemsText + "</i>");
                documentsTextBuilder.appendElementEnd("span");
            }
        }
        documentsTextBuilder.appendElementEnd("div");
        builder.appendHTML(documentsTextBuilder.toString());
        modulesContainer.setHTMLContent(builder.toString());
    }

    /**
     * Builds a hash link to the same search with exactly one category expanded: the current
     * parameters without any more flag, plus the given key set to true. For example, from a view
     * with moreWiki, getMoreLink("moreWorkItems") yields moreWorkItems=true and no moreWiki.
     */
    private String getMoreLink(String type) {
        Map<String, String> parameters = getParameters();
        leaveOneOrRemoveAllMoreParams(parameters, type);
        return "#" + PortalService.getPortal().createSiteSearchUrlHash(lastContext.getScope().getProjectId(), getBaseline(), parameters);
    }

    private String getTrackerLink() {
        Map<String, String> parameters = getParameters();
        // Opens the current context's work-item tracker with the same encoded query.
        return "#" + PortalService.getPortal().createUrlHash(lastContext, "workitems", "query", parameters.get("query"));
    }

    private String getTrackerRepositoryLink() {
        Map<String, String> parameters = getParameters();
        // Same as getTrackerLink but with a null context, so the tracker opens outside any
        // project.
        return "#" + PortalService.getPortal().createUrlHash(null, "workitems", "query", parameters.get("query"));
    }

    private String getTestRunTrackerLink() {
        Map<String, String> parameters = getParameters();
        // Opens the current context's test-run tracker with the same encoded query.
        return "#" + PortalService.getPortal().createUrlHash(lastContext, "testruns", "query", parameters.get("query"));
    }

    /**
     * Drops every more flag, so the link shows all categories again.
     */
    private String getShowAllLink() {
        Map<String, String> parameters = getParameters();
        leaveOneOrRemoveAllMoreParams(parameters, null);
        return "#" + PortalService.getPortal().createSiteSearchUrlHash(lastContext.getScope().getProjectId(), getBaseline(), parameters);
    }

    /**
     * Removes all seven more keys and, when one is non-null, adds that key back as true. It
     * changes the map it is given, which each caller takes as a fresh copy from getParameters.
     */
    private static void leaveOneOrRemoveAllMoreParams(@NotNull Map<String, String> parameters, @Nullable String one) {
        parameters.remove("moreDocuments");
        parameters.remove("moreWorkItems");
        parameters.remove("moreTestRuns");
        parameters.remove("moreWiki");
        parameters.remove("moreAttachments");
        parameters.remove("moreRichpages");
        parameters.remove("morePlans");
        if (one != null) {
            parameters.put(one, "true");
        }
    }

    private String getSortRelevancyLink() {
        Map<String, String> parameters = getParameters();
        // Relevance ordering is the absence of the sorting key.
        parameters.remove("sorting");
        return "#" + PortalService.getPortal().createSiteSearchUrlHash(lastContext.getScope().getProjectId(), getBaseline(), parameters);
    }

    private String getSortDateLink() {
        Map<String, String> parameters = getParameters();
        parameters.put("sorting", "date");
        return "#" + PortalService.getPortal().createSiteSearchUrlHash(lastContext.getScope().getProjectId(), getBaseline(), parameters);
    }

    /**
     * Narrows the search to the whole current project by dropping both space and everywhere.
     */
    private String getProjectLink() {
        Map<String, String> parameters = getParameters();
        parameters.remove("space");
        parameters.remove("everywhere");
        return "#" + PortalService.getPortal().createSiteSearchUrlHash(lastContext.getScope().getProjectId(), getBaseline(), parameters);
    }

    private String getProjectLinkWithEverywhere() {
        Map<String, String> parameters = getParameters();
        parameters.remove("space");
        // Stays on the current project id but asks for everywhere and drops any space.
        parameters.put("everywhere", "true");
        return "#" + PortalService.getPortal().createSiteSearchUrlHash(lastContext.getScope().getProjectId(), getBaseline(), parameters);
    }

    private String getGlobalSpacesLink() {
        Map<String, String> parameters = getParameters();
        // Global spaces means space repo_root with no project id, whatever the current scope.
        parameters.put("space", "repo_root");
        return "#" + PortalService.getPortal().createSiteSearchUrlHash(null, getBaseline(), parameters);
    }

    private String getRepositoryLink() {
        Map<String, String> parameters = getParameters();
        // No project id and no space gives the repository level, with everywhere kept if it was
        // set.
        parameters.remove("space");
        return "#" + PortalService.getPortal().createSiteSearchUrlHash(null, getBaseline(), parameters);
    }

    private String getRepositoryLinkWithEverywhere() {
        Map<String, String> parameters = getParameters();
        parameters.remove("space");
        parameters.put("everywhere", "true");
        // Keeps the current project id while asking for everywhere and dropping any space.
        return "#" + PortalService.getPortal().createSiteSearchUrlHash(lastContext.getScope().getProjectId(), getBaseline(), parameters);
    }

    /**
     * Copies the set flags into parameters, the rich-page and plan flags only while their features
     * are on, and adds everywhere here too. It reads lastData with no null check.
     */
    private void addMoreToParameters(Map<String, String> parameters) {
        if (lastData.moreModuleWorkItems) {
            parameters.put("moreDocuments", "true");
        }
        if (lastData.moreWikiPages) {
            parameters.put("moreWiki", "true");
        }
        if (lastData.moreWorkItems) {
            parameters.put("moreWorkItems", "true");
        }
        if (lastData.moreTestRuns) {
            parameters.put("moreTestRuns", "true");
        }
        if (lastData.moreAttachments) {
            parameters.put("moreAttachments", "true");
        }
        if (canUseRichPages() && lastData.moreRichPages) {
            parameters.put("moreRichpages", "true");
        }
        if (canUsePlans() && lastData.morePlans) {
            parameters.put("morePlans", "true");
        }
        if (lastData.everywhere) {
            parameters.put("everywhere", "true");
        }
    }

    /**
     * Toolbar search. It reuses lastData as the request, so the expanded category, sort, space,
     * type, everywhere and scope from the previous reply carry over and only the query changes.
     * search clears its result lists at once, and afterwards the host is notified through
     * paramsCallback.
     */
    private void handleSearch() {
        if (lastData == null) {
            // Before any reply there is nothing to reuse, so a blank request is made; search then
            // takes its scope from lastContext.
            lastData = new SearchData();
        }
        // The raw field value is used, with no plus-to-space step, unlike the URL path through
        // setParameters.
        lastData.query = searchField.getValue();
        search(lastData);
        if (paramsCallback != null) {
            paramsCallback.callBack();
        }
    }

    @Override
    public String getShortcutIcon() {
        return "/cydevia/ria/images/topicIcons/search.png";
    }
}
