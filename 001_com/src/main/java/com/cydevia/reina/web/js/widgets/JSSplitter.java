/*
 * Draws a draggable bar and turns a mouse drag into a pixel position that listeners receive.
 * render emits a div whose mousedown handler shows a full-window cover with a resize cursor, lays
 * a popup bar over the real one, and attaches move and up listeners to the top-level window. Each
 * move shifts the popup and recomputes the position from the pointer and the root element. Mouseup
 * fires the listeners, hides the popup and detaches both window listeners. The splitter and root
 * elements are found lazily by id, so the DOM methods need the rendered markup to be in the
 * document.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Splitter between panels. Ready for horizontal and vertical orientation.
 * 
 */
public class JSSplitter extends HTMLJsContainerWidget {

	public interface CSS extends CssResource {

		String SplitterVertical();

		String SplitterVerticalMain();

		String FakeSplitterHorizontal();

		String FakeSplitterVertical();

		String FakeSplitter();

		String SplitterHorizontal();

	}

	protected interface CssBundle extends ClientBundle {

		@Source("JSSplitter.css")
		CSS css();

	}

	/**
	 * Creates the bundle on the first call and injects its styles once; later calls reuse the
	 * cached bundle.
	 */
	public static final CSS css() {
		if (CSSB == null) {
			CSSB = GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	private static CssBundle CSSB;

	public interface Listener {

		/**
		 * Fired if the user change the splitter position one way or other.
		 * 
		 * @param position
		 */
		public void positionChanged(int position);

	}

	private DivElement splitter;
	private Element rootObject;
	/**
	 * True only between mousedown and mouseup; moveSplitter ignores events while it is false.
	 */
	private boolean dragapproved;
	private final IJSEventHandler handler_start;
	private final IJSEventHandler handler_move;
	private final IJSEventHandler handler_stop;
	/*
	 * Position ~ width, height
	 */
	private int position = 0;
	/**
	 * Popup bar that follows the pointer during a drag, so the real splitter stays put until
	 * listeners react.
	 */
	private HTMLPopupContainer fakeSplitter;
	private List<Listener> listeners = new ArrayList<Listener>();
	private String rootObjectID;
	private String splitterId;
	private boolean vertical;
	private String cssClass;

	/**
	 * @param vertical
	 *            vertical splitter, rather horizontal or vertical drag.
	 * @param rootObject
	 *            root html element which contains encoded position.
	 * @param rootObjectID
	 *            id of the {@link JSSplitter#rootObject}
	 * @param cssClass
	 *            non NULL value define special css class, detemine splitter
	 *            shape, size, stage
	 */
	public JSSplitter(boolean vertical, Element rootObject, String rootObjectID, String cssClass) {
		this.vertical = vertical;
		this.cssClass = cssClass;

		this.rootObjectID = rootObjectID;

		// One cover instance is shown by the start handler and hidden by the stop handler, keeping
		// the resize cursor over the whole window during a drag.
		final WindowCover cover = new WindowCover(null, false);
		registerChild(cover);

		fakeSplitter = new HTMLPopupContainer();
		registerChild(fakeSplitter);

		if (vertical) {
			fakeSplitter.setCssClass(css().FakeSplitterVertical());
			cover.setCursor(Style.Cursor.COL_RESIZE);
		} else {
			fakeSplitter.setCssClass(css().FakeSplitterHorizontal());
			cover.setCursor(Style.Cursor.ROW_RESIZE);
		}

		/*
		 * define event handlers
		 */
		handler_start = new IJSEventHandler() {

			@Override
			public void handleEvent(Event event, Node target) {
				cover.setVisible(true);

				startDrag(event);
				// Keeps the mousedown from reaching enclosing elements, so their own handlers
				// don't act on the drag start.
				JSUtil.stopEventPropagation(event);
			}
		};

		handler_move = new IJSEventHandler() {

			@Override
			public void handleEvent(Event event, Node target) {
				moveSplitter(event);
			}
		};

		handler_stop = new IJSEventHandler() {

			@Override
			public void handleEvent(Event event, Node target) {
				cover.setVisible(false);
				stopDrag();
			}
		};
	}

	private void startDrag(Event event) {
		dragapproved = true;

		// Places the popup exactly over the real splitter before it is shown, so the drag starts
		// without a jump.
		JSUtil.Point elementPosition = JSUtil.getElementPosition(getSplitter(), true);
		fakeSplitter.setTop(elementPosition.y);
		fakeSplitter.setLeft(elementPosition.x);

		if (vertical) {
			fakeSplitter.setHeight(getSplitter().getOffsetHeight());
		} else {
			fakeSplitter.setWidth(getSplitter().getOffsetWidth());
		}
		fakeSplitter.show(null);
		// Window-level listeners keep tracking the pointer after it leaves the splitter; stopDrag
		// removes these same handler instances.
		JWindow.getTopLevelWindow().addMouseMoveListener(handler_move);
		JWindow.getTopLevelWindow().addMouseUpListener(handler_stop);
	}

	private void moveSplitter(Event event) {
		if (dragapproved == true) {
			JSUtil.Point prefixPoint = JSUtil.getElementPosition(getRootObject(), true);

			if (vertical) {
				fakeSplitter.setLeft(event.getClientX());
				// Measured from the root element. Example: clientX 250, root at x 100 with
				// offsetLeft 20 gives 250 - 100 - 20 = 130.
				position = event.getClientX() - prefixPoint.x - getRootObject().getOffsetLeft();

			} else {
				fakeSplitter.setTop(event.getClientY());
				position = event.getClientY() - prefixPoint.y - getRootObject().getOffsetTop();

			}
			// A pointer left of or above the root would give a negative size, so it is clamped to
			// 0; no upper bound is applied.
			if (position < 0) {
				position = 0;
			}
		}
	}

	/**
	 * Runs on mouseup. Listeners receive the last position from moveSplitter, which is the
	 * previous value if the pointer never moved. The drag state is then cleared and both window
	 * listeners are detached.
	 */
	private void stopDrag() {
		/*
		 * save position and destroy popup layer splitter
		 */
		firePositionChanged();

		dragapproved = false;
		if (fakeSplitter != null) {
			fakeSplitter.hide();
		}
		JWindow.getTopLevelWindow().removeMouseMoveListener(handler_move);
		JWindow.getTopLevelWindow().removeMouseUpListener(handler_stop);
	}

	/**
	 * Set splitter size
	 * 
	 * @param position
	 */
	public void setPotision(int position) {
		// Stores the value without moving any element and notifies listeners, the same path a
		// finished drag takes.
		this.position = position;
		firePositionChanged();
	}

	/**
	 * Cached after the first lookup; render clears the cache because each render produces a new
	 * element id.
	 */
	private Element getSplitter() {
		if (splitter == null) {
			splitter = (DivElement) Document.get().getElementById(splitterId);
		}
		return splitter;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			getSplitter().getStyle().setDisplay(Style.Display.BLOCK);
		} else {
			getSplitter().getStyle().setDisplay(Style.Display.NONE);
		}
	}

	@Override
	public boolean isVisible() {
		// Reports visible only when the inline display is exactly block.
		return Style.Display.BLOCK.getCssName().equals(getSplitter().getStyle().getDisplay());
	}

	/**
	 * Resolved once by id; setRootObjectID only takes effect if no element has been cached yet.
	 */
	private Element getRootObject() {
		if (rootObject == null) {
			rootObject = Document.get().getElementById(rootObjectID);
		}
		return rootObject;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public void firePositionChanged() {
		for (Listener listener : listeners) {
			listener.positionChanged(position);
		}
	}

	@Override
	public Element getJDOM() {
		return getSplitter();
	}

	public void setRootObjectID(String rootObjectId) {
		this.rootObjectID = rootObjectId;
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		ArrayList<HandlerReference> handlers = new ArrayList<HandlerReference>();
		handlers.add(registerEventHandler("mousedown", handler_start, false)); // NON-NLS-1$
		splitter = null;
		splitterId = builder.appendElementStart("div", getCssClass(), null, null, true, handlers); // NON-NLS-1$
		builder.appendElementEnd("div"); // NON-NLS-1$		
	}

	private String getCssClass() {
		if (cssClass != null) {
			return cssClass;
		} else {
			return vertical ? css().SplitterVertical() : css().SplitterHorizontal();
		}
	}

	/**
	 * @return vertical - width size, horizontal - height size
	 */
	public int getSize() {
		// Vertical splitters report width and horizontal ones height; without an element the
		// method falls back to 3.
		if (getSplitter() != null) {
			if (vertical) {
				return getSplitter().getOffsetWidth();
			} else {
				return getSplitter().getOffsetHeight();
			}
		} else {
			return 3;
		}
	}

}
