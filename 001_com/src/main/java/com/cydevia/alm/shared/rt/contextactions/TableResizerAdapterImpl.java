/*
 * Gives the table resizer adapter its model-specific behaviour. Size changes become an undoable
 * command on the model's command stack. That command first marks the rich-text part holding the
 * cell as changing, then has TableResizerForCommand apply the new dimensions. The offset point is
 * the left border width of an enclosing work-item part. The resize and grid checks also exclude
 * one more table id.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.html.style.LengthProperty;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.composite.resizer.Point;
import com.cydevia.alm.shared.widget.composite.resizer.SizeDimensions;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public class TableResizerAdapterImpl<C extends CommonEventContextWithParts> extends TableResizerAdapter<C> {

	@NotNull private final CommonModel<C> model;
	
	public TableResizerAdapterImpl(@NotNull CommonModel<C> model) {
		super(model.getUiContext());
		this.model = model;
	}

	@Override
	protected void executeSizeChange(@NotNull final SizeDimensions sizeDimensions) {
		// Nothing is queued when the dimensions did not change.
		if (sizeDimensions.sizeChanged()) {
			model.executeInContext().normal(new RunnableInContext<C>() {
	
				@Override
				public void run(@NotNull C context) {
					// The cell and the table are resolved again from their references in this
					// context, instead of reusing the fields captured when setElement ran.
					final InternalHtmlElement currentTdElement = (InternalHtmlElement) ObjectUtils.notNull(tdElementReference.get(context));
					final InternalHtmlElement currentContainerTable = (InternalHtmlElement) ObjectUtils.notNull(containerTableReference.get(context));
					model.getCommandStack().executeCommand(new TableResizeCommandWithParts(sizeDimensions, currentTdElement, currentContainerTable));
				}
			});
		}
	}
	
	/**
	 * Built with the already-resolved cell and table. The resizer is created up front, so execute
	 * only has to apply it.
	 */
	public static class TableResizeCommandWithParts implements CommonCommand {

		@NotNull private final InternalHtmlElement tdElement;
		@NotNull private TableResizerForCommand tableResizer;
		
		public TableResizeCommandWithParts(@NotNull SizeDimensions sizeDimensions, @NotNull InternalHtmlElement tdElement, @NotNull InternalHtmlElement containerTable) {
			super();
			this.tdElement = tdElement;
			this.tableResizer = new TableResizerForCommand(sizeDimensions,tdElement,containerTable,true);
		}

		@Override
		public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
			// The part that owns the cell is registered for change during prepare, so the
			// transaction knows which part execute will modify.
			CommonRichTextPart part = transaction.getEventContext().getParts().getPartFor(tdElement);
			part = ObjectUtils.notNull(part);
			transaction.partForChange(part);
			return true;
		}

		@Override
		public void execute(@NotNull CommonCommandTransaction transaction) {
			tableResizer.execute();
		}
	}
	
	@Override
	protected void setupOffsetPoint() {
		// Runs inside the model context, so the part lookup sees the same context as the cell
		// reference. setElement calls this as its last step.
		model.executeInContext().normal(new RunnableInContext<C>() {

			@Override
			@SuppressWarnings("hiding")
			public void run(@NotNull C context) {
				HtmlNodeReference<InternalHtmlElement, C> nodeReference = context.getNodeReference(tdElement);
				CommonRichTextPart part = context.getParts().getPartFor(nodeReference.get(context));
				int left = 0;
				// On IE8, or when the cell is not inside a WorkItemPart, the offset stays 0.
				// Otherwise, for example, a computed left border of 2.0px gives Point(2, 0), and
				// 1.5px truncates to 1.
				if(!TableResizerAdapterImpl.this.context.browserType().isIE8() && part instanceof WorkItemPart) {
					WorkItemPart wiPart = (WorkItemPart)part;
					InternalHtmlElement element = (InternalHtmlElement)wiPart.getElement();

					LengthProperty borderLeft = element.getComputedStyle().getBorder().left().getWidth();
					if (borderLeft.isDefined()) {
						Double length = borderLeft.getLength();
						if (length != null) {
							left = length.intValue();
						}
					}
				}
				offsetPoint = new Point(left, 0);
			}
		});
	}

	@Override
	public boolean canResize() {
		// The table with the id cydevia_editor_fields_container_end is excluded both from
		// resizing and from showing the grid.
		if(super.canResize() && !checkTableAtFieldsAtEnd()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canShowResizerGrid() {
		if(super.canShowResizerGrid() && !checkTableAtFieldsAtEnd()) {
			return true;
		}
		return false;
	}

	private boolean checkTableAtFieldsAtEnd() {
		// With no table recorded the check is false, so only the base class conditions decide.
		if(containerTable != null) {
			String id = containerTable.getId();
			if ("cydevia_editor_fields_container_end".equals(id)) {
				return true;
			}
		}
		return false;
	}
}
