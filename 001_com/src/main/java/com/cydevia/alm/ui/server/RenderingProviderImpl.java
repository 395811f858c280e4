/*
 * Renders tracker objects from the older model API (work items, test records, test runs) as HTML
 * strings and links for the tracker's RenderingProvider. Most methods bring old-API objects into
 * the newer model through a fresh ReadOnlyTransactionImpl per call, either by wrapping them in
 * proxies or by looking them up, and then use the newer model's renderers. The rich-text methods
 * parse a single-element HTML snippet, wrap it as a rich-text node and render it for the editor.
 * The injected tracker service is the only state kept between calls.
 */
package com.cydevia.alm.ui.server;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.api.model.tr.ProxyTestRun;
import com.cydevia.alm.server.api.model.tr.record.ProxyTestRecord;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.server.html.HtmlFragmentParser;
import com.cydevia.alm.server.html.ServerHtmlElement;
import com.cydevia.alm.server.html.ServerHtmlNodeFactory;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunFieldsEnum;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCydeviaLink;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextTestParameter;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.RenderingProvider;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Map;
import java.util.Set;

import nu.xom.Element;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenderingProviderImpl implements RenderingProvider.IRenderingProvider {

	/**
	 * Supplies the data service for the baseline revision in document links and the projects
	 * service for resolving context ids.
	 */
	@NotNull
	private final ITrackerService trackerService;

	public RenderingProviderImpl(@NotNull final ITrackerService trackerService) {
		this.trackerService = trackerService;
	}

	@Override
	public String renderWorkItem(final IWorkItem workItem, final String display, final String iconImageParams) {
		// The work item is adapted to its JS-side form; the casts require the adapter to yield an
		// IJSObjectTransformer whose result is a JSWorkItem.
		IJSObjectTransformer transformer = (IJSObjectTransformer) workItem.adapt(IJSObjectTransformer.class);
		JSWorkItem jsWi = (JSWorkItem) transformer.transformToJS(null, true, null, null, true, true, null);

		IHTMLBuilder builder = new HTMLBuilder();
		// Only the exact value "short" renders the icon and global id; any other value, null
		// included, renders id, title and icon as a link that opens in a new window.
		if ("short".equals(display)) {
			jsWi.renderIconAndGlobalId(builder, true, true, true, iconImageParams);
		} else {
			jsWi.idTitleIconRenderer(builder).withLink(true).openLinkInNewWindow(true).noWrap(false).render();
		}

		// The relative "#/project" anchors from the JS renderer are rewritten to absolute
		// "/cydevia/#/project" links, so they resolve outside the portal page. replaceAll treats
		// the first argument as a regex, and these characters are literal here.
		return builder.toString().replaceAll("#/project", "/cydevia/#/project");
	}

	@Override
	public String getWorkItemDocumentLink(final IWorkItem workItem, final Map<String, String> params) {
		// Builds a link that opens the work item inside its containing module, passing the
		// caller's params through with the current baseline revision and the work item's own
		// revision.
		String projectId = workItem.getProjectId();
		return JSWorkItem.getExternalLinkedModuleOpenLink(projectId,  ModulesDataProvider.getContainingModuleDSPath(workItem),
				JSObjectId.fromIds(projectId, workItem.getId()),  params, true, trackerService.getDataService().getCurrentBaselineRevision(), workItem.getRevision());
	}

	@Override
	@NotNull
	public String renderCydeviaLink(@NotNull final IWorkItem workItem, @NotNull final String nodeHtml) {
		final Element element = parseHtml(nodeHtml);
		final RichTextCydeviaLink node = new RichTextCydeviaLink(
				new ServerHtmlElement(element, new ServerHtmlNodeFactory()),
				new RichTextNodeFactory(null));
		// Rendering targets the editor with a read-only transaction. The DLE part of the context
		// holds a reference to this work item, with its other two parts null. Both are set on the
		// context before render is called with it.
		final UiContext context = ServerUiContext.getInstance();
		final HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().dleEditor();
		RichTextRenderingContext renderingContext = new RichTextRenderingContext(context, RichTextRenderTarget.EDITOR);
		renderingContext.setTransaction(new ReadOnlyTransactionImpl());
		renderingContext.dle().setCurrentWorkItemReference(new WorkItemReference(workItem.getProjectId(), workItem.getId(), null, null));
		node.render(builder, renderingContext);
		return builder.toString();
	}

	@Override
	@NotNull
	public String renderTestParameter(@NotNull final IWorkItem workItem, @NotNull final String nodeHtml) {

		// Same steps as renderCydeviaLink, but the parsed element is wrapped as a test-parameter
		// node instead of a link node.
		final Element element = parseHtml(nodeHtml);
		final RichTextTestParameter node = new RichTextTestParameter(
				new ServerHtmlElement(element, new ServerHtmlNodeFactory()),
				new RichTextNodeFactory(null));
		final UiContext context = ServerUiContext.getInstance();
		final HtmlFragmentBuilder builder = context.createHtmlFragmentBuilderFor().dleEditor();
		RichTextRenderingContext renderingContext = new RichTextRenderingContext(context, RichTextRenderTarget.EDITOR);
		renderingContext.setTransaction(new ReadOnlyTransactionImpl());
		renderingContext.dle().setCurrentWorkItemReference(new WorkItemReference(workItem.getProjectId(), workItem.getId(), null, null));
		node.render(builder, renderingContext);
		return builder.toString();
	}

	@NotNull
	private Element parseHtml(@NotNull final String html) {
		// The HTML must begin with an element: only the first parsed node is used, cast to
		// Element, and any later nodes are ignored.
		return (Element) new HtmlFragmentParser(html).getNodes().get(0);
	}

	@Override
	@NotNull
	public String renderTestRecord(@NotNull final ITestRecord iTestRecord, @Nullable final String retestComment) {
		// The old record is wrapped in a proxy over a new read-only transaction and rendered for
		// the RPE view; a null retest comment is passed through.
		final ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
		final TestRecord testRecord = new ProxyTestRecord(iTestRecord, transaction);
		return testRecord.render().withRetestComment(retestComment).htmlFor().rpeView();
	}

	@Override
	@NotNull
	public Set<String> getTestParameterNames(@NotNull final String html) {
		// Delegates to the static helper that parses the HTML and collects test parameter names in
		// first-seen order.
		return ServerStartup.getTestParameterNames(html);
	}

	@Override
	@NotNull
	public RenderingProvider.ITestStepsRenderer getTestStepsRenderer(@Nullable final ITestRun testRun, @NotNull final IWorkItem testCase, @Nullable final ITestRecord testRecord) {
		// Each call returns a new renderer with its own read-only transaction.
		return new TestStepsRenderer(testRun, testCase, testRecord);
	}

	@Override
	@NotNull
	public String renderTestCaseLink(@NotNull final ITestRecord testRecord, final boolean live, @NotNull final IContextId contextId) {
		final ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
		// The record's test case, with its revision, is looked up as a newer-model work item.
		final WorkItem workItem = transaction.workItems().getBy().oldApiObject(testRecord.getTestCaseWithRevision());
		// A live link is built from the work item reference and the context project id, which is
		// null when the context id maps to no project. Otherwise the record's test case field is
		// rendered with title and links.
		if (live) {
			LiveLinkBuilder builder = new LiveLinkBuilder(workItem.getReference());
			return builder.contextProject(getProjectId(contextId)).optionLong().link(transaction.context());
		}
		final TestRecord newTestRecord = transaction.testRuns().getTestRecordByOldApi(testRecord);
		return newTestRecord.fields().testCase().render().withTitle().withLinks().htmlFor().rpeView();
	}

	@Override
	@NotNull
	public String renderTestRunLink(@NotNull final ITestRun oldTestRun, final boolean live, @NotNull final IContextId contextId) {
		final ReadOnlyTransactionImpl transaction = new ReadOnlyTransactionImpl();
		TestRun testRun = null; 
		// Only persisted runs are loaded through the transaction; an unsaved run is wrapped in a
		// proxy around the old object instead.
		if (oldTestRun.isPersisted()) {
			testRun = transaction.testRuns().getBy().oldApiObject(oldTestRun);
		} else {
			testRun = new ProxyTestRun(oldTestRun, transaction);
		}
		if (live) {
			LiveLinkBuilder builder = new LiveLinkBuilder(testRun.getReference());
			return builder.contextProject(getProjectId(contextId)).optionLong().link(transaction.context());
		}
		// Non-live output uses the run's type field as its icon.
		return testRun.render().withTitle().withLinks().iconField(TestRunFieldsEnum.type.name()).htmlFor().rpeView();
	}

	@Nullable
	private String getProjectId(@NotNull final IContextId contextId) {
		// Returns null when the projects service finds no project for the context id.
		final IProject contextProject = trackerService.getProjectsService().getProjectForContextId(contextId);
		return contextProject != null ? contextProject.getId() : null;
	}
}
