/*
 * Builds a dialog in which the user enters a URL, has the server parse it into a SmartHyperlink,
 * previews it and confirms it; subclasses decide in insert what confirming does. The whole widget
 * tree is created in the constructor, so the URL input, Next button, insert button and content
 * section exist before any handler or show runs. Enter in the URL input or the Next button calls
 * parseUrl, which sends a LinkParserRequest, and its reply goes to hyperlinkLoaded, which stores
 * the hyperlink, shows its preview and enables the insert button. Changing the URL text drops the
 * stored hyperlink again, and the insert button passes the stored hyperlink to insert and closes
 * the dialog.
 */
package com.cydevia.alm.shared.rt.actions.links;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.client.widget.composite.ClientDialog;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.actions.links.parser.SmartHyperlink;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelStyle;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LinkDialog {
    
    /**
     * Debug ids attached through ensureDebugId to the insert button, the insert-existing button
     * and the content section.
     */
    public static final String INSERT_BUTTON_DEBUG_ID = "insertButtonDebugID";
    public static final String INSERT_EXISTING_LINK_DEBUG_ID = "insertExistingLinkDebugId";
    public static final String CONTENT_SECTION_DEBUG_ID = "contentSectionDebugId";
    
    @NotNull
    private final UiContext context;
    @Nullable
    private final String currentProjectId;
    /**
     * true switches the title and the confirm button label to their update texts; nothing else in
     * the dialog reads it.
     */
    private final boolean update;
    /**
     * Optional; the URL section gets a button for inserting an existing link only when this is set
     * and has a links manager.
     */
    private final RichTextEditor rtEditor;
    
    @NotNull
    private final SharedDialog dialog;
    private SharedRpcAwarePanel contentSection;
    /**
     * The last parsed link; set by hyperlinkLoaded, cleared by removeContent, and read by the
     * insert button and by show.
     */
    @Nullable
    private SmartHyperlink hyperlink;
    private SharedInput urlInput;
    private SharedButton insertButton;
    private SharedButton nextButton;
        
    /**
     * Time in milliseconds of the last key press in the URL input, used to ignore change events
     * that follow a key press closely.
     */
    private long lastKeyDownEventTime;

    public LinkDialog(@NotNull UiContext context, @Nullable String currentProjectId, boolean update) {
    	this(context, currentProjectId, update, null);
    }
    public LinkDialog(@NotNull UiContext context, @Nullable String currentProjectId, boolean update, @Nullable RichTextEditor rtEditor) {
        this.context = context;
        this.currentProjectId = currentProjectId;
        this.update = update;
        this.rtEditor = rtEditor;
        
        // create fills urlInput, nextButton, insertButton and contentSection, which the public
        // methods use without null checks, so it has to complete here.
        this.dialog = create();
    }
    
    @NotNull
    private SharedDialog create() {
        String title = update ? context.localization().getString("dialog.linkdialog.title.update") : context.localization().getString("dialog.linkdialog.title.insert");  
        SharedDialog dialog = context.create().composite().dialog().title(title);
        
        if(GWT.isClient() && dialog instanceof ClientDialog) {           
            ((ClientDialog) dialog).showXButton(this.showXButton());
        }
        
        dialog.setWidth(690);
        dialog.setHeight(500);
        
        SharedPanel mainPanel = createLayout();
        
        String label = update ? context.localization().getString("dialog.linkdialog.update") : context.localization().getString("dialog.linkdialog.insert");
        // The confirm button starts disabled and only hyperlinkLoaded enables it; on click, insert
        // runs with the stored link before the dialog closes.
        insertButton = dialog.addGreenButton(label, false).ensureDebugId(INSERT_BUTTON_DEBUG_ID).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                insert(hyperlink);
                dialog.close();
            }
        }).setEnabled(false);
        
        dialog.addButton(context.localization().getString("definition.cancel"), true);
        
        dialog.setContent(mainPanel);
        return dialog;
    }
    
    /**
     * Called with the stored hyperlink when the confirm button is clicked, just before the dialog
     * closes; the argument is declared nullable.
     */
    public abstract void insert(@Nullable SmartHyperlink hyperlink);
    
    @NotNull
	private SharedPanel createLayout() {
    	SharedPanel mainPanel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-LinkDialog-width100pct");
    	mainPanel.add(createUrlSection());
    	mainPanel.add(createContentSection());
		return mainPanel;
	}
    
    /**
     * Subclasses can override this to hide the dialog's close X, which is applied only on the
     * client and only to a ClientDialog.
     */
    protected boolean showXButton() {
    	return true;
    }
    
    @NotNull
    private SharedWidget<?> createUrlSection() {
        SharedPanel urlSection = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-LinkDialog-urlSection");
        SharedLabel label = context.create().simple().label(context.localization().getString("definition.url") + context.localization().getString("definition.colon")).setStylePrimaryName("cydevia-LinkDialog-urlLabel");
        
        urlInput = context.create().input().plain().setChangeHandler(new SharedEventHandler(){
        	@Override
        	public void handle(@Nullable SharedEvent event) {
                // A change event within 100 ms of a key press is ignored: after Enter at time 5000
                // starts parsing, a change fired at 5060 (60 <= 100) could otherwise clear the
                // hyperlink that parse produces.
                if(new Date().getTime() - lastKeyDownEventTime <= 100) {
                    return;
                }
        	    // Next is enabled only while the text is non-blank, and every accepted change
        	    // resets the content section to the hint and disables insert.
        	    nextButton.setEnabled(!StringUtils.isEmptyTrimmed(urlInput.getValue()));
        	    removeContent();
        	}
        }).setStylePrimaryName("cydevia-LinkDialog-urlInput");
        
        urlInput.addKeyDownHandler(new SharedEventHandler() {
           @Override
           public void handle(@Nullable SharedEvent event) {
               lastKeyDownEventTime = new Date().getTime();
               // Enter parses at once only for non-blank text; blank text is left alone.
               if(event != null && event.isKey().enterOnly() && !StringUtils.isEmptyTrimmed(urlInput.getValue())) {
                   parseUrl();
               }
           } 
        });
        
        nextButton = context.create().button().tableBased().setLabel(context.localization().getString("definition.next")).addClickHandler(new SharedEventHandler(){
            @Override
            public void handle(@Nullable SharedEvent event) {
                parseUrl();
            }
        }).setStylePrimaryName("cydevia-LinkDialog-urlNextButton");
        
        urlSection.add(label);

        // With an editor that has a links manager, the input and an insert-existing button are
        // stacked vertically in the stretched cell; otherwise the input alone takes that cell.
        if(rtEditor!=null && rtEditor.getLinksManager() != null) {
            SharedPanel panel1 = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-LinkDialog-urlPanel");
            panel1.add(urlInput);

            String insertExistingLabel = context.localization().getString("dialog.linkdialog.insertExisting");
            SharedButton insertExisting = context.create().button().inline().ensureDebugId(INSERT_EXISTING_LINK_DEBUG_ID)
                    .setStylePrimaryName("cydevia-LinkDialog-insertExistingLink")
                    .setHtml(insertExistingLabel);
            insertExisting.addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    new RteInsertExistingLinkDialog(LinkDialog.this, rtEditor).show();
                }
            });
            panel1.add(insertExisting);
            panel1.setStyleNameFor(insertExisting, "cydevia-LinkDialog-linkCell");
            urlSection.add(panel1).setSize(panel1, "100%");
        } else {
            urlSection.add(urlInput).setSize(urlInput, "100%");
        }

        urlSection.add(nextButton);
        
        return urlSection;
    }
    
    public void parseUrl() {
        // Insert stays disabled until the new reply arrives, so the previous hyperlink cannot be
        // confirmed while another URL is parsed; the text is trimmed, so " example " is sent as
        // "example".
        insertButton.setEnabled(false);
        parseUrl(urlInput.getValue().trim());
    }
    
    @NotNull
    public SharedInput getUrlInput() {
        return ObjectUtils.notNull(urlInput);
    }
    
    private void parseUrl(@NotNull String url) {
        // The callback is built on contentSection, the panel that later shows the result.
        RPCWidgetCallback<LinkParserRequest> callback = new RPCWidgetCallback<LinkParserRequest>(null, contentSection, false) {
            @Override
            public void callback(LinkParserRequest result) {
                hyperlinkLoaded(result.hyperlink);
            }
        }; 
        // parse link
        context.service().universalService().initialize(new LinkParserRequest(url, currentProjectId), callback);
    }
    
    /**
     * Also called from outside with an already parsed hyperlink, as LinkPopup does before show,
     * which skips the request; it replaces any previous hyperlink and preview.
     */
    public void hyperlinkLoaded(@NotNull SmartHyperlink hyperlink) {
        this.hyperlink = hyperlink;
        insertButton.setEnabled(true);
        SharedWidget<?> content = hyperlink.getUiProxy(context, insertButton);
        contentSection.setContent(content);
    }
    
    /**
     * Returns the dialog to its state before parsing: no hyperlink, the paste hint shown and
     * insert disabled.
     */
    private void removeContent() {
        hyperlink = null;
        contentSection.setContent(createHint());
        insertButton.setEnabled(false);
    }
    
    @NotNull
    private SharedWidget<?> createContentSection() {
        contentSection = context.create().composite().rpcAwarePanel()
                .ensureDebugId(CONTENT_SECTION_DEBUG_ID)
                .setPanelStyle(SharedRpcAwarePanelStyle.Normal)
                .setPanelBackground(SharedRpcAwarePanelBackground.White)
                .setStylePrimaryName("cydevia-LinkDialog-contentSection");
        contentSection.setContent(createHint());
        return contentSection;
    }
    
    @NotNull
    private SharedLabel createHint() {
        String pasteHint = context.localization().getString("dialog.linkdialog.hint.pasteDirectly");
        return context.create().simple().htmlLabel(pasteHint).setStylePrimaryName("cydevia-LinkDialog-hint");
    }

    /**
     * Focus goes to the URL input only when no hyperlink was loaded beforehand, and Next is
     * disabled for blank input because otherwise only the change handler sets its state.
     */
    public void show(@NotNull SharedWidget referenceWidget) {
        this.dialog.show(referenceWidget);
    	if(hyperlink == null) {
    	    urlInput.setFocus(true);
    	}
    	if(StringUtils.isEmptyTrimmed(urlInput.getValue())) {
    	    nextButton.setEnabled(false);
    	}
    }
    
}
