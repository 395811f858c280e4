/*
 * Renders a container as one div holding the child widgets followed by a nested progress div with
 * a loader image and an optional label, and switches between the two states as RPC callbacks are
 * tracked. Callback registration, cancelling and explicit show/hide calls are handed to an
 * RPCAwareWidgetDelegate, whose update hook runs updateImpl to apply the current progress state to
 * the DOM. render records the element ids and clears the cached elements, and the getters later
 * resolve those ids lazily in the live document. setVisible stores the requested visibility so
 * that render can emit display:none before any DOM exists.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.client.widget.utils.ScriptExecuter;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;
import com.cydevia.alm.ui.client.rpc.RPCAwareWidgetDelegate;
import com.cydevia.alm.ui.client.rpc.RPCCallbackBase;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * The RPC progress bar of this container is driven by its delegate.
 * 
 * @see RPCAwareWidgetDelegate
 */
public class HTMLRPCAwareContainer extends HTMLContainer implements IRPCAwareWidget {

	/**
	 * Shared by all instances and created on the first css2 call, so the stylesheet is injected
	 * once per page.
	 */
	private static CssBundle CSSB;

    /**
	 * match the css class
	 */
	protected interface CssBundle extends ClientBundle {

		@Source("HTMLRPCAwareContainer.css")
		CSS css();
	}

	public interface CSS extends CssResource {
	
	    String ProgressCss();
	}

	private String mainContainerId;
	private DivElement mainContainer;

	private String progressContainerId;
	private String progressContainerLabel=null;
	private String progressImageUrl;
	private DivElement progressContainer;

	/**
	 * Overrides the delegate's update hook so that every progress change the delegate reports is
	 * applied through updateImpl.
	 */
	private final RPCAwareWidgetDelegate delegate = new RPCAwareWidgetDelegate() {

		@Override
		protected void update() {
			updateImpl();
		}

	};
	/**
	 * Visibility asked for through setVisible, kept apart from the superclass state that
	 * updateImpl changes; render reads it to decide whether the main div starts hidden.
	 */
	private boolean superVisible=true;
	/**
	 * Set only by preserveHeightDuringProgress(); nothing resets it.
	 */
	private boolean preserveHeightDuringProgress;
 
	/**
	 * Applies the delegate's progress state: it optionally sizes the progress div, hides the
	 * superclass part while progress is shown, and updates the progress div's display.
	 */
	private void updateImpl() {
		// Gives the progress div the main div's client height plus a browser-dependent margin of
		// 12, 18 on Chrome or 14 on IE pixels, so the area keeps its height while progress is
		// shown; for example a 200px main div on Chrome yields 218px.
		if( preserveHeightDuringProgress && delegate.isProgressShown()) {
			DivElement main=getMainContainer();
			DivElement progress=getProgressContainer();
			if(main!=null && progress!=null) {
				int mainHeight=main.getClientHeight();
				// A client height of 0 leaves the progress div's height untouched.
				if(mainHeight>0) {
					BrowserType browserType=UiContextFactory.getInstance().browserType();
					int remainder=12;
					if(browserType.isChrome()) {
						remainder=18;
					} else if(browserType.isIE()) {
						remainder=14;
					}
					progress.getStyle().setHeight(mainHeight+remainder, Style.Unit.PX);
				}
			}
		}
		// Goes to the superclass directly, so superVisible, which is owned by this class's
		// setVisible, is not changed.
		super.setVisible(!delegate.isProgressShown());
		if (getProgressContainer()!=null) {
			getProgressContainer().getStyle().setDisplay(visible ? Style.Display.NONE:Style.Display.BLOCK);
		}
	}

	/**
	 * Creates the bundle and injects its CSS on the first call; later calls return the same
	 * resource.
	 */
	public static final CSS css2() {
		if (CSSB==null){
			CSSB=GWT.<CssBundle>create(CssBundle.class);
			CSSB.css().ensureInjected();
		}
		return CSSB.css();
	}

	
	/** uses the default progress image
	 */
	public HTMLRPCAwareContainer() {
		this("/cydevia/ria/images/progress.gif");
	}

	/** @param progressImageUrl
	 *              adjust to your needs.
	 */
	public HTMLRPCAwareContainer(@NotNull String progressImageUrl) {
		super();
		this.progressImageUrl = progressImageUrl;
	}
	
	/**
	 * One-way switch that affects the next updateImpl run.
	 */
	public void preserveHeightDuringProgress() {
		this.preserveHeightDuringProgress=true;
	}
	
	/**
	 * Emits the main div, then the children through super.render, then the progress div inside the
	 * main div, so both close with the final tag.
	 */
	@Override
	public void render(IHTMLJsBuilder builder) {	
		String allStyles= styles==null? "" : styles;
		if (!superVisible) {
			allStyles+="display:none;";
		}
		// Cached elements are cleared because the new ids point at freshly emitted nodes.
		mainContainer=null;
		mainContainerId=builder.appendElementStart("div", cssClass, allStyles, null, true, null);
		super.render(builder); // children
		
		// The progress div starts hidden unless progress is already shown when rendering.
		String progressStyle=delegate.isProgressShown()? null : "display:none;";
		this.progressContainer=null;
		this.progressContainerId=builder.appendElementStart("div", css2().ProgressCss(), progressStyle, null, true, null);
		// Without a label the image-only loader overload is used.
		if(progressContainerLabel==null) {
			PageProgressLoader.render(builder, progressImageUrl);
		} else {
			PageProgressLoader.render(builder, progressContainerLabel, progressImageUrl);
		}
		builder.appendHTML("</div>");
		
		
		builder.appendHTML("</div>");
	}
	
	/**
	 * Stores the flag for the next render and, when the main div is already in the document,
	 * switches its display at once.
	 */
	@Override
	public void setVisible(boolean visible) {
		this.superVisible=visible;		
		if (getMainContainer()!=null) {
			getMainContainer().getStyle().setDisplay(superVisible?Style.Display.BLOCK:Style.Display.NONE);
		}
	}
	
	@Override
	public boolean isVisible() {
		return visible;
	}


	/**
	 * Resolves the id only on first use after render and caches the result; returns null before
	 * render or while the element is not in the document.
	 */
	protected DivElement getMainContainer() {
		if (mainContainer==null) {
			mainContainer=(DivElement) Document.get().getElementById(mainContainerId);
		}
		return mainContainer;
	}

	private DivElement getProgressContainer() {
		if (progressContainer==null) {
			progressContainer=(DivElement) Document.get().getElementById(progressContainerId);
		}
		return progressContainer;
	}
	
	@Override
	public void cancelAllRegisteredCallbacks() {
		delegate.cancelAllRegisteredCallbacks();
	}

	@Override
	public void registerCallback(@NotNull RPCCallbackBase callback,	boolean cancelPrevious) {
		delegate.registerCallback(callback, cancelPrevious);
	}

	@Override
	public void unRegisterCallback(@NotNull RPCCallbackBase callback) {
		delegate.unRegisterCallback(callback);
	}

	public void showProgress() {
		delegate.showProgress();
	}

	public void hideProgress() {
		delegate.hideProgress();
	}


	/**
	 * Read only by render, so a new label shows after the next render.
	 */
	public void setProgressContainerLabel(String progressContainerLabel) {
		this.progressContainerLabel = progressContainerLabel;
	}
	
	/**
	 * Hands the main div's id to ScriptExecuter; useful only after the rendered HTML has been
	 * placed in the document.
	 */
	public void executeScripts() {
		new ScriptExecuter(Document.get()).execute(new ImmutableStrictList<String>(new String[] {mainContainerId}));		

	}

}
