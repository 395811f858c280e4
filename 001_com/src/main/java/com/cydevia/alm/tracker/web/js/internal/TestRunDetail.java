/*
 * Shows one test run, or a bulk set of test runs, in a preview pane by swapping the content of a
 * single container to match the current tab: overview (rich page widget or wiki page), records,
 * properties form or execution widget. A single run is chosen either by navigation parameters in
 * setParameters or by a one-URI selection in display. The chosen run then passes a server
 * existence check before handleChange builds the content, except in compare mode, which skips the
 * check. While registered, the widget listens on client message topics so other parts of the UI
 * can delete the run, switch tabs, change the revision or force a refresh. It reports state back
 * to the host through the parameters-changed and instances-updated callbacks.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.TestRunLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.impl.TestRunLinkBuilderImpl;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.RpeTestRunToolbarCallback;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.alm.tracker.web.js.internal.forms.TestRunForm;
import com.cydevia.alm.tracker.web.js.internal.forms.tr.SelectTestCasesLinkRequest;
import com.cydevia.alm.tracker.web.js.internal.tr.TestRunExecutionWidget;
import com.cydevia.alm.tracker.web.js.internal.treetable.CreateTestRunDialog;
import com.cydevia.alm.tracker.web.js.internal.treetable.CreateTestRunDialogPage;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionWidget;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.testing.TestingDataService;
import com.cydevia.alm.ui.client.testing.TestingDataServiceAsync;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.alm.ui.shared.wiki.testing.TestRunExistenceCheckRequest;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.navigation.HTMLPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.ITableAndQP;
import com.cydevia.portal.js.viewers.forms.IPreview;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.treetable.ITableIterator;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunDetail extends HTMLJsContainerWidget implements IPreview {

    /**
     * Topic names subscribed in registered and unsubscribed in unregistered, one subscriber field
     * each; the remove and show-records payloads are "project/id" strings checked by
     * isSameTestRun, while save-as-template, select-test-cases, history, changed and refresh
     * ignore their payload.
     */
    public static final String REMOVE_TOPIC = "remove_testrun";
    public static final String SHOW_RECORDS = "show_testrun_records";
    public static final String SAVE_AS_TEMPLATE = "save_as_template";
    public static final String SELECT_TEST_CASES = "select_test_cases";
    public static final String SHOW_HISTORY = "show_testrun_history";
    public static final String SHOW_OVERVIEW = "show_testrun_overview";
    public static final String SHOW_PROPERTIES = "show_testrun_properties";
    public static final String REVISION_CHANGED = "testrun_revision_changed";
    public static final String TESTRUN_CHANGED = "testrun_changed";
    public static final String REFRESH_TESTRUN="refresh_tesrun";

    @NotNull
    private final UiContext uiContext;

    /**
     * Async testing service, one per widget instance, used for bulk permission lookup and for
     * deleting test runs.
     */
    private final TestingDataServiceAsync service = (TestingDataServiceAsync) CydeviaRPCRB.setTo(GWT.<TestingDataService> create(TestingDataService.class));

    /**
     * When true, the widget sits under a table: the tab parameter is ignored so the tab is forced
     * to overview, the result filter is not taken from parameters, and the properties form is told
     * its URI directly in handleChange.
     */
    private final boolean underTable;

    /**
     * Holds whatever is currently shown (tab content, bulk form, not-found text or deletion
     * notice); each switch replaces its content, and render draws only this container.
     */
    private HTMLRPCAwareContainer mainContainer;

    /**
     * Site context from the last setParameters call; the records tab and create-as-template both
     * read the project scope from it, so setParameters must have run before they are used.
     */
    private PortalSiteContext context;
    private String subPath;
    /**
     * The map passed to setParameters, kept by reference; display, showProperties, showHistory and
     * showOverview write into it, so those entries land in the caller's map.
     */
    private Map<String, String> parameters;

    private Map<String, IExtendedParameter> extendedParameters;

    /**
     * Host callback, fired after each handleChange that has a project and id, after a records
     * filter change and when revisionChanged sees a real change; getParameters supplies the state
     * it reads back.
     */
    private IJSCallback callback;

    private String id;
    private String projectId;
    private String baseline;
    private String revision;
    /**
     * Revision pair picks the mode: both set means compare, only revision means a past revision,
     * neither means the current overview; revision2 without revision matches none of the three.
     */
    private String revision2;
    private TestRunForm form;
    /**
     * One of "overview", "records", "properties" or "execution"; history is shown as the
     * properties tab with a temporary "view" parameter.
     */
    private String tab;
    /**
     * Field selected on the properties tab, carried in the "selection" parameter.
     */
    private String selectedFieldId;

    private InstancesUpdatedCallback instancesUpdatedCallback;

    /**
     * Stops registered from subscribing twice; the subscriber objects are built lazily once and
     * reused, so unsubscribe always receives the same instances that were subscribed.
     */
    private boolean subscribed;
    private JSClientMessageHandler.ISubscriber<String> subscriber;
    private JSClientMessageHandler.ISubscriber<String> subscriberRecords;
    private JSClientMessageHandler.ISubscriber<String> subscriberSaveAsTemplate;
    private JSClientMessageHandler.ISubscriber<String> subscriberSelectTestCases;
    private JSClientMessageHandler.ISubscriber<Boolean> subscriberOverview;
    private JSClientMessageHandler.ISubscriber<TestRunPropertiesViewMessage> subscriberProperties;
    private JSClientMessageHandler.ISubscriber<TestRunRevisionMessage> subscriberRevisionChanged;
    private JSClientMessageHandler.ISubscriber<String> subscriberTestRunChanged;
    private JSClientMessageHandler.ISubscriber<String> subscriberRefreshTestRun;

    /**
     * Set only when the overview tab shows a wiki page and not cleared on tab switches, so
     * checkDiscardChanges and canReRender can still consult it after moving to, for example, the
     * records tab.
     */
    private HTMLPageWidget wikiContainer = null;
    @Nullable
    private TestRunReference requestSentFor;

    /**
     * Result filter of the records tab, carried in the "result" parameter.
     */
    private String resultEnumId;

    /**
     * True when display received more than one URI; it decides whether handleRemoved reports all
     * of lastUris or just the current run.
     */
    private boolean isBulk;
    /**
     * Last set passed to display, kept even when the display was refused, and copied by
     * getDisplayedUris.
     */
    private Set<String> lastUris;

    private JSClientMessageHandler.ISubscriber<String> subscriberShowHistory;
    /**
     * Both flags come from the existence check reply: richPageTestRun picks the rich page widget
     * over the wiki page for the overview, and isTemplate is passed to the create dialog.
     */
    private boolean richPageTestRun;
    private boolean isTemplate;

	@NotNull
    private final RpeWidget rpeWidget;
	@NotNull
	private final TestRunExecutionWidget executionWidget;

    /**
     * Only mainContainer is registered as a child here; the rich page and execution widgets are
     * attached later by being set as its content.
     */
    public TestRunDetail(boolean underTable) {
        this.underTable = underTable;
        uiContext = com.cydevia.alm.shared.UiContextFactory.getInstance();
        mainContainer = new HTMLRPCAwareContainer();
        registerChild(mainContainer);
        form = new TestRunForm(underTable, this);
        rpeWidget = new RpeWidget(JSPageWidgetEnum.TestRun) {
            @Override
            @NotNull
            protected ModelObjectReference createReference(@NotNull PortalSiteContext context, @NotNull String subPath) {
                // ObjectUtils.notNull is applied to the reference, so the rich page expects to be
                // asked only after a project and id have been set.
                return ObjectUtils.notNull(getSelectedTestRunReference());
            }

            @Override
            protected void modelLoaded(@NotNull RpeModel model) {
				createToolbarCallback(model);
            }
        };
		executionWidget = new TestRunExecutionWidget() {
			@Override
			@NotNull
			protected TestRunReference getTestRunReference() {
				return ObjectUtils.notNull(getSelectedTestRunReferenceWithRevision());
			}
		};
    }

    @Nullable
    private String getSelectedTestRunUri() {
        // Null when either the project ID or the id is null, empty or blank; otherwise the URI is
        // built from both.
        return !StringUtils.isEmptyTrimmed(projectId) && !StringUtils.isEmptyTrimmed(id)
                ? JSTestRun.getSubteraURI(projectId, id)
                : null;
    }

    @Nullable
    public TestRunReference getSelectedTestRunReference() {
        return JSTestRun.getReferenceFromUri(getSelectedTestRunUri());
    }

    @Nullable
    public TestRunReference getSelectedTestRunReferenceWithRevision() {
        TestRunReference reference = getSelectedTestRunReference();
        if (reference != null && !StringUtils.isEmptyTrimmed(revision)) {
            reference = reference.getWithRevision(revision);
        }
        return reference;
    }

	/**
	 * Each rich page toolbar action calls the matching method here; executeTestRun navigates to
	 * another page instead of switching a tab in place.
	 */
	private void createToolbarCallback(RpeModel model) {
		model.getDetails().setToolbarCallback(new RpeTestRunToolbarCallback() {
			@Override
			public void showOverview() {
				TestRunDetail.this.showOverview();
			}

			@Override
			public void showProperties() {
				TestRunDetail.this.showProperties();
			}

			@Override
			public void showHistory() {
				TestRunDetail.this.showHistory();
			}

			@Override
			public void showTestRunRecords() {
				TestRunDetail.this.showRecords();
			}

			@Override
			public void selectTestCases() {
				TestRunDetail.this.selectTestCases();
			}

			@Override
			public void executeTestRun() {
				TestRunDetail.this.showExecution();
			}

			@Override
			public void saveTestRunAsTemplate() {
				TestRunDetail.this.createAsTemplate();
			}
		});
	}

    /**
     * Rebuilds the content for the current tab; it returns false and changes nothing when id or
     * projectId is null, otherwise returns true and notifies the host even if the tab value
     * matched no branch.
     */
    protected boolean handleChange() {
        if (id == null || projectId == null) {
            return false;
        }
        String subteraURI = JSTestRun.getSubteraURI(projectId, id);
        if ("overview".equals(tab)) {
            // The rich page is used only outside compare mode; comparing two revisions always goes
            // through the wiki compare page, even for rich-page runs.
            if (richPageTestRun && (isFromRevisionMode() || isOverviewMode())) {
                mainContainer.setContent(rpeWidget);
                setParametersToRpe();
            } else {
                EasyURL url = createWikiUrl();
                // A new wiki page widget each time, replacing the one checked by
                // checkDiscardChanges and canReRender.
                wikiContainer = new HTMLPageWidget(url);
                mainContainer.setContent(wikiContainer);
            }
        } else {
            if ("records".equals(tab)) {
                // A fresh records widget on each switch, with the project ID taken from the site
                // context and the current revision passed in.
                TestRunRecords records = new TestRunRecords(this, context.getScope().getProjectId(), revision);
                mainContainer.setContent(records);
                records.setResultEnumFromUrl(resultEnumId);
                // The filter listener is set only when a host callback exists; a filter change
                // stores the enum so getParameters writes it as "result".
                if (callback != null) {
                    records.setChangeParamCallback(new TestRunRecords.Listener() {

                        @Override
                        public void resultEnumChanged(String enumId) {
                            resultEnumId = enumId;
                            if (callback != null) {
                                callback.callBack();
                            }
                        }
                    });
                }
                records.display(subteraURI);
            } else if ("properties".equals(tab)) {
                // The form is reused across calls and set as content only when it is not already
                // shown, so repeated calls keep the same form in place.
                if (mainContainer.getContentWidget() != form) {
                    mainContainer.setContent(form);
                }
                form.setParameters(context, subPath, parameters);
                form.setExtednedParameters(context, extendedParameters);
                // Only under a table is the form given the URI to display at this point.
                if (underTable) {
                    form.display(subteraURI, null);
                }
            } else if ("execution".equals(tab)) {
            	// The execution widget receives the same context, sub path and parameters as the
            	// form would.
            	mainContainer.setContent(executionWidget);
            	executionWidget.setParameters(context, subPath, parameters);
            }
        }
        if (this.callback != null) {
            this.callback.callBack();
        }
        return true;
    }

    /**
     * Builds the wiki page URL, for example cydevia/wiki/bin/view/project/P/page/_testruns/ID,
     * with baseline/B inserted before bin when a baseline is set. Compare mode uses bin/compare
     * with rev1 and rev2 on the same page; a single revision opens that revision on the history
     * tab.
     */
    private EasyURL createWikiUrl() {
        boolean compare = isCompareMode();
        EasyURL url = new EasyURL();
        url.addPathPart("cydevia");
        url.addPathPart("wiki");
        if (baseline != null) {
            url.addPathPart("baseline");
            url.addPathPart(baseline);
        }
        url.addPathPart("bin");
        url.addPathPart(compare ? "compare" : "view");
        url.addPathPart("project");
        url.addPathPart(projectId);
        url.addPathPart("page");
        url.addPathPart("_testruns");
        url.addPathPart(id);
        if (compare) {
            url.setQueryParam("editor", "changes");
            url.setQueryParam("rev1", revision);
            url.setQueryParam("rev2", revision2);
            url.setQueryParam("type", "html");
            url.setQueryParam("leftName", id);
            url.setQueryParam("rightName", id);
            String space = "project/" + projectId + "/page/" + "_testruns";
            url.setQueryParam("leftSpace", space);
            url.setQueryParam("rightSpace", space);
        } else if (!JSSharedUtil.isEmptyString(revision)) {
            url.setQueryParam("rev", revision);
            url.setQueryParam("tab", "history");
        }
        return url;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        mainContainer.render(builder);
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        this.context = context;
        this.subPath = subPath;
        this.parameters = parameters;
        id = parameters != null ? parameters.get("id") : null;
        projectId = context.getScope().getProjectId();
        baseline = context.getBaseline();
        revision = parameters != null ? parameters.get("revision") : null;
        revision2 = parameters != null ? parameters.get("revision2") : null;
        String tabParam = parameters != null ? parameters.get("tab") : null;
        if (!underTable && tabParam != null) {
            tab = tabParam;
        } else {
            tab = "overview";
        }
        selectedFieldId = parameters != null ? parameters.get("selection") : null;
        String resultParam = parameters != null ? parameters.get("result") : null;
        // Without a tab parameter, or under a table, the earlier filter value is kept rather than
        // cleared.
        if (!underTable && tabParam != null) {
            resultEnumId = resultParam;
        }
        // Compare mode goes straight to handleChange without the existence check, so
        // richPageTestRun keeps its previous value.
        if (isCompareMode()) {
            handleChange();
        } else {
            checkIfExistsAndDisplay();
        }
    }

    private boolean isCompareMode() {
        if (revision != null && revision2 != null) {
            return true;
        }
        return false;
    }

    private boolean isFromRevisionMode() {
        if (revision != null && revision2 == null) {
            return true;
        }
        return false;
    }

    private boolean isOverviewMode() {
        if (revision == null && revision2 == null) {
            return true;
        }
        return false;
    }

    /**
     * Starts an existence check for the current reference (with revision) and, when the run
     * exists, shows it through handleChange; otherwise shows a not-found message with the
     * requested id.
     */
    private void checkIfExistsAndDisplay() {
        final TestRunReference requestedReference = getSelectedTestRunReferenceWithRevision();

        // With no reference but a non-blank id (for example a blank project ID), a not-found
        // message replaces the content; with no id the current content stays.
        if (requestedReference == null) {
            if (!StringUtils.isEmptyTrimmed(id)) {
                mainContainer.setContent(new HTMLTextWidget(Localization.getString("form.testrun.doesNotExist", id)));
            }
            return;
        }
        // An equal request is already pending, and its reply will redraw, so a second one is not
        // sent.
        if (ObjectUtils.areEqual(requestedReference, this.requestSentFor)) { // request already started
            return;
        }
        this.requestSentFor = requestedReference;
        uiContext.service().universalService().initialize(
                new TestRunExistenceCheckRequest(requestedReference),
                new RPCWidgetCallback<TestRunExistenceCheckRequest>(null, mainContainer, true) {
                    @Override
                    public void callback(TestRunExistenceCheckRequest result) {
                        // Ignores replies that arrive after the widget was detached from its
                        // parents.
                        if (!isRegisteredWithParents()) {
                            return;
                        }
                        // Only the reply for the latest request is applied; after a newer request
                        // for another run, an older reply is discarded and requestSentFor keeps
                        // pointing at the newer one.
                        if (requestedReference.equals(TestRunDetail.this.requestSentFor)) {
                            TestRunDetail.this.requestSentFor = null;
                            TestRunDetail.this.richPageTestRun = result.isRichPageTestRun();
                            TestRunDetail.this.isTemplate = result.isTemplate();
                            if (result.exists()) {
                                handleChange();
                            } else {
                                mainContainer.setContent(new HTMLTextWidget(
                                        Localization.getString("form.testrun.doesNotExist", requestedReference.id())));
                            }
                        }
                    }
                });
    }

    /**
     * Hands the rich page a copy of the parameters without "view", so removing it does not touch
     * the shared map; the sub path is passed as null.
     */
    private void setParametersToRpe() {
        Map<String, String> parametersCopy = parameters == null
				? Collections.<String, String>emptyMap()
                : new LinkedHashMap<String, String>(parameters);
        parametersCopy.remove("view");
        rpeWidget.setParameters(context, null, parametersCopy);
    }
    
    @Override
    public Map<String, String> getParameters() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put("id", id);
        if (!"overview".equals(tab)) {
            result.put("tab", tab);
            if ("records".equals(tab) && resultEnumId != null) {
                result.put("result", resultEnumId);
            }
            if ("properties".equals(tab) && selectedFieldId != null) {
                result.put("selection", selectedFieldId);
            }
        }
        if (!JSSharedUtil.isEmptyString(revision)) {
            result.put("revision", revision);
            if ("overview".equals(tab) && !JSSharedUtil.isEmptyString(revision2)) {
                result.put("revision2", revision2);
                result.put("view", "compare");
            }
        } else if (null != parameters && parameters.containsKey("page_mode")) {
            result.put("page_mode", parameters.get("page_mode"));
        }
        return result;
    }

    public String getId() {
        return id;
    }
    
    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return extendedParameters;
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
        this.extendedParameters = parameters;
    }

    @Override
    public boolean checkDiscardChanges() {
        if ("properties".equals(tab)) {
            if (form != null && !form.checkDiscardChanges()) {
                return false;
            }
            return true;
        }
        
        if ("overview".equals(tab) && richPageTestRun) {
            return rpeWidget.checkDiscardChanges();
        }
        
        if ("execution".equals(tab)) {
        	return executionWidget.checkDiscardChanges();
        }

        if (wikiContainer != null && !wikiContainer.checkDiscardChanges()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        if ("properties".equals(tab)) {
            if (form != null && form.areThereUnsavedChanges()) {
                return true;
            }
            return false;
        }
        
        if ("overview".equals(tab) && richPageTestRun) {
            return rpeWidget.areThereUnsavedChanges();
        }
        
        if ("execution".equals(tab)) {
        	return executionWidget.areThereUnsavedChanges();
        }

        if (wikiContainer != null && wikiContainer.areThereUnsavedChanges()) {
            return true;
        }
        return false;
    }

    @Override
    public void display(Set<String> uris) {
        lastUris = uris;
        if (uris.isEmpty() || !checkDiscardChanges()) {
            return;
        }
        if (uris.size() > 1) {
            isBulk = true;
            turnBulkOn(uris);
        } else {
            isBulk = false;
            final String uri = uris.iterator().next();
            projectId = JSTestRun.getProjectIdFromSubteraURI(uri);
            id = JSTestRun.getIDFromSubteraURI(uri);
            if (parameters != null) {
                parameters.put("id", id);
            }
            checkIfExistsAndDisplay();
        }
    }

    /**
     * Fetches delete and modify permissions for the whole set and builds the bulk form only when
     * that reply arrives.
     */
    private void turnBulkOn(final Set<String> uris) {
        service.getTestRunPermissionsForForm(
                uris,
                new RPCWidgetCallback<TestingDataService.TestRunPermissions>(null, mainContainer, true) {
                    @Override
                    public void callback(TestingDataService.TestRunPermissions result) {
                        createBulkForm(uris, result.canDelete, result.canModify);
                    }
                });
    }

    /**
     * Only the bulk form's content is placed in the container; the form object is not kept in a
     * field.
     */
    private void createBulkForm(final Set<String> uris, boolean canDelete, boolean canModify) {
        TestRunBulkDeleteForm bulkForm = new TestRunBulkDeleteForm(
                uiContext,
                uris,
                service,
                canDelete,
                canModify);
        bulkForm.setParent(this);
        mainContainer.setContent(bulkForm.getContent());
    }
    
    @Override
    public Set<String> getDisplayedUris() {
        Set<String> set = new LinkedHashSet<String>();
        if (lastUris != null) {
            set.addAll(lastUris);
        }
        return set;
    }

    @Override
    public void create(Map<String, Object> values) {
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        this.callback = callback;
    }

    /**
     * Replaces the content with a deletion notice and reports the deleted URIs: all of lastUris in
     * bulk mode, otherwise the one URI built from the current project and id.
     */
    public void handleRemoved() {
        HTMLContainer result = new HTMLContainer();
        result.setStyles("padding:5px;");

        result.setContent(new HTMLTextWidget(Localization.getString("form.message.deletion.ok")));
        mainContainer.setContent(result);

        if (instancesUpdatedCallback != null) {
            if (isBulk) {
                instancesUpdatedCallback.instancesDeleted(lastUris);
            } else {
                Set<String> set = new LinkedHashSet<String>();
                set.add(JSTestRun.getSubteraURI(projectId, id));
                instancesUpdatedCallback.instancesDeleted(set);
            }
        }
    }

    /**
     * Reports the update with an empty set rather than the edited URIs.
     */
    public void handleBulkEdited() {
        HTMLContainer result = new HTMLContainer();
        result.setStyles("padding:5px;");
        result.setContent(new HTMLTextWidget(Localization.getString("field.updated.label")));
        mainContainer.setContent(result);

        if (instancesUpdatedCallback != null) {
            instancesUpdatedCallback.instancesUpdated(Collections.EMPTY_SET);
        }
    }

    @Override
    public void setInstancesUpdatedCallback(InstancesUpdatedCallback callback) {
        instancesUpdatedCallback = callback;
        form.setInstancesUpdatedCallback(callback);
    }

    @Override
    public void setTableIterator(ITableIterator iterator) {
        form.setTableIterator(iterator);
    }

    @Override
    public ITableIterator getTableIterator() {
        return form.getTableIterator();
    }

    @Override
    public void setTableSelectionModifier(ITableAndQP.ITableSelectionModifier tableSelectionProvider) {
        //not supported
    }

    @Override
    public void registered() {
        super.registered();
        if (!subscribed) {
            if (subscriber == null) {
                subscriber = new JSClientMessageHandler.ISubscriber<String>() {
                    @Override
                    public void message(String uri) {
                        removeTestRun(uri);
                    }
                };
            }
            if (subscriberRecords == null) {
                subscriberRecords = new JSClientMessageHandler.ISubscriber<String>() {
                    @Override
                    public void message(String uri) {
                        showRecords(uri);
                    }
                };
            }
            if (subscriberSaveAsTemplate == null) {
                subscriberSaveAsTemplate = new JSClientMessageHandler.ISubscriber<String>() {
                    @Override
                    public void message(String uri) {
                        createAsTemplate();
                    }
                };
            }
            if (subscriberSelectTestCases == null) {
                subscriberSelectTestCases = new JSClientMessageHandler.ISubscriber<String>() {
                    @Override
                    public void message(String uri) {
                        selectTestCases();
                    }
                };
            }
            if (subscriberShowHistory == null) {
                subscriberShowHistory = new JSClientMessageHandler.ISubscriber<String>() {
                    @Override
                    public void message(String uri) {
                        showHistory();
                    }
                };
            }
            if (subscriberProperties == null) {
                subscriberProperties = new JSClientMessageHandler.ISubscriber<TestRunPropertiesViewMessage>() {

                    @Override
                    public void message(TestRunPropertiesViewMessage message) {
                        showProperties(message.projectAndId, message.selection);
                    }
                };
            }
            if (subscriberOverview == null) {
                subscriberOverview = new JSClientMessageHandler.ISubscriber<Boolean>() {
                    @Override
                    public void message(Boolean refreshView) {
                        // A null payload counts as false, so the overview is redrawn without a
                        // fresh existence check.
                        showOverview(Boolean.TRUE.equals(refreshView));
                    }
                };
            }
            if (subscriberRevisionChanged == null) {
                subscriberRevisionChanged = new JSClientMessageHandler.ISubscriber<TestRunRevisionMessage>() {
                    @Override
                    public void message(TestRunRevisionMessage revision) {
                        revisionChanged(revision);
                    }
                };
            }
            if (subscriberTestRunChanged == null) {
                subscriberTestRunChanged = new JSClientMessageHandler.ISubscriber<String>() {
                    @Override
                    public void message(String message) {
                        handleChange();
                    }
                };
            }
            if (subscriberRefreshTestRun == null) {
                subscriberRefreshTestRun = new JSClientMessageHandler.ISubscriber<String>() {
                    @Override
                    public void message(String message) {
                        refreshTestRun();
                    }
                };
            }
            JSClientMessageHandler.getInstance().subscribe(REMOVE_TOPIC, subscriber);
            JSClientMessageHandler.getInstance().subscribe(SHOW_RECORDS, subscriberRecords);
            JSClientMessageHandler.getInstance().subscribe(SAVE_AS_TEMPLATE, subscriberSaveAsTemplate);
            JSClientMessageHandler.getInstance().subscribe(SELECT_TEST_CASES, subscriberSelectTestCases);
            JSClientMessageHandler.getInstance().subscribe(SHOW_HISTORY, subscriberShowHistory);
            JSClientMessageHandler.getInstance().subscribe(SHOW_OVERVIEW, subscriberOverview);
            JSClientMessageHandler.getInstance().subscribe(SHOW_PROPERTIES, subscriberProperties);
            JSClientMessageHandler.getInstance().subscribe(REVISION_CHANGED, subscriberRevisionChanged);
            JSClientMessageHandler.getInstance().subscribe(TESTRUN_CHANGED, subscriberTestRunChanged);
            JSClientMessageHandler.getInstance().subscribe(REFRESH_TESTRUN, subscriberRefreshTestRun);

            subscribed = true;
        }
    }

    @Override
    public void unregistered() {
        super.unregistered();

        if (subscribed) {
            JSClientMessageHandler.getInstance().unsubscribe(REMOVE_TOPIC, subscriber);
            JSClientMessageHandler.getInstance().unsubscribe(SHOW_RECORDS, subscriberRecords);
            JSClientMessageHandler.getInstance().unsubscribe(SAVE_AS_TEMPLATE, subscriberSaveAsTemplate);
            JSClientMessageHandler.getInstance().unsubscribe(SELECT_TEST_CASES, subscriberSelectTestCases);
            JSClientMessageHandler.getInstance().unsubscribe(SHOW_HISTORY, subscriberShowHistory);
            JSClientMessageHandler.getInstance().unsubscribe(SHOW_OVERVIEW, subscriberOverview);
            JSClientMessageHandler.getInstance().unsubscribe(SHOW_PROPERTIES, subscriberProperties);
            JSClientMessageHandler.getInstance().unsubscribe(REVISION_CHANGED, subscriberRevisionChanged);
            JSClientMessageHandler.getInstance().unsubscribe(TESTRUN_CHANGED, subscriberTestRunChanged);
            JSClientMessageHandler.getInstance().unsubscribe(REFRESH_TESTRUN, subscriberRefreshTestRun);

            subscribed = false;
        }
    }

    /**
     * Messages identify a run as "project/id"; with project P and id T-1 only "P/T-1" matches, and
     * a null payload never matches.
     */
    private boolean isSameTestRun(String projectAndId) {
        String currentProjectAndId = projectId + "/" + id;
        return currentProjectAndId.equals(projectAndId);
    }

    /**
     * Acts only for the displayed run and only after the user confirms; it deletes a one-URI set
     * and shows the deletion notice only if the widget is still attached when the reply comes.
     */
    protected void removeTestRun(String projectAndId) {
        if (!isSameTestRun(projectAndId)) {
            return;
        }
        if (!JSSharedUtil.confirm(
                Localization.getString("form.message.deletion.confirm",
                        JSSharedUtil.getFieldLabel("TestRun", null)),
                true)) {
            return;
        }
        Set<String> uris = new LinkedHashSet<String>();
        uris.add(JSTestRun.getSubteraURI(projectId, id));
        service.deleteTestRuns(uris, new RPCWidgetCallback<Void>(null, mainContainer, true) {
            @Override
            public void callback(Void result) {
                if (!isRegisteredWithParents()) {
                    return;
                }
                handleRemoved();
            }
        });
    }

    /**
     * Updates the revision fields and notifies the host only on a real change, without redrawing
     * itself. Example: with revision 5 shown, a message with empty revision, revision1 5 and
     * revision2 7 is a change because revision2 differs; a message with all revisions empty clears
     * both and always counts as a change.
     */
    protected void revisionChanged(final TestRunRevisionMessage message) {
        boolean change = false;
        if (!JSSharedUtil.isEmptyString(message.revision)) {
            change = !JSSharedUtil.areStringsEqual(revision, message.revision);
            revision = message.revision;
        } else if (!JSSharedUtil.isEmptyString(message.revision1) && !JSSharedUtil.isEmptyString(message.revision2)) {
            change = !JSSharedUtil.areStringsEqual(revision, message.revision1)
                    || !JSSharedUtil.areStringsEqual(revision2, message.revision2);
            revision = message.revision1;
            revision2 = message.revision2;
        } else {
            revision = null;
            revision2 = null;
            change = true;
        }
        if (change && callback != null) {
            callback.callBack();
        }
    }

    /**
     * After the same-run check the string equals projectId + "/" + id, and its first two
     * "/"-separated parts become the project and id.
     */
    protected void showProperties(@Nullable String projectAndId, @Nullable String selection) {
        if (!isSameTestRun(projectAndId)) {
            return;
        }
        String[] parts = com.cydevia.alm.shared.util.StringUtils.trimNotNull(projectAndId).split("/");
        if (parts.length > 0) {
            projectId = StringUtils.trimNotNull(parts[0]);
            id = StringUtils.trimNotNull(parts[1]);
        }

        selectedFieldId = selection;
        showProperties();
    }

    /**
     * Writes "selection" into the shared map even when it is null, so the properties form sees the
     * current choice.
     */
    private void showProperties() {
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }
        parameters.put("selection", selectedFieldId);
        tab = "properties";
        handleChange();
    }

    /**
     * History is the properties tab with "view" set to "history" in the shared map while
     * handleChange runs; afterwards the previous "view" value is put back, or the entry removed,
     * so later calls do not stay in history view.
     */
    protected void showHistory() {
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }
        String oldView = parameters.put("view", "history");
        tab = "properties";
        handleChange();
        if (oldView != null) {
            parameters.put("view", oldView);
        } else {
            parameters.remove("view");
        }
    }

    protected void showRecords(String projectAndId) {
        if (!isSameTestRun(projectAndId)) {
            return;
        }
        showRecords();
    }

    private void showRecords() {
        tab = "records";
        handleChange();
    }

    /**
     * Opens the execution tab by navigating to a portal link for the current project, id and
     * revision; the cast expects the builder from createPortalLink to be TestRunLinkBuilderImpl.
     */
    private void showExecution() {
        TestRunLinkBuilder testRunLinkBuilder = UiContextFactory.getInstance().createPortalLink()
                .project(projectId)
                .testRun(id)
                .revision(revision);
        PortalLink link = ((TestRunLinkBuilderImpl) testRunLinkBuilder).tabExecution();
        NavigationControler.getInstance().navigate(link);
    }

    public void showOverview() {
        showOverview(false);
    }

    /**
     * Clears revision, selection and page mode from both the fields and the shared map, while
     * revision2 is kept. With refreshView the pending request is forgotten and the existence check
     * runs again, which also refreshes the rich-page and template flags; without it the overview
     * is only redrawn.
     */
    public void showOverview(boolean refreshView) {
        tab = "overview";
        if (parameters != null) {
            parameters.remove("page_mode");
            parameters.remove("selection");
            parameters.remove("revision");
        }
        revision = null;
        selectedFieldId = null;
        if (refreshView) {
            requestSentFor = null;
            checkIfExistsAndDisplay();
        } else {
            handleChange();
        }
    }

    public String getTabId() {
        return tab;
    }
    
    @Override
    public boolean isEditMode() {
        return false;
    }

    /**
     * Opens the create dialog as a child of this widget; a finished dialog shows the new run
     * through display, which first checks for unsaved changes.
     */
    private void createAsTemplate() {
        CreateTestRunDialogPage page = new CreateTestRunDialogPage(
                context.getScope(),
                id,
                true,
                isTemplate,
                null,
                new CreateTestRunDialogPage.TestRunCallback() {

                    @Override
                    public void finished(String uri) {
                        HashSet<String> uris = new HashSet<String>();
                        uris.add(uri);
                        TestRunDetail.this.display(uris);
                    }

                    @Override
                    public void canceled() {
                        // nothing - just close dialog
                    }
                });

        CreateTestRunDialog dialog = new CreateTestRunDialog(page);
        registerChild(dialog);
        dialog.show();
    }

    /**
     * Asks the server for the select-test-cases link for the current run. Nothing happens without
     * a current navigation context, a disabled reason is shown as an alert, and otherwise the run
     * is stored as the sidebar test run before navigating to the decoded anchor.
     */
    private void selectTestCases() {
    	uiContext.service().universalService().initialize(
    			new SelectTestCasesLinkRequest(new TestRunReference(projectId, id)),
        		new RPCCallback<SelectTestCasesLinkRequest>() {
                    @Override
                    public void callback(SelectTestCasesLinkRequest request) {
                        PortalSiteContext context = NavigationControler.getInstance()
                                .getCurrentContext();
                        if (context == null) {
                            return;
                        }
                        
                        final String disabledReason = request.getDisabledReason();
                        if (null != disabledReason) {
                        	JSSharedUtil.alert(disabledReason);
                            return;
                        }

                        setSidebarTestRunIdToUserData(new JSObjectId(projectId, id));
                        NavigationControler.getInstance().navigate(JSContext.decodeURI(request.getLinkEncodedAnchor()));
                    }
                });
    }

    /**
     * Key under which the sidebar test run is kept in UI customization data, written and read by
     * the two methods below.
     */
    private static final String USER_DATA_SIDEBAR_TESTRUN_ID = "sidebar.testrun.id";

    /**
     * A null id stores null under the key.
     */
    public static void setSidebarTestRunIdToUserData(JSObjectId testRunId) {
        UICustomizationManager.setData(
                USER_DATA_SIDEBAR_TESTRUN_ID,
                testRunId != null ? testRunId.toString() : null);
    }

    /**
     * Returns null when nothing is stored; otherwise rebuilds the id from the stored string.
     */
    public static JSObjectId getSidebarTestRunIdFromUserData() {
        String testRunIdStr = (String) UICustomizationManager.getData(USER_DATA_SIDEBAR_TESTRUN_ID);
        if (testRunIdStr != null) {
            return JSObjectId.createFromNormalizedString(null, testRunIdStr);
        }
        return null;
    }
    
    @Override
    public boolean canReRender() {
        if (wikiContainer != null && !wikiContainer.checkDiscardChanges()) {
            return false;
        }
        return true;
    }

    @Override
    public void layoutChanged() {
        // not supported by TestRunDetail
    }
    
    @Override
    public void registerExtension(FormExtensionWidget widget) {
        //does nothing
    }

    /**
     * Forces the overview and reruns the existence check even when an equal request is pending;
     * unlike showOverview, it keeps the current revision and selection.
     */
    private void refreshTestRun() {
        requestSentFor = null;
        tab = "overview";
        checkIfExistsAndDisplay();
    }
}
