/*
 * Serves the facts-and-figures report for the build artifact behind a scope. It reuses the stored
 * report when that report is newer than its source fact bases, and otherwise regenerates it. To
 * regenerate, addItems turns each XML item string from the request into Group and Fact objects
 * under one root. generateReport flattens that tree into title/children maps, renders them through
 * TableFragment and writes the HTML to the reports repository. getReportData then reads the result
 * back from the report location. The static builderService is shared by every call and is resolved
 * once, when the class is initialised.
 */
package com.cydevia.alm.reports.server;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.web.server.JSBuilderService;
import com.cydevia.alm.qcentre.factbase.renderers.DistributionFormatter;
import com.cydevia.alm.qcentre.report.scoreboard.TableFragment;
import com.cydevia.alm.reports.shared.FactsFiguresRequest;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.serialization.CachedFactBaseRepository;
import com.cydevia.qcentre.factbase.serialization.FactBaseRepository;
import com.cydevia.qcentre.factbase.serialization.IFactBaseRepository;
import com.cydevia.qcentre.factbase.tools.render.ElementRendererFactory;
import com.cydevia.qcentre.factbase.tools.render.IElementRenderer;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class FactsFiguresReporter {

    /**
     * Looked up during class initialisation, so the platform must already be running the first
     * time this class is touched.
     */
    private static IBuilderService builderService = PlatformContext.getPlatform().lookupService(IBuilderService.class);
    /**
     * Bundle path of the view template, filled on the first getFFTemplate call and reused after
     * that.
     */
    private static String ffTemplate;
    
    
    /**
     * Both branches answer through ReportsProvider.getReportData with the fact bases' modification
     * time and any running update job, so the caller sees the same shape whether the report was
     * reused or rebuilt.
     */
    public static ReportData getReportData(IScope scope, FactsFiguresRequest request) {
        IBuildArtifact buildArtifact = JSBuilderService.getBuildArtifact(scope);
        IJob updateJob = ReportsProvider.isUpdateRunning(buildArtifact, request.calculation);
        
        ILocation reportLocation = ReportsProvider.getReportLocationForLocation(buildArtifact, request.location);
        String artifactId = JSBuilderService.getArtifactId(scope);
        // One wrapper instance serves both the freshness check and every element lookup made
        // during generation.
        CachedFactBaseRepository factBaseRepository = new CachedFactBaseRepository(FactBaseRepository.getFactBaseRepository());

        // Fact base ids whose modification time is compared against the stored report's time.
        Collection factbases = new ArrayList();
        factbases.add("repo-analysis");
        factbases.add("workitems-data");
        factbases.add("score-check");
        
        long reportLastModTime = ReportsProvider.getReportLastModTime(reportLocation);
        long lastModTime = ReportsProvider.getLastModTime((String[])factbases.toArray(new String[factbases.size()]), artifactId, factBaseRepository);
        // The comparison is strict, so equal times cause a rebuild: a report stamped 1000 against
        // fact bases at 1000 is regenerated, while one stamped 1001 is reused.
        if (reportLastModTime > lastModTime) {
            ReportData reportData = ReportsProvider.getReportData(reportLocation, lastModTime, updateJob);
            return reportData;
        }
        
        // The returned HTML is dropped here; the data is read back from the location that
        // generateReport has just written.
        generateReport(reportLocation, request, artifactId, factBaseRepository);
        return ReportsProvider.getReportData(reportLocation, lastModTime, updateJob);
    }



    /**
     * Builds, renders and stores the report, and returns its HTML. Failures while rendering or
     * writing are wrapped in RuntimeException. Parse failures from addItems are already unchecked
     * and surface before the try block.
     */
    private static String generateReport(ILocation reportLocation, FactsFiguresRequest request, String artifactId, IFactBaseRepository factBaseRepository) {
        // Only the root's direct groups and their facts are rendered below; facts on the root
        // itself are never read.
        Group root = new Group("root");
        for (String itemsString : request.items) {
            addItems(itemsString, root, artifactId, factBaseRepository);
        }
        
        try {
            List data = new ArrayList();
            // Each group becomes {"title", "children"}, and each of its facts becomes {"title",
            // "value"}. Both keep the order in which addItems added them, which follows the XML.
            for (Iterator iterator = root.getGroups().iterator(); iterator.hasNext();) {
                Group group = (Group) iterator.next();
                Map groupMap = new HashMap();
                data.add(groupMap);
                groupMap.put("title", group.getLabel());
                List childred = new ArrayList();
                groupMap.put("children", childred);
                for (Iterator iterator2 = group.getFacts().iterator(); iterator2.hasNext();) {
                    Fact fact = (Fact) iterator2.next();
                    Map factMap = new HashMap();
                    childred.add(factMap);
                    factMap.put("title", fact.getLabel());
                    factMap.put("value", fact.getValue());
                }
            }

            StringWriter writer = new StringWriter();
            
            TableFragment table = new TableFragment("facts and figures", data, false);
            table.execute(new PrintWriter(writer));
            String report = writer.getBuffer().toString();
            
            IReportsRepository reportsRepository = builderService.getReportsRepository();
            // The explicit UTF-8 charset name makes getBytes declare a checked exception, which
            // the catch below wraps.
            reportsRepository.writeFile(reportLocation, new ByteArrayInputStream(report.getBytes("UTF-8")));
            return report;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
    }

    /**
     * Parses one XML string and appends one Group for each <group> element to the parent. Each
     * <item> inside a group reads its label, factbase, key and multi attributes and an optional
     * <description> child, and adds a Fact for every element found. When nothing is found, it adds
     * a single placeholder Fact instead.
     */
    private static void addItems(String items, Group parent, String artifactId, IFactBaseRepository factBaseRepository) {
        Element ele;
        try {
            // A malformed string aborts the whole report, because the exception is rethrown
            // unchecked.
            ele = DOMHelper.parseElement(items);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        List gr = DOMHelper.getContainedElements(ele, "group");
        for (Iterator iterator = gr.iterator(); iterator.hasNext();) {
            Element groupEl = (Element) iterator.next();
            Group group = new Group(groupEl.getAttribute("name"));
            parent.groups.add(group);
            List its = DOMHelper.getContainedElements(groupEl, "item");
            for (Iterator itsIt = its.iterator(); itsIt.hasNext();) {
                Element itEl = (Element) itsIt.next();
                String label = itEl.getAttribute("label");
                String factBase = itEl.getAttribute("factbase");
                String key = itEl.getAttribute("key");
                String multi = itEl.getAttribute("multi");
                Element desEl = DOMHelper.getContainedElement(itEl, "description");
                String description = desEl == null ? null : DOMHelper.getContainedText(desEl);
                String item = factBase + ":#" + key;
                if ("true".equals(multi)) {
                    item += "/*";
                    label = null;
                }
                boolean added = false;
                // The update clause clears label after each element, so a configured label names
                // only the first element. Later elements fall back to the renderer header or the
                // element id.
                for (Iterator elements = ReportsProvider.getElements(item, artifactId, factBaseRepository).iterator(); elements.hasNext(); label = null) {
                    IBaseElement factElement = (IBaseElement)elements.next();
                    // Elements whose "kind" property is "distribution" are rendered by
                    // DistributionFormatter instead of the renderer the factory picks.
                    boolean distribution = "distribution".equals(factElement.getPropertyValue("kind"));
                    if (factElement.getChildren().length == 1) {
                        IBaseElement child = factElement.getChildren()[0];
                        if (child.getType().endsWith("target")) {
                        }
                    }
                    IElementRenderer renderer = ElementRendererFactory.getElementRenderer(factElement);
                    if (distribution) {
                        renderer = new DistributionFormatter();
                    }
                    // Label precedence: configured label, then the renderer's plain-text header,
                    // then the element id. Both null and empty strings fall through.
                    if (label == null || label.length() == 0) {
                        label = renderer.getPlainTextHeaderLabel(factElement);
                    }
                    if (label == null || label.length() == 0) {
                        label = factElement.getId();
                    }
                    // The renderer's HTML becomes the value and the description becomes the
                    // tooltip; the url is always null here.
                    Fact fact = new Fact(label, renderer.getHTMLContentLabel(factElement), description, null);
                    group.facts.add(fact);
                    added = true;
                }
                // A placeholder "--" row keeps the item visible when no element was found. Only a
                // null label falls back to the key. A missing label attribute comes back from
                // getAttribute as an empty string and is kept as it is.
                if (!added) {
                    if (label == null) {
                        label = key;
                    }
                    Fact fact = new Fact(label, "--", description, null);
                    group.facts.add(fact);
                }
            }
        }
    }
    
    /**
     * Resolves the template path inside the named bundle on the first call, then returns the
     * cached value.
     */
    private static String getFFTemplate() {
        if (ffTemplate == null) {
            ffTemplate = BundleHelper.getPath("com.cydevia.alm.ui", "webapp/webui/facts-figures/facts-figures-view.vm");
        }
        return ffTemplate;
    }

    /**
     * Walks a slash-separated path under parent, reusing a child with a matching label or
     * appending a new one, and returns the deepest group. For "a/b" it finds or creates "a", then
     * "b" inside "a". A leading slash yields an empty first segment, which creates a group with
     * label "".
     */
    private static Group getGroup(String groupPath, Group parent) {
        for (String groupName : groupPath.split("/")) {
            Group group = parent.getGroup(groupName);
            if (group == null) {
                group = new Group(groupName);
                parent.groups.add(group);
            }
            parent = group;
        }
        return parent;
    }


    /**
     * Node of the report tree: a label plus ordered lists of child groups and facts. The getters
     * return the live lists, and the enclosing class also adds to them directly through the
     * fields.
     */
    public static class Group {
        private String label;
        private List groups = new ArrayList();
        private List facts = new ArrayList();
        
        public Group(String label) {
            this.label = label;
        }

        public List getFacts() {
            return facts;
        }

        public List getGroups() {
            return groups;
        }
        
        /**
         * Linear search that returns the first direct child whose label equals groupName exactly,
         * or null.
         */
        private Group getGroup(String groupName) {
            for (Iterator iter = groups.iterator(); iter.hasNext();) {
                Group group = (Group) iter.next();
                if (group.label.equals(groupName)) {
                    return group;
                }
            }
            return null;
        }

        public String getLabel() {
            return label;
        }
    }
    
    /**
     * Holds one rendered row. Only label and value reach the table built in generateReport.
     */
    public static class Fact {
        private String label;
        private String value;
        private String tooltip;
        private String url;
        
        public Fact(String label, String value, String tooltip, String url) {
            this.label = label;
            this.value = value;
            this.tooltip = tooltip;
            this.url = url;
        }

        public String getLabel() {
            return label;
        }

        public String getTooltip() {
            return tooltip;
        }

        public String getUrl() {
            return url;
        }

        public String getValue() {
            return value;
        }
    }
}
