/*
 * Lucene query editor that shows a query as parsed bubbles above a text area holding the rest.
 * setValue and setQueryScope start a server parse once both a value and a scope are known and one
 * of them changed; the reply rebuilds the bubbles and the tail text. getQuery joins bubbles and
 * text, getValue puts that string on a copy of the stored query, and edits in the text area notify
 * the listener and write the joined query back to the stored value.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubblePanelBase;
import com.cydevia.alm.shared.tracker.query.BubbleParserRequest;
import com.cydevia.alm.shared.tracker.query.BubbleParserResponse;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.impl.BubblePanelImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelStyle;
import com.cydevia.alm.shared.widget.input.SharedTextArea;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LuceneQueryEditor extends QueryEditor implements BubblePanelBase {

	/**
	 * Null until setValue; getValue and fireListener read it without a check.
	 */
	private DataSetQuery value;
	private QueryEditor.Listener listener;
	/**
	 * Null until setQueryScope; getQueryContext reads it without a check.
	 */
	private QueryScope queryScope;

	@NotNull
	private final SharedRpcAwarePanel rpcPanel;

	@NotNull
	private final SharedPanel mainPanel;

	@NotNull
	private final LuceneQueryEditorToolbar toolbar;

	@NotNull
	final LuceneQueryEditorBubbles bubbles;

	@NotNull
	private final SharedTextArea queryArea;

	public LuceneQueryEditor(@NotNull QueryType queryType, @NotNull UiContext context) {
		super(queryType, context);
		// rpcPanel is the outer widget returned by getWidget and getUiProxy, and parse callbacks
		// are bound to it.
		this.rpcPanel = context.create().composite().rpcAwarePanel().setUseContentHeight(true);
		this.mainPanel = context.create().composite().verticalPanel();
		this.toolbar = new LuceneQueryEditorToolbar(this);
		this.bubbles = new LuceneQueryEditorBubbles(context, this);
		this.queryArea = context.create().input().textArea();
		initWidgets();
	}

	private void initWidgets() {
		mainPanel.setStylePrimaryName("cydevia-rpe-LuceneQueryEditor-main");

		SharedPanel contentPanel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-rpe-LuceneQueryEditor-content");

		queryArea.ensureDebugId("dataSetQueryArea")
				.setAutoResizeByContent(true)
				.setAutoResizeAdjustment(4)
				.setStylePrimaryName("cydevia-rpe-LuceneQueryEditor-area");

		contentPanel.add(bubbles.grid);
		contentPanel.add(queryArea);
		mainPanel.add(toolbar.panel);
		mainPanel.add(contentPanel);

		rpcPanel.setPanelStyle(SharedRpcAwarePanelStyle.Small).setContent(mainPanel);
	}

	@Override
	@NotNull
	public SharedWidget getWidget() {
		return rpcPanel;
	}

	@Override
	@NotNull
	public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
		return rpcPanel;
	}

	@Override
	public void setChangeListener(@NotNull Listener listener) {
		this.listener = listener;

		// A change counts as a finished edit, while each key release reports an unfinished one.
		queryArea.setChangeHandler(new SharedEventHandler() {

			@Override
			public void handle(@Nullable SharedEvent event) {
				fireListener(true);
			}
		});

		queryArea.addKeyUpHandler(new SharedEventHandler() {

			@Override
			public void handle(@Nullable SharedEvent event) {
				fireListener(false);
			}
		});
	}

	@Override
	@NotNull
	public String getQuery() {
		return BubblePanelImpl.getQuery(bubbles.getQueryForBubbles(), queryArea.getValue());
	}

	@Override
	@NotNull
	public DataSetQuery getValue() {
		// The current joined query replaces luceneQuery on the object returned by myClone, not on
		// the stored value.
		DataSetQuery result = value.myClone(null);
		result.luceneQuery = getQuery();
		return result;
	}

	@Override
	public void setValue(@NotNull DataSetQuery value) {
		// The first value always counts as a change; later ones only when equals says they differ.
		boolean change = this.value == null || !this.value.equals(value);
		this.value = value;
		if (queryScope != null && change) {
			initializeBubbles();
		}
	}

	private void initializeBubbles() {
		// Parsing a loaded value passes false, so the listener is not notified, unlike
		// setParserRequest.
		setParserRequestImpl(new BubbleParserRequest().setQuery(value.luceneQuery), false);
	}

	@Override
	public void setParserRequest(@NotNull BubbleParserRequest request) {
		setParserRequestImpl(request, true);
	}

	private void setParserRequestImpl(@NotNull BubbleParserRequest request, final boolean fireTrigger) {
		context.service().bubbleQuery().parse(getQueryContext(), request, new RPCWidgetCallback<BubbleParserResponse>(null, rpcPanel, true) {

			@Override
			public void callback(final BubbleParserResponse result) {
				// A reply that arrives after the panel was detached is dropped.
				if (!rpcPanel.isStillAttached()) {
					return;
				}
				bubbles.removeAllBubbles();
				for (Bubble bubble : result.bubbles()) {
					bubbles.add(bubble, false);
				}
				// The tail is the query text left after the bubbles were parsed out.
				queryArea.setValue(result.tail());
				if (fireTrigger) {
					fireSearchTrigger();
				}
			}
		});
	}

	@Override
	public void setQueryScope(@NotNull QueryScope queryScope) {
		boolean change = this.queryScope == null || !this.queryScope.equals(queryScope);
		this.queryScope = queryScope;
		// The selector gets a fresh context even when the scope is unchanged.
		toolbar.selector.setQueryContext(getQueryContext());
		if (value != null && change) {
			initializeBubbles();
		}
		toolbar.updateMenuButtonTooltip();
	}

	@Override
	public void fireSearchTrigger() {
		fireListener(true);
	}

	public void fireListener(boolean finished) {
		if (listener != null) {
			listener.valueChanged(finished);
		}
		// The listener runs before luceneQuery is updated, so reading the stored value inside it
		// shows the previous query, while getValue computes the current one.
		value.luceneQuery = getQuery();
	}

	@Override
	public void remove(@NotNull Bubble bubble) {
		bubbles.remove(bubble);
	}

	@Override
	@NotNull
	public BubbleQueryContext getQueryContext() {
		// Built from the scope's old scope, the prototype name and the type's subtype as control
		// key.
		BubbleQueryContext result = new BubbleQueryContext();
		ScopeImpl scope = (ScopeImpl) queryScope.scope();
		result.setScope(scope.getOldScope());
		result.setPrototype(ObjectUtils.notNull(queryScope.type().prototype().oldApiPrototype()));
		result.setControlKey(queryScope.type().subtype());
		return result;
	}

	@Override
	public void rememberBubble(@NotNull Bubble bubble) {
		toolbar.selector.rememberBubble(bubble);
	}

	@Override
	public void updateBubbleWidth() {
		// Do nothing
	}

	@Override
	public void convertToText() {
		// The joined query is computed before the bubbles are cleared, then placed in the text
		// area as plain text; no listener is notified.
		String query = getQuery();
		bubbles.removeAllBubbles();
		queryArea.setValue(query);
	}

	void removeAll() {
		bubbles.removeAllBubbles();
		queryArea.setValue("");
		// Clearing bubbles and text counts as a finished edit.
		fireSearchTrigger();
	}

	boolean isWorkItem() {
		if (queryScope != null && queryScope.type().prototype() == PrototypeEnum.WorkItem) {
			return true;
		}
		return false;
	}
}
