/*
 * Docks a side widget on the west of a pixel-unit DockLayoutPanel and inserts a draggable splitter
 * beside it, with the splitter's width kept as a separate dock slot. The inner splitter handles
 * the mouse. Pressing it lays a transparent full-page glass div over the document and captures the
 * mouse. Each move sets the west widget's layout size from the pointer's x position, within
 * bounds, and reports the new width through the PortalBase callback. Releasing removes the glass.
 * Layout is redone in a deferred command, so several size changes in one event loop give a single
 * forceLayout, and the static glass div is shared by every instance.
 */
package com.cydevia.alm.ui.client.widgets.base;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.reina.web.js.widgets.JWindow;

public class NavigationSplitLayout extends DockLayoutPanel {

	/**
	 * Splitter widths in pixels. The expanded width is used while dragging and whenever the side
	 * widget has a width. PortalBase switches to the collapsed width when the remembered position
	 * is zero.
	 */
	public static int EXPANDED_SPLITTER_WIDTH = 4;
	public static int COLLAPSED_SPLITTER_WIDTH = 8;
	
	private NavigationSplitter splitter;
	private PortalBase portalBase;
	private int splitterSize;
	/**
	 * Created by the first constructor that finds it null, then reused by every instance; it is
	 * attached to the body only between a mouse-down and the following mouse-up.
	 */
	private static Element glassElem = null;

	public NavigationSplitLayout(PortalBase portalBase) {
		this(EXPANDED_SPLITTER_WIDTH, portalBase);
	}

	public NavigationSplitLayout(int splitterSize, PortalBase portalBase) {
		super(Style.Unit.PX);
		this.splitterSize = splitterSize;
		this.portalBase = portalBase;
		// Create the glass elem
		if (glassElem==null) {
			glassElem = Document.get().createDivElement();
			glassElem.getStyle().setPosition(Style.Position.ABSOLUTE);
            glassElem.getStyle().setTop(0, Style.Unit.PX);
            glassElem.getStyle().setLeft(0, Style.Unit.PX);
            glassElem.getStyle().setMargin(0, Style.Unit.PX);
            glassElem.getStyle().setPadding(0, Style.Unit.PX);
            glassElem.getStyle().setBorderWidth(0, Style.Unit.PX);
            glassElem.getStyle().setProperty("background", "white");
            // Zero opacity keeps the div invisible while it still lies over the whole page and
            // receives pointer events.
            glassElem.getStyle().setOpacity(0.0);
		}
	}

    /**
     * Changes only the splitter's dock slot size, which shows at the next layout pass. It needs a
     * splitter to exist, which happens only after a WEST child has been inserted.
     */
    public void resizeSplitter(int splitterSize) {
    	this.splitterSize = splitterSize;
        LayoutData layout = (LayoutData) splitter.getLayoutData();
        layout.size = splitterSize;
    }

	@Override
	public void insert(Widget child, Direction direction, double size, Widget before) {
		super.insert(child, direction, size, before);

		// Every non-center child goes through initSplitter. The splitter itself is added with
		// super.insert, so it does not come back through this override and recurse.
		if (direction != Direction.CENTER) {
			initSplitter(child, before);
		}
	}

	private void initSplitter(Widget widget, Widget before) {
		assert (getChildren().size() > 0) : "Can't add a splitter before any children";
		LayoutData layout = (LayoutData) widget.getLayoutData();
		assert layout.direction.equals(Direction.WEST) : "Implementation only for widget placed WEST. Used direction " + layout.direction;
		// With assertions disabled, a child in any other direction is added without a splitter. A
		// second west child replaces the stored splitter reference.
		if (layout.direction == Direction.WEST) {
			splitter = new NavigationSplitter(widget);
			// Using the same `before` widget places the splitter straight after the west widget in
			// dock order, so it sits on that widget's right.
			super.insert(splitter, layout.direction, splitterSize, before);
		}
	}

	public NavigationSplitter getSplitter() {
		return splitter;
	}

	class NavigationSplitter extends Widget {

		protected final Widget target;
    	private boolean mouseDown;
        private Scheduler.ScheduledCommand layoutCommand;
        private int minSize;
        /**
         * centerSize is the center width predicted after pending size changes; syncedCenterSize is
         * the last width actually measured from the layout.
         */
        private double centerSize;
        private double syncedCenterSize;

		public NavigationSplitter(Widget target) {
			this.target = target;
			setElement(Document.get().createDivElement());
			sinkEvents(Event.ONDBLCLICK | Event.ONMOUSEDOWN | Event.ONMOUSEMOVE | Event.ONMOUSEUP | Event.ONMOUSEOVER | Event.ONMOUSEOUT);
			setStyleName("cydevia-PortalBaseSplitter");
		}

