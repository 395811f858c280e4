/*
 * Builds a report page by passing ReportPage a fixed name, a null array and an HTML path.
 */
package com.cydevia.alm.reports.web.js.portlet;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;

public class CMMICompliencePage extends ReportPage
{
    public CMMICompliencePage(JSPageWidgetEnum id) {super("cmmi-analysis", (String[])null, "html/livecmmi.html", id);}
    
    
    
    
    }
