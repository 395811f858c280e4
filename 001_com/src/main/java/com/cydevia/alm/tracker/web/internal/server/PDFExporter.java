/*
 * Converts tracker or wiki HTML into a PDF with the PD4ML renderer. The caller builds an exporter
 * (which turns export properties into `$[name]` header/footer constants) and sets the tracker,
 * repository and configuration services. It then calls `setPageFormat`, optionally `adjustWidth`,
 * and finally `render`. Page margins and header/footer sections come from an XML configuration,
 * which is fetched again on every lookup. `render` first cleans the HTML with the Jericho parser,
 * wraps it in an XHTML frame with heading styles and header/footer markup, applies wiki or
 * non-wiki regex rewrites of headings and images, and then renders. Static helpers build the PDF
 * file names.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.exporter.ExportProperties;
import com.cydevia.alm.ui.server.GWTServlet;
import com.cydevia.alm.ui.server.VelocityFactory;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.core.util.xml.CSSStyle;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.internal.TxLogger;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.server.NotificationHTMLBuilder;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Attributes;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.TextExtractor;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zefer.pd4ml.PD4Constants;
import org.zefer.pd4ml.PD4ML;

public class PDFExporter {

    private static final Logger logger = Logger.getLogger(PDFExporter.class);
    /**
     * Captured once when the class loads, so changing the log level later does not turn the debug
     * dump in `render` on or off.
     */
    private static final boolean debug = logger.isDebugEnabled();
    /**
     * Margin used whenever no configuration element, no matching export element or no margin
     * attribute is found.
     */
    private static final int DEFAULT_MARGIN = 20;
    /**
     * System property naming the TrueType font directory; `render` falls back to `java:fonts` when
     * it is unset.
     */
    private static final String PROP_PDF_EXPORT_FONTS_DIR = "pdf.export.fonts.dir";

    /**
     * Identifier passed to the configuration service to read the shared PDF export configuration
     * document.
     */
    public final static String PDFEXPORT_CONFIG_ID = "pdfexport.config";

    /**
     * Paper names are compared case-insensitively in `getFormat`; any other name, or null, yields
     * A4.
     */
    public static final String PAPER_SIZE_A4 = "A4";
    private static final String PAPER_SIZE_A3 = "A3";
    private static final String PAPER_SIZE_LETTER = "Letter";
    private static final String PAPER_SIZE_LEGAL = "Legal";
    private static final String PAPER_SIZE_TABLOID = "Tabloid";

    /**
     * A single renderer per exporter: page size, insets, HTML width, styles and cookies all
     * accumulate on it before `render`.
     */
    private final PD4ML pdf;
    private ITrackerService trackerService;
    private IRepositoryService repositoryService;
    private IRepositoryConfigService repositoryConfigurationService;

    @NotNull
    private final ExportProperties properties;
    /**
     * Placeholder values substituted for `$[name]` in header and footer content; a later put with
     * the same name replaces the earlier value.
     */
    private final HashMap<String, String> constants = new HashMap<String, String>();
    private final boolean isWiki;
    private final ExportType pdfExportType;

    /**
     * When set, `render` performs an extra measuring pass to size the HTML width to the content.
     */
    private boolean adjustWidth = false;
    /**
     * Header/footer Velocity context; when set, it takes precedence over the thread-local context
     * in `processVelocity`.
     */
    private VelocityContext velocityContext;

    /**
     * Heading levels from `tocInit` to `tocMax` stay headings in wiki mode; levels outside that
     * range become divs. Both are set by `processToc` before any heading rewrite reads them.
     */
    private int tocInit;
    private int tocMax;

    @SuppressWarnings("squid:S1104")
    public static ThreadLocal<VelocityContext> threadLocalVelocityContext = new ThreadLocal<>();

    public enum Margin {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    /**
     * Export flavours. `tag` names the element looked up in the configuration, and the render
     * target picks the HTML builder variant used for constants and figure lists.
     */
    public enum ExportType {
        PDF("pdf") {
            @Override
            public @NotNull RichTextRenderTarget getRenderTarget() {
                return RichTextRenderTarget.PDF_EXPORT;
            }
        },
        PDF_COMPARE("pdf-compare") {
            @Override
            public @NotNull RichTextRenderTarget getRenderTarget() {
                return RichTextRenderTarget.COMPARE_PDF_EXPORT;
            }
        },
        PDF_COMPARE_DOCUMENTS("pdf-compare-documents") {
            @Override
            public @NotNull RichTextRenderTarget getRenderTarget() {
                return RichTextRenderTarget.COMPARE_PDF_EXPORT;
            }
        };

        public String tag;

        private ExportType(String tag) {
            this.tag = tag;
        }

        public abstract @NotNull RichTextRenderTarget getRenderTarget();
    }

    /**
     * Plain PDF export driven by a single set of properties.
     */
    public PDFExporter(@NotNull ExportProperties properties, boolean isWiki) {
        this(isWiki, ExportType.PDF, properties);
    }

    /**
     * At least one properties object is required: the first supplies the configuration location
     * and context id. The string properties of every element become constants, so for a duplicated
     * key the later element wins.
     */
    public PDFExporter(boolean isWiki, @NotNull ExportType pdfExportType, @NotNull ExportProperties... exportProperties) {
        this.properties = exportProperties[0];
        this.isWiki = isWiki;
        this.pdf = new PD4ML();
        this.pdfExportType = pdfExportType;
        for (ExportProperties exportProperty : exportProperties) {
            processExportProperties(exportProperty);
        }
    }

    @NotNull
    private static VelocityEngine createVelocityEngine() {
        return new VelocityFactory(logger).engine();
    }

    /**
     * Each value is written as text into a fresh builder chosen by the export type's render
     * target. The built string, not the raw value, is stored, and a new builder per entry keeps
     * values from running together.
     */
    private void processExportProperties(ExportProperties exportProperties) {
        Map<String, String> properties = exportProperties.getStringProperties();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            HtmlFragmentBuilder builder = pdfExportType.getRenderTarget().selectBuilderTarget(ServerUiContext.getInstance().createHtmlFragmentBuilderFor());
            builder.text(entry.getValue());
            setHeaderFooterConstant(entry.getKey(), builder.toString());
        }
    }

    /**
     * The services must already be set, because the insets and width both call `getMargin`, which
     * reads the configuration (six reads per call here). In landscape the width is derived from
     * the original format's height, matching the swapped orientation.
     */
    public void setPageFormat(String paperSize, boolean isLandscape) {

        Dimension pageFormat = getFormat(paperSize);
        pdf.setPageSize(isLandscape ? pdf.changePageOrientation(pageFormat) : pageFormat);

        pdf.setPageInsets(new Insets(getMargin(Margin.TOP),
                getMargin(Margin.LEFT),
                getMargin(Margin.BOTTOM),
                getMargin(Margin.RIGHT)));

        int pageWidth = getPageWidth(isLandscape ? pageFormat.height : pageFormat.width);
        pdf.setHtmlWidth(pageWidth);

    }

    /**
     * Subtracts both margins from the given page dimension and scales by 1.3, truncating toward
     * zero. For example, 595 with default margins of 20 gives (595 - 40) * 1.3 = 721.5, which
     * becomes 721.
     */
    public int getPageWidth(int original) {
        double marginLeft = getMargin(Margin.LEFT);
        double marginRight = getMargin(Margin.RIGHT);
        int intValue = Double.valueOf((original - marginLeft - marginRight) * 1.3).intValue();
        return intValue;
    }

    private static Dimension getFormat(String paperSize) {

        if (paperSize == null) {
            return PD4Constants.A4;
        }

        if (PAPER_SIZE_TABLOID.equalsIgnoreCase(paperSize)) {
            return PD4Constants.TABLOID;
        } else if (PAPER_SIZE_A3.equalsIgnoreCase(paperSize)) {
            return PD4Constants.A3;
        } else if (PAPER_SIZE_LETTER.equalsIgnoreCase(paperSize)) {
            return PD4Constants.LETTER;
        } else if (PAPER_SIZE_LEGAL.equalsIgnoreCase(paperSize)) {
            return PD4Constants.LEGAL;
        } else {
            return PD4Constants.A4;
        }
    }

    /**
     * A specific configuration location from the primary properties wins if it exists and parses.
     * Otherwise the shared configuration is read for the properties' context id, or for the
     * default repository's root group. Nothing is cached, and any failure is rethrown unchecked.
     */
    protected Element getConfigurationElement() {
        try {
            ILocation specificConfigurationLocation = properties.getConfigurationLocation();
            if (specificConfigurationLocation != null) {
                IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(specificConfigurationLocation);
                boolean hasSpecificConfiguration = connection.exists(specificConfigurationLocation);
                if (hasSpecificConfiguration) {
                    InputStream configuration = connection.getContent(specificConfigurationLocation);
                    Document doc = DOMHelper.parseDocument(configuration, "UTF-8");
                    // A file that exists but yields no document falls through to the shared
                    // configuration rather than returning null.
                    if (doc != null) {
                        return doc.getDocumentElement();
                    }
                }
            }

            IContextId contextId = properties.getContextId();
            Document cfgDoc = (Document) repositoryConfigurationService.getReadConfiguration(
                    PDFEXPORT_CONFIG_ID, contextId == null ? getRepoContextId() : contextId).getData();
            if (cfgDoc == null) {
                // No configuration means callers use defaults: 20 for margins and no header or
                // footer.
                return null;
            }
            Element rootElm = cfgDoc.getDocumentElement();
            return rootElm;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Context id of the project group at the root of the `default` repository; `trackerService`
     * must be set for this path.
     */
    private IContextId getRepoContextId() {
        ILocation rootLocation = repositoryService.getRepository("default").getRootLocation();
        IProjectGroup group = trackerService.getProjectsService().getProjectGroupAtLocation(rootLocation);
        return group.getContextId();
    }

    /**
     * Reads the margin attribute from the first element matching the export type's tag, or `pdf`
     * for compare types. For example, `<pdf marginLeft="15">` yields 15 for LEFT and 20 for RIGHT.
     * A non-numeric value throws `NumberFormatException`.
     */
    public int getMargin(Margin margin) {
        Element configurationElement = getConfigurationElement();
        if (configurationElement != null) {
            NodeList elementsByTagName = getElementsFromConfiguration(configurationElement);
            if (elementsByTagName.getLength() > 0) {
                Element pdfElement = (Element) elementsByTagName.item(0);
                String attribute = null;
                switch (margin) {
                    case LEFT:
                        attribute = "marginLeft";
                        break;
                    case RIGHT:
                        attribute = "marginRight";
                        break;
                    case TOP:
                        attribute = "marginTop";
                        break;
                    case BOTTOM:
                        attribute = "marginBottom";
                        break;
                    default:
                        break;
                }
                if (pdfElement.hasAttribute(attribute)) {
                    return Integer.parseInt(pdfElement.getAttribute(attribute));
                }
            }
        }

        return DEFAULT_MARGIN;
    }

    /**
     * Enables automatic width adjustment in the renderer and flags `render` to measure the
     * content's right edge before the real pass.
     */
    public void adjustWidth() {
        adjustWidth = true;
        pdf.adjustHtmlWidth();
    }

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    public void setRepositoryConfigurationService(IRepositoryConfigService repositoryConfigurationService) {
        this.repositoryConfigurationService = repositoryConfigurationService;
    }

    public void setRepositoryService(IRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Builds one bold 12px rule covering heading classes `.heading-7` upward. The property
     * defaults to 10 but is raised to at least 30, so by default the selectors run from
     * `.heading-7` to `.heading-31`. Header/footer markup sits between head and body.
     */
    public String getDefaultHtml(String inputHtml, String name, String pdfHeaderFooterHTML) {

        String styles = "";
        Integer headingLimit = Integer.getInteger("com.cydevia.tracker.defaultNumberOfHeadings", 10);
        headingLimit = Math.max(headingLimit, 30);
        for (int i = 7; i <= headingLimit + 1; i++) {
            styles += ".heading-" + i + ",";
        }
        // The loop always runs at least once because the limit is at least 30, so there is always
        // a trailing comma to drop.
        styles = styles.substring(0, styles.length() - 1);
        styles += "{margin: 0.83em 0 0.41em;font-size: 12px !important;line-height:1.4em;color:black !important;font-weight:bold;font-family:Arial !important;}";

        String frameHtml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\"><head>"
                + "<TITLE>"
                + name
                + "</TITLE><META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\"/>"
                + "<style>" + styles + "</style>" + "</head>"
                + (pdfHeaderFooterHTML != null ? pdfHeaderFooterHTML : "") + "<body><div></div>"
                + inputHtml + "</body>" + "</html>";

        return frameHtml;
    }

    /**
     * Only ever turns outlines on; passing false leaves the renderer's setting untouched.
     */
    public void generateOutlines(boolean generateOutlines) {
        if (generateOutlines) {
            pdf.generateOutlines(generateOutlines);
        }
    }

    /**
     * Four stylesheets are added in a fixed order; later sheets can override rules from earlier
     * ones. This is called on each render after the cache is cleared.
     */
    private void addStyles() {
        pdf.addStyle(getStyleContent("com.cydevia.alm.wiki", "src/main/webapp/skins/sidecar/pdf.css"), true);
        pdf.addStyle(getStyleContent("com.cydevia.alm.ui", "war/gwt/cydevia/dle_pdf_export.css"), true);
        pdf.addStyle(getStyleContent("com.cydevia.alm.ui", "war/gwt/cydevia/ui_wiki_pdf_common.css"), true);
        pdf.addStyle(Configuration.getInstance().ui().listStyle().getStyle(), true);
    }

    /**
     * UI-bundle sheets are read through the GWT servlet; others are evaluated as Velocity
     * templates. An IE-only opacity filter declaration is then removed from the result.
     */
    private String getStyleContent(String pluginName, String fileName) {
        String result;
        if ("com.cydevia.alm.ui".equals(pluginName)) {
            result = GWTServlet.getCssFileContent(fileName);
        } else {
            result = processCssByVelocity(pluginName, fileName);
        }

        if (result != null && result.contains("filter:alpha(opacity=30);")) {
            result = result.replaceAll("filter:alpha\\(opacity=30\\);", "");
        }
        return result;
    }

    /**
     * Evaluates the bundle file as a Velocity template with only `isWiki` in context. A missing
     * file yields "". A failure is logged, and whatever output was written before it is returned.
     */
    private String processCssByVelocity(String pluginName, String fileName) {
        File template = new File(BundleHelper.getPath(pluginName, fileName));
        if (template.exists() && template.isFile()) {
            BufferedReader reader = null;
            StringWriter writer = new StringWriter();
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(template)));

                // A reader that is not ready (for example, an empty file) skips evaluation and
                // returns an empty string.
                if (reader.ready()) {
                    createVelocityEngine().evaluate(getVelocityContext(), writer, null, reader);
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            } finally {
                StreamUtils.safeClose(writer);
                StreamUtils.safeClose(reader);
            }

            return writer.toString();
        }
        return "";
    }

    /**
     * Separate from the header/footer context: stylesheets see only the wiki flag.
     */
    private VelocityContext getVelocityContext() {
        VelocityContext vContext = new VelocityContext();
        vContext.put("isWiki", isWiki);
        return vContext;
    }

    public void useServletContext(ServletContext sc) {
        pdf.useServletContext(sc);
    }

    public void useHttpRequest(HttpServletRequest req, HttpServletResponse res) {
        pdf.useHttpRequest(req, res);
    }

    public void setCookie(String name, String value) {
        pdf.setCookie(name, value);
    }

    public void setSessionID(String id) {
        pdf.setSessionID(id);
    }

    /**
     * Order matters. Fonts and the extra resource loader are configured, the cache is cleared
     * before styles are added, the body is cleaned via Jericho, then framed with styles and
     * header/footer, then rewritten with mode-specific regexes, and finally rendered. The
     * header/footer sections are Velocity- and constant-processed while framing.
     */
    public void render(OutputStream out, String html, String name, boolean includeHeaderFooter) throws Exception {

        pdf.useTTF(System.getProperty(PROP_PDF_EXPORT_FONTS_DIR, "java:fonts"), true);
        pdf.setDefaultTTFs("Times New Roman", "Arial", "Courier New");

        HashMap<String, String> map = new HashMap<>();
        map.put("pd4ml.extra.resource.loaders", CustomFileResourceProvider.class.getName());
        pdf.setDynamicParams(map);

        pdf.clearCache();
        addStyles();

        html = processHTMLCleanupAndFixes(html);

        String result = getDefaultHtml(html, name, getHeaderFooterHTML(includeHeaderFooter));

        if (isWiki) {
            result = processHtmlForPDFWiki(result);
        } else {
            result = processHtmlForPDF(result);
        }

        // Turns the numeric entity for a hyphen back into a literal hyphen before rendering.
        result = result.replaceAll("&#45;", "-");// set as '-'
        result = result.replaceAll("\u200b", ""); // UNICODE ZERO WIDTH SPACE char

        if (debug) {
            logger.debug("PDF EXPORTER INPUT: " + result);
        }

        StringReader reader = new StringReader(result);
        TxLogger.began("pdf", "render");
        // The first pass goes to a discarding stream just to read the measured right edge. The
        // reader is recreated because that pass consumed it, and a non-positive or missing
        // measurement leaves the width unchanged.
        if (adjustWidth) {
            pdf.render(reader, new NullOutputStream(), new URL(NotificationHTMLBuilder.BASE_URL), "UTF-8");
            reader = new StringReader(result);
            int computedWidth = ObjectHelper.getInt(pdf.getLastRenderInfo("pd4ml.right.edge.px"), -1);
            if (computedWidth > 0) {
                pdf.setHtmlWidth(computedWidth);
            }
        }
        // An empty base URL renders without one, so relative resource references are not resolved
        // against a server address.
        boolean testing = StringUtils.getNullIfEmptyTrimmed(NotificationHTMLBuilder.BASE_URL) == null;
        if (!testing) {
            pdf.render(reader, out, new URL(NotificationHTMLBuilder.BASE_URL), "UTF-8");
        } else {
            pdf.render(reader, out);
        }
        TxLogger.ended("pdf", "render");
    }

    /**
     * Every step reads positions from the same parsed source and records its edits in one output
     * document, so no step sees another step's changes. Figure lists are built only outside wiki
     * mode.
     */
    public String processHTMLCleanupAndFixes(String html) {
        Source source = new Source(html);
        source.fullSequentialParse();
        OutputDocument outputDocument = new OutputDocument(source);
        processImageElements(source, outputDocument);
        if (!isWiki) {
            processCaptionElements(source, outputDocument);
        }
        processParagraphElements(source, outputDocument);
        processTableElements(source, outputDocument);
        String result = outputDocument.toString();
        return result;
    }

    /**
     * Replaces each figure-list macro element with a table holding one linked row per caption that
     * shares its `data-sequence`. A macro whose sequence has no captions stays as it is. Each link
     * points to `#` plus the caption's anchor name, or to bare `#` when there is none.
     */
    private void processCaptionElements(@NotNull Source source, @NotNull OutputDocument outputDocument) {
        List<net.htmlparser.jericho.Element> tocElements = source.getAllElements("id", Pattern.compile("^cydevia_wiki macro name=tof.*"));
        if (tocElements.isEmpty()) {
            return;
        }
        StrictMap<String, StrictHashSet<CaptionData>> captions = getCaptionElements(source);

        for (net.htmlparser.jericho.Element tocElement : tocElements) {
            String sequence = tocElement.getAttributeValue("data-sequence");
            StrictHashSet<CaptionData> items = captions.get(sequence);

            if (items != null) {
                HtmlFragmentBuilder builder = pdfExportType.getRenderTarget().selectBuilderTarget(
                        ServerUiContext.getInstance().createHtmlFragmentBuilderFor());

                HtmlTagBuilder table = builder.tag().table();

                for (CaptionData captionData : items) {
                    HtmlTagBuilder td = table.append().tag().tr()
                            .append().tag().td();
                    HtmlTagBuilder a = td.append().tag().a();
                    a.attributes()
                            .href(
                                    HtmlLinkFactory.fromEncodedAbsoluteUrl(
                                            "#"
                                                    + com.cydevia.alm.shared.util.StringUtils.getNotNull(captionData.name)))
                            .className("cydevia-dle-tof-link");
                    // The link text is the whole enclosing block's text, not just the caption
                    // span.
                    a.append().text(captionData.element.getTextExtractor().toString());
                }
                builder.finished();

                outputDocument.replace(tocElement, builder.toString());
            }
        }
    }

    /**
     * Equal and hashed by the enclosing element alone, so a second caption inside the same block
     * counts as a duplicate within its sequence's set.
     */
    private static class CaptionData {
        @Nullable
        public String name;
        @NotNull
        public net.htmlparser.jericho.Element element;

        public CaptionData(@NotNull net.htmlparser.jericho.Element parentElement, @Nullable String name) {
            this.element = parentElement;
            this.name = name;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + element.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            CaptionData other = (CaptionData) obj;
            if (!element.equals(other.element)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Finds all captions in HTML and returns them grouped by sequence number. Returns a not-null map (might be
     * empty).
     * 
     * @param source HTML content
     */
    @NotNull
    private StrictMap<String, StrictHashSet<CaptionData>> getCaptionElements(@NotNull Source source) {
        // Spans with `data-sequence` are grouped under that value. Each is recorded with its
        // nearest enclosing div, p, li, pre, th or td; a caption with no such ancestor is skipped.
        StrictMap<String, StrictHashSet<CaptionData>> result = new StrictMapImpl<String, StrictHashSet<CaptionData>>();
        List<net.htmlparser.jericho.Element> potentialCaptions = new ArrayList<net.htmlparser.jericho.Element>(
                source.getAllElementsByClass("cydevia-rte-caption"));
        for (net.htmlparser.jericho.Element captionElement : potentialCaptions) {
            String dataSequence = captionElement.getAttributeValue("data-sequence");
            if (isValidCaption(captionElement, dataSequence)) {
                net.htmlparser.jericho.Element parent = captionElement.getParentElement();
                while (parent != null && !isCellElement(parent)) {
                    parent = parent.getParentElement();
                }
                if (parent == null) {
                    continue;
                }
                StrictHashSet<CaptionData> sequenceElements = result.get(dataSequence);
                if (sequenceElements == null) {
                    sequenceElements = new StrictHashSet<CaptionData>();
                    result.put(dataSequence, sequenceElements);
                }
                // May be null when no child carries a `dlecaption_` name.
                String anchorName = getReferralAnchorName(captionElement);
                sequenceElements.add(new CaptionData(parent, anchorName));
            }
        }
        return result;
    }

    /**
     * Only a span that carries a `data-sequence` attribute counts; the class match was already
     * done by the caller.
     */
    private boolean isValidCaption(net.htmlparser.jericho.Element element, String dataSequence) {
        if (HtmlTag.span.name().equalsIgnoreCase(element.getName()) && dataSequence != null) { // span with data-sequence
            return true;
        }
        return false;
    }

    @Nullable
    private String getReferralAnchorName(@NotNull net.htmlparser.jericho.Element potentialCaptionNumber) {
        List<net.htmlparser.jericho.Element> childElements = potentialCaptionNumber.getChildElements();
        for (net.htmlparser.jericho.Element child : childElements) {
            String name = com.cydevia.alm.shared.util.StringUtils.getNotNull(child.getAttributeValue("name"));
            if (name.startsWith("dlecaption_")) {
                return name;
            }
        }
        return null;
    }

    /**
     * `valueOf` requires the lowercased tag name to be an `HtmlTag` constant.
     */
    private boolean isCellElement(@NotNull net.htmlparser.jericho.Element parent) {
        HtmlTag tag = HtmlTag.valueOf(com.cydevia.alm.shared.util.StringUtils.toLowerCase(parent.getName()));
        if (tag == HtmlTag.div || tag == HtmlTag.p || tag == HtmlTag.li || tag == HtmlTag.pre || tag == HtmlTag.th
                || tag == HtmlTag.td) {
            return true;
        }
        return false;
    }

    /**
     * Prepends `page-break-inside: avoid;` to each image's style. For example,
     * `style="width:10px"` becomes `style="page-break-inside: avoid;width:10px"`. The linked map
     * keeps the original attribute order when the attributes are rewritten.
     */
    private void processImageElements(@NotNull Source source, @NotNull OutputDocument outputDocument) {
        List<net.htmlparser.jericho.Element> imageElements = source.getAllElements("img");
        for (net.htmlparser.jericho.Element img : imageElements) {
            Attributes attributes = img.getAttributes();
            Map<String, String> newAttributes = new LinkedHashMap<>();

            for (Attribute attribute : attributes) {
                String name = attribute.getKey();
                String value = attribute.getValue();
                newAttributes.put(name, value);
            }

            String style = newAttributes.get("style");

            if (style == null) {
                style = "page-break-inside: avoid;";
            } else {
                style = "page-break-inside: avoid;" + style;
            }

            newAttributes.put("style", style);
            outputDocument.replace(attributes, newAttributes);
        }
    }

    /**
     * A table marked `data-keep-next="true"` whose next element is a `p` is wrapped with that
     * paragraph in an unbreakable two-row table, and the paragraph's original spot is emptied. Any
     * other following element leaves the table untouched.
     */
    private void processTableElements(@NotNull Source source, @NotNull OutputDocument outputDocument) {
        List<net.htmlparser.jericho.Element> tableElements = source.getAllElements("table");
        for (net.htmlparser.jericho.Element table : tableElements) {
            if ("true".equals(table.getAttributeValue("data-keep-next"))) {
                // The first element starting at or after the table's end; null at the end of the
                // document.
                net.htmlparser.jericho.Element next = source.getNextElement(table.getEnd());
                if (next == null) {
                    continue;
                }
                String tagName = next.getStartTag().getName();
                if ("p".equalsIgnoreCase(tagName)) {

                    StringBuilder builder = new StringBuilder();
                    builder.append("<table style=\"page-break-inside: avoid;width:100%;\"><tr><td>");
                    builder.append(table);
                    builder.append("</td></tr><tr><td>");
                    builder.append(next);
                    builder.append("</td></tr></table>");
                    outputDocument.replace(table, builder);
                    outputDocument.replace(next, "");
                }

            }
        }
    }

    /**
     * A paragraph holding only a `br` and no text collapses to `<br/>`. A paragraph marked
     * `data-keep-next="true"` followed by a `p` or `table` is removed and reinserted, together
     * with that element, in an unbreakable wrapper table at the follower's position. Both rules
     * can apply to the same paragraph.
     */
    private void processParagraphElements(@NotNull Source source, @NotNull OutputDocument outputDocument) {
        List<net.htmlparser.jericho.Element> paragraphElements = source.getAllElements("p");
        for (net.htmlparser.jericho.Element paragraph : paragraphElements) {
            if (paragraph.getChildElements().size() == 1) {
                TextExtractor textExtractor = paragraph.getTextExtractor();
                String possibleText = textExtractor.toString();
                if (possibleText == null || possibleText.isEmpty()) {
                    net.htmlparser.jericho.Element possibleBr = paragraph.getChildElements().get(0);
                    StartTag startTag = possibleBr.getStartTag();
                    if ("br".equals(startTag.getName())) {
                        outputDocument.replace(paragraph, "<br/>");
                    }
                }
            }
            // keep next table or paragraph with the current one on the same page
            if ("true".equals(paragraph.getAttributeValue("data-keep-next"))) {
                net.htmlparser.jericho.Element next = source.getNextElement(paragraph.getEnd());
                if (next == null) {
                    continue;
                }
                String tagName = next.getStartTag().getName();
                if (!"p".equalsIgnoreCase(tagName) && !"table".equalsIgnoreCase(tagName)) {
                    continue;
                }
                StringBuilder builder = new StringBuilder();
                builder.append("<table style=\"page-break-inside: avoid;width:100%;\"><tr><td>");
                // The wrapper copies the original source text of both elements, not any edits
                // recorded earlier in this pass.
                builder.append(paragraph);
                builder.append("</td></tr><tr><td>");
                builder.append(next);
                builder.append("</td></tr></table>");
                outputDocument.replace(paragraph, "");
                outputDocument.replace(next, builder);
            }
        }
    }

    /**
     * Wiki only. Scans the whole document for `tocInit`/`tocMax` attribute values, defaulting to 2
     * and 6. A non-integer value throws `NumberFormatException`.
     */
    private void processToc(String renderDocument) {

        if (!isWiki) {
            return;
        }

        // read the tocInit and tocMax attributes, the last occurrence wins
        String patternInit = "tocInit=\"([^\"]*)\"";
        Pattern patternCompiledInit = Pattern.compile(patternInit);
        int init = 2;
        Matcher cContent = patternCompiledInit.matcher(renderDocument);
        while (cContent.find()) {
            init = Integer.parseInt(cContent.group(1));
        }

        String patternMax = "tocMax=\"([^\"]*)\"";
        Pattern patternCompiledMax = Pattern.compile(patternMax);
        int max = 6;
        Matcher maxContent = patternCompiledMax.matcher(renderDocument);
        while (maxContent.find()) {
            max = Integer.parseInt(maxContent.group(1));
        }

        this.tocInit = init;
        this.tocMax = max;
    }

    /**
     * Emits one `pd4ml:page.header` or `pd4ml:page.footer` element per configured section with
     * content, adding `height` and `scope` only when non-empty. Content passes through Velocity
     * first, then constants, so constant values are never Velocity-evaluated. For example, `Page
     * $[title]` with title `Spec` becomes `Page Spec`.
     */
    @NotNull
    private String getHeaderFooterHTML(boolean includeHeaderFooter) throws Exception {

        if (!includeHeaderFooter) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        List<HeaderFooterSection> sections = getHeaderOrFooterSections();
        for (HeaderFooterSection section : sections) {

            if (section.hasContent()) {
                String tag = section.isHeader() ? "pd4ml:page.header" : "pd4ml:page.footer";
                result.append("<");
                result.append(tag);
                if (section.hasHeight()) {
                    result.append(" height=\"");
                    result.append(section.getHeight());
                    result.append("\"");
                }
                if (section.hasScope()) {
                    result.append(" scope=\"");
                    result.append(section.getScope());
                    result.append("\"");
                }
                result.append(">");
                result.append(processConstants(processVelocity(section.getContent())));

                result.append("</");
                result.append(tag);
                result.append(">");
            }
        }
        return result.toString();
    }

    /**
     * The instance context wins over the thread-local one; with neither, the input is returned
     * unchanged.
     */
    private String processVelocity(String input) throws Exception {
        VelocityContext vContext = velocityContext;
        if (vContext == null) {
            vContext = threadLocalVelocityContext.get();
        }
        if (vContext == null) {
            return input;
        }
        StringWriter writer = new StringWriter();
        createVelocityEngine().evaluate(vContext, writer, null, input);
        return writer.toString();
    }

    /**
     * Compare exports fall back to the plain `pdf` element when the configuration has no element
     * for their own tag.
     */
    private NodeList getElementsFromConfiguration(Element configurationElement) {
        NodeList elementsByTagName = configurationElement.getElementsByTagName(pdfExportType.tag);
        if (elementsByTagName.getLength() == 0 && (pdfExportType.equals(ExportType.PDF_COMPARE)
                || pdfExportType.equals(ExportType.PDF_COMPARE_DOCUMENTS))) {
            elementsByTagName = configurationElement.getElementsByTagName(ExportType.PDF.tag);
        }
        return elementsByTagName;
    }

    /**
     * Collects direct `header`/`footer` children (case-insensitive) of the first matching export
     * element. Only children with a CDATA section become sections, and both a missing
     * configuration and a missing element yield an empty list.
     */
    @NotNull
    private List<HeaderFooterSection> getHeaderOrFooterSections() {
        List<HeaderFooterSection> sections = new ArrayList<>();
        Element configurationElement = getConfigurationElement();
        if (configurationElement != null) {
            NodeList elementsByTagName = getElementsFromConfiguration(configurationElement);
            if (elementsByTagName.getLength() > 0) {
                Node pdfElement = elementsByTagName.item(0);
                NodeList childNodes = pdfElement.getChildNodes();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    Node node = childNodes.item(i);
                    if (node instanceof Element) {
                        String elName = node.getNodeName();
                        Element el = (Element) node;
                        boolean isHeader = "header".equalsIgnoreCase(elName);

                        if (isHeader || "footer".equalsIgnoreCase(elName)) {
                            // DOM `getAttribute` returns an empty string for an absent attribute,
                            // which `hasHeight` and `hasScope` treat as absent.
                            String h = el.getAttribute("height");
                            String scope = el.getAttribute("scope");
                            CDATASection cData = getCData(node);
                            if (cData != null) {
                                String content = cData.getData();

                                // Under this guard, a plain-PDF comparison's single `$[revision]`
                                // placeholder is expanded into `$[revision1]-$[revision2]`, so
                                // both revision constants can fill it.
                                if (pdfExportType.tag != pdfElement.getNodeName()) {
                                    switch (pdfExportType) {
                                        case PDF_COMPARE:
                                            content = content.replaceAll("\\$\\[revision\\]", "\\$\\[revision1\\]-\\$\\[revision2\\]");
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                HeaderFooterSection section = new HeaderFooterSection(isHeader);
                                section.setHeight(h);
                                section.setScope(scope);
                                section.setContent(content);
                                sections.add(section);
                            }
                        }
                    }
                }

                return sections;
            }
        }

        return sections;
    }

    /**
     * Replaces every `$[key]` with its value, using an empty string for null. The replacement is
     * quoted, so a `$` or `\` in the value is inserted literally. The key itself is placed into
     * the pattern as is.
     */
    private String processConstants(String content) {
        for (String key : constants.keySet()) {
            String replacement = constants.get(key);
            if (replacement == null) {
                replacement = "";
            }
            content = content.replaceAll("\\$\\[" + key + "\\]", Matcher.quoteReplacement(replacement));
        }

        return content;
    }

    /**
     * Returns the first CDATA child only; plain text and any later CDATA in the element are
     * ignored.
     */
    private static CDATASection getCData(Node node) {
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            if (childNode instanceof CDATASection) {
                return (CDATASection) childNode;
            }
        }
        return null;
    }

    /**
     * Adds or overwrites a placeholder value; it must be called before `render` for it to appear
     * in headers or footers.
     */
    public void setHeaderFooterConstant(String name, String valueStr) {
        constants.put(name, valueStr);
    }

    /**
     * Non-wiki rewrites: enum icon paths are redirected, an exact `<p><br></p>` collapses to
     * `<br/>`, middle alignment becomes a page-break-avoid rule, headings move up one level, block
     * images are wrapped for alignment, and auto margins become centre alignment.
     */
    public String processHtmlForPDF(String html) {
        html = html.replaceAll("/ria/images/enums/", "/icons/default/enums/");
        // br wrapped is replaced
        html = html.replaceAll("<p><br></p>", "<br/>");
        html = html.replaceAll("vertical-align:middle;", "page-break-inside:avoid;");
        html = adjustHeadingsForPDF(html);
        html = adjustImageAlignmentForPDF(html);
        html = html.replaceAll("margin:[ ]*auto;", "align:center;");

        return html;
    }

    /**
     * Headings are shifted down one level in ascending order. For example, h2 becomes h1 before h3
     * becomes h2, so an already-shifted tag is never matched again. The shift cascades only if
     * this order is reversed. After the shift, old h6 tags are h5, which is why deep heading
     * classes are looked up on h5.
     */
    private String processHtmlForPDFWiki(String renderDocument) {
        processToc(renderDocument);
        renderDocument = repairHeading(renderDocument, 2, 1);
        renderDocument = repairHeading(renderDocument, 3, 2);
        renderDocument = repairHeading(renderDocument, 4, 3);
        renderDocument = repairHeading(renderDocument, 5, 4);
        renderDocument = repairHeading(renderDocument, 6, 5);
        renderDocument = transformHeading(renderDocument, "heading-1-1-1-1-1-1", "h5", "h6");
        renderDocument = transformHeading(renderDocument, "heading-1-1-1-1-1-1-1", "h5", "div");
        renderDocument = transformHeading(renderDocument, "heading-1-1-1-1-1-1-1-1", "h5", "div");
        renderDocument = transformHeading(renderDocument, "heading-1-1-1-1-1-1-1-1-1", "h5", "div");
        renderDocument = transformHeading(renderDocument, "heading-1-1-1-1-1-1-1-1-1-1", "h5", "div");
        renderDocument = transformHeading(renderDocument, "heading-1-1-1-1-1-1-1-1-1-1-1", "h5", "div");
        renderDocument = transformHeading(renderDocument, "heading-1-1-1-1-1-1-1-1-1-1-1-1", "h5", "div");

        renderDocument = renderDocument.replaceAll("vertical-align:middle;", "page-break-inside:avoid;");
        renderDocument = adjustImageAlignmentForPDF(renderDocument);

        renderDocument = renderDocument.replaceAll("margin:[ ]*auto;", "align:center;");

        return renderDocument;
    }

    /**
     * Plain text replacement of `<hN` and `hN>`. The target is a div when its level is hidden by
     * the table-of-contents range. With the defaults 2..6, level 1 is hidden, so former h2
     * headings become divs.
     */
    private String repairHeading(String renderDocument, int from, int to) {
        boolean hide = isHeadingHiddenByToc(to);
        renderDocument = renderDocument.replaceAll("<h" + from, hide ? "<div" : "<h" + to);
        renderDocument = renderDocument.replaceAll("h" + from + ">", hide ? "div>" : "h" + to + ">");
        return renderDocument;
    }

    /**
     * Hidden when outside [tocInit, tocMax]. With the defaults, level 1 and any level above 6 are
     * hidden.
     */
    private boolean isHeadingHiddenByToc(int level) {
        boolean hide = level < tocInit || level > tocMax;
        return hide;
    }

    /**
     * Matches a `from` start tag carrying exactly this class, together with either a self-closing
     * end or everything up to the first matching close tag. DOTALL lets the match span lines. Only
     * an `hN` target can be hidden; a `div` target is used as given.
     */
    private String transformHeading(String renderDocument, String className, String from,
            String to) {
        Pattern patternCompiledInit = Pattern.compile(
                "<" + from + "[^>]+?class=\"" + className + "\"([^>]*/>|[^>]*>.*?</" + from + ">)?",
                Pattern.DOTALL);
        Matcher cContent = patternCompiledInit.matcher(renderDocument);
        StringBuffer sb = new StringBuffer();

        while (cContent.find()) {
            String group = cContent.group();

            boolean hide = false;
            if (to.startsWith("h")) {
                int level = Integer.parseInt(to.substring(1));
                hide = isHeadingHiddenByToc(level);
            }

            String finalElementName = hide ? "div" : to;

            group = group.replaceAll("<" + from, "<" + finalElementName);
            group = group.replaceAll(from + ">", finalElementName + ">");
            // The group is quoted, so a '$' or '\' inside the matched markup is copied literally.
            cContent.appendReplacement(sb, Matcher.quoteReplacement(group));
        }
        cContent.appendTail(sb);
        renderDocument = sb.toString();
        return renderDocument;
    }

    /**
     * Wraps each image whose style has `display: block` in a div with text-align right, when its
     * margin is exactly `auto 0px auto auto`, or centre otherwise. Non-block images are not
     * replaced and are copied unchanged by `appendTail`.
     */
    public String adjustImageAlignmentForPDF(String html) {
        String startImgPattern = "<img [^>]*style=\"([^>]*)\".*?>";
        Pattern pattern = Pattern.compile(startImgPattern);
        Matcher matcher = pattern.matcher(html);

        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String group = matcher.group();
            String style = matcher.group(1);
            CSSStyle css = CSSStyle.parse(style);
            CSSStyle.Rule displayRule = css.getRule("display");
            if (displayRule != null && "block".equals(displayRule.getValue())) {
                String align = null;
                CSSStyle.Rule marginRule = css.getRule("margin");
                if (marginRule != null && "auto 0px auto auto".equals(marginRule.getValue())) {
                    align = "right";
                } else {
                    align = "center";
                }
                group = "<div style=\"text-align: " + align + "\">" + group + "</div>";
                matcher.appendReplacement(sb, Matcher.quoteReplacement(group));
            }

        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * `h1` becomes `div class="title"`; `h2` to `h6` each move up one level. One pass per pattern
     * means h3 becomes h2 but never continues to h1. Open and close tags are rewritten separately,
     * so a closing `h1` becomes `</div>` to keep them paired.
     */
    public String adjustHeadingsForPDF(String html) {
        // header1 should always be shown as title(font)
        Pattern startPattern = Pattern.compile("<(h[1-6])");
        Matcher startMatcher = startPattern.matcher(html);
        StringBuffer startBuff = new StringBuffer();

        while (startMatcher.find()) {
            String tag = startMatcher.group(1);
            String replacement = null;
            if (tag.equals("h1")) {
                replacement = "<div class=\"title\"";
            } else {
                replacement = "<" + liftHeadingTag(tag);
            }
            startMatcher.appendReplacement(startBuff, replacement);
        }

        startMatcher.appendTail(startBuff);
        html = startBuff.toString();

        Pattern endPattern = Pattern.compile("</(h[1-6])>");
        Matcher endMatcher = endPattern.matcher(html);
        StringBuffer endBuff = new StringBuffer();

        while (endMatcher.find()) {
            String tag = endMatcher.group(1);
            String replacement = null;
            if (tag.equals("h1")) {
                replacement = "</div>";
            } else {
                replacement = "</" + liftHeadingTag(tag) + ">";
            }
            endMatcher.appendReplacement(endBuff, replacement);
        }

        endMatcher.appendTail(endBuff);
        html = endBuff.toString();

        return html;
    }

    /**
     * Only reached with h2 to h6 from the patterns above; null covers any other input.
     */
    private static String liftHeadingTag(String tag) {
        if (tag.equals("h2")) {
            return "h1";
        } else if (tag.equals("h3")) {
            return "h2";
        } else if (tag.equals("h4")) {
            return "h3";
        } else if (tag.equals("h5")) {
            return "h4";
        } else if (tag.equals("h6")) {
            return "h5";
        }
        return null;
    }

    /**
     * Context used to evaluate header and footer content; it overrides the thread-local fallback.
     */
    public void setVelocityContext(VelocityContext velocityContext) {
        this.velocityContext = velocityContext;
    }

    /**
     * `moduleLocation` must be non-null. For example, `_default/Specs/My Doc` with revision 12 and
     * project `Proj` becomes `Proj_Specs/My Doc_r12.pdf`, then `Proj_Specs_My_Doc_r12.pdf`. A null
     * revision omits the `_r` part.
     */
    public static String createPDFFileName(String moduleLocation, String moduleRevision, String projectName) {
        moduleLocation = stripDefaultSpace(moduleLocation);
        String moduleFileName = "";
        if ((projectName != null) && !projectName.isEmpty()) {
            moduleFileName = projectName + "_";
        }
        moduleFileName += moduleLocation + (moduleRevision == null ? "" : "_r" + moduleRevision) + ".pdf";
        moduleFileName = cleanFileName(moduleFileName);
        return moduleFileName;
    }

    /**
     * The second revision comes first in the name. For example, `Spec` with revisions 3 and 5 and
     * no project gives `Spec_compare_r5_r3.pdf`.
     */
    public static String createComparePDFFileName(String moduleLocation, String firstRevision, String secondRevision, String projectName) {
        moduleLocation = stripDefaultSpace(moduleLocation);
        String fileName = "";
        if ((projectName != null) && !projectName.isEmpty()) {
            fileName = projectName + "_";
        }
        fileName += moduleLocation + "_compare_r" + secondRevision + "_r" + firstRevision + ".pdf";
        fileName = cleanFileName(fileName);
        return fileName;
    }

    /**
     * Joins both module names around `_compare_`. For example, `A` r1 in `P` and `B` r2 with no
     * project give `P_A_r1_compare_B_r2.pdf`. Both locations must be non-null.
     */
    public static String createCompareModulePDFFileName(String moduleLocation1, String revision1, String projectName1, String moduleLocation2, String revision2,
            String projectName2) {
        moduleLocation1 = stripDefaultSpace(moduleLocation1);
        String fileName = "";
        if ((projectName1 != null) && !projectName1.isEmpty()) {
            fileName = projectName1 + "_";
        }
        fileName += moduleLocation1 + "_r" + revision1 + "_compare_";

        moduleLocation2 = stripDefaultSpace(moduleLocation2);
        if ((projectName2 != null) && !projectName2.isEmpty()) {
            fileName += projectName2 + "_";
        }
        fileName += moduleLocation2 + "_r" + revision2 + ".pdf";
        fileName = cleanFileName(fileName);
        return fileName;
    }

    /**
     * Only spaces and forward slashes become underscores; other characters pass through unchanged.
     */
    private static String cleanFileName(String fileName) {
        fileName = fileName.replaceAll(" ", "_");
        fileName = fileName.replaceAll("/", "_");
        return fileName;
    }

    /**
     * Removes a leading `_default` plus one following space, slash or underscore. For example,
     * `_default_Docs` becomes `Docs`. Otherwise only a single leading underscore is dropped, so
     * `_Other` becomes `Other`.
     */
    private static String stripDefaultSpace(String moduleLocation) {
        String defaultSpace = "_default";
        if (moduleLocation.startsWith(defaultSpace)) {
            moduleLocation = moduleLocation.substring(defaultSpace.length());
            if (moduleLocation.startsWith(" ") || moduleLocation.startsWith("/") || moduleLocation.startsWith("_")) {
                moduleLocation = moduleLocation.substring(1);
            }
        } else {
            moduleLocation = stripUnderscore(moduleLocation);
        }
        return moduleLocation;
    }

    private static String stripUnderscore(String moduleLocation) {
        if (moduleLocation.startsWith("_")) {
            // Because the string starts with an underscore, the first underscore replaced here is
            // always the leading one.
            moduleLocation = moduleLocation.replaceFirst("_", "");
        }
        return moduleLocation;
    }

    /**
     * Holds one configured header or footer. The `has*` checks treat both null and empty strings
     * as absent, which decides whether an element and its attributes are emitted.
     */
    private static class HeaderFooterSection {
        private boolean header;
        private String scope;
        private String content;
        private String height;

        public HeaderFooterSection(boolean isHeader) {
            this.header = isHeader;
        }

        public String getScope() {
            return scope;
        }

        public void setScope(String scope) {
            this.scope = scope;
        }

        public String getContent() {
            return content;
        }

        public boolean hasContent() {
            if (content != null && !content.isEmpty()) {
                return true;
            }
            return false;
        }

        public boolean hasHeight() {
            if (height != null && !height.isEmpty()) {
                return true;
            }
            return false;
        }

        public boolean hasScope() {
            if (scope != null && !scope.isEmpty()) {
                return true;
            }
            return false;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public boolean isHeader() {
            return header;
        }

        public String getHeight() {
            return height;
        }

        public void setHeight(String height) {
            this.height = height;
        }

    }

}