		@Override
		public void onBrowserEvent(Event event) {
			switch (event.getTypeInt()) {
			case Event.ONMOUSEDOWN:
				mouseDown = true;
				// The glass takes the larger of the viewport and the scrolled document size, so it
				// still covers the page when the page is scrolled.
				int width = Math.max(Window.getClientWidth(), Document.get().getScrollWidth());
				int height = Math.max(Window.getClientHeight(), Document.get().getScrollHeight());
				glassElem.getStyle().setHeight(height,Style.Unit.PX);
				glassElem.getStyle().setWidth(width,Style.Unit.PX);
				Document.get().getBody().appendChild(glassElem);
				// Capture makes later move and up events reach the splitter even when the pointer
				// leaves it.
				Event.setCapture(getElement());
				event.preventDefault();
				break;
			case Event.ONMOUSEMOVE:
				if (mouseDown) {
					// A move first widens a collapsed splitter. The pointer's viewport x
					// coordinate then becomes the target's requested width, and the result is
					// reported through rememberPosition.
					NavigationSplitLayout.this.resizeSplitter(EXPANDED_SPLITTER_WIDTH);
					setAssociatedWidgetSize(getEventPosition(event));
					rememberPosition();
					event.preventDefault();
				}
				break;
			case Event.ONMOUSEUP:
				mouseDown = false;
				glassElem.removeFromParent();
				Event.releaseCapture(getElement());
				event.preventDefault();
				// Reached only by a press and release with no move, because any move already
				// expands the splitter. Example: the panel is at 0 with an 8px splitter, so a
				// click restores the 4px width and reopens the panel at the provider's stored
				// position.
				if (getSplitterPosition()==0 && splitterSize == COLLAPSED_SPLITTER_WIDTH) {
					NavigationSplitLayout.this.resizeSplitter(EXPANDED_SPLITTER_WIDTH);
					showHoverOnSplitter(false);
					splitter.setAssociatedWidgetSize(splitter.getRememberedPosition());
				}
				break;
			case Event.ONMOUSEOVER:
				// The hover colour is shown only while the side widget is collapsed. Mouse-out
				// clears it unless the side area is showing its settings.
				if (getSplitterPosition()==0) {
					showHoverOnSplitter(true);
				}
				break;
			case Event.ONMOUSEOUT:
				SideArea sa = (SideArea) target;
				if (!sa.isSettingsShown()) {
					showHoverOnSplitter(false);
				}
				break;
			}
		}

		/**
		 * Reads the target's current offset width and calls the portal callback only when it
		 * differs from the provider's stored position.
		 */
		public void rememberPosition() {
			int pos = NavigationSplitLayout.this.splitter.getSplitterPosition();
			if (portalBase.getProvider().getSplitterPosition() != pos) {
				portalBase.getSplitterCallback().callback(pos);
			}
		}

		public int getRememberedPosition() {
			return portalBase.getProvider().getSplitterPosition();
		}

		public void recalculateTargetHeight() {
			portalBase.recalculateHeight();
		}

		public void showDarkSplitter(boolean value) {
			if (value) {
				getElement().getStyle().setBackgroundColor("#464852");
			} else {
				getElement().getStyle().setBackgroundColor("#e7e7e7");
			}
		}

		public void showHoverOnSplitter(boolean value) {
			if (value) {
				getElement().getStyle().setBackgroundColor("#d0d0d0");
			} else {
				getElement().getStyle().setBackgroundColor("#e7e7e7");
			}
		}

		public int getAbsolutePosition() {
			return getAbsoluteTop();
		}

		private double getCenterSize() {
			return NavigationSplitLayout.this.getCenterWidth();
		}

		private int getEventPosition(Event event) {
			return event.getClientX();
		}

		public int getSplitterPosition() {
			return target.getOffsetWidth();
		}

		/**
		 * Clamps to the range from minSize, which stays 0 here, up to getMaxSize. Example: a
		 * target of 200 with a center of 600 gives a max of 800, so 900 becomes 800. An unchanged
		 * size returns early with no layout and no timer. Otherwise one deferred forceLayout is
		 * queued, and each change also schedules a timer that tells the top-level window its size
		 * changed.
		 */
		public void setAssociatedWidgetSize(double value) {
			double maxSize = getMaxSize();
			if (value > maxSize) {
				value = maxSize;
			}
			if (value < minSize) {
				value = minSize;
			}
			LayoutData layout = (LayoutData) target.getLayoutData();
			if (value == layout.size) {
				return;
			}

			centerSize += layout.size - value;
			layout.size = value;
			if (layoutCommand == null) {
				layoutCommand = new Scheduler.ScheduledCommand() {
					public void execute() {
						layoutCommand = null;
						forceLayout();
					}
				};
				Scheduler.get().scheduleDeferred(layoutCommand);
			}
			CydeviaTimer cydeviaTimer = new CydeviaTimer() {
				@Override
				public void run() {
					JWindow.getTopLevelWindow().sizeChanged();
				}
			};
			cydeviaTimer.schedule(1);
		}

		private double getMaxSize() {
			// The center will collapse until its children have reached their
			// minimum size, so we must do this check constantly.
			double newCenterSize = getCenterSize();
			// Only recalculate centerSize if the center panel has been resized
			if (syncedCenterSize != newCenterSize) {
				// Between layouts the measured width stays the same, so centerSize keeps the
				// deltas from setAssociatedWidgetSize. Example: a move from 200 to 250 leaves
				// centerSize at 550 until the next measurement differs.
				syncedCenterSize = newCenterSize;
				centerSize = newCenterSize;
			}
			// The target may grow by the whole center size; never return a negative number.
			return Math.max(((LayoutData) target.getLayoutData()).size + centerSize , 0);
		}
	}

}
