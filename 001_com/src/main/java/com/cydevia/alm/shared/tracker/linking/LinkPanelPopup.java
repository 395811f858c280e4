/*
 * Builds a popup that holds the linking panel, fixes its position and shows it next to a reference
 * point supplied by the decoration context. The constructor turns linking mode on in that context.
 * It then creates the popup with a progress-aware panel and a close button. When the popup reports
 * its measured size, it is positioned and the LinkPanel is requested from the work-items service.
 * The panel that comes back gets the model and both callbacks and is placed inside the progress
 * panel. The inner LinkPanelCallback lets that panel reposition the popup, show or hide progress
 * and restyle it by status. closePopup hides the popup, after a delay in fade mode, and turns
 * linking mode off.
 */
package com.cydevia.alm.shared.tracker.linking;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.Nullable;

public class LinkPanelPopup {
    /**
     * Fixed pixel height for the progress panel. It is set when the popup is built and in
     * showProgress, so the popup has a size before any content arrives. hideProgess clears it with
     * null.
     */
    private static final int PROGRESS_POPUP_HEIGHT = 144;
    private final UiContext uiContext;
    private final LinkingDecorator.LinkDecorationContext decorationContext;
    private SharedPopupPanel popupPanel;
    /**
     * Stays null until the RPC in createLinkPanel returns, which is what isLoaded reports.
     * getLinkRoleData and isValidated use it directly, so call them only once the panel is loaded.
     */
    private LinkPanel linkPanel;
    private LinkingModel model;
    private LinkPanel.LinkPanelCallback linkPanelCallback;
    private LinkingDecorator.LinkDecoratorCallback linkDecoratorCallback;
    private SharedRpcAwarePanel progressPanel;
    private SharedButton closeButton;

    public LinkPanelPopup(LinkingModel model, LinkingDecorator.LinkDecorationContext decorationContext, UiContext uiContext, final LinkingDecorator.LinkDecoratorCallback callback) {
        this.model = model;
        this.decorationContext = decorationContext;
        this.uiContext = uiContext;
        this.linkDecoratorCallback = callback;
        this.linkPanelCallback = new LinkPanel.LinkPanelCallback() {
            @Override
            public void resized() {
                // Passing -1 for both sizes makes updateLinkPanelPosition measure the popup again,
                // so the popup keeps its corner anchor after the panel changes size.
                updateLinkPanelPosition(-1, -1);
            }

            private void addStyleDependentName(String name) {
                LinkPanelPopup.this.popupPanel.addStyleDependentName(name);
            }

            private void removeStyleDependentName(String name) {
                LinkPanelPopup.this.popupPanel.removeStyleDependentName(name);
            }

            @Override
            public void showProgress() {
                LinkPanelPopup.this.progressPanel.showProgress();
                LinkPanelPopup.this.progressPanel.setHeight(PROGRESS_POPUP_HEIGHT);
            }

            @Override
            public void hideProgess() {
                LinkPanelPopup.this.progressPanel.setHeight(null);
                LinkPanelPopup.this.progressPanel.hideProgress();
            }

            @Override
            public void updateStyle(LinkingModel.Status status) {
                // All three status suffixes and the grey background are reset first, so at most
                // one suffix is left afterwards. For example, SAVED with a full save gives
                // "savedFully" on grey, SAVED without one gives "saved" on blue, DONE gives "done"
                // on blue, and any other status gives no suffix on grey.
                removeStyleDependentName("done");
                removeStyleDependentName("saved");
                removeStyleDependentName("savedFully");
                progressPanel.setPanelBackground(SharedRpcAwarePanelBackground.Grey);

                if (status == LinkingModel.Status.SAVED) {
                    String styleSuffix;
                    if (model.isFullSave()) {
                        styleSuffix = "savedFully";
                    } else {
                        styleSuffix = "saved";
                        progressPanel.setPanelBackground(SharedRpcAwarePanelBackground.Blue);
                    }
                    addStyleDependentName(styleSuffix);
                }
                if (status == LinkingModel.Status.DONE) {
                    progressPanel.setPanelBackground(SharedRpcAwarePanelBackground.Blue);
                    addStyleDependentName("done");
                }
            }
        };
        // Linking mode is switched on before the popup exists. closePopup is the matching place
        // that switches it off.
        decorationContext.linkingModeChanged(true);
        createPopup();
    }

