/*
 * A field entry in the visible-fields list that adds display settings: where the field appears
 * (one of three representation strings), whether it shows at the document's start or end, and how
 * an enum field is rendered. It builds a one-row grid for its list entry on first request, with a
 * label cell and an icon cell that shows the start or end icon while the field appears in the
 * document. Changes to representation and end appearance made through the firing setters refresh
 * that icon and run an optional change handler. VisibleFieldEditor drives these setters from its
 * controls.
 */
package com.cydevia.alm.shared.dle.sidebar.wi;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.simple.SharedImage;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.shared.FieldRenderType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VisibleFieldListBoxItem extends AvailableFieldsComponent.FieldListBoxItem {

	public static String ONLY_SIDEBAR = "only_sidebar";
	public static String ONLY_DOCUMENT = "only_document";
	public static String DOCUMENT_AND_SIDEBAR = "document_and_sidebar";

	/**
	 * Transient, so the row widget and context are not serialized. The grid is built on the first
	 * getUiProxy call.
	 */
	private transient SharedGrid grid;
    private transient UiContext context;

	@NotNull
	String representation = ONLY_SIDEBAR;
	boolean endAppereance = true;
	
	private String renderType = FieldRenderType.IMGTXT.getValue();

	/**
	 * Transient, so it is not serialized with the item.
	 */
	@Nullable
	private transient Runnable changeHandler;

	private VisibleFieldListBoxItem() {
        super();
    }

    public VisibleFieldListBoxItem(@NotNull String id, @NotNull String label, boolean isEnum) {
        super(id, label, isEnum);
    }

    public boolean isDocumentOnly() {
        return representation.equals(ONLY_DOCUMENT);
    }

    public boolean isSidebarOnly() {
        return representation.equals(ONLY_SIDEBAR);
    }

    public boolean isDocumentAndSidebar() {
        return representation.equals(DOCUMENT_AND_SIDEBAR);
    }

	/**
	 * Plain assignment with no row refresh and no change handler.
	 */
	public void setRepresentation(@NotNull String representation) {
		this.representation = representation;
	}

	public void setChangeHandler(@Nullable Runnable changeHandler) {
		this.changeHandler = changeHandler;
	}

	public void setRepresentationAndFireChangeHandler(@NotNull String representation) {
		// Compared before assigning, so the refresh and handler run only on an actual change. For
		// example, setting ONLY_DOCUMENT while already ONLY_DOCUMENT does neither.
		boolean isChange = !representation.equals(this.representation);
		this.representation = representation;
		if (isChange) {
			setupDocumentCell();
			fireChangeHandler();
		}
	}

	private void fireChangeHandler() {
		if (changeHandler != null) {
			changeHandler.run();
		}
	}

	public boolean isEndAppereance() {
		return endAppereance;
	}

	public void setEndAppereance(boolean endAppereance) {
		this.endAppereance = endAppereance;
		setupDocumentCell();
		fireChangeHandler();
	}

    public String getRenderType() {
		return renderType;
	}
	
    public void setRenderType(String renderType) {
		this.renderType = renderType;
	}

	@Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The context is replaced on every call, and later refreshes and getEditor use the latest
        // one.
        this.context = context;
        // The grid is built once and the same instance is returned afterwards.
        if (grid == null) {
            grid = context.create().composite().grid().resize(1, 2).setStylePrimaryName("cydevia-CustomizeColumns-VisibleColumnItem");
            setupGridCells();
        }
        return grid;
    }

    private void setupGridCells() {
        setupLabelCell();
        setupDocumentCell();
    }

    private void setupLabelCell() {
        // The tooltip reads the id, a dash and then the label.
        SharedLabel label = context.create().simple().label(getLabel()).setTitle(getId() + " - " + getLabel());
        getLabelCell().setStylePrimaryName("cydevia-CustomizeColumns-VisibleColumnItem-LabelCell").setWidget(label);
    }
    
    private SharedGridCell getLabelCell() {
        return grid.getCell(0, 0);
    }

    private SharedGridCell getDocumentCell() {
        return grid.getCell(0, 1);
    }

    private void setupDocumentCell() {
        // Before the first getUiProxy call there is no row to update.
        if(grid == null) {
        	return;
        }
        SharedImage image = null;
        // For sidebar only, the image stays null and null is passed to the cell.
        if (isDocumentOnly() || isDocumentAndSidebar()) {
        	String imageUrl = endAppereance ? VisibleFieldEditor.AT_END_ICON_URL : VisibleFieldEditor.AT_START_ICON_URL;
        	String imageTitle = endAppereance ? context.localization().getString("dialog.selectfields.showAtEndTooltip") : context.localization().getString("dialog.selectfields.showAtStartTooltip");
            image = context.create().simple().image(imageUrl).setTitle(imageTitle);
        }
        getDocumentCell().setStylePrimaryName("cydevia-CustomizeColumns-VisibleColumnItem-SortDirectionCell").setWidget(image);
    }

	@NotNull
	public SharedGrid getEditor(boolean isEditable) {
		// Creates a new editor on each call, using the context stored by the most recent
		// getUiProxy call.
		return new VisibleFieldEditor(context, isEditable, this).getWidget();
	}
}
