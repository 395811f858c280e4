/*
 * Converts a module, found from a scope, into a new document in a target space. It renders and
 * checks the module's wiki home page, creates the document with settings copied from the source,
 * and moves the source's top-level work items into it. It then copies attachments and turns each
 * heading into a heading work item whose markers are saved as the document's home-page HTML. The
 * constructor resolves the source module and its repository paths; a conversion then sets
 * createdDocument and attachmentsTarget, which attachPage, copyAttachments and
 * adjustDerivedModules rely on. Blocking problems are collected in conversionErrors instead of
 * being thrown.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSConversionResult;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.server.tracker.ModuleHandlerWorkItems;
import com.cydevia.alm.ui.server.wiki.WikiDataServiceImpl;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLCleaner;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.portal.js.editors.richtext.ModuleHomeMacroUtil;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.wiki.WikiEditHelper;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModuleConverter {
    /**
     * Used in numbered order by fixHyperlinks: wrap each whole anchor in a non-editable span, drop
     * its onclick attribute while keeping the other attributes, then replace wiki link spans with
     * their inner content.
     */
    private static final String FIX_LINKS_REPLACEMENT3 = "$1";
    private static final String FIX_LINKS_REPLACEMENT2 = "<a$1$2>";
    private static final String FIX_LINKS_REPLACEMENT1 = "<span contentEditable=\"false\">$0</span>";
    private static final String FIX_LINKS_PATTERN3 = "<span class=\"wiki(?:external)?link\">(.*?)</span>";
    private static final String FIX_LINKS_PATTERN2 = "<a([^>]*) onclick=\"[^\"]*\"([^>]*)>";
    private static final String FIX_LINKS_PATTERN1 = "(?s)<a([^>]*)>(.*?)</a>";
    
    /**
     * Placeholder div that the first toc macro becomes before rendering; its id comes from
     * ModuleHomeMacroUtil.
     */
    private static final String TOC_REPLACEMENT = "<div id=\"" + ModuleHomeMacroUtil.TOC_ELEMENT_ID + "\"></div>";
    /**
     * Matches a brace-delimited toc macro with anything up to the first closing brace, e.g.
     * "{toc}".
     */
    private static final String TOC_REGEX = "\\{toc[^}]*\\}";
    /**
     * Matches any start, end or self-closing tag; used to strip markup from heading text.
     */
    private static final String ELEMENT_REGEX = "<(/)?[^>]*(/)?>";
    /**
     * Captures the level, attributes and inner HTML of a heading. The backreference requires the
     * closing tag to have the same level, and without (?s) the inner text cannot span a line
     * break.
     */
    private static final Pattern HEADING_PATTERN = Pattern.compile("<h(\\d)([^>]*)>(.*?)</h\\1>");
    /**
     * Captures the parameter text of a module-workitems macro; the parameters may contain one
     * level of nested braces, such as "name={x}".
     */
    private static final Pattern MODULE_WORK_ITEMS_PATTERN = Pattern
            .compile("\\{module-workitems:((?:[^{}]|[^{}]*\\{[^{}]*\\}[^{}]*)*)\\}");
    /**
     * Empty heading that keeps only the level ({0}) and the macro id string ({1}).
     */
    private static final MessageFormat HEADING_REPLACEMENT_FORMAT = new MessageFormat("<h{0} id=\"{1}\"></h{0}>");
    /**
     * URL prefix of images attached to the source module's wiki page, built from the URL-encoded
     * project id and module name.
     */
    private static final MessageFormat MODULE_IMG_PREFIX_FORMAT = new MessageFormat(
            "/cydevia/xwiki/download/project/{0}/page/null/{1}/");
    /**
     * Image URL under the new document, filled with the project id, target space, document name
     * and the image name cut from the old URL.
     */
    private static final MessageFormat DOCUMENT_IMG_FORMAT = new MessageFormat(
            "/cydevia/module-attachment/{0}/{1}/{2}/{3}");

    /**
     * Static hook used for every render; it is dereferenced without a check in convertHomePage and
     * processModuleWorkItemsMacro, so it must be set first.
     */
    public static IWikiRenderingAccessor wikiRenderingAccessor;

    private IModule sourceModule;
    private String sourceModuleName;
    private String targetSpace;
    private IModuleManager moduleManager;
    /**
     * A set, so a repeated error is kept once; conversion steps continue only while it is empty.
     */
    private Collection<JSConversionResult.Error> conversionErrors = new HashSet<>();
    /**
     * Null until createConvertedDocument runs.
     */
    private IModule createdDocument;
    private String documentName;
    private ILocation modulesRoot;
    /**
     * Attachments folder of the created document, set together with createdDocument.
     */
    private ILocation attachmentsTarget;
    private ILocation sourceRoot;
    private String moduleAttachmentUrl;
    private String projectId;
    private IRepositoryService repositoryService;
    private IDataService dataService;

    /**
     * Under the project's "modules" folder, the module location without its revision gives
     * sourceRoot. Example: project id "My Proj" and module "Spec A" put "My%20Proj" and "Spec%20A"
     * into moduleAttachmentUrl.
     */
    public ModuleConverter(IScope scope, String documentName, String targetSpace, IModuleManager moduleManager,
            IRepositoryService repositoryService, IDataService dataService) {
        this.documentName = documentName;
        this.targetSpace = targetSpace;
        this.moduleManager = moduleManager;
        this.repositoryService = repositoryService;
        this.dataService = dataService;
        sourceModule = ModulesDataProvider.getModule(scope);
        sourceModuleName = sourceModule.getModuleName();
        modulesRoot = sourceModule.getProject().getLocation().append("modules");
        sourceRoot = sourceModule.getModuleLocation().removeRevision().getAbsoluteLocation(modulesRoot);
        projectId = sourceModule.getProject().getId();
        moduleAttachmentUrl = MODULE_IMG_PREFIX_FORMAT
                .format(new Object[] { encode(projectId), encode(sourceModuleName) });
    }

    /**
     * URLEncoder turns spaces into "+", which is then replaced so that "a b" becomes "a%20b"; a
     * literal "+" is already encoded as "%2B" and is unaffected.
     */
    private String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            // encoding UTF-8 is definitely supported
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the field itself, so the caller sees errors added later.
     */
    public Collection<JSConversionResult.Error> getConversionErrors() {
        return conversionErrors;
    }

    public IModule getCreatedDocument() {
        return createdDocument;
    }

    /**
     * Needs attachmentsTarget, so it must run after a document has been created; the folder is
     * created before the copy.
     */
    public void attachPage() {
        ILocation pageSource = sourceRoot.append("page.xml");
        ILocation pageTarget = attachmentsTarget.append("page.xml");
        IRepositoryConnection connection = repositoryService.getConnection("default");

        connection.makeFolders(attachmentsTarget);
        connection.copy(pageSource, pageTarget, false);
    }

    public void deleteSourceModule() {
        sourceModule.forget();
        sourceModule.delete();
    }

    /**
     * The home page is rendered and checked before anything is created, so an error from the
     * derived-from, TOC or nesting checks leaves no document behind. Headings are converted last
     * because convertHeadings saves work items into createdDocument.
     */
    public void convertWithHome() {
        IModule derivedFrom = sourceModule.getDerivedFrom();
        // A derived source blocks conversion only while its parent still resolves.
        if (derivedFrom != null && !derivedFrom.isUnresolvable()) {
            conversionErrors.add(JSConversionResult.Error.DERIVED);
        }
        String renderedContent = convertHomePage();
        checkContent(renderedContent);
        if (!conversionErrors.isEmpty()) {
            return;
        }
        convertWithoutHome();
        // convertWithoutHome may have added DOCUMENT_EXISTS.
        if (!conversionErrors.isEmpty()) {
            return;
        }
        copyAttachments();
        String content = convertHeadings(renderedContent);
        createdDocument.setHomePageContent(Text.html(content));
        createdDocument.save();
    }

    /**
     * Refuses when a module already resolves at targetSpace/documentName; for example, space
     * "Specs" and name "Req" check "Specs/Req".
     */
    public void convertWithoutHome() {
        if (!moduleManager
                .getModule(sourceModule.getProject(), Location.getLocation(targetSpace + "/" + documentName))
                .isUnresolvable()) {
            conversionErrors.add(JSConversionResult.Error.DOCUMENT_EXISTS);
            return;
        }
        createConvertedDocument();
        moveWorkItemsToDocument();
    }

    /**
     * The target folder is created even when the source has no attachments folder; the copy runs
     * only if that folder exists.
     */
    private void copyAttachments() {
        IRepositoryConnection connection = repositoryService.getConnection("default");
        connection.makeFolders(attachmentsTarget);
        ILocation attachmentsSource = sourceRoot.append("attachments");
        boolean hasAttachments = connection.exists(attachmentsSource);
        if (hasAttachments) {
            connection.copy(attachmentsSource, attachmentsTarget, false);
        }
    }

    /**
     * Records at most one NESTED_HEADINGS and one NESTED_WORKITEMS error: for a heading or a
     * module-workitem macro div whose parent is not body. Each loop stops at its first hit, and
     * parse or XPath failures are rethrown unchecked.
     */
    private void checkContent(String renderedContent) {
        try {
            Document doc = HTMLHelper.parseHTMLAsDOM(renderedContent);
            XPathFactory xPathFactory = XPathFactory.newInstance();

            XPathExpression expression = xPathFactory.newXPath()
                    .compile("//h1|//h2|//h3|//h4|//h5|//h6|//h7|//h8|//h9");
            NodeList headings = (NodeList) expression.evaluate(doc.getDocumentElement(), XPathConstants.NODESET);
            for (int i = 0; i < headings.getLength(); i++) {
                Node heading = headings.item(i);
                String parentName = heading.getParentNode().getNodeName();
                if (!"body".equals(parentName)) {
                    conversionErrors.add(JSConversionResult.Error.NESTED_HEADINGS);
                    break;
                }
            }

            XPathExpression expression2 = xPathFactory.newXPath()
                    .compile("//div[starts-with(@id, 'cydevia_wiki macro name=module-workitem;') ]");
            NodeList workItems = (NodeList) expression2.evaluate(doc.getDocumentElement(), XPathConstants.NODESET);
            for (int i = 0; i < workItems.getLength(); i++) {
                Node workItem = workItems.item(i);
                String parentName = workItem.getParentNode().getNodeName();
                if (!"body".equals(parentName)) {
                    conversionErrors.add(JSConversionResult.Error.NESTED_WORKITEMS);
                    break;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Each heading becomes an empty heading carrying a fresh macro id, plus a new work item titled
     * with the heading text. Both maps go to ModuleHandlerWorkItems, which creates the items in
     * createdDocument and returns an id map that is then applied to the content through the
     * recorded element ids.
     */
    private String convertHeadings(String renderedContent) {
        // we have to simulate user input so we replace headings with empty work item headings
        StringBuffer fixedContent = new StringBuffer();
        // Insertion order keeps the work items in the order their headings appear.
        LinkedHashMap<JSObjectId, JSWorkItem> headings = new LinkedHashMap<JSObjectId, JSWorkItem>();
        LinkedHashMap<JSObjectId, String> wiElementIds = new LinkedHashMap<JSObjectId, String>();
        Matcher headingMatcher = HEADING_PATTERN.matcher(renderedContent);
        while (headingMatcher.find()) {
            WikiMacro macro = ModuleHomeMacroUtil.createNewMacro(0, 0, projectId);
            Map<String, String> params = macro.parseParametersAsNamed();
            JSObjectId id = ModuleHomeMacroUtil.getWIIdFromParams(params, projectId);
            String idAttribute = WikiEditHelper.createIDStr("macro", macro.createParamsMap());
            
            // Levels move up one but never below 1: h1 and h2 both become 1, and h3 becomes 2.
            int headingNumber = Math.max(1, Integer.valueOf(headingMatcher.group(1)).intValue() - 1);
            headingMatcher.appendReplacement(fixedContent,
                    HEADING_REPLACEMENT_FORMAT.format(new Object[] { headingNumber, idAttribute }));
            
            wiElementIds.put(id, idAttribute);
            JSWorkItem jsWorkItem = new JSWorkItem();
            // Tags are removed, so "<b>Goals</b>" gives the title "Goals".
            String headingText = headingMatcher.group(3).replaceAll(ELEMENT_REGEX, "");
            jsWorkItem.setTitle(headingText);
            headings.put(id, jsWorkItem);
        }
        headingMatcher.appendTail(fixedContent);
        
        JSModuleHomeSaveData saveData = new JSModuleHomeSaveData();
        saveData.workItems = new LinkedHashMap<JSObjectId, JSWorkItem>();
        saveData.headings = headings;
        saveData.wiElementIDs = wiElementIds;
        
        // The new items carry no comments or attachments, so empty maps are passed.
        Map<String, IModuleComment> commentsMap = Collections.emptyMap();
        Map<String, IModuleAttachment> attachmentsMap = Collections.emptyMap();
        Map<JSObjectId, JSObjectId> newIds = ModuleHandlerWorkItems.updateWorkItemsAndHeadings(saveData,
                createdDocument, commentsMap, attachmentsMap);
        String content = ModuleHandlerWorkItems.updateReferencesToNewWis(fixedContent.toString(),
                wiElementIds.values(), newIds, projectId);
        return content;
    }

    /**
     * Collects the work items of the source root's direct children, in order, and moves them into
     * createdDocument in a single call.
     */
    private void moveWorkItemsToDocument() {
        List<IModule.IStructureNode> rootNodes = sourceModule.getRootNode().getChildren();
        Collection<IWorkItem> rootItems = new ArrayList<IWorkItem>(rootNodes.size());
        for (IModule.IStructureNode node : rootNodes) {
            rootItems.add(node.getWorkItem());
        }
        createdDocument.moveIn(rootItems);
    }

    /**
     * The new document gets the source's allowed types, structure link role, derived fields and
     * derived-from settings, and its outline numbering only when the source uses it. Saving before
     * the location is resolved lets attachmentsTarget be derived from the stored module.
     */
    private void createConvertedDocument() {
        IProject project = sourceModule.getProject();
        List<ITypeOpt> allowedWITypes = sourceModule.getAllowedWITypes();
        IModule module = moduleManager.createModule(project, Location.getLocation(targetSpace), documentName,
                allowedWITypes, sourceModule.getStructureLinkRole(), false);
        if (sourceModule.usesOutlineNumbering()) {
            module.setUsesOutlineNumbering(true);
            module.setOutlineNumberingPrefix(sourceModule.getOutlineNumberingPrefix());
        }

        // Default layouts are removed so that only one section layout per allowed type remains,
        // with id first and severity last.
        module.getRenderingLayouts().clear();
        for (ITypeOpt type : allowedWITypes) {
            IModule.IRenderingLayoutStruct layout = module.addRenderingLayout(type.getName(), type.getId(), "section");
            layout.setProperty("fieldsAtStart", "id");
            layout.setProperty("fieldsAtEnd", "severity");
        }
        module.getDerivedFields().addAll(sourceModule.getDerivedFields());
        module.setDerivedFrom(sourceModule.getDerivedFrom());
        module.setDerivedFromLinkRole(sourceModule.getDerivedFromLinkRole());
        module.save();

        ILocation targetRoot = module.getModuleLocation().getAbsoluteLocation(modulesRoot);
        attachmentsTarget = targetRoot.append("attachments");
        createdDocument = module;
    }

    /**
     * Loads the source module's wiki page and prepares it before rendering: TOC placeholder and
     * module-workitems rewrite. After rendering it fixes links, points images at the new document
     * and cleans Word markup.
     */
    private String convertHomePage() {
        StringBuffer adjustedInput = new StringBuffer();
        String sourceContent = WikiDataServiceImpl.wikiStorageAccessor.loadPageContent(projectId, "_modules",
                sourceModuleName);
        // Example: "{toc} a {toc}" becomes "<div…> a {toc}", and the remaining "{toc}" triggers
        // MULTIPLE_TOC.
        sourceContent = sourceContent.replaceFirst(TOC_REGEX, TOC_REPLACEMENT);
        // (?s) lets the check see a toc macro after a line break.
        if (sourceContent.matches("(?s).*" + TOC_REGEX + ".*")) {
            conversionErrors.add(JSConversionResult.Error.MULTIPLE_TOC);
        }
        Matcher matcher = MODULE_WORK_ITEMS_PATTERN.matcher(sourceContent);
        while (matcher.find()) {
            processModuleWorkItemsMacro(matcher, adjustedInput, projectId);
        }
        // Adds the text after the last match; with no match it copies the whole content.
        matcher.appendTail(adjustedInput);
        
        String renderedContent = wikiRenderingAccessor.render(sourceModule, adjustedInput.toString(), projectId,
                sourceModuleName);
        renderedContent = fixHyperlinks(renderedContent);
        // For the prefix P, the URL P + "pic.png" becomes the new document's URL for "pic.png";
        // any other URL is returned unchanged.
        renderedContent = HTMLHelper.transformImgUrlsInHTML(renderedContent, false, false,
                new HTMLHelper.IUrlTransformer() {
                    public String transformImageUrl(String url) {
                        if (url.startsWith(moduleAttachmentUrl)) {
                            String imageName = url.substring(moduleAttachmentUrl.length());
                            return DOCUMENT_IMG_FORMAT.format(
                                    new Object[] { projectId, targetSpace, documentName, imageName });
                        }
                        return url;
                    }

                    public String transformImageName(String url) {
                        return null;
                    }
                });
        renderedContent = HTMLCleaner.cleanFromWord(renderedContent);
        return renderedContent;
    }

    /**
     * Rewrites the macro to convert-module-workitems only when its parameters are well formed and
     * name this module; otherwise it copies the macro unchanged. Parameters are split on "|" and
     * each one on "=".
     */
    private void processModuleWorkItemsMacro(Matcher matcher, StringBuffer adjustedInput, String projectId) {
        String parametersString = matcher.group(1);
        String[] parameters = parametersString.split("\\|");
        boolean invalidMacro = false;
        boolean matchingName = false;
        boolean matchingProject = true;
        for (String parameter : parameters) {
            String[] parameterParts = parameter.split("=");
            // More than one "=", as in "a=b=c", or an empty part, as in "x||y", makes the macro
            // invalid.
            if (parameterParts.length > 2 || parameter.length() < 1) {
                invalidMacro = true;
                break;
            }
            
            // A bare value or a "name=" parameter is taken as the module name; other key=value
            // parameters are passed over.
            if (parameterParts.length != 1 && !parameterParts[0].equals("name")) {
                parameterParts[0].equals("project");
            } else {
                String nameInParameter = parameterParts.length == 1 ? parameterParts[0] : parameterParts[1];
                if ("@current".equals(nameInParameter)) {
                    matchingName = true;
                } else {
                    String expandedName = null;
                    // The "$" value is wrapped in braces and rendered; if the output is still
                    // enclosed in braces, they are removed before comparing.
                    if (nameInParameter.startsWith("$")) {
                        // this is a variable in format $variableName
                        nameInParameter = "{" + nameInParameter + "}";
                        expandedName = wikiRenderingAccessor.render(sourceModule, nameInParameter, projectId, sourceModuleName).trim();
                        expandedName = expandedName.startsWith("{") && expandedName.endsWith("}") ? expandedName.substring(1,
                                expandedName.length() - 1) : expandedName;
                    } else {
                        // Values with "$" or "#" inside are rendered as they are; plain values are
                        // compared directly.
                        if (nameInParameter.contains("$") || nameInParameter.contains("#")) {                        
                            expandedName = wikiRenderingAccessor.render(sourceModule, nameInParameter, projectId, sourceModuleName).trim();
                        } else {
                            expandedName = nameInParameter;                        
                        }
                    }
                    matchingName = sourceModuleName.equals(expandedName);
                }
                // A non-matching name ends the scan with matchingName false, so the macro is kept
                // as it was.
                if (!matchingName) {
                    break;
                }
            }
        }
        boolean shouldReplace = !invalidMacro && matchingName && matchingProject;
        if (shouldReplace) {
            // "$" is escaped because appendReplacement reads "$" as a group reference; "name=$m"
            // is passed as "name=\$m" and is written out as "name=$m".
            matcher.appendReplacement(adjustedInput, "{convert-module-workitems:"
                    + parametersString.replaceAll("\\$", "\\\\\\$") + "}");
        } else {
            // The match is copied unchanged through appendReplacement, so the text before it stays
            // in place and appendTail continues after it.
            matcher.appendReplacement(adjustedInput, Matcher.quoteReplacement(matcher.group(0)));
        }
    }

    /**
     * The onclick strip runs on anchors the first step has already wrapped; the last step turns
     * "<span class="wikilink">x</span>" into "x".
     */
    private String fixHyperlinks(String renderedContent) {
        renderedContent = renderedContent.replaceAll(FIX_LINKS_PATTERN1, FIX_LINKS_REPLACEMENT1);
        renderedContent = renderedContent.replaceAll(FIX_LINKS_PATTERN2, FIX_LINKS_REPLACEMENT2);
        renderedContent = renderedContent.replaceAll(FIX_LINKS_PATTERN3, FIX_LINKS_REPLACEMENT3);
        return renderedContent;
    }
    
    /**
     * Points every module derived from the source at the created document and saves each one;
     * createdDocument must already be set.
     */
    public void adjustDerivedModules() {
        Collection<IModule> derivedModules = sourceModule.getDerivedModules();
        for (IModule derivedModule : derivedModules) {
            derivedModule.setDerivedFrom(createdDocument);
            derivedModule.save();
        }
    }

    /**
     * The converter passes the project id as contextId and the source module name as panelId.
     */
    public interface IWikiRenderingAccessor {
        String render(IModule module, String content, String contextId, String panelId);
    }
}