    private void createPopup() {
        // Auto-hide is off, so clicking outside does not dismiss the popup. It closes through the
        // close button's cancel callback or through closePopup.
        popupPanel = uiContext.create().composite().popupPanel().setAutoHide(false).setStylePrimaryName("cydevia-LinkPanel-popup");
        // The "initial" style is applied only for a fresh linking session with no links yet. It is
        // removed in the position callback, at once, or on IE after 2000 ms and only if the popup
        // is still shown.
        if (model.hasStatus(LinkingModel.Status.LINKING) && model.getLinks().isEmpty()) {
            popupPanel.addStyleDependentName("initial");
        }

        SharedPanel container = uiContext.create().composite().horizontalPanel().setStylePrimaryName("cydevia-LinkPanel-popupContainer");
        container.verticalAlignment().top();
        popupPanel.setContent(container);

        progressPanel = uiContext.create().composite().rpcAwarePanel();
        progressPanel.setHeight(PROGRESS_POPUP_HEIGHT);
        container.add(progressPanel);
        container.setSize(progressPanel, "100%");

        SharedPanel closePanel = uiContext.create().composite().verticalPanel();
        closeButton = uiContext.create().button().plain().addStyleName("cydevia-LinkPanel-closeButton");
        closeButton.setIcon("/cydevia/ria/images/linking/close.png");
        closeButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // The button does not hide the popup itself. It hands cancelling to the decorator
                // callback.
                linkDecoratorCallback.cancel();
            }
        });

        closePanel.add(closeButton);
        closePanel.verticalAlignment().top();

        container.add(closePanel);
        // The link panel is requested only inside this callback, after the popup has been measured
        // and placed using its progress-panel size.
        popupPanel.setPositionAndShow(new SharedPopupPanel.PositionCallback() {

            @Override
            public void setPosition(int offsetWidth, int offsetHeight) {
                updateLinkPanelPosition(offsetWidth, offsetHeight);
                createLinkPanel();
                if (!uiContext.browserType().isIE()) {
                    popupPanel.removeStyleDependentName("initial");
                } else {
                    uiContext.browserProxy().scheduleTimeout(2000, new Runnable() {
                        @Override
                        public void run() {
                            if (popupPanel.isShown()) {
                                popupPanel.removeStyleDependentName("initial");
                            }
                        }
                    });
                }
            }
        });
    }

    private void createLinkPanel() {
        final LinkingModel.WorkItemData sourceWorkItem = model.getSourceWorkItem();
        // The request uses the source work item's id, type and read-only flag plus the model's
        // structure role and project ids. The callback object is given progressPanel.
        uiContext.service().workItems().getLinkPanel(sourceWorkItem.getId(), sourceWorkItem.getType(), sourceWorkItem.isReadOnly(),
                model.getSourceDocumentStructureRoleId(), model.getSourceProjectId(),
                new RPCWidgetCallback<LinkPanel>(null, progressPanel, true) {
                    @Override
                    public void callback(LinkPanel result) {
                        linkPanel = result;
                        linkPanel.setModel(model);
                        linkPanel.setCallback(linkPanelCallback);
                        linkPanel.setLinkDecoratorCallback(linkDecoratorCallback);
                        progressPanel.setContent(linkPanel.getUiProxy(uiContext));
                        // Repositions after loading, because the new content changes the popup's
                        // size while the bottom-right anchor must stay fixed.
                        updateLinkPanelPosition(-1, -1);

                    }
                });
    }

    public void updateLinkPanelPosition() {
        updateLinkPanelPosition(-1, -1);
    }

    /**
     * Places the popup's bottom-right corner 20 px left of and above the reference point. For
     * example, with the point at (800, 600) and a 300×144 popup, left = 800−300−20 = 480 and top =
     * 600−144−20 = 436. Negative sizes are replaced by the popup's current offset size.
     */
    private void updateLinkPanelPosition(int offsetWidth, int offsetHeight) {
        if (offsetWidth < 0) {
            offsetWidth = popupPanel.getOffsetWidth();
        }
        if (offsetHeight < 0) {
            offsetHeight = popupPanel.getOffsetHeight();
        }
        int offset = 20;
        JSUtil.Point rightBottomPoint = decorationContext.getReferencePoint();
        int left = rightBottomPoint.x - offsetWidth - offset;
        int top = rightBottomPoint.y - offsetHeight - offset;
        popupPanel.setPosition(left, top);
    }

    public void closePopup() {
        final LinkStorage linkStorage = new LinkStorage(uiContext);
        // The fade flag is read from local storage on every close through a new LinkStorage.
        if (linkStorage.isPanelFadeMode()) {
            if (popupPanel != null) {
                // In fade mode the popup first gets a hiding style and the link panel is frozen if
                // it is loaded. It is hidden, and linking mode turned off, 2000 ms later. If the
                // popup was never created, this branch does nothing.
                popupPanel.addStyleName("linkingPanel-hidden");
                if (linkPanel != null) {
                    linkPanel.freeze();
                }

                uiContext.browserProxy().createTask(new Runnable() {
                    @Override
                    public void run() {
                        popupPanel.hide();
                        decorationContext.linkingModeChanged(false);
                    }
                }).schedule(2000);
            }
        } else {
            popupPanel.hide();
            decorationContext.linkingModeChanged(false);
        }
    }

    /**
     * Returns the popup container, not the LinkPanel. getMainLinkPanel returns the LinkPanel.
     */
    public SharedPopupPanel getLinkPanel() {
        return popupPanel;
    }

    public LinkPanel getMainLinkPanel() {
        return linkPanel;
    }

    public LinkingModel getModel() {
        return this.model;
    }

    public boolean isLoaded() {
        if (linkPanel != null) {
            return true;
        }
        return false;
    }

    public LinkPanel.LinkRoleData getLinkRoleData() {
        return linkPanel.getLinkRoleData();
    }

    public boolean isValidated() {
        return linkPanel.isValidated();
    }

    /**
     * The RPC callback reads this field when it runs, so a model set before the panel loads is the
     * one the panel receives.
     */
    public void setModel(LinkingModel model) {
        this.model = model;
        if (linkPanel != null) {
            linkPanel.setModel(model);
        }
    }

}
