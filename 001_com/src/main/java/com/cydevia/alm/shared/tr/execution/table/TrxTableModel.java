/*
 * Serializable model for the test record table of an execution view. It holds the TrxModel and
 * lazily creates a TrxTableView. The view reports row selections back through fireSelectionChanged
 * to the registered listener.
 */
package com.cydevia.alm.shared.tr.execution.table;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tr.execution.TrxModel;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrxTableModel implements HasUiProxy {
	private TrxModel treModel;
	/**
	 * Transient, so the view and listener are not carried across serialization and must be rebuilt
	 * or registered again where the UI is shown.
	 */
	private transient TrxTableView view;
	private transient SelectionListener selectionListener;

	@SuppressWarnings("unused")
	private TrxTableModel() {
		//for serialization
	}

	public TrxTableModel(@NotNull TrxModel treModel) {
		this.treModel = treModel;
	}

	@NotNull
	public TrxModel getTrxModel() {
		return this.treModel;
	}

	@Override
	@NotNull
	public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
		// Created only once; later calls with a different context reuse the first view.
		if (this.view == null) {
			this.view = new TrxTableView(this, context);
		}
		return this.view.getWidget();
	}

	public void setSelectionListener(@Nullable SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	@Nullable
	public TestRecordId getSelection() {
		// Null until the UI proxy has been requested.
		return this.view != null ? this.view.getSelection() : null;
	}

	void fireSelectionChanged(@Nullable TestRecordId testRecordId) {
		// With no listener set, selection changes are dropped.
		if (this.selectionListener != null) {
			this.selectionListener.selected(testRecordId);
		}
	}

	public interface SelectionListener {
		void selected(@Nullable TestRecordId testRecordId);
	}
}
