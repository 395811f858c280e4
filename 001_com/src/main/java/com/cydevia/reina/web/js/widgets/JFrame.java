/*
 * Wraps an iframe that is written into a page through an IHTMLJsBuilder and then driven through
 * the live DOM. render emits the iframe markup and keeps the element id the builder returns in
 * frameId. Every later call finds the FrameElement lazily by that id and caches it. The target is
 * held either as a plain string or as an EasyURL. Each setter clears the other form and also sets
 * src on the live frame when one exists. Content can be written straight into the frame's document
 * and printed through a browser-specific native path. replaceUrl shows a placeholder page, then
 * navigates, and falls back to setUrl on failure.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.FrameElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

/**
 * Class representing iframe element within DOM
 */
public class JFrame extends HTMLJsWidget {

	/**
	 * One bundle is shared by all instances; css() creates it on first use and injects its
	 * stylesheet once.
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
     * Cached live element, reset by render and filled on first access through getFrame.
     */
    private FrameElement frame;
    private String name;
    private String url;
    private EasyURL easyURL;
    private String cssClass;
    /**
     * Id returned by the builder in render; it is the only link between this widget and its DOM
     * element.
     */
    private String frameId;
    /**
     * Only affects the plain-string branch of render; EasyURL values are passed to the builder as
     * they are.
     */
    private boolean URLEscaping = true;
    
    public JFrame(String name) {
        this.name = name;
    }
    
    /**
     * @deprecated Consider using constructor with EasyURL parameter
     */
    @Deprecated
    public JFrame(String name, String url, String cssClass) {
        this.name = name;
        this.url = url;
        this.cssClass = cssClass;
    }
    
	public JFrame(String name, EasyURL easyURL, String cssClass) {
		this.name = name;
		this.easyURL = easyURL;
		this.cssClass = cssClass;
	}

    @Override
    public FrameElement getJDOM() {
        return getFrame();
    }
    
    /**
     * Looks the element up by frameId the first time and keeps it, so DOM updates in the setters
     * only happen once the rendered frame is in the document.
     */
    private FrameElement getFrame() {
        if (frame == null) {
            frame = (FrameElement) Document.get().getElementById(frameId);
        }
        return frame;
    }
    
    /**
     * Unsafe version - url is not encoded.
     * @deprecated Consider using {@link #setEasyURL(EasyURL)}
     */
    @Deprecated
    public void setUrl(String url) {
		this.url = url;
		// Clearing easyURL makes render choose the plain-string branch the next time the frame is
		// drawn.
		this.easyURL = null;
        if (getFrame() != null) {
        	frame.setSrc(url);
        }
	}
    
    /**
     * @deprecated Use setEasyURL() instead.
     * 
     * URL encoding is done automatically so application should use unencoded url as input.
     * @param url
     */
	@Deprecated
	public void setUrlDecoded(String url) {
		this.url = url;
        if (getFrame() != null) {
        	// Only the live src is encoded here; the stored url stays unencoded and is encoded
        	// again at render time when URLEscaping is on.
        	frame.setSrc(JSContext.encodeURI(url)); 
        }
	}

	public void setEasyURL(EasyURL easyURL) {
		this.easyURL = easyURL;
		// Clearing url keeps a single source of truth, because render checks easyURL first.
		this.url = null;
        if (getFrame() != null) {
        	frame.setSrc(easyURL.toEncodedURL());
        }
	}

	/**
	 * Disables encoding of the plain url when the frame is rendered.
	 */
	public void turnURLEscapingOff() {
		URLEscaping = false;
	}
        
    public EasyURL getEasyURL() {
		return easyURL;
	}

	/**
	 * Stores the new target like setUrl does, then tries to navigate without adding a history
	 * entry through replaceUrlImpl, addressing the frame by its name.
	 */
	public void replaceUrl(String url) {
		this.url = url;
		this.easyURL = null;
        if (getFrame() != null) {
        	try {
        		replaceUrlImpl(frame.getName(), url);
        	} 
            catch (Exception e) {
            	// Any Java-side exception from the native call falls back to a plain src change.
            	setUrl(url); 
            }
        }
    }
    
    /**
     * @deprecated Consider using {@link #getEasyURL()} instead of getUrl
     */
    @Deprecated
    public String getUrl() {
        return url;
    }
    
    /**
     * Returns null when the frame is not rendered yet, or when reading its content document throws
     * in the browser.
     */
    public com.google.gwt.dom.client.Document getContentDocument() {
        if (getFrame() != null) {
            try {
                return getFrame().getContentDocument();
            }
            catch (JavaScriptException ex) {
                return null;
            }
        }
        
        return null;
    }

