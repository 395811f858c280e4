/*
 * Builds the list of merge actions offered for one pair of compared work items. create() wraps
 * both documents and the two node sides in a MergeActionsContext and starts from the built-in
 * provider list. Outside GWT it replaces that list with providers read from the target project's
 * repository configuration. Each provider is then asked in order, and every non-null action is
 * kept. A configured provider wraps a built-in one, checks the <conditions> of its XML element,
 * and exposes that element on the shared context only while its own createAction runs.
 */
package com.cydevia.alm.shared.dle.compare;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.dle.compare.condition.ActionConditionFactory;
import com.cydevia.alm.shared.dle.compare.condition.AndCondition;
import com.cydevia.alm.shared.dle.compare.merge.DeleteReferenceAction;
import com.cydevia.alm.shared.dle.compare.merge.DeleteWorkItemAction;
import com.cydevia.alm.shared.dle.compare.merge.DuplicateWorkItemAction;
import com.cydevia.alm.shared.dle.compare.merge.FreezeReferenceAction;
import com.cydevia.alm.shared.dle.compare.merge.InsertReferenceAction;
import com.cydevia.alm.shared.dle.compare.merge.MergeFieldsAction;
import com.cydevia.alm.shared.dle.compare.merge.ReplaceOverwrittenWithReferenceAction;
import com.cydevia.alm.shared.dle.compare.merge.UnlinkAndInsertReference;
import com.cydevia.alm.shared.dle.compare.merge.UnmarkWorkItemAction;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public class DleWIsMergeActionsFactory {
	@GwtIncompatible
	private static final Logger logger = Logger.getLogger(DleWIsMergeActionsFactory.class);

	/**
	 * Repository configuration id looked up in the target project's context by createProviders().
	 */
	private static final String configId = "com.cydevia.documents.merge.actions";

	@NotNull
	private final Document sourceDocument;
	private final boolean sourceDocumentIsFromHead;

	@NotNull
	private final Document targetDocument;
	/**
	 * Passed to every MergeActionsContext, which uses it to decide whether to resolve the target's
	 * current revision.
	 */
	private final boolean targetDocumentFromHead;

	/**
	 * Per-node inputs shared by every provider during one create() call; a new instance is built
	 * for each call.
	 */
	public static class MergeActionsContext {
		@NotNull
		public final Document sourceDocument;
		public final boolean sourceDocumentIsFromHead;
		@NotNull
		public final Document targetDocument;
		@Nullable
		public final InternalDocument targetDocumentFromHead;
		@NotNull
		public final DleWorkItemsCompareNodeSide source;
		@NotNull
		public final DleWorkItemsCompareNodeSide target;
		/**
		 * Not final: ConfiguredActionProvider sets it only for the length of its createAction call
		 * and resets it to null, so default providers always see null here.
		 */
		@Nullable
		@GwtIncompatible
		public Element configurationElement;
		@NotNull
		public final IterableWithSize<String> targetDifferenceFieldIds;

		public MergeActionsContext(@NotNull Document sourceDocument, boolean sourceDocumentIsFromHead, @NotNull Document targetDocument,
				boolean targetDocumentIsFromHead, @NotNull DleWorkItemsCompareNodeSide source, @NotNull DleWorkItemsCompareNodeSide target,
				@NotNull IterableWithSize<String> targetDifferenceFieldIds) {
			this.sourceDocument = sourceDocument;
			this.sourceDocumentIsFromHead = sourceDocumentIsFromHead;
			this.targetDocument = targetDocument;
			this.source = source;
			this.target = target;
			this.targetDifferenceFieldIds = targetDifferenceFieldIds;
			// Only a head target is resolved to its current revision, through the target's own
			// transaction; otherwise the field stays null and both canModifyTargetDocument and
			// canInsertSourceWorkItemToTarget return false.
			this.targetDocumentFromHead = (InternalDocument) (targetDocumentIsFromHead ? targetDocument.getReferenceToCurrent().get(targetDocument.transaction()) : null);
		}

		public boolean canModifyTargetDocument() {
			if (this.targetDocumentFromHead != null && this.targetDocumentFromHead.can().modifyContent()) {
				return true;
			}
			return false;
		}

		@NotNull
		public String getRequestedRevision() {
			return getRequestedRevision(false);
		}

		@NotNull
		public String getRequestedRevision(boolean isTarget) {
			String requestedRevision = (isTarget ? this.target : this.source).requestedRevision;
			if (requestedRevision == null) {
				DocumentReference sourceDocumentReference = (isTarget ? this.targetDocument : this.sourceDocument).getReference();
				requestedRevision = sourceDocumentReference.requestedRevision();
				if (requestedRevision == null) {
					throw new IllegalStateException("Source document reference should be with requested revision.");
				}
			}
			return requestedRevision;
		}

		/**
		 * All must hold: the source has a work item, the head target exists and allows content
		 * changes, and the source work item is resolvable.
		 */
		public boolean canInsertSourceWorkItemToTarget() {
			WorkItem workItem = this.source.workItem;
			if (workItem != null && this.targetDocumentFromHead != null && canModifyTargetDocument() && !workItem.isUnresolvable()) {
				return true;
			}
			return false;
		}

		@NotNull
		public WorkItemReference createSourceWorkItemReferenceWithRevision(@Nullable String requestedRevision) {
			return ObjectUtils.notNull(this.source.workItem).getReferenceToCurrent().getWithRevision(requestedRevision);
		}

		@NotNull
		public String getUiRole() {
			// The target transaction's context must be a UiContext, or the cast throws
			// ClassCastException.
			return ((UiContext) this.targetDocument.transaction().context()).currentUiRole();
		}
	}

	/**
	 * id() is the key that an <action id="..."> configuration element must match; createAction
	 * returns null when the action does not apply to the context.
	 */
	public interface ActionProvider {
		@NotNull
		String id();

		@Nullable
		DleWIsMergeAction createAction(@NotNull MergeActionsContext context);
	}

	@GwtIncompatible
	private static final class ConfiguredActionProvider implements ActionProvider {
		@NotNull
		private final ActionProvider delegateProvider;
		@NotNull
		private Element configurationElement;

		public ConfiguredActionProvider(@NotNull ActionProvider delegateProvider, @NotNull Element configurationElement) {
			this.delegateProvider = delegateProvider;
			this.configurationElement = configurationElement;
		}

		@Override
		@NotNull
		public String id() {
			return this.delegateProvider.id();
		}

		@Override
		@Nullable
		public DleWIsMergeAction createAction(@NotNull MergeActionsContext context) {
			// The finally block clears the element even when condition evaluation or creation
			// throws, so no later provider sees a stale element.
			try {
				context.configurationElement = this.configurationElement;
				if (conditionsSatisfied(context)) {
					DleWIsMergeAction action = this.delegateProvider.createAction(context);
					if (action != null) {
						action.configure(this.configurationElement);
					}
					return action;
				}
			} finally {
				context.configurationElement = null;
			}
			return null;
		}

		private boolean conditionsSatisfied(@NotNull MergeActionsContext context) {
			// A missing <conditions> child means the action is unconditional.
			Element conditionsElement = DOMHelper.getContainedElement(this.configurationElement, "conditions");
			if (conditionsElement == null) {
				return true;
			}
			return new AndCondition(conditionsElement, new ActionConditionFactory(), false).evaluate(context);
		}

	}

	public DleWIsMergeActionsFactory(@NotNull Document sourceDocument, boolean sourceDocumentIsFromHead, @NotNull Document targetDocument, boolean targetDocumentFromHead) {
		this.sourceDocument = sourceDocument;
		this.sourceDocumentIsFromHead = sourceDocumentIsFromHead;
		this.targetDocument = targetDocument;
		this.targetDocumentFromHead = targetDocumentFromHead;
	}

	@SuppressWarnings("null")
	@NotNull
	public StrictList<DleWIsMergeAction> create(@NotNull DleWorkItemsCompareNodeSide source, @NotNull DleWorkItemsCompareNodeSide target,
			@NotNull IterableWithSize<String> targetDifferenceFieldIds) {
		StrictList<DleWIsMergeAction> result = new StrictListImpl<DleWIsMergeAction>();
		// Built once per call and shared by all providers in order.
		MergeActionsContext mergeContext = new MergeActionsContext(this.sourceDocument, this.sourceDocumentIsFromHead, this.targetDocument, this.targetDocumentFromHead, source, target,
				targetDifferenceFieldIds);
		// Final so the anonymous class can change it in place; in GWT-compiled code the
		// @GwtIncompatible override is dropped and the defaults stay.
		final StrictList<ActionProvider> providers = createDefaultProviders();
		new GwtIncompatibleHelper<Void, Void>() {
			@Override
			@GwtIncompatible
			public void run() {
				// Clear then addAll, so the configured list fully replaces the defaults, even when
				// it is empty and yields no actions.
				providers.clear();
				providers.addAll(DleWIsMergeActionsFactory.this.createProviders());
			}
		}.run();
		// The order of actions in the result follows the provider order.
		for (ActionProvider actionProvider : providers) {
			DleWIsMergeAction action = actionProvider.createAction(mergeContext);
			if (action != null) {
				result.add(action);
			}
		}
		return result;
	}

	@NotNull
	@GwtIncompatible
	private StrictList<ActionProvider> createProviders() {
		InternalReadOnlyTransaction transaction = (InternalReadOnlyTransaction) this.targetDocument.transaction();
		// A fake transaction skips the configuration lookup and keeps the built-in providers.
		if (transaction.isFake()) {
			return createDefaultProviders();
		}

		// The target project's context id selects which configuration is read.
		IContextId contextId = this.targetDocument.fields().project().get().getOldApi().getContextId();
		IRepositoryConfigService service = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
		IConfig config = service.getReadConfiguration(configId, contextId);
		org.w3c.dom.Document configDocument = (org.w3c.dom.Document) config.getData();
		String projectId = this.targetDocument.getReferenceToCurrent().projectId();
		return createProviders(configDocument, projectId);
	}

	@SuppressWarnings("null")
	@NotNull
	@GwtIncompatible
	public StrictList<ActionProvider> createProviders(@Nullable org.w3c.dom.Document configDocument, @NotNull String projectId) {
		// No configuration document falls back to the built-in providers.
		if (configDocument == null) {
			return createDefaultProviders();
		}
		Element actionsElement = DOMHelper.getContainedElement(configDocument, "actions");
		// A document without <actions> yields an empty list, not the defaults, so no merge actions
		// are offered.
		if (actionsElement == null) {
			logger.warn("<actions> tag not found in documents merge actions configuration of project: " + projectId);
			return new StrictListImpl<ActionProvider>();
		}
		List<Element> actionElements = DOMHelper.getContainedElements(actionsElement, "action");
		return createProviders(actionElements, projectId);
	}

	@NotNull
	@GwtIncompatible
	private StrictList<ActionProvider> createProviders(@NotNull List<Element> elements, @NotNull String projectId) {
		// Index built-in providers by id; if two ids were equal, the later one would win.
		StrictMap<String, ActionProvider> defaultProviders = new StrictMapImpl<String, ActionProvider>();
		for (ActionProvider actionProvider : createDefaultProviders()) {
			defaultProviders.put(actionProvider.id(), actionProvider);
		}
		StrictList<ActionProvider> result = new StrictListImpl<ActionProvider>();
		// Each <action> with a known id is wrapped with its own element, in document order;
		// unknown ids are logged and skipped. A repeated id gives two providers. For example, ids
		// "x", "bad", "x" (with x known) give two entries.
		for (Element element : elements) {
			String id = DOMHelper.getAttributeValue(element, "id");
			ActionProvider provider = defaultProviders.get(id);
			if (provider == null) {
				logger.warn("Invalid merge action id: " + id + " in documents merge actions configuration of project: " + projectId);
			} else {
				result.add(new ConfiguredActionProvider(provider, element));
			}
		}
		// When no element matched, the result is an empty list rather than the defaults.
		if (result.isEmpty()) {
			logger.warn("No valid action configuration was found in documents merge actions configuration of project: " + projectId);
			return new StrictListImpl<ActionProvider>();
		}
		return result;
	}

	@NotNull
	private StrictList<ActionProvider> createDefaultProviders() {
		// Built-in order, used whenever no configuration replaces it.
		return new StrictListImpl<ActionProvider>(
				InsertReferenceAction.insertLiveReferenceActionProvider
				, InsertReferenceAction.insertFrozenReferenceActionProvider
				, FreezeReferenceAction.provider
				, ReplaceOverwrittenWithReferenceAction.replaceOverwrittenWithLive
				, ReplaceOverwrittenWithReferenceAction.replaceOverwrittenWithFrozen
				, DeleteReferenceAction.provider
				, UnmarkWorkItemAction.provider
				, DeleteWorkItemAction.provider
				, MergeFieldsAction.provider
				, DuplicateWorkItemAction.provider
				, UnlinkAndInsertReference.addLiveProvider
				, UnlinkAndInsertReference.addFrozenProvider
		);
	}

}
