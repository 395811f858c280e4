/*
 * Lets the user pick one of the given service provider configurations in a combo box. For the
 * chosen one it shows the item selection widget, and once that widget reports an OSLC dialog it
 * replaces the dialog content with an iframe that loads that dialog's URL. show() is the entry
 * point: it builds an instance, sets the allowed types, fills the combo panel through initialize
 * and opens the window. The chosen configuration and OSLC dialog are kept in fields.
 * handleMessage, run when the iframe's window posts a message, reads them to build a
 * DelegatedUISelectionDialogResult for the result callback.
 */
package com.cydevia.alm.shared.oslc;

import com.google.gwt.core.client.JsonUtils;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.composite.ClientFrame;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.oslc.internal.ServiceProviderConfiguration;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.oslc.model.OslcDialog;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedFrame;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.ui.shared.ICallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each call to show builds a new instance, so the selection state below belongs to one opened
 * dialog.
 */
public class DelegatedUISelectionDialog {

    private static final long serialVersionUID = 1;
	
    @NotNull
	private UiContext uiContext;
    
    @NotNull
	private SharedDialog dialog;
    
    /**
     * Root content for the provider selection step; showDelegatedUIDialog later sets the iframe
     * panel as the dialog content in its place.
     */
    @NotNull
    private SharedRpcAwarePanel content;
    
    /**
     * Lower part of the selection view, below the combo and separator; its content is replaced
     * whenever a provider is chosen, and it shows progress while the selection widget initializes.
     */
    @NotNull
    private SharedRpcAwarePanel serviceProvidersContent;

    @NotNull
    private SharedCombo<ServiceProviderComboItem> serviceProviderCombo;
    
    /**
     * Set from the combo's selected item; both the widget construction and handleMessage require
     * it to be non-null through ObjectUtils.notNull.
     */
    @Nullable
    private ServiceProviderConfiguration selectedServiceProviderConfiguration;
    
    /**
     * Applied to the combo with ensureDebugId in the constructor.
     */
    @NotNull
	public final static String serviceProviderComboDebugId = "DelegatedUISelectionDialog_View" + "_" + "serviceProviderCombo"
			+ "_" + "DEBUG_ID";

    
    /** Result data when dialog finishes its job (e.g. save) **/
    @NotNull
    private ICallback<DelegatedUISelectionDialogResult> oslcResultDataCallback;

    @NotNull
	private StrictList<ServiceProviderConfiguration> serviceProvidersConfigurations;
    
    /**
     * Last OSLC dialog reported by the selection widget; it stays null until then, and
     * handleMessage throws while it is null.
     */
    @Nullable
    private OslcDialog selectedOslcDialog;
    
    /**
     * Handed unchanged to SelectExistingOrNewItemsWidget and may be null; only show assigns it,
     * after construction and before initialize.
     */
    @Nullable
    private StrictList<String> allowedOslcTypes;
    
    @NotNull
    public static SharedWidget<?> show(@NotNull UiContext context, @NotNull StrictList<ServiceProviderConfiguration> serviceProvidersConfigurations,
    								  @Nullable StrictList<String> allowedOslcTypes, @NotNull ICallback<DelegatedUISelectionDialogResult> oslcResultDataCallback) {
    	
    	DelegatedUISelectionDialog selectionDialog = new DelegatedUISelectionDialog(context, serviceProvidersConfigurations, oslcResultDataCallback);
    	// Has to be set before initialize, because it is read whenever a provider selection is
    	// handled.
    	selectionDialog.allowedOslcTypes = allowedOslcTypes;
    	selectionDialog.initialize();
    	selectionDialog.dialog.show(null);
    	return selectionDialog.dialog;
    }
    
    /**
     * Creates the dialog, panels and combo, but not the combo items or layout; initialize must run
     * afterwards to fill the content panel.
     */
    public DelegatedUISelectionDialog(@NotNull UiContext context, @NotNull StrictList<ServiceProviderConfiguration> serviceProvidersConfigurations, @NotNull ICallback<DelegatedUISelectionDialogResult> oslcResultDataCallback) {
   		this.uiContext = context;
		this.serviceProvidersConfigurations = serviceProvidersConfigurations;
   		this.content = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White)
						.setStyleProperty("width", "100%");