    /**
     * Writes html into the frame's document, wrapped in the default page when withDefaultHeader is
     * set; it does nothing if the document cannot be reached.
     */
    public void setHTML(String html, boolean withDefaultHeader, boolean forcePrint) {
        Document oDocument = getContentDocument();

        if (oDocument != null) {
        	writeToDocument(oDocument, withDefaultHeader ? getDefaultHtml(html,forcePrint) : html);
        }
    }
    
    /**
     * Build default HTML for JFrame from given inputHtml
     * @param inputHtml 
     * @param forcePrint whether window.print() will be called in onLoad event of HTML 
     * @return
     */
    private String getDefaultHtml(String inputHtml, boolean forcePrint){
    	// For inputHtml "<p>Hi</p>" with forcePrint true, the result is the doctype and style
    	// head, followed by "<body onload='window.print()'><p>Hi</p></body></html>".
    	StringBuilder htmlBld = new StringBuilder();
        String frameHtml = htmlBld.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html><head><style>p{margin:0px}body,html {margin: 0px;padding: 0px;font-size:13px;font-family:arial,helvetica;cursor: text;}DIV,SPAN,TD{}</style></head>")
              .append(forcePrint? "<body onload='window.print()'>": "<body>")
              .append(inputHtml)
              .append("</body>")
              .append("</html>")
              .toString();
        
        return frameHtml;
    }
    
    @Override
    public void render(IHTMLJsBuilder builder) {
        // The builder produces a new element and id, so the old cached element must not be reused.
        frame = null;
		if (easyURL != null) {
	        // A null cssClass falls back to the bundle's default class; a null plain url is passed
	        // on as null and is not encoded.
	        frameId = builder.appendIFrameStart(name, easyURL,
	        		cssClass == null ? css().Css() : cssClass, null, "auto", "0", 0, true, null);
		} else {
	        // unsafe:
	        frameId = builder.appendIFrameStart(name, URLEscaping && url != null ? JSContext.encodeURI(url) : url,
	        		cssClass == null ? css().Css() : cssClass, null, "auto", "0", 0, true, null);
		}
        builder.appendElementEnd("iframe");
    }

    /**
     * open, writeln and close replace the whole document, and close ends the write so the browser
     * finishes loading it.
     */
    public static native void writeToDocument(com.google.gwt.dom.client.Document document, String text) /*-{	
	    document.open();
	    document.writeln(text);
	    document.close();
    }-*/;
    
    /**
     * The IE path finds the frame by window name, while the other path uses the element found by
     * frameId; both need the frame to be rendered.
     */
    public void print() {
    	if(CydeviaGWTUtil.isIE()){
    		printIE(name);
    	}
    	else{
    		printFF(Document.get().getElementById(frameId));
    	}
    }
    
    /**
     * Opens the named window, copies the frame document's body markup into it, prints it and
     * closes it.
     */
    protected native void printIE(String frameName) /*-{
	   var oWin = $wnd.open("", frameName);
	   oWin.document.body.innerHTML = this.@com.cydevia.reina.web.js.widgets.JFrame::getContentDocument()().body.innerHTML;
	   oWin.print();
	   oWin.close();
    }-*/;
    
    /**
     * Finds the frame's window through contentWindow first, then contentDocument.parentWindow,
     * then the document's defaultView, and prints that window.
     */
    protected native void printFF(Element frame) /*-{
    
    	var contentNode = frame.contentWindow;
    	if (contentNode == null) {
    		contentNode = frame.contentDocument.parentWindow;
    	}
    	if (!contentNode) {
            frame = frame.contentDocument;
            contentNode = frame.defaultView;
    	}
    	contentNode.print();
    	
    }-*/;

    /**
     * Opening with "replace" and then calling location.replace loads the placeholder page and the
     * target without leaving extra history entries; any browser error falls back to setUrl.
     */
    public native void replaceUrlImpl(String frameName, String url) /*-{
	   try {
		  $wnd.frames[frameName].document.open("text/html","replace");
		  var html = '<html><head><title>Loading page</title></head><body>Loading page...</body></html>';
		  $wnd.frames[frameName].document.write(html);
		  $wnd.frames[frameName].document.delaying = false;
		  $wnd.frames[frameName].location.replace(url);
	   }
	   catch (error) {
		  // fallback
		  this.@com.cydevia.reina.web.js.widgets.JFrame::setUrl(Ljava/lang/String;)(url);
	   }
    }-*/;

    protected interface CssBundle extends ClientBundle {
        
        @Source("JFrame.css")
        public CSS css();
        
    }

    public interface CSS extends CssResource {

        public String Css();
        
    }
    
}
