/*
 * Reads a project's "reports.config" document through the repository configuration service and
 * keeps its <report> elements as ReportDefinition values keyed by id. If the document, its root
 * element or the report list is missing, the result is an empty config rather than an error.
 */
package com.cydevia.alm.reports.server;

import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportsConfig {

    /**
     * Maps report id to ReportDefinition, in the order the reports appear in the XML.
     */
    public Map reportsDefinitions;

    public ReportsConfig(Map reportsDefinitions) {
        this.reportsDefinitions = reportsDefinitions;
    }

    public Map getReportDefinitions() {
        return reportsDefinitions;
    }
    
    /**
     * The project's context id selects which configuration is read.
     */
    public static ReportsConfig parse(String projectId) {
        IRepositoryConfigService configService = PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
        Document doc = (Document)configService.getReadConfiguration("reports.config", ProjectUtils.getProject(projectId).getContextId()).getData();
        if (doc == null) {
            return new ReportsConfig(new LinkedHashMap());
        }
        return parse(doc);
    }
    
    private static ReportsConfig parse(Document document) {
        // LinkedHashMap keeps the document order for callers that list reports.
        Map reportDefs = new LinkedHashMap();
        if (document.getDocumentElement() == null) {
            return new ReportsConfig(new LinkedHashMap());
        }
        List<Element> containedElements = DOMHelper.getContainedElements(document.getDocumentElement(), "report");
        if (containedElements == null) {
            return new ReportsConfig(new LinkedHashMap());
        }
        for (Iterator iterator = containedElements.iterator(); iterator.hasNext();) {
            Element reportEl = (Element) iterator.next();
            String id = reportEl.getAttribute("id");
            // A repeated id replaces the earlier definition but keeps the first one's position. An
            // element without an id attribute is stored under the empty string.
            reportDefs.put(id, new ReportDefinition(id,  reportEl.getAttribute("name"),  reportEl.getAttribute("path"), reportEl.getAttribute("calculation")));
        }
        return new ReportsConfig(reportDefs);
    }
    
}