   		this.serviceProvidersContent = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White)
				.addStyleName("cydevia-oslc-delegated-ui-selection-panel");

		
		// FIXME: sizes predefined. Need to find a way to set dynamic size.
		this.dialog = uiContext.create().composite().dialog().addContentContainerStyle("cydevia-oslc-delegated-ui-dialog")
						.title(uiContext.localization().getString("oslc.dialog.linkExternalItem")).setWidth(500).setHeight(300);
		// The dialog starts with the provider selection panel, which createContent fills.
		this.dialog.setContent(this.content);
		
        this.serviceProviderCombo = uiContext.create().input().<ServiceProviderComboItem>combo()
        									.addStyleName("cydevia-oslc-serviceProviderCombo")
        									.setPrompt(uiContext.localization().getString("oslc.dialog.selectLocation"));
        this.serviceProviderCombo.ensureDebugId(serviceProviderComboDebugId);

    	// set oslcResultDataCallback to process save
        this.oslcResultDataCallback = oslcResultDataCallback;
        
        // Only a cancel button is added; a result is delivered only through handleMessage.
        this.dialog.addButton(context.localization().getString("definition.cancel"), true);
    }

    public void initialize() {
    	createContent(serviceProvidersConfigurations); 
    }
    
	private void handleComboSelectionChanged() {
		final ServiceProviderComboItem selected = serviceProviderCombo.getSelectedItem();
        // An empty selection is ignored, so the previous configuration and lower panel stay as
        // they are.
        if (selected == null) {
            return;
        }
        
        this.selectedServiceProviderConfiguration = selected.getServiceProviderConfiguration();
        
        // Each change builds a new selection widget for the new configuration and replaces the
        // lower panel.
        initDialogSelectionViewContent();
    }

    /**
     * Progress is shown before the widget is built and hidden by initCallback, which the widget
     * receives as its last argument. The OslcDialog callback always stores what it gets, so a null
     * dialog clears the stored one but leaves the current view; a non-null dialog switches to the
     * iframe view.
     */
    private void initDialogSelectionViewContent() {
    	ICallback<Void> initCallback = new ICallback<Void>() {
			@Override
			public void callback(Void result) {
				DelegatedUISelectionDialog.this.serviceProvidersContent.hideProgress();
			}
		};
						
		this.serviceProvidersContent.showProgress();
		SelectExistingOrNewItemsWidget oslcSelectExistingOrNewItemUI = new SelectExistingOrNewItemsWidget(uiContext, ObjectUtils.notNull(this.selectedServiceProviderConfiguration), allowedOslcTypes, new ICallback<OslcDialog>() {
			
			@Override
			public void callback(OslcDialog oslcDialog) {
				DelegatedUISelectionDialog.this.selectedOslcDialog = oslcDialog;
				if (DelegatedUISelectionDialog.this.selectedOslcDialog != null) {
					showDelegatedUIDialog(DelegatedUISelectionDialog.this.selectedOslcDialog);
				}
			}
		}, initCallback);
		this.serviceProvidersContent.setContent(oslcSelectExistingOrNewItemUI.getContent());
	}
    
    /**
     * Builds a panel sized to the dialog's hint width and height that holds a progress panel
     * followed by the hidden iframe. When the frame fires its load event, the progress panel gets
     * display none and the frame becomes visible.
     */
    private void showDelegatedUIDialog(@NotNull OslcDialog oslcDialog) {
		final String previewUrl = oslcDialog.getDialogURL();
		
		String hintHeight = oslcDialog.getHintHeight();
		String hintWidth = oslcDialog.getHintWidth();
		// Example: a URL containing lis/oslc with hints 800px wide and 660px high is shown 800px
		// by 720px; every other hint pair is used as given.
		if (previewUrl.contains("lis/oslc") && "660px".equals(hintHeight) && "800px".equals(hintWidth)) {
			//fix bad hint size from OSLC dialog
			hintHeight = "720px";
		}
		// The fragment appended to the URL is the OSLC delegated UI marker asking the dialog to
		// return its result through window.postMessage, which setWindowMessageEventListener
		// listens for.
		final SharedFrame previewFrame = uiContext
							.create()
							.composite()
							.frame(previewUrl + "#oslc-core-postMessage-1.0")
							.setStylePrimaryName("cydevia-oslc-delegated-ui-frame");
		previewFrame.setStyleProperty("height", hintHeight);
		previewFrame.setStyleProperty("width", hintWidth);
		//frame stays hidden until loaded, a progress panel is shown meanwhile
		previewFrame.setStyleProperty("visibility", "hidden");
		
		final SharedRpcAwarePanel rpcPanel = uiContext.create().composite().rpcAwarePanel();
		rpcPanel.setStyleProperty("height", hintHeight);
		rpcPanel.setStyleProperty("width", hintWidth);
		rpcPanel.setPanelBackground(SharedRpcAwarePanelBackground.White);
		rpcPanel.showProgress();

		previewFrame.addOnLoadHandler(new SharedEventHandler() {
			
			@Override
			public void handle(@Nullable SharedEvent event) {
				rpcPanel.setStyleProperty("display", "none");
				previewFrame.setStyleProperty("visibility", "visible");
			}
		});


		// The listener needs the raw iframe element, which is reached only when the frame is a
		// ClientFrame; for any other frame no listener is registered and no result reaches
		// handleMessage.
		if (previewFrame instanceof ClientFrame) {
			Widget widget = ((ClientFrame)previewFrame).getGwtWidget();
			IFrameElement iFrameElement = IFrameElement.as(widget.getElement());
			if (iFrameElement!=null) {
				setWindowMessageEventListener(iFrameElement);
			}
		}
		
		String newItemType = oslcDialog.getLabel();
		// A missing label, or the literal createdialog, falls back to the localized generic item
		// word used in the creation title.
		if (newItemType==null || newItemType.equals("createdialog")) {
			newItemType = uiContext.localization().getString("oslc.dialog.label.item");
		}
		
		// Creation dialogs get the link-new-item text with the item type filled in; dialogs titled
		// selectDialog get the link-existing-item text; any other dialog keeps its own title.
		String title = oslcDialog.isCreationDialog() ?
					uiContext.localization().getString("oslc.dialog.linkNewItem", new String[] { newItemType })
					:	"selectDialog".equals(oslcDialog.getTitle()) ?
							uiContext.localization().getString("oslc.dialog.linkExistingItem")
						: oslcDialog.getTitle();
		
		this.dialog.title(StringUtils.getNotNull(title));
		
		SharedCompositePanel flowPanel = uiContext.create().composite().flowPanel();
		flowPanel.setStyleProperty("height", hintHeight);
		flowPanel.setStyleProperty("width", hintWidth);
		flowPanel.add(rpcPanel);
		flowPanel.add(previewFrame);
		
       	this.dialog.setContent(flowPanel);
       	
       	// Centered again because the new content has the hint size rather than the 500 by 300 of
       	// the selection view.
       	this.dialog.center();
	}

    
    /**
     * create dropdown panel 
     */
	public void createContent(@NotNull StrictList<ServiceProviderConfiguration> serviceProviderConfigurations) {
		// Wraps each configuration in a combo item, keeping the input order.
		StrictList<ServiceProviderComboItem> serviceProviderComboItems = new StrictListImpl<DelegatedUISelectionDialog.ServiceProviderComboItem>();
		for (ServiceProviderConfiguration serviceProviderConfiguration : serviceProviderConfigurations) {
			serviceProviderComboItems.add(new ServiceProviderComboItem(serviceProviderConfiguration));
		}
		
   	 	SharedPanel panel;
		// Vertical layout: location label, combo, separator line, then the lower panel that
		// receives the selection widget.
		panel = uiContext.create().composite().verticalPanel().setStyleProperty("width","100%");
   		panel.add(uiContext.create().simple().label(uiContext.localization().getString("definition.location") + ":").addStyleName("cydevia-oslc-friend-servier-dialog-grid-label"));
   		serviceProviderCombo.setItems(serviceProviderComboItems).addSelectionChangedHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
            	handleComboSelectionChanged();
            }
        });
   		panel.add(serviceProviderCombo);
   		panel.add(uiContext.create().simple().htmlLabel("<hr class='cydevia-oslc-service-provider-separator'>"));
   		panel.add(serviceProvidersContent);
   		
   		this.content.setContent(panel);
   		
   		// With exactly one provider it is preselected; with none, the combo and the lower panel
   		// stay empty.
   		if (serviceProviderComboItems.size() == 1) {
   			serviceProviderCombo.selectByIndex(0);
   		}
   	}

	/**
	 * Registers a window-level message listener that passes e.data to handleMessage only when the
	 * event's source is this iframe's content window, so messages from other windows are dropped.
	 * It uses addEventListener where the browser has it and attachEvent otherwise.
	 */
	protected native void setWindowMessageEventListener(Element idFrame) /*-{
		var me = this;
		var callDiscoMessageEvent = function(e) {
		    if (!e || !idFrame.contentWindow || e.source !== idFrame.contentWindow) {
		        return;
		    }
		    me.@com.cydevia.alm.shared.oslc.DelegatedUISelectionDialog::handleMessage(Ljava/lang/String;)(e.data);
		};
	  
		if ($wnd.addEventListener) {
		    $wnd.addEventListener("message", callDiscoMessageEvent, false);
		} else {
		    $wnd.attachEvent("onmessage", callDiscoMessageEvent);
		}
		idFrame.addEventListener("onload", callDiscoMessageEvent);
	}-*/;

	/**
	 * Any accepted message closes the dialog and is parsed as JSON into OslcResultData; the
	 * message must be valid JSON, optionally preceded by the "oslc-response:" prefix of the
	 * postMessage protocol. It throws if no OSLC dialog has been chosen.
	 */
	private void handleMessage(@NotNull String message) {
		// Closing comes before the state check, so the dialog is closed even when the exception
		// below is thrown.
		this.dialog.close();
		if (this.selectedOslcDialog != null) {
			// Example: oslc-response:{"a":1} becomes {"a":1}, and a message without the prefix is
			// parsed unchanged.
			String json = message.startsWith("oslc-response:") ? message.substring("oslc-response:".length()) : message;
			// safeEval throws on text that is not valid JSON; the dialog is already closed then
			// and the callback is not called.
			this.oslcResultDataCallback.callback(new DelegatedUISelectionDialogResult(this.selectedOslcDialog.getDomain(), JsonUtils.<OslcResultData>safeEval(json), ObjectUtils.notNull(this.selectedServiceProviderConfiguration)));
		} else {
			throw new IllegalStateException("OSLC Selected dialog should not be null.");				
		}

	}

    /**
     * Combo entry for one configuration. Label and tooltip are the same text: the friend server
     * name, an arrow and the provider title, for example "Main -> Tracker".
     */
    public final class ServiceProviderComboItem implements SharedItem {
        
		private static final long serialVersionUID = 1;
        @NotNull
		private ServiceProviderConfiguration serviceProviderConfiguration;
			    
        public ServiceProviderComboItem(ServiceProviderConfiguration serviceProviderConfiguration) {
        	this.serviceProviderConfiguration = serviceProviderConfiguration;
        }
        
        @Nullable
        @Override
        public String getIcon() {
            return null;
        }

        @NotNull
        @Override
        public String getLabel() {
            return this.serviceProviderConfiguration.getFriendServerName() + " -> " + this.serviceProviderConfiguration.getTitle();
        }

        @Nullable
        @Override
        public String getTooltip() {
            return this.serviceProviderConfiguration.getFriendServerName() + " -> " + this.serviceProviderConfiguration.getTitle();
        }
        
		@NotNull
		public ServiceProviderConfiguration getServiceProviderConfiguration() {
			return this.serviceProviderConfiguration;
		}
    }
}
