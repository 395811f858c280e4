/*
 * Shows a popup near a reference point that previews how a URL will be linked, and hands over to a
 * full LinkDialog on request. The constructor builds the panel and shows it at once. Once the
 * popup is sized, its position is computed, a LinkParserRequest is sent and the 'initial' style is
 * removed. The reply fills the progress panel with the hyperlink's preview and a show-advanced
 * button, repositions the popup for its new size and starts a timer that hides it after 7000 ms,
 * which hovering cancels and leaving restarts. Show-advanced, or a switch to a custom render
 * option, hides the popup and opens the dialog with the URL and the parsed hyperlink already
 * filled in.
 */
package com.cydevia.alm.shared.rt.actions.links;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.SharedTask;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.rt.actions.links.parser.SmartHyperlink;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkPopup {

    /**
     * Supplies what the popup needs from its owner: the point its bottom-right corner is placed
     * against, the URL to parse, the project id sent with it and a factory for the advanced
     * dialog.
     */
    public static interface LinkContext {
        @NotNull
        JSUtil.Point getReferencePoint();
        @NotNull
        String getUrl();
        @Nullable
        String getCurrentProjectId();
        @NotNull
        LinkDialog createLinkDialog();
    }
    
    /**
     * CSS class names swapped by the fade methods; 'initial' is a dependent style added at
     * creation and removed after positioning.
     */
    private static final String HIDE_SLOWLY = "linkingPanel-hide-slowly";
    private static final String STOP_TRANSITION = "linkingPanel-stop-transition";
    private static final String initialStyleDependentName = "initial";
    
    @NotNull
    private final UiContext context;
    @NotNull
    private final LinkContext linkContext;
    /**
     * May be null; used both to place the popup and as the reference widget for the advanced
     * dialog.
     */
    private final SharedWidget<?> referenceWidget;
    @NotNull
    private final SharedPopupPanel popupPanel;
    @NotNull
    private final SharedRpcAwarePanel progressPanel;
    /**
     * The pending auto-hide task, null until the first fade starts.
     */
    private SharedTask fadeTransitionTask;
    
    
    /**
     * Building a LinkPopup also shows it, since show is private and is called from initialize.
     */
    LinkPopup(@NotNull UiContext context, @NotNull LinkContext linkContext, @Nullable SharedWidget<?> referenceWidget) {
        this.context = context;
        this.linkContext = linkContext;
        this.referenceWidget = referenceWidget;
        
        this.popupPanel = context.create().composite().popupPanel();
        this.progressPanel = context.create().composite().rpcAwarePanel();
        
        initialize();
    }
    
    private void initialize() {
        addMouseHandlers();
        // Auto-hide is off, so within this class the popup closes only through the close button,
        // the fade timer or opening the advanced dialog.
        popupPanel.setAutoHide(false).setStylePrimaryName("cydevia-LinkPanel-popup");
        popupPanel.addStyleDependentName(initialStyleDependentName);
        SharedPanel container = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-LinkPanel-popupContainer");
        container.verticalAlignment().top();
        popupPanel.setContent(container);
        
        progressPanel.setStylePrimaryName("cydevia-LinkPopup-rpcPanel");
        
        container.add(progressPanel);
        // The progress panel takes the stretched width, leaving the close button at the side.
        container.setSize(progressPanel, "100%");
        
        createClosePanel(container);
        
        show();
    }
    
    private void addMouseHandlers() {
        popupPanel.addMouseOverListener(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                stopFadeTransition();
            }
        });
        popupPanel.addMouseOutListener(new SharedEventHandler(){
            @Override
            public void handle(@Nullable SharedEvent event) {
                startFadeTransition();
            }
        });
    }
    
    private void createClosePanel(@NotNull SharedPanel container) {
        SharedPanel closePanel = context.create().composite().verticalPanel(); 
        SharedButton closeButton = context.create().button().plain().addStyleName("cydevia-LinkPanel-closeButton");
        closeButton.setIcon("/cydevia/ria/images/linking/close.png");
        closeButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                hide();
            }
        });
        closePanel.add(closeButton);
        closePanel.verticalAlignment().top();
        container.add(closePanel);
    }

    private void show() {
        // The popup is first shown relative to the widget, then moved in the callback that
        // receives its measured size.
        popupPanel.showRelativeTo(referenceWidget);
        popupPanel.setPositionAndShow(new SharedPopupPanel.PositionCallback() {
            @Override
            public void setPosition(int offsetWidth, int offsetHeight) {
                updateLinkPanelPosition(offsetWidth, offsetHeight);
                // The parse request starts only after the first placement, so the progress panel
                // is already positioned while the server works.
                createLinkPanel();
                afterSetPosition();
            }
        });
    }
    
    void hide() {
        popupPanel.hide();
    }
    
    private void afterSetPosition() {
        // In IE the 'initial' style is removed after 2000 ms, and only if the popup is still shown
        // by then.
        if(!context.browserType().isIE()) {
            popupPanel.removeStyleDependentName(initialStyleDependentName);
        } else {
            // in IE the 'initial' style is removed after a delay
            context.browserProxy().scheduleTimeout(2000, new Runnable() {
                @Override
                public void run() {
                    if(popupPanel.isShown()) {
                        popupPanel.removeStyleDependentName(initialStyleDependentName);
                    }
                }
            });
        }
    }
    
    private void createLinkPanel() {
        context.service().universalService().initialize(
                new LinkParserRequest(linkContext.getUrl(), linkContext.getCurrentProjectId()),
                new RPCWidgetCallback<LinkParserRequest>(null, progressPanel, false) {
            @Override
            public void callback(LinkParserRequest result) {
                handleResponse(result);
            }
        });
    }
    
    private void handleResponse(@NotNull LinkParserRequest result) {
        SmartHyperlink hyperlink = result.hyperlink;

        SharedCompositePanel container = createContentContainer(hyperlink);
        progressPanel.setContent(container);
        // The preview changes the popup's size, so the position is recomputed from freshly
        // measured offsets, and the fade timer starts only once the content is in place.
        updateLinkPanelPosition(-1, -1);
        startFadeTransition();
    }
    
    @NotNull
    private SharedCompositePanel createContentContainer(@NotNull final SmartHyperlink hyperlink) {
        addRenderOptionChangedHandler(hyperlink);
        
        SharedCompositePanel container = context.create().composite().flowPanel().setStylePrimaryName("cydevia-LinkPopup-contentContainer");
        container.add(hyperlink.getPopupUiProxy(context));
        container.add(createShowAdvancedLink(hyperlink));
        return container;
    }
    
    @NotNull
    private SharedButton createShowAdvancedLink(@NotNull final SmartHyperlink hyperlink) {
        String label = context.localization().getString("dialog.linkdialog.showAdvanced");
        SharedButton showAdvanced = context.create().button().inline().setLabel(label).setStylePrimaryName("cydevia-LinkPopup-showAdvanced");
        showAdvanced.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                showLinkDialog(hyperlink);
            }
        });
        return showAdvanced;
    }
    
    /**
     * Switching to a custom render option opens the advanced dialog; any other choice keeps the
     * popup and restarts the 7000 ms fade.
     */
    private void addRenderOptionChangedHandler(@NotNull final SmartHyperlink hyperlink) {
        hyperlink.addRenderOptionChangedHandler(new SmartHyperlink.RenderOptionChangedEventHandler() {
            @Override
            public void handle(boolean isCustomRenderOption) {
                if(isCustomRenderOption) {
                    showLinkDialog(hyperlink);
                } else {
                    handleRenderOptionChanged(hyperlink);
                }
            }
        });
    }
    
    /**
     * The popup is hidden first; the dialog gets the same URL and the hyperlink already parsed
     * here, so it shows the preview without parsing again and does not move focus into the URL
     * input.
     */
    private void showLinkDialog(@NotNull SmartHyperlink hyperlink) {
        hide();
        LinkDialog linkDialog = linkContext.createLinkDialog();
        linkDialog.getUrlInput().setValue(linkContext.getUrl());
        linkDialog.hyperlinkLoaded(hyperlink);
        linkDialog.show(referenceWidget);
    }
    
    /**
     * The hyperlink argument is not used; a change only restarts the fade.
     */
    public void handleRenderOptionChanged(@NotNull SmartHyperlink hyperlink) {
        restartTransition();
    }
    
    public void updateLinkPanelPosition() {
        updateLinkPanelPosition(-1, -1);
    }
    
    /**
     * Negative sizes are replaced with the popup's current offsets. With a reference point of
     * (800, 600) and a 300 by 150 popup, left = 800 - 300 - 20 = 480 and top = 600 - 150 - 20 =
     * 430, so the popup sits above and left of the point.
     */
    private void updateLinkPanelPosition(int offsetWidth, int offsetHeight) {
        if(offsetWidth < 0) {
            offsetWidth = popupPanel.getOffsetWidth();
        }
        if(offsetHeight < 0) {
            offsetHeight = popupPanel.getOffsetHeight();
        }
        // fixed distance between the popup and the reference point
        int offset = 20;
        JSUtil.Point rightBottomPoint = linkContext.getReferencePoint();
        int left = rightBottomPoint.x - offsetWidth - offset;
        int top = rightBottomPoint.y - offsetHeight - offset;
        
        popupPanel.setPosition(left, top);
    }


    @Nullable
    public SharedRpcAwarePanel getProgressPanel() {
        return progressPanel;
    }
    
    /**
     * In IE9 no CSS classes change and only the timer hides the popup; elsewhere hide-slowly
     * replaces stop-transition.
     */
    private void startFadeTransition() {
        if(context.browserType() != BrowserType.IE9) {
            popupPanel.removeStyleName(STOP_TRANSITION);
            popupPanel.addStyleName(HIDE_SLOWLY);
        }
        
        // A new task replaces any earlier one, which is cancelled first;
        // stopFadeTransition cancels the latest.
        if(fadeTransitionTask!=null) {
            fadeTransitionTask.cancel();
        }
        fadeTransitionTask = context.browserProxy().createTask(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        });
        fadeTransitionTask.schedule(7000);
    }

    /**
     * Runs on mouse over: outside IE9 the slow-hide class is swapped for stop-transition, and any
     * pending hide is cancelled.
     */
    private void stopFadeTransition() {
        if(context.browserType() != BrowserType.IE9) {
            popupPanel.removeStyleName(HIDE_SLOWLY);
            popupPanel.addStyleName(STOP_TRANSITION);
        }
        
        if(fadeTransitionTask!=null) {
            fadeTransitionTask.cancel();
        }
    }
    
    public void restartTransition() {
        stopFadeTransition();
        // The height read is discarded. It sits between removing hide-slowly and adding it back,
        // and reading an offset size is meant to make the browser apply the pending style change
        // so the fade can start again.
        popupPanel.getOffsetHeight();
        startFadeTransition();
    }
    
}
