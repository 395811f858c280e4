/*
 * Full-page cover div that is created lazily and appended directly to the document body when made
 * visible, then detached and dropped when hidden or unregistered. It writes no markup through the
 * builder, so its element lives outside the rendered widget tree. Z-index and cursor are kept in
 * fields so that they apply both to a live div and to one created later.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;

public class WindowCover extends HTMLJsWidget{
	
	private static CssBundle CSSB;
	
	public static final CSS css(){
		if(CSSB==null){
			CSSB=GWT.create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}
	
	public interface CSS extends CssResource{
		public String CssModal();
		
		public String Css();
	}
	
	protected interface CssBundle extends ClientBundle{
		@Source("WindowCover.css")
		public CSS css();
	}
	
	private DivElement areaContent;
	private int zIndex=-1;
	private Style.Cursor cursor;
	private String cssClass;
	
	public WindowCover(String cssClass,boolean modal) {
		// An explicit CSS class wins; otherwise the modal flag picks the modal or the normal
		// class.
		this.cssClass=cssClass!=null?cssClass:modal?css().CssModal():css().Css();
	}
	
	public Element getJDOM() {
		if (areaContent == null) {
			areaContent=Document.get().createDivElement();
			areaContent.setClassName(cssClass);
			// The initial -1 means unset, so only values of 0 or more are copied onto a newly
			// created div.
			if (zIndex > -1)areaContent.getStyle().setZIndex(zIndex);
			if(cursor!=null)areaContent.getStyle().setCursor(cursor);
		}
		return areaContent;
	}

	public void setVisible(boolean visible) {
		if (visible) {
			getJDOM();
			BodyElement body = Document.get().getBody();
			// The parent check stops repeated setVisible(true) calls from appending the div again
			// or scheduling the timeout again.
			if (body != null && areaContent.getParentNode() != body) {
				body.appendChild(areaContent);
				if (JSUtil.isMSIE) {
					JSContext.setJSTimeout(new IJSCallback() {
						
						public void callBack() {
							if (areaContent != null && areaContent.getStyle() != null){
								areaContent.getStyle().setBackgroundColor("#949494");
							}
						}
					}, 10);
				}
			}
		} else {
			hide();
		}
	}

	public void unregistered(){
		hide();
		super.unregistered();
	}

	private void hide(){
		if (areaContent != null) {
			JSUtil.removeChild(areaContent);
			// Clearing the field makes the next getJDOM build a fresh div with the stored class,
			// z-index and cursor.
			areaContent = null;
		}
	}

	public void render(IHTMLJsBuilder builder) {
		//do nothing
	}
	
	public void setZIndex(int zIndex) {
		this.zIndex=zIndex;
		if(areaContent!=null)areaContent.getStyle().setZIndex(zIndex);
	}
	
	public void setCursor(Style.Cursor cursor) {
		this.cursor=cursor;
		if(areaContent!=null)areaContent.getStyle().setCursor(cursor);
	}
}
