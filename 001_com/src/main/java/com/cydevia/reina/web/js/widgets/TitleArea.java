/*
 * Renders a title bar as a one-row table, with the title text in a clipped div in the left cell
 * and any icon widgets in the right cell. Rendering records the generated ids of the table, title
 * div and icons cell and clears the cached elements. The getters then look these elements up
 * lazily by id once the markup is in the document. Handlers from addHandler are attached to the
 * title cell, and the bigger flag picks between the normal and small CSS class pairs.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;

import java.util.ArrayList;
import java.util.List;

public class TitleArea extends HTMLJsContainerWidget {
	
	private static CssBundle CSSB;
	
	/**
	 * Creates the CSS bundle on the first call and injects its styles then; later calls reuse the
	 * same bundle.
	 */
	public static final CSS css(){
		if(CSSB==null){
			CSSB=GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}
	
	public interface CSS extends CssResource{
		
		String Icons();
		
		String Title();
		
		String TitleSmall();
		
		String CssSmall();
		
		String Css();
		
	}
	
	protected interface CssBundle extends ClientBundle{
		@Source("TitleArea.css")
		CSS css();
	}
	
	private String text;
	private String containerId;
	private TableElement container;
	private String titleId;
	private DivElement title;
	private String iconsCellId;
	private TableCellElement iconsCell;
	private List<IHTMLJsWidget> icons;
	private List<HandlerReference> handlers;
	private boolean bigger;
	
	public TitleArea(String text,boolean bigger) {
		this.text=text;
		this.bigger=bigger;
		icons=new ArrayList<IHTMLJsWidget>();
		handlers=new ArrayList<HandlerReference>();
	}
	
	/**
	 * Icons are written out by render's loop over this list, in list order.
	 */
	public void addIconAction(IHTMLJsWidget icon){
		icons.add(icon);
		registerChild(icon);
		getIconsCell();
	}
	
	public void addIconAction(int index,IHTMLJsWidget icon){
		icons.add(index,icon);
		registerChild(icon);
		getIconsCell();
	}

	@Override
	public Element getJDOM() {
		return getContainer();
	}
	
	public TableElement getContainer(){
		if(container==null){
			container=(TableElement) Document.get().getElementById(containerId);
		}
		return container;
	}
	
	public DivElement getTitle() {
		if(title==null){
			title=(DivElement) Document.get().getElementById(titleId);
		}
		return title;
	}

	public TableCellElement getIconsCell(){
		if(iconsCell==null){
			iconsCell=(TableCellElement) Document.get().getElementById(iconsCellId);
		}
		return iconsCell;
	}
	
	public void addHandler(String eventType,IJSEventHandler listener){
		handlers.add(this.registerEventHandler(eventType, listener,false));
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		// Cached elements are reset so that the getters look them up again by the ids this render
		// produces.
		container=null;
		containerId=builder.appendTable("0", "0", this.bigger?css().Css():css().CssSmall(), null,true,null);
		builder.appendElementStart("tr", null, null,null);
		// The registered handlers are passed only to the title cell, so they are bound to the text
		// side and not to the icons cell.
		builder.appendElementStart("td", this.bigger?css().Title():css().TitleSmall(), null,null,true, handlers);
		title=null;
		titleId=builder.appendElementStart("div",null,"overflow:hidden;",null,true,null);
		builder.appendText(text);
		builder.appendElementEnd("div");
		builder.appendElementEnd("td");
		iconsCell=null;
		iconsCellId=builder.appendElementStart("td", css().Icons(), null,null,true,null);
		for (IHTMLJsWidget icon:icons){
			icon.render(builder);
		}
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");
		builder.appendElementEnd("table");
	}
	
	public int getHeight(){
		return getContainer().getOffsetHeight();
	}

	public void setTitle(String text) {
		this.text=text;
		// If the title div can't be found, only the stored text changes, and the next render uses
		// it.
		if(getTitle()!=null)getTitle().setInnerHTML(text);
	}
	
}
