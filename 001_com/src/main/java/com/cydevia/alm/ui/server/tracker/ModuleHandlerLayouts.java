/*
 * Converts a module's rendering layouts between the server model and the JS transfer objects used
 * by the module layout editor, and fills a JSModuleHomeData with layouts, layouters, work item
 * types, help HTML and work item templates. On load, loadLayouters builds a name-to-descriptor map
 * that loadLayouts passes to convertLayout, so each layout gets its layouter descriptor, rendered
 * template HTML, template description and test-step HTML, and filtered properties. On save,
 * saveLayouts rebuilds the module's layout list from the JS layouts, and saveHeadingLayout stores
 * only the heading sidebar fields. getWorkItemTemplatesFor re-renders template HTML for unsaved
 * edits from layout structures it never adds to the module's list. The tracker and test management
 * services sit in static fields shared by every method.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.IModulePageLayouter;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.server.WorkItemDataProvider;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeData;
import com.cydevia.alm.ui.shared.tracker.JSModulePageLayouter;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.portal.internal.server.navigation.TestManagementServiceAccessor;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IStructType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("nls")
public class ModuleHandlerLayouts {
    /**
     * Resolved once when the class is initialised, so the platform service registry must already
     * be available when this class is first touched.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static ITestManagementService testManagementService = new TestManagementServiceAccessor().getTestingService();

    /**
     * Needs result.layouts to be set first; if it is null the method returns and wiTemplates is
     * left as it was. Keys are "heading" first, then each distinct layout type id in layout order,
     * and the LinkedHashMap keeps that order. For example, layouts typed requirement, requirement,
     * testcase give the keys heading, requirement, testcase.
     */
    public static void loadWITemplates(String projectId, String uiRole, JSModuleHomeData result) {
        if (result.layouts == null) {
            return;
        }
        
        result.wiTemplates = new LinkedHashMap<>();
        result.wiTemplates.put("heading", WorkItemDataProvider.getWorkitemTemplate(projectId, "heading", null, null, ModuleWikiHandler.EDIT_NO_FIELDS, true, uiRole));
        for (JSModuleRenderingLayout layout : result.layouts) {
            JSEnumOption type = layout.type;
            // Layouts with no type or type id are skipped. The containsKey check fetches each
            // type's template only once and stops a layout typed "heading" from replacing the
            // heading entry.
            if (type != null && type.id != null && !result.wiTemplates.containsKey(type.id)) { 
                result.wiTemplates.put(type.id, WorkItemDataProvider.getWorkitemTemplate(projectId, type.id, null, null, ModuleWikiHandler.EDIT_NO_FIELDS, true, uiRole));
            }
        }

    }

    public static void loadLayoutHelpHTML(JSModuleHomeData result) {
        result.layoutHelpHTML = getLayoutHelpHTML();
    }

    @NotNull
    public static String getLayoutHelpHTML() {
        try {
            File template = new File(BundleHelper.getPath("com.cydevia.alm.ui", "webapp/templates/help/layoutHelp"));
            String layoutHelpHTML = StringUtils.getNotNull(FileHelper.readToString(template));
            return layoutHelpHTML;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void loadTypes(JSModuleHomeData result, IProject project) {
        
        ITrackerProject trackerProject = trackerService.getTrackerProject(project);
        // Every option of the project's work item type enumeration is sent, not just the types
        // used by layouts.
        final List types = trackerProject.getWorkItemTypeEnum().getAllOptions();
        result.types=AbstractTransformer.transformEnumCollectionToJS(types);
    }

    /**
     * Replaces data.layouters with one descriptor per registered layouter name, in the manager's
     * order. It returns the same descriptor objects keyed by name so loadLayouts can attach them
     * to layouts. data.projectId must be set beforehand because it selects the suitable types.
     */
    public static Map<String, JSModulePageLayouter> loadLayouters(JSModuleHomeData data) {
        Map<String, JSModulePageLayouter> result = new HashMap<String, JSModulePageLayouter>();
        data.layouters = new ArrayList<JSModulePageLayouter>();
        IModuleManager manager = trackerService.getModuleManager();
        Collection<String> names = manager.getRegisteredModulePageLayouterNames();
        for (String name : names) {
            IModulePageLayouter layouter = manager.getModulePageLayouter(name);
            JSModulePageLayouter jsLayouter = new JSModulePageLayouter();
            jsLayouter.name = name;
            convertPropertyDescriptors(layouter, jsLayouter);
            data.layouters.add(jsLayouter);
            List<ITypeOpt> suitableFor = layouter.getSuitableForTypes(data.projectId);
            // When the layouter returns null, suitableForTypes keeps its default value, which is
            // not the same as an empty list.
            if (suitableFor != null) {
                jsLayouter.suitableForTypes = new ArrayList<String>(suitableFor.size());
                for (ITypeOpt type : suitableFor) {
                    jsLayouter.suitableForTypes.add(type.getId());
                }
            }
            result.put(name, jsLayouter);
        }
        return result;
    }

    /**
     * Layouts with no type are left out; the rest keep the module's stored order. layouters should
     * be the map returned by loadLayouters, because convertLayout looks descriptors up in it by
     * name.
     */
    public static ArrayList<JSModuleRenderingLayout> loadLayouts(IModule module, Map<String, JSModulePageLayouter> layouters, String userAgent) {
        ITrackerProject project = trackerService.getTrackerProject(module.getProject());
        IEnumeration workItemTypeEnum = project.getWorkItemTypeEnum();

        ArrayList<JSModuleRenderingLayout> result = new ArrayList<>();
        List<IModule.IRenderingLayoutStruct> layouts = module.getRenderingLayouts();
        IModuleManager manager = trackerService.getModuleManager();
        for (IModule.IRenderingLayoutStruct layout : layouts) {
            if (layout.getType() != null) {
                JSModuleRenderingLayout jsLayout = convertLayout(layout, layouters, workItemTypeEnum, manager, module, userAgent);
                result.add(jsLayout);
            }
        }
        return result;
    }

    @NotNull
    public static JSModuleRenderingLayout loadHeadingConfiguration(@NotNull IModule module) {
        String headingSidebarFields = module.getHeadingSidebarFields();
        
        JSModuleRenderingLayout jsLayout = new JSModuleRenderingLayout();
        jsLayout.type = AbstractTransformer.transformEnumValueToJS(module.getHeadingWorkItemType());
        jsLayout.label = jsLayout.type.getLabel();
        jsLayout.properties = new LinkedHashMap<String, String>();
        jsLayout.layouter = new JSModulePageLayouter();
        if (headingSidebarFields == null) {
            headingSidebarFields = JSModuleRenderingLayout.getDefaultFields();
        }
        jsLayout.properties.put("sidebarWorkItemFields", headingSidebarFields);
        return jsLayout;
    }

    /**
     * The layouter name is resolved twice: the JS descriptor comes from the map and can be null
     * for an unregistered name, while the server layouter from the manager renders the template
     * HTML.
     */
    private static JSModuleRenderingLayout convertLayout(IModule.IRenderingLayoutStruct layout, Map<String, JSModulePageLayouter> layouters, IEnumeration workItemTypeEnum, IModuleManager manager, IModule module, String userAgent) {
        JSModuleRenderingLayout jsLayout = new JSModuleRenderingLayout();
        jsLayout.label = layout.getLabel();
        jsLayout.type = transfromType(workItemTypeEnum, layout.getType());
        jsLayout.layouterName = layout.getLayouter();
        jsLayout.layouter = layouters.get(jsLayout.layouterName);

        IModulePageLayouter layouter = manager.getModulePageLayouter(jsLayout.layouterName);
        
        IWorkItem templateWorkItem = getWorkItemTemplate(module, layout);

        // Renders in "html" format with the template work item, which can be null, and zero for
        // both numeric arguments.
        IModulePageLayouter.RenderParameters parameters = new IModulePageLayouter.RenderParameters("html", layout, 0, 0, null, templateWorkItem, null);
        parameters.userAgent = userAgent;
        jsLayout.workItemTemplate = layouter.renderWorkItemTemplate(parameters).toString();
        fillTemplateFields(jsLayout, templateWorkItem, module.getProjectId());

        // Properties are copied only for keys the layouter declares, in descriptor order. Stored
        // properties under any other key are not sent to the client, and a later saveLayouts
        // writes back only what the client returns.
        jsLayout.properties = new LinkedHashMap<String, String>();
        for (IModulePageLayouter.PropertyDescriptior descriptior : layouter.getPropertyDescriptors()) {
            String key = descriptior.getKey();
            String value = layout.getProperty(key);
            // A missing sidebar field list falls back to the default fields, the same default used
            // for headings.
            if ("sidebarWorkItemFields".equals(key) && value == null) {
                value = JSModuleRenderingLayout.getDefaultFields();
            }
            // the property only has a value when the type is missing from the project
            if ("typeNotInProject".equals(key)) {
                // For a phantom type the stored value is kept and a generic icon is supplied if
                // none is set. For a type that exists, the value is cleared so the client does not
                // flag it.
                if (workItemTypeEnum.wrapOption(jsLayout.type.id).isPhantom()) {
                    if (jsLayout.type.iconURL == null) {
                        jsLayout.type.iconURL = "/cydevia/ria/images/enums/type_generic.gif";
                    }
                } else {
                    value = null;
                }
            }
            jsLayout.properties.put(key, value);
        }
        // Covers both the custom fields defined for every type and those defined for this layout's
        // type.
        jsLayout.setRichTextCustomFields(getRichTextCustomFields(module.getContextId(), jsLayout.type.id));
        return jsLayout;
    }

    @NotNull
    private static ImmutableStrictList<String> getRichTextCustomFields(@NotNull IContextId contextId, @NotNull String controlValue) {
        StrictList<String> richTextCustomFields = new StrictListImpl<>();
        richTextCustomFields.addAll(getRichTextCustomFieldsInternal(contextId, null));
        richTextCustomFields.addAll(getRichTextCustomFieldsInternal(contextId, controlValue));
        return richTextCustomFields.toImmutable();
    }

    @NotNull
    private static StrictList<String> getRichTextCustomFieldsInternal(@NotNull IContextId contextId, @Nullable String controlValue) {
        StrictList<String> richTextCustomFields = new StrictListImpl<>();
        ICustomFieldsService customFieldsService = (ICustomFieldsService) PlatformContext.getPlatform().lookupService(ICustomFieldsService.class);
        // Asks for WorkItem custom fields in the module's context and keeps the id of each field
        // whose type TypeHelper treats as rich text.
        Collection<ICustomField> customFields = customFieldsService.getCustomFields("WorkItem", contextId, controlValue);
        for (ICustomField customField : customFields) {
            if (TypeHelper.isRichTextCustomField(customField.getType())) {
                richTextCustomFields.add(customField.getId());
            }
        }
        return richTextCustomFields;
    }

    /**
     * An unresolvable template is handled like no template. The description is rendered for the
     * editor only when present, and its transformer is handed on so test steps can reuse it
     * instead of building a second one.
     */
    private static void fillTemplateFields(JSModuleRenderingLayout jsLayout,IWorkItem templateWorkItem, String projectId) {
        if (templateWorkItem != null && templateWorkItem.isUnresolvable()){
            templateWorkItem = null;
        }
        
        if (templateWorkItem!=null){
            WorkitemTransformer tr = null;
            Text description = templateWorkItem.getDescription();
            if (description != null) {
                tr = new WorkitemTransformer(templateWorkItem);
                jsLayout.templateDescriptionHtml = tr.transformRichTextValue(description,RichTextRenderTarget.EDITOR).getText();
            }
            
            fillTemplateTestStepsHtml(jsLayout, projectId, templateWorkItem, tr);
        }
        else{
            fillTemplateTestStepsHtml(jsLayout, projectId, null, null);
        }
    }

    /**
     * When the template carries test steps, they are rendered to HTML and passed through the
     * editor transformer. Otherwise the HTML is built from the project's test step keys alone,
     * which also covers a null template.
     */
    private static void fillTemplateTestStepsHtml(JSModuleRenderingLayout jsLayout, String projectId, @Nullable IWorkItem templateWorkItem,
            @Nullable WorkitemTransformer tr) {
        ITestSteps testSteps = null;
        if (templateWorkItem != null) {
            testSteps = TestStepsUtils.getTestStepsFromCF(templateWorkItem);
        }
        
        if (testSteps != null) {
            // A transformer is made here when the template had no description. notNull holds
            // because test steps are only found when templateWorkItem is non-null.
            if (tr == null) {
                tr = new WorkitemTransformer(ObjectUtils.notNull(templateWorkItem));
            }
            jsLayout.templateTestStepsHtml = tr.transformRichTextValue(Text.html(TestStepsUtils.toHtml(testSteps)),RichTextRenderTarget.EDITOR).getText();
        } else {
            jsLayout.templateTestStepsHtml = TestStepsUtils.toHtml(testManagementService.getTestStepsKeys(projectId));
        }
    }

    /**
     * Copies each descriptor's key, label and type into a new list, keeping the layouter's order.
     */
    private static void convertPropertyDescriptors(IModulePageLayouter layouter, JSModulePageLayouter jsLayouter) {
        List<IModulePageLayouter.PropertyDescriptior> descriptors = layouter.getPropertyDescriptors();
        jsLayouter.propertyDescriptors = new ArrayList<JSModulePageLayouter.JSPropertyDescriptor>();
        for (IModulePageLayouter.PropertyDescriptior descriptior : descriptors) {
            jsLayouter.propertyDescriptors.add(new JSModulePageLayouter.JSPropertyDescriptor(descriptior.getKey(), descriptior.getLabel(), descriptior.getType()));
        }
    }

    /**
     * Renders template HTML for layouts the client is still editing and writes it into the given
     * jsLayouts in place. It uses the same skip rule as saveLayouts for unlabeled or removed
     * entries. If the module is missing or unresolvable the layouts are returned unrendered, but
     * wiTemplates are still loaded whenever scope is non-null.
     */
    public static JSModuleHomeData getWorkItemTemplatesFor(IScope scope, String uiRole, ArrayList<JSModuleRenderingLayout> jsLayouts, String userAgent) {
        JSModuleHomeData result = new JSModuleHomeData();
        
        result.layouts = jsLayouts;

        IModule module = ModulesDataProvider.getModule(scope);
        
        if (module != null && !module.isUnresolvable()) {
            IListType listType = (IListType) module.getPrototype().getKeyType("renderingLayouts");
            IStructType itemType = (IStructType) listType.getItemType();
            for (JSModuleRenderingLayout jsLayout : jsLayouts) {
                if (!JSSharedUtil.isEmptyString(jsLayout.label) && !jsLayout.isRemoved()) {
                    IModule.IRenderingLayoutStruct layout = (IModule.IRenderingLayoutStruct) module.getDataSvc().createStructureForTypeId(module, itemType.getStructTypeId(), null);
                    // Unlike saveLayouts, a layout without a type is tolerated here and gets a
                    // null type.
                    layout.setType(jsLayout.type == null ? null : jsLayout.type.id);
                    layout.setLayouter(jsLayout.layouterName);
                    convertProperties(jsLayout, layout);
                    
                    IModuleManager manager2 = trackerService.getModuleManager();
                    IModulePageLayouter layouter = manager2.getModulePageLayouter(jsLayout.layouterName);
                    IWorkItem templateWorkItem = getWorkItemTemplate(module, layout);
                    IModulePageLayouter.RenderParameters parameters2 = new IModulePageLayouter.RenderParameters("html", layout, 0, 0, null, templateWorkItem, null);
                    parameters2.userAgent = userAgent;
                    jsLayout.workItemTemplate = layouter.renderWorkItemTemplate(parameters2).toString();
                }
            }
        }

        if (scope != null) {
            loadWITemplates(scope.getProjectId(), uiRole, result);
        }
        
        return result;
    }

    /**
     * Finds the type option whose id equals the layout's type, reads its templateWorkItem property
     * and fetches that work item from the tracker project. Returns null when no option matches,
     * the property is absent or the work item cannot be resolved.
     */
    public static IWorkItem getWorkItemTemplate(IModule module, IModule.IRenderingLayoutStruct layout) {
        ITrackerProject trackerProject = trackerService.getTrackerProject(module.getProject());
        IWorkItem templateWorkItem = null;
        List<ITypeOpt> options = trackerProject.getWorkItemTypeEnum().getAllOptions();
        for (ITypeOpt type : options) {
            if (!type.getId().equals(layout.getType())) {
                continue;
            }
            String templateId = type.getProperty("templateWorkItem");
            if (templateId == null) {
                continue;
            }
            templateWorkItem = trackerService.findWorkItem(trackerProject.getId(), templateId);
            if (templateWorkItem.isUnresolvable()) {
                templateWorkItem = null;
            }
            break;
        }
        return templateWorkItem;
    }

    /**
     * Clears the module's live layout list and refills it, so the order of jsLayouts becomes the
     * stored order. An entry with an empty label or the removed flag is dropped, and that is how a
     * layout is deleted. jsLayout.type must be non-null for every kept entry.
     */
    public static void saveLayouts(IModule module, List<JSModuleRenderingLayout> jsLayouts) {
        List<IModule.IRenderingLayoutStruct> layouts = module.getRenderingLayouts();
        layouts.clear();
        // The struct type id is taken from the prototype's "renderingLayouts" list item type, so
        // new structures match the stored schema.
        IListType listType = (IListType) module.getPrototype().getKeyType("renderingLayouts");
        IStructType itemType = (IStructType) listType.getItemType();
        for (JSModuleRenderingLayout jsLayout : jsLayouts) {
            if (!JSSharedUtil.isEmptyString(jsLayout.label) && !jsLayout.isRemoved()) {
                IModule.IRenderingLayoutStruct layout = (IModule.IRenderingLayoutStruct) module.getDataSvc().createStructureForTypeId(module, itemType.getStructTypeId(), null);
                layout.setLabel(jsLayout.label);
                layout.setType(jsLayout.type.id);
                layout.setLayouter(jsLayout.layouterName);
                convertProperties(jsLayout, layout);
                layouts.add(layout);
            }
        }
    }

    /**
     * A null headingLayout leaves the module unchanged. Otherwise only sidebarWorkItemFields is
     * persisted. A missing properties map or key writes null, which loadHeadingConfiguration later
     * turns back into the default fields.
     */
    public static void saveHeadingLayout(@NotNull IModule module, @Nullable JSModuleRenderingLayout headingLayout) {
        if (headingLayout == null) {
            return;
        }
        
        String fields = headingLayout.properties == null ? null : headingLayout.properties.get("sidebarWorkItemFields");
        module.setValue("headingSidebarFields", fields);
    }

    /**
     * Copies every entry, including null values, onto the structure. A null properties map sets
     * nothing.
     */
    private static void convertProperties(JSModuleRenderingLayout jsLayout, IModule.IRenderingLayoutStruct layout) {
        LinkedHashMap<String, String> properties = jsLayout.properties;
        if (properties != null) {
            for (String key : properties.keySet()) {
                String value = properties.get(key);
                layout.setProperty(key, value);
            }
        }
    }

    @NotNull
    private static JSEnumOption transfromType(@NotNull IEnumeration workItemTypeEnum, @NotNull String type) {
        IEnumOption option = findOrCreateTypeOption(workItemTypeEnum.getAllOptions(), type);
        return ObjectUtils.notNull(AbstractTransformer.transformEnumValueToJS(option));
    }

    @NotNull
    private static IEnumOption findOrCreateTypeOption(@NotNull List<IEnumOption> options, @NotNull String type) {
        for (IEnumOption option : options) {
            if (option.getId().equals(type)) {
                return option;
            }
        }
        // The created option uses the enumeration id "work-item-type" with the unknown type id, so
        // the layout still has a type.
        return new EnumOption("work-item-type", type);
    }
}
