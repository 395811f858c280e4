/*
 * Builds the footer bar under a report: optional update, refresh and "more" buttons, a splitter
 * icon and an info label for status text. The enabled and visible state of the buttons follows a
 * shared ReportPolicyChecker. A listener registered during construction re-applies updateButons on
 * every change of the checker's state, and unregistered removes that listener again. Callers push
 * status through update(ReportData), which picks a localized message, or through update(String,
 * boolean), which sets the text and also switches between the update and refresh buttons.
 */
package com.cydevia.alm.reports.web.js;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class ReportStatusFooter extends HTMLComposite {

    /******* CSS RELATED STUFF *********/
    private static CssBundle CSSB = null;

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected interface CssBundle extends ClientBundle {

        @Source("ReportStatusFooter.css")
        ReportStatusFooter.CSS css();

    }

    public interface CSS extends CssResource {

        String Css();

        String Button();

        String Css2();
    }

    private HTMLContainer info;
    private JButton updateButton;
    private JButton refreshButton;
    private JButton moreButton;

    private ReportPolicyChecker policyChecker;
    private boolean updateDisabled;

    private IPolicyChecker.Listener listener;

    @SuppressWarnings("cast")
    public ReportStatusFooter(final IJSCallback updateCallback, final IJSCallback refreshCallback, IJSCallback moreCallback, final ReportPolicyChecker policyChecker, final String cssClass) {
        this(updateCallback, refreshCallback, policyChecker, cssClass);

        if (moreCallback != null) {
            // more button
            final JIcon splitter = new JIcon("/cydevia/ria/images/backgrounds/portlet_splitter.gif", true);
            this.addChild(splitter, null);
            moreButton = new JButton(Localization.getString("report.button.more"), null, null, new IJSEventHandler() {

                public void handleEvent(Event event, Node target) {
                    moreCallback.callBack();
                }
            }, !policyChecker.canRead(), ReportStatusFooter.css().Button());
            this.addChild(moreButton, null);
        }
    }

    @SuppressWarnings("cast")
    public ReportStatusFooter(final IJSCallback updateCallback, final IJSCallback refreshCallback, final ReportPolicyChecker policyChecker, final String cssClass) {
        // The caller's CSS class replaces the default footer style when it is given. The checker
        // is attached before any button is built, because each button reads its rights for its
        // initial disabled state.
        this.setLayout(new RowLayout(false, "1", (cssClass == null) ? (ReportStatusFooter.css().Css()) : (cssClass), null));
        setPolicyChecker(policyChecker);

        boolean addspliter = false;

        if (updateCallback != null) {
            // update button
            updateButton = new JButton(Localization.getString("definition.update"), null, getUpdateTooltip(), new IJSEventHandler() {

                        public void handleEvent(Event event, Node target) {
                            updateCallback.callBack();
                        }
                    }, !policyChecker.canUpdate(), ReportStatusFooter.css().Button());
            this.addChild(updateButton, null);
            addspliter = true;
        }

        if (refreshCallback != null) {
            // refresh button
            refreshButton = new JButton(Localization.getString("definition.refresh"), null, null, new IJSEventHandler() {

                        public void handleEvent(Event event, Node target) {
                            refreshCallback.callBack();
                        }
                    }, !policyChecker.canRead(), ReportStatusFooter.css().Button());
            this.addChild(refreshButton, null);
            addspliter = true;
        }

        // The splitter appears only when at least one button exists, so a footer without buttons
        // shows only the label.
        if (addspliter) {
            // left splitter
            final JIcon splitter = new JIcon("/cydevia/ria/images/backgrounds/portlet_splitter.gif", true);
            this.addChild(splitter, null);
        }

        // right side (label)
        info = new HTMLContainer();
        this.addChild(info, new RowLayout.Data(ReportStatusFooter.css().Css2()));
        info.setHTMLContent("");

        // The label starts hidden until read rights are confirmed.
        info.setVisible(policyChecker.canRead());
    }

    /**
     * Users without update rights see the access-denied text as the tooltip in place of the update
     * hint.
     */
    public String getUpdateTooltip() {
        String tooltip = Localization.getString("report.update.tooltip");
        if (!policyChecker.canUpdate()) {
            tooltip = Localization.getString("definition.accessDenied");
        }
        return tooltip;
    }

    /**
     * The update button is disabled while an update runs or when update rights are missing. It
     * stays visible unless an update is running and a refresh button exists to take its place. The
     * refresh button is shown only while an update runs. So with both buttons, update("...", true)
     * hides update and shows refresh, enabled if read is allowed, and update("...", false)
     * reverses this.
     */
    private void updateButons() {
        if (updateButton != null) {
            updateButton.setDisabled(updateDisabled || !policyChecker.canUpdate());
            updateButton.setTooltip(getUpdateTooltip());
            updateButton.setVisible(!updateDisabled || refreshButton == null);
        }
        if (refreshButton != null) {
            refreshButton.setEnabled(policyChecker.canRead());
            refreshButton.setVisible(updateDisabled);
        }
        if (moreButton != null) {
            moreButton.setEnabled(policyChecker.canRead());
        }
        if (info != null) {
            info.setVisible(policyChecker.canRead());
        }
    }

    public void update(ReportData data) {
        // A running update with existing data shows the monitor link and the last-updated label. A
        // running update without data shows the no-data text and the link. Both cases disable
        // updating. An idle report shows "Updated" with a colon, a space and the label, for
        // example "Updated: x", or an empty text when there is no label.
        if (data.isUpdating) {
            if (data.exists) {
                update(Localization.getString("report.updatingReport", getMonitorLink(), data.lastUpdatedLabel), true);
            } else {
                update(Localization.getString("report.updatingReportNoData") + Localization.getString("definition.commaSpace") + getMonitorLink(), true);
            }
        } else {
            if (data.lastUpdatedLabel != null) {
                update(Localization.getString("definition.updated") + Localization.getString("definition.colon") + ' ' + data.lastUpdatedLabel, false);
            } else {
                update("", false);
            }
        }
    }

    public void update(String message, boolean disableUpdate) {
        // The flag must be stored before updateButons, which reads it. info is always created by
        // the constructor, so it is never null here.
        this.updateDisabled = disableUpdate;
        updateButons();
        info.setHTMLContent(message);
    }

    public static String getMonitorLink() {
        String urlHash;
        // Without a current navigation context, the fixed "/monitor" hash is used. The anchor's
        // opening and closing tags are passed as arguments, so the localized sentence decides
        // which words become the link.
        final PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        if (context != null) {
            urlHash = PortalService.getPortal().createUrlHash(context, "monitor", null);
        } else {
            urlHash = "/monitor";
        }
        return Localization.getString("report.seeMonitorLink", "<a style='color:#808080' href='/cydevia/#" + urlHash + "' target='_top'>", "</a>");
    }

    private void setPolicyChecker(ReportPolicyChecker checker) {
        this.policyChecker = checker;
        // The listener is kept in a field so that unregistered can remove exactly this instance
        // from the shared checker.
        this.listener = new IPolicyChecker.Listener() {

            public void stateUpdated(IPolicyChecker checker) {
                updateButons();
            }
        };
        checker.addListener(this.listener);
    }

    public static String getJobLink(String buildURI) {
        // A null build URI yields an empty string. Otherwise the anchor passes the URI as jobId
        // and opens in the window named "log".
        if (buildURI != null) {
            return "<a href='/cydevia/build-report?jobId=" + buildURI + "' target='log'> " + Localization.getString("report.buildLog") + "</a>";
        }
        return "";
    }

    @Override
    public void registered() {
        super.registered();
    }

    @Override
    public void unregistered() {
        // The listener is removed before the base unregisters, so the shared checker stops calling
        // updateButons on a detached footer.
        if (policyChecker != null && listener != null) {
            policyChecker.removeListener(listener);
        }
        super.unregistered();
    }

}
