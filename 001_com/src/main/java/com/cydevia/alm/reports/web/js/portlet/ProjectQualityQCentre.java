/*
 * Configures a report page with the "projectscore" name, a score-check path and an overview HTML
 * file, and gives it the quality topic icon.
 */
package com.cydevia.alm.reports.web.js.portlet;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;

public class ProjectQualityQCentre extends ReportPage
{
    
    
    
    public ProjectQualityQCentre(JSPageWidgetEnum id)
    {
        super("projectscore", "processaudit/project-level/score-check","html/qualitycentre-overview.html",id);

    }

   

    public String getShortcutIcon()
    {
        return "/cydevia/ria/images/topicIcons/quality.png";
    }

}
