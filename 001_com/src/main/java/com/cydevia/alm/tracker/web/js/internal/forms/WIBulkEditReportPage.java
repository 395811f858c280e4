/*
 * Report page shown after a bulk edit: it starts with a loading message, then polls
 * WorkItemDataService for the bulk job's progress once display is called. Each response replaces
 * the stored BulkResultData, rewrites the message with completeness, a job log URL and status, and
 * schedules the next request one second later.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Timer;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJob;
import com.cydevia.portal.shared.BulkResultData;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class WIBulkEditReportPage extends WIReportPage {
    
    protected final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WorkItemDataService.class));
    
    private BulkResultData data;
    private HTMLContainer message;
    
    public WIBulkEditReportPage(WorkItemPreview preview, BulkResultData data) {
        // URIs from the bulk result go to the base report page.
        super(preview, data.uris);
        this.data = data;
    }
    
    @Override
    protected void addContent() {
        HTMLComposite rowComposite = new HTMLComposite();
        rowComposite.setLayout(new RowLayout());
        message = new HTMLContainer();
        message.setStyles("white-space:nowrap;");
        message.setHTMLContent(Localization.getString("definition.loadingBig"));
        rowComposite.addChild(message, null);
        composite.addChild(rowComposite, null);
        // Continue button targets the same URIs the superclass received.
        addContinueButton(uris, true);
    }
    
    public void display() {
        super.display();
        // Polling starts only once the page is displayed.
        startCheckingJob();
    }
    
    private void startCheckingJob() {
        service.updateBulkJobResult(data, new RPCCallback<BulkResultData>() {
            public void callback(BulkResultData result) {
                // The latest result is kept so the next request and the log URL use it.
                data = result;
                // Appending an empty string turns the completeness number into the percent text.
                updateJobResult(result.completeness + "", result.bulkJobStatus);
                
                Timer t = new Timer() {
                    public void run() {
                        startCheckingJob();
                    }
                };
                // The next request is scheduled only after a response arrives, one second later,
                // so requests never overlap.
                t.schedule(1000);
            }
        });
    }
    
    protected void updateJobResult(String percent, String status) {
        String msg = Localization.getString("form.workitem.message.bulkEditJobStarted",
                percent, JSJob.getJobLogUrl(data.bulkJobId), status);
        message.setHTMLContent(msg);
    }    
}
