/*
 * Lays out two child widgets in a table with a draggable JSSplitter between them: stacked in three
 * rows when horizontal, or side by side in three cells of one row otherwise. render emits the
 * table, records the ids of the cells, their inner boxes and the splitter cell, and routes
 * splitter drags to handlerSplitterAction. getPosition turns Data (pixels or percent, optionally
 * measured from the end) into the first part's pixel size, and positionChanged2 applies that size
 * and the remainder to the cells and boxes and notifies Listeners when it changes. sizeChanged
 * reruns this layout and propagates it to children, retrying on a 10 ms timer until the table
 * exists; part visibility changes hide cells and the splitter cell, then call sizeChanged.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

public final class HTMLSplitPane extends HTMLJsContainerWidget {

	private static CssBundle CSSB;

	/**
	 * Both widgets are registered as children in the constructor and rendered inside their own box
	 * div.
	 */
	private IHTMLJsWidget widget1;
	private IHTMLJsWidget widget2;
	/**
	 * True stacks the parts in rows and sizes heights; false places them side by side and sizes
	 * widths, which is why the splitter is built with the opposite orientation.
	 */
	private boolean horizontal;

	/**
	 * Each element field is a lazy cache of the id beside it; render resets it to null, and the
	 * getters fill it from the document.
	 */
	private TableElement mainContainer;
	private String mainContainerId;
	private TableCellElement container1;
	private String container1Id;
	private TableCellElement container2;
	private String container2Id;
	
	private JSSplitter splitter;		
	private DivElement containerBox1;
	private String containerBox1Id;
	private DivElement containerBox2;
	private String containerBox2Id;
	
	/**
	 * Null means an even split; the first splitter drag creates one, and later drags overwrite it
	 * with a pixel position.
	 */
	private Data data;
	
	public interface CSS extends CssResource {
		
		String HorizontalMainContaier();
		String HorizontalContainer1();
		String HorizontalBox1();
		String HorizontalContainer2();
		String HorizontalBox2();
		
		String VerticalContainer1();
		String VerticalBox1();
		String VerticalContainer2();
		String VerticalBox2();
		
	}
	
	/**
	 * match the css class
	 */
	protected interface CssBundle extends ClientBundle {

		@Source("HTMLSplitPane.css")
		CSS css();
	}

	
	/**
	 * Initial split: a start position in pixels or percent, optionally measured from the end, plus
	 * the splitter's CSS class and size, where a size of -1 keeps the splitter's own size.
	 */
	public static class Data {
		
		public Data(int startPosition, boolean percent, String splitterClass, int splitterSize) {
			this(startPosition,percent,false,splitterClass,splitterSize);
		}
		
		public Data(int startPosition, boolean percent, boolean relatesToSecondPart, String splitterClass, int splitterSize) {
			this.startPosition=startPosition;
			this.percent=percent;
			this.relatesToSecondPart=relatesToSecondPart;
			this.splitterClass=splitterClass;
			this.splitterSize=splitterSize;
		}
		
		/**
		 * The initializer is always overwritten by the constructors.
		 */
		private int startPosition=-1;
		private boolean percent;
		/**
		 * true if percent is related to second part or the pixels are counted from the end of the whole component
		 */
		private boolean relatesToSecondPart;	
		private final String splitterClass;
		private final int splitterSize;
	}
	
	/**
	 * Receives the first part's size in pixels whenever it differs from the last applied one.
	 */
	public static interface Listener {
		
		void positionChanged(int position);
		
	}
	
	
	public static final CSS css() {
		if (CSSB==null){
			CSSB=GWT.<CssBundle>create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}
	
	/**
	 * Read by render, getStyle and getPosition; after rendering, change them through the update
	 * methods so the DOM follows.
	 */
	public boolean part1Visible = true;
	public boolean part2Visible = true;
	
	private String splitterBoxId;
	private Element splitterBox;
	private List<Listener> listeners = new ArrayList<Listener>();
	
	
	/**
	 * data may be null; a null splitterClass leaves the splitter without a custom class.
	 */
	public HTMLSplitPane(IHTMLJsWidget widget1, IHTMLJsWidget widget2, boolean horizontal, Data data) {
		super();
		this.data=data;
		
		this.widget1=widget1;
		this.widget2=widget2;
		String clazz=data!=null && data.splitterClass!=null ? data.splitterClass : null;
		// With a fixed size, the splitter reads it from this.data on every call, so setData with
		// another size changes the size used in later layouts.
		if (data!=null && data.splitterSize!=-1) {

			this.splitter=new JSSplitter(!horizontal,null,null,clazz) {
				@Override
				public int getSize() {
					return HTMLSplitPane.this.data.splitterSize;
				}	
			};
			
		} else {
			this.splitter=new JSSplitter(!horizontal,null,null,clazz);
		}
		
		this.horizontal=horizontal;
		registerChild(widget1);
		registerChild(widget2);
	}
	
	@Override
	public Element getJDOM() {
		return getMainContainer();
	}
	
	/**
	 * Every getter below resolves its id on first use after render and returns null before then.
	 */
	private Element getMainContainer() {
		if (mainContainer==null) {	
			mainContainer=(TableElement) Document.get().getElementById(mainContainerId);
		}
		return mainContainer;
	}
	
	private Element getSplitterBox() {
		if (splitterBox==null){
			splitterBox=Document.get().getElementById(splitterBoxId);
		}
		return splitterBox;
	}
	
	private TableCellElement getContainer1() {
		if (container1==null) {	
			container1=(TableCellElement) Document.get().getElementById(container1Id);
		}
		return container1;
	}

	private Element getContainerBox1() {
		if (containerBox1==null) {	
			containerBox1=(DivElement) Document.get().getElementById(containerBox1Id);
		}
		return containerBox1;
	}
	
	private TableCellElement getContainer2() {
		if (container2==null) {
			container2=(TableCellElement) Document.get().getElementById(container2Id);
		}
		return container2;
	}
	
	private Element getContainerBox2() {
		if (containerBox2==null) {
			containerBox2=(DivElement) Document.get().getElementById(containerBox2Id);
		}
		return containerBox2;
	}


	/**
	 * Builds the whole table in one pass; ids and cached elements are renewed on each call, and a
	 * splitter listener is added each time.
	 */
	@Override
	public void render(IHTMLJsBuilder builder) {
		
		if( horizontal ) {
		
			mainContainer=null;
			mainContainerId=builder.appendTable("0", "0", css().HorizontalMainContaier(), null, true,null);
			
			// 1. part
			builder.appendElementStart("tr", null, null, null);
			
			container1=null;
			container1Id=builder.appendElementStart("td", css().HorizontalContainer1(), getStyle(true), null, true, null);
			
			// container box 1
			
			containerBox1=null;
			// Scrolling box 1 resets it to the top through handleContainerBox.
			containerBox1Id=builder.appendElementStart("div", css().HorizontalBox1(), null, null, true,
					registerEventHandler("scroll", new IJSEventHandler() {
						
						@Override
						public void handleEvent(Event event, Node target) {
							handleContainerBox(getContainerBox1());
							
						}
					},false), null, null);
			
			
			widget1.render(builder);

			// end container box 1
			builder.appendElementEnd("div");
			
			
			builder.appendElementEnd("td");
			builder.appendElementEnd("tr");
			
			// 2. part splitter
			builder.appendElementStart("tr", null, null, null,true,null);
			
			// The splitter cell is hidden unless both parts are visible.
			splitterBoxId= builder.appendElementStart("td", null, 
					part1Visible && part2Visible ? null : "display:none",
					null, true, null);

			splitter.setRootObjectID(container1Id);
			splitter.addListener(new JSSplitter.Listener() {
				
				@Override
				public void positionChanged(int position) {
					handlerSplitterAction(position);
				}
			});
			

			splitter.render(builder);
			registerChild(splitter);
			
			builder.appendElementEnd("td");
			builder.appendElementEnd("tr");
			
			// 3. part
			builder.appendElementStart("tr", null, null, null);
			
			container2=null;
			container2Id=builder.appendElementStart("td", css().HorizontalContainer2(), getStyle(false), null, true, null);
			
			// container box 2
			
			containerBox2=null;
			containerBox2Id=builder.appendElementStart("div", css().HorizontalBox2(), null, null, true,
					registerEventHandler("scroll", new IJSEventHandler() {
						
						@Override
						public void handleEvent(Event event, Node target) {
							handleContainerBox(getContainerBox2());
							
						}
					},false), null, null);
			
			
			widget2.render(builder);

			// end container box 2
			builder.appendElementEnd("div");
		
			builder.appendElementEnd("td");
			builder.appendElementEnd("tr");
			
			
			builder.appendElementEnd("table");

		} else {
			mainContainer=null;
			mainContainerId=builder.appendTable("0", "0", css().HorizontalMainContaier(), null, true,null);
			
			builder.appendElementStart("tr", null, null, null);
			
			container1=null;
			// In this layout the first part's scroll handler sits on its table cell, while the
			// second part's handler sits on its box div.
			container1Id=builder.appendElementStart("td", css().VerticalContainer1(),
					getStyle(true),null,
					true,
					registerEventHandler("scroll", new IJSEventHandler() {
						
						@Override
						public void handleEvent(Event event, Node target) {
							handleContainerBox(getContainerBox1());
							
						}
					},false), null, null);
			
			// container box 1
			
			containerBox1=null;
			containerBox1Id=builder.appendElementStart("div", css().VerticalBox1(), null, null, true,null);
		
			widget1.render(builder);
			
			// end container box 1
			builder.appendElementEnd("div");
			
			builder.appendElementEnd("td");
			
			// splitter
			splitterBoxId= builder.appendElementStart("td", null, 
					part1Visible && part2Visible ? "height:100%;width:"+splitter.getSize()+"px" 
							: "display:none;", null, true, null);

			splitter.setRootObjectID(container1Id);
			splitter.addListener(new JSSplitter.Listener() {
				
				@Override
				public void positionChanged(int position) {
					handlerSplitterAction(position);
				}
			});
			

			splitter.render(builder);
			registerChild(splitter);
			
			builder.appendElementEnd("td");
			
			// 3. part
			
			container2=null;
			container2Id=builder.appendElementStart("td", css().VerticalContainer2(), 
					getStyle(false),null,
					true,
					null);
			
			// container box 2
			
			containerBox2=null;
			containerBox2Id=builder.appendElementStart("div", css().VerticalBox2(), null, null, true,
					registerEventHandler("scroll", new IJSEventHandler() {
						
						@Override
						public void handleEvent(Event event, Node target) {
							handleContainerBox(getContainerBox2());
							
						}
					},false), null, null);
			
			
			widget2.render(builder);

			// end container box 2
			builder.appendElementEnd("div");
		
			builder.appendElementEnd("td");
			builder.appendElementEnd("tr");
			
			
			builder.appendElementEnd("table");
			
		}
		
	}
	
	/**
	 * Resets the vertical scroll offset of the given box to zero.
	 * @param containerBox
	 */
	protected void handleContainerBox(Element containerBox) {
		if (containerBox!=null) {	
			if (containerBox.getScrollTop()!=0) {
				containerBox.setScrollTop(0);
				}
		}
	}

	/**
	 * Clamps the position to at least 0 and gives the second part what is left; for example,
	 * horizontal with a 500px parent, a 6px splitter and position 200, the first cell and box get
	 * 200px and the second 294px.
	 */
	private void positionChanged2(int requestedPosition) {

		int position=requestedPosition;

		if (position<0) {
			position =0;
			
		}
		int c2Size=getNextSize(position);
		// A -1 means the parent's size is unknown, so nothing is changed and no listener is
		// called.
		if (c2Size == -1) {
			return;
		}
		if (c2Size<0) c2Size=0;

		if (horizontal) {
			
			if (getContainer1()!=null) getContainer1().getStyle().setHeight(position,Style.Unit.PX);
			if (getContainerBox1()!=null) getContainerBox1().getStyle().setHeight(position,Style.Unit.PX);
			
			if (getContainer2()!=null) getContainer2().getStyle().setHeight(c2Size,Style.Unit.PX);
			if (getContainerBox2()!=null) getContainerBox2().getStyle().setHeight(c2Size,Style.Unit.PX);

		} else {
			if (getContainerBox1()!=null) getContainerBox1().getStyle().setWidth(position,Style.Unit.PX);

			if (getContainer1()!=null) getContainer1().getStyle().setWidth(position,Style.Unit.PX);

			// Under MSIE only the first part's width is set in the side-by-side layout.
			if (!JSUtil.isMSIE) {
				if (getContainer2()!=null) getContainer2().getStyle().setWidth(c2Size,Style.Unit.PX);

				if (getContainerBox2()!=null) getContainerBox2().getStyle().setWidth(c2Size,Style.Unit.PX);	
			}
		}
		
		// lastPosition starts at -1, so the first applied position always notifies listeners.
		if(position != lastPosition){
			firePositionChanged(position);
		}
		
		lastPosition=position;
	}
  

	/**
	 * obj is cast to TableCellElement, so only table cells may be passed.
	 */
	public void showBlock(Element obj, boolean show) {

		com.cydevia.reina.web.js.util.JSUtil.showTd((TableCellElement) obj, show);
	}

	/**
	 * Stores the flag; the DOM is updated only once the table exists, and before that render
	 * applies it through getStyle.
	 */
	public void updateFirstPartVisibility(boolean visible) {
		this.part1Visible=visible;
		if (getMainContainer()!=null) {
			TableCellElement obj=getContainer1();
			showBlock(obj, visible);
			updatePartVisibility2();
			
		}
	}

	public void updateSecondPartVisibility(boolean visible) {
		part2Visible = visible;
		if (getMainContainer()!=null) {
			TableCellElement obj = getContainer2();
			
			showBlock(obj, visible);
			updatePartVisibility2();
		}
	}

	/**
	 * Shows the splitter cell only when both parts are visible; side by side, it restores the
	 * cell's width and gives the splitter element the cell's offset height. The layout is then
	 * recomputed through sizeChanged.
	 */
	private  void updatePartVisibility2() {

		Element splitterBox2=getSplitterBox();

		if (part1Visible && part2Visible) {
			showBlock(splitterBox2, true);
			if (!horizontal) {
				if (splitterBox2!=null) {
					splitterBox2.getStyle().setWidth(splitter.getSize(),Style.Unit.PX);		
				}
				if (splitter.getJDOM()!=null) {
					splitter.getJDOM().getStyle().setHeight(splitterBox2.getOffsetHeight(),Style.Unit.PX);
				}
			}
		} else {
			showBlock(splitterBox2, false);
		}
		sizeChanged();
	}

	/**
	 * Replaces the split settings and relays out at once, or after render if the table is not
	 * there yet.
	 */
	public void setData(Data data) {
		this.data = data;
		sizeChanged();
	}
	
	public Data getData() {
		return data;
	}

	/**
	 * Only called from sizeChanged once the table exists; all four elements get the parent's full
	 * height.
	 */
	private void updateHeight() {


		JSUtil.Dimension dimensionsOfParent=JSUtil.getDimensionsOfParent(mainContainerId, false);
		if (dimensionsOfParent!=null) {
			int height=dimensionsOfParent.height;

			getContainer1().getStyle().setHeight(height,Style.Unit.PX);
			getContainerBox1().getStyle().setHeight(height,Style.Unit.PX);

			getContainer2().getStyle().setHeight(height,Style.Unit.PX);
			getContainerBox2().getStyle().setHeight(height,Style.Unit.PX);

		}

	}

	/**
	 * Remaining extent for the second part: parent extent minus splitter size minus position; for
	 * example, width 800, splitter 6 and position 300 give 494. Returns -1 when the parent's
	 * dimensions are unknown.
	 */
	private int getNextSize(int position) {

		JSUtil.Dimension dimensionsOfParent=JSUtil.getDimensionsOfParent(mainContainerId, false);
		if (dimensionsOfParent==null) 	return -1;


		if (horizontal) {

			int c2Height = dimensionsOfParent.height - splitter.getSize() - position;

			return c2Height;
		} else{

			int c2Width = dimensionsOfParent.width - splitter.getSize() - position;

			return c2Width;
		}
	}

	private void updateSize () {
		fireSizeChangedOnChildren();
	}

	/**
	 * Applies the position first, then the side-by-side heights, then notifies children, so
	 * children see final sizes.
	 */
	@Override
	public void sizeChanged() {
		if (getMainContainer()!=null) {
			positionChanged2(getPosition());

			// addtional implementation that is needed for the vertical split pane
			if (!horizontal) {
				updateHeight();
			}

			updateSize();

		} else {
			// Before the table is in the document, retries every 10 ms until it is found.
			JSContext.setJSTimeout(new IJSCallback() {

				@Override
				public void callBack() {
					sizeChanged();
				}}, 10);
		}
	}

	/**
	 * Builds the inline style for a part cell. Stacked rows get only display:none when hidden.
	 * Side by side, the result is just a width: the cell whose firstPart flag equals
	 * relatesToSecondPart gets the start position in % or px, and the other cell, or both without
	 * data, get 50%.
	 */
	private String getStyle(boolean firstPart) {
		String direction = "";
		
		if (firstPart) {
			if (!part1Visible) {
				direction+="display:none;";
			}
		} else {
			if (!part2Visible) {
				direction+="display:none;";
			}
		}
			
		
		if (horizontal) {
			return direction ;
		} else {
			direction = "width:";
			
			if (this.data!=null && firstPart==data.relatesToSecondPart) {
				if (data.percent) {
					return direction + data.startPosition +"%;";
				} else {
					return direction + data.startPosition+"px;";
				}
			} else {
				return direction+"50%;";
			}
		}
	}

	/**
	 * Returns the first part's size in pixels, or -1 when the parent's dimensions are unknown.
	 * Only the first part visible gives the full extent; only the second or neither gives 0.
	 */
	public int getPosition() {
		
		JSUtil.Dimension dimensionsOfParent=JSUtil.getDimensionsOfParent(mainContainerId, false);
		if (dimensionsOfParent==null)	return -1;
		int parentSize=horizontal ? dimensionsOfParent.height : dimensionsOfParent.width;
		
		if (part1Visible && part2Visible) {
			if (data==null) {
				// Without data the split is half the parent, computed by shifting right.
				return  Math.round(parentSize>>1);
			} else {
				
				int startPosition=data.startPosition;
				
				// Values measured from the end are flipped: with a 600px parent, 150px becomes
				// 450, and 30% becomes 70%.
				if(data.relatesToSecondPart){
					if (!data.percent) {
						startPosition=parentSize-startPosition;
					} else {
						startPosition=100-startPosition;
					}
				}
				
				if (!data.percent) {
					// A pixel start whose value minus the splitter size reaches the parent's size
					// is clamped; with a parent of 600 and splitter of 6, a start of 700 gives
					// 594.
					int s=startPosition-splitter.getSize();
					if (s>=parentSize) {
						return parentSize-splitter.getSize();
					} else { 
						return startPosition;
					}
				} else {
					
					// Integer arithmetic truncates: 600px at 33% gives 198.
					return Math.round(parentSize*startPosition/100);
				}
			}
		} else if (part1Visible && !part2Visible){
			return parentSize;
		} else{
			return 0;
		}

	}
	
	/**
	 * Stores a dragged position as a pixel value in data, measured from the end when
	 * relatesToSecondPart is set, so getPosition converts it back; with a 600px parent, a drag to
	 * 400 stores 200 and getPosition returns 400. The layout is then reapplied and children are
	 * notified.
	 */
	private void handlerSplitterAction(int requestedPosition) {
		int position=requestedPosition;
		if(data==null) {
			// A first drag without data creates one with no splitter class and size -1.
			data= new Data(position, false, null, -1);
		} else {
			if (data.relatesToSecondPart) {
				JSUtil.Dimension dimensionsOfParent=JSUtil.getDimensionsOfParent(mainContainerId, false);
				if(dimensionsOfParent!=null) {
					int parentSize=horizontal ? dimensionsOfParent.height : dimensionsOfParent.width;
					position=parentSize-position;
				}
			}
			data.startPosition=position;
			data.percent=false;
		}	
		positionChanged2(getPosition());
		fireSizeChangedOnChildren();
	}
	
	/**
	 * -1 never matches a clamped position, so the first layout always fires.
	 */
	private int lastPosition=-1;

	
	public void addListener(Listener listener) {
		listeners.add(listener);
	}
	
	
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Listeners are called in registration order on the caller's thread.
	 */
	public void firePositionChanged(int position) {
		for (Listener listener : listeners) {
			listener.positionChanged(position);
		}
	}
}
