/*
 * Minimal iframe widget whose settings live in public fields read at render time. render builds
 * the attribute string, escaping src and name, and stores the id the builder returns. getJDOM uses
 * that id to find the IFrameElement lazily and caches it, and setUrl updates the live element when
 * it exists.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

/**
 * Class representing iframe element within DOM
 */
public class JIFrame extends HTMLJsWidget {

	/**
	 * One bundle is shared by all instances and injected on first use.
	 */
	private static CssBundle CSSB;
    
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Set by render; until then getJDOM has no id to look up.
     */
    public String id;
    public String name;
    public String className;
    public String style;
    public String url;
    private IFrameElement iframe;

    /**
     * A null className is replaced by the bundle's default class at construction, so later changes
     * to the bundle do not affect this instance.
     */
    public JIFrame(String name, String className, String style, String url) {
        this.className = className;
        if (className == null) {
        	this.className = css().Css();
        }
        this.style = style;
        this.url = url;
        this.name = name;
    }
    
    public JIFrame(String className, String style, String url) {
    	this(null, className, style, url);
    }

    @Override
    public IFrameElement getJDOM() {
        if (iframe == null) {
            iframe = (IFrameElement) Document.get().getElementById(id);
        }
        return iframe;
    }

    public void setUrl(String url) {
        this.url = url;
        if (getJDOM() != null) {
        	getJDOM().setSrc(url);
        }
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
    	String params = "frameBorder=\"0\" border=\"0\"";
    	if (url != null) {
    		// The values sit inside single-quoted attributes and are HTML-escaped, so a url
    		// "a?x=1&y=2" is written as src='a?x=1&amp;y=2'.
    		params += " src='"+SafeHtmlUtils.htmlEscape(url)+"'";
    	}
    	if (name != null) {
    		params += " name='"+SafeHtmlUtils.htmlEscape(name)+"'";
    	}
        // Resetting the cache forces getJDOM to look up the element carrying the new id.
        iframe = null;
        id = builder.appendElementStart("iframe", className, style, params, true, null);
        builder.appendElementEnd("iframe");
    }

    protected interface CssBundle extends ClientBundle {
        
        @Source("JIFrame.css")
        public CSS css();
        
    }

    public interface CSS extends CssResource {

        public String Css();
        
    }
    
}
