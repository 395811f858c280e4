/*
 * Models a plan as a persisted object whose fields are stored and read by key through getValue and
 * setValue, with records that point at work items. Writing a status sets the start and finish
 * timestamps. On the transition into a started state, time-based plans also store the time already
 * spent on their items. The first save fills the created date, the default status and the
 * calculation type, and may create a wiki page. Statistics and per-item planned estimates use one
 * of two modes: custom-field-based, when the calculation type id is "customFieldBased" and an
 * estimation field is set, and hours from time tracking otherwise. Methods that depend on history
 * take the smaller of the object's revision and the data service's current baseline revision.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.ObjectWithWikiPersistence;
import com.cydevia.alm.tracker.internal.PlansPersistence;
import com.cydevia.alm.tracker.internal.calendar.WorkingDayCalculator;
import com.cydevia.alm.tracker.internal.queries.PlanQueryExpander;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanRecord;
import com.cydevia.alm.tracker.model.IPlanStatistics;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.cache.CacheHelper;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.platform.persistence.spi.ModelTypedList;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;

import java.security.PrivilegedAction;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Cache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Plan extends UniqueObject implements IPlan {
    
    /**
     * Maps a stored allowed-type id to a type option. It searches the work item type enumeration
     * of each readable project in the plan's project span, in span order, and returns the first
     * option whose id equals the value. When no project matches, it builds a bare option under
     * "work-item-type" so the id is still shown. getValue attaches it only when the project span
     * is non-empty.
     */
    private static class AllowedTypesValueWrapper implements ModelTypedList.ValueWrapper {
        @Nullable
        public Object wrap(@NotNull IPObject pobject, @NotNull IType targetType, @Nullable Object value) {
            if (value == null) {
                return null;
            }
            IPlan plan = (IPlan) pobject;
            for (IProject project : plan.getProjectSpan()) {
                // Null projects and projects the current user cannot read are skipped, so their
                // enumerations are never consulted.
                if (project != null && project.can().read()) {
                    IEnumeration enumForVal = plan.getDataSvc().getEnumerationForEnumId((IEnumType) targetType, project.getContextId());
                    for (Object option : enumForVal.getAllOptions()) {
                        ITypeOpt opt = (ITypeOpt) option;
                        if (ObjectUtils.equalsWithNull(opt.getId(), value)) {
                            return opt;
                        }
                    }
                }

            }
            // The value is cast to String here, so stored ids are expected to be strings.
            return  new TypeOpt( new EnumOption("work-item-type", (String) value));
        }
    }

    /**
     * Holds no state, so one instance is shared by every plan.
     */
    @NotNull
    private static final AllowedTypesValueWrapper allowedTypesValueWrapper = new AllowedTypesValueWrapper();
    
    public Plan(IDataService dataSvc, SubterraURI uri) {
        super(dataSvc, uri);
    }
    
    /**
     * Creates a plan from a prototype and sets the current user as its author.
     */
    public Plan(IDataService dataSvc, IPrototype prototype, final ITrackerService trackerService) {
        super(dataSvc, prototype);
        // The current user is read before entering the privileged action, so it is the real caller
        // and not the system user.
        final IUser currentUser = trackerService.getProjectsService().getCurrentUser();
        // The author is written inside doAsSystemUser, so the write runs as the system user rather
        // than under the caller's rights.
        trackerService.getDataService().getSecurityService().doAsSystemUser(new PrivilegedAction() {
            
            @Override
            public Object run() {
                setValue("author", currentUser);
                return null;
            }
        });
    }

    public Plan(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
        super(dataSvc, uri, dao);
    }
    
    public Plan(IDataService dataSvc, IDataObject dao) {
        super(dataSvc, dao);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setValue(String key, Object value) {
        // Every status write passes through setStatusValue, whether it comes from setStatus or
        // from a generic setValue("status", ...) call, so the timestamps always stay in step with
        // the status.
        if("status".equals(key)) {
            setStatusValue((IStatusOpt) value);
        } else {
            super.setValue(key, value);
        }
    }
    
    private void setStatusValue(IStatusOpt status) {
        // wasStarted is checked before and after storing the status, and the start steps run only
        // on a change from not started (null or default status) to started. Example: from the
        // default status to any other status, startedOn becomes now and time-based plans store the
        // summed time spent. Going back to the default status and out again repeats this and
        // overwrites startedOn.
        boolean startedBefore = wasStarted();
        super.setValue("status", status);
        boolean startedNow = !startedBefore && wasStarted();
        if(startedNow) {
            if(isTimeBasedCalculation()) {
                setPreviousTimeSpent(calculatePreviousTimeSpent());
            }
            setStartedOn(new Date());
        }
        // finishedOn is rewritten on every status write: it is set to now for a terminal status
        // and cleared otherwise. Setting a terminal status again therefore moves the timestamp.
        setFinishedOn(status != null && status.isTerminal() ? new Date() : null);
    }

    @SuppressWarnings("deprecation")
    private boolean isTimeBasedCalculation() {
        // A null calculation type counts as not time-based; save fills a default calculation type
        // on first save.
        IEnumOption calculationType = getCalculationType();
        if(calculationType != null &&
        "timeBased".equals(calculationType.getId())) {
            return true;
        }
        return false;
    }
    
    /**
     * Whether planned work estimates are calculated from a custom field.
     */
    @SuppressWarnings("deprecation")
    public boolean isCustomFieldBasedCalculation() {
        // Both the "customFieldBased" id and a non-blank estimation field are required. With a
        // blank field the plan falls back to time-based statistics, and areValuesInHours returns
        // true.
        IEnumOption calculationType = getCalculationType();
        String estimationField = getEstimationField();
        if(calculationType != null &&
        "customFieldBased".equals(calculationType.getId())) {
            if(estimationField != null && !estimationField.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }
    
    @Nullable
    private DurationTime calculatePreviousTimeSpent() {
        // Sums the time spent of the items behind the records, skipping missing and unresolvable
        // items. It returns null rather than zero when no item has time spent.
        DurationTime result = null;
        for (IPlanRecord record : getRecords()) {
            IWorkItem item = record.getItem();
            if (item != null && !item.isUnresolvable()) {
                DurationTime timeSpent = item.getTimeSpent();
                if (timeSpent != null) {
                    // clone so that adding does not modify the item's own value
                    if (result == null) {
                        // The first value is cloned, because add changes result in place and would
                        // otherwise change the item's own duration.
                        result = (DurationTime) timeSpent.clone();
                    } else {
                        result.add(timeSpent);
                    }
                }
            }
        }
        if (result != null) {
            // The total is normalized with toCollapsedForm, using DurationTime.getMillisPerDay()
            // as the day length.
            result.toCollapsedForm(DurationTime.getMillisPerDay());
        }
        return result;
    }
    
    @Override
    @Nullable
    public String getId() {
        // Persisted plans use the object name of their local id, and unsaved plans defer to the
        // superclass id.
        return isPersisted() ? this.getLocalId().getObjectName() : super.getId();
    }

    @Override
    @Nullable
    public String getName() {
        return (String) getValue("name");
    }

    @Override
    public void setName(@Nullable String value) {
        this.setValue("name", value);
    }

    @Override
    @NotNull
    public String getLabel() {
        // The name is used only when the current user may read the "name" key. Otherwise it falls
        // back to the id, and then to the literal "Plan" when both are blank. Example: name "  "
        // and id "P1" gives "P1".
        String name = (can().readKey("name")) ? getName() : null;
        if (name == null || name.trim().isEmpty()) {
            String id = getId();
            if (id == null || id.trim().isEmpty()) {
                return "Plan";
            }
            return id;
        }
        return name;
    }

    @Override
    @Nullable
    public Text getDescription() {
        return (Text) getValue("description");
    }

    @Override
    public void setDescription(@Nullable Text value) {
        setValue("description", value);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Text getHomePageContent() {
        return (Text) getValue("homePageContent");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setHomePageContent(@Nullable Text value) {
        setValue("homePageContent", value);
    }

    @Override
    public boolean isUseReportFromTemplate() {
        Boolean value = (Boolean) getValue("useReportFromTemplate");
        // An unset value counts as false; isTemplate follows the same rule.
        return (value != null) ? value : false;
    }

    @Override
    public void setUseReportFromTemplate(boolean value) {
        this.setValue("useReportFromTemplate", value);
    }

    @Override
    @NotNull
    public List<IPlanRecord> getRecords() {
        // addRecord, removeRecord and removeUnresolvableItems change the plan's records by editing
        // this returned list directly.
        return (List<IPlanRecord>) getValue("records");
    }

    @Override
    public void removeUnresolvableItems() {
        // The resolvable set comes from an SQL search at this plan's revision. Any record whose
        // item is not in it is dropped from the records list, including a record with a null item.
        LinkedHashSet<IWorkItem> resolvableItems = getResolvableItems();
        List<IPlanRecord> records = getRecords();
        for (Iterator<IPlanRecord> iterator = records.iterator(); iterator.hasNext();) {
            IPlanRecord record = iterator.next();
            if (!resolvableItems.contains(record.getItem())) {
                iterator.remove();
            }
        }
    }

    @Override
    @NotNull
    public LinkedHashSet<IWorkItem> getItems() {
        List<IPlanRecord> records = getRecords();
        // Duplicate items collapse into one entry that keeps its first-seen position, and records
        // without an item are skipped.
        LinkedHashSet<IWorkItem> result = new LinkedHashSet<IWorkItem>(records.size());//NOSONAR
        for (IPlanRecord record : records) {
            IWorkItem item = record.getItem();
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    @NotNull
    public List<IWorkItem> getOrderedItems() {
        // Builds the query "PLAN:(project/id)". Example: project "proj", id "p1" and
        // prioritization field "priority" give query "PLAN:(proj/p1)" with sort "~priority".
        // Without a prioritization field the sort is null.
        StringBuilder queryBuilder = new StringBuilder("PLAN:(");
        queryBuilder.append(getProjectId());
        queryBuilder.append('/');
        queryBuilder.append(getId());
        queryBuilder.append(')');
        
        String prioritizationField = getPrioritizationField();
        String sortOrder = (prioritizationField == null) ? null : new StringBuilder("~").append(prioritizationField).toString(); 
        return getDataSvc().searchInstancesInBaseline("WorkItem", queryBuilder.toString(), sortOrder, getRevision());
    }
    
    @Override
    @NotNull
    public LinkedHashSet<IWorkItem> getResolvableItems() {
        // The plan's revision is passed through, so a historic plan resolves its items at that
        // revision.
        String sqlQuery = PlanQueryExpander.createPlansWorkitemsSqlQuery(getProjectId(), getId());
        return new LinkedHashSet<IWorkItem>(getDataSvc().sqlSearchInBaseline(sqlQuery, getRevision()));
    }

    @Override
    @NotNull
    public IPlanRecord addRecord(@NotNull IWorkItem item) {
        // Only revisionless items are accepted; an item with a revision throws before the list is
        // touched.
        if (item.getRevision() != null) {
            // PlanRecord is expecting revisionless workitem
            throw new IllegalArgumentException("Item must be without revision.");
        }
        List<IPlanRecord> records = getRecords();
        // An existing record for the same item is returned instead of adding a second record for
        // that item.
        for (IPlanRecord planRecord : records) {
            if (planRecord != null && item.equals(planRecord.getItem())) {
                return planRecord;
            }
        }
        @SuppressWarnings("deprecation")
        IPlanRecord newRecord = (IPlanRecord) createStructureForKey("records.LIST");
        newRecord.setItem(item);
        records.add(newRecord);
        return newRecord;
    }

    @Override
    public void removeRecord(@NotNull IWorkItem item) {
        // Only revisionless items are accepted, matching addRecord.
        if (item.getRevision() != null) {
            // PlanRecord is expecting revisionless workitem
            throw new IllegalArgumentException("Item must be without revision.");
        }
        List<IPlanRecord> records = getRecords();
        // Every record for the item is removed, not just the first, and null records are skipped.
        for (Iterator<IPlanRecord> iterator = records.iterator(); iterator.hasNext();) {
            IPlanRecord record = iterator.next();
            if (record != null && item.equals(record.getItem())) {
                iterator.remove();
            }
        }
    }

    @Override
    @Nullable
    public IPlan getParent() {
        return (IPlan) getValue("parent");
    }

    @Override
    public void setParent(@Nullable IPlan value) {
        setValue("parent", value);
    }

    @Override
    @Nullable
    public DateOnly getStartDate() {
        return (DateOnly) getValue("startDate");
    }

    @Override
    public void setStartDate(@Nullable DateOnly value) {
        setValue("startDate", value);
    }

    @Override
    @Nullable
    public DateOnly getDueDate() {
        return (DateOnly) getValue("dueDate");
    }

    @Override
    public void setDueDate(@Nullable DateOnly value) {
        setValue("dueDate", value);
    }
    
    @Override
    @Nullable
    public IStatusOpt getStatus() {
        return (IStatusOpt) getValue("status");
    }

    @Override
    public void setStatus(@Nullable IStatusOpt status) {
        setValue("status", status);
    }

    @Override
    @Nullable
    public Date getStartedOn() {
        return (Date) getValue("startedOn");
    }

    @Override
    public void setStartedOn(@Nullable Date value) {
        setValue("startedOn", value);
    }

    @Override
    @Nullable
    public Date getFinishedOn() {
        return (Date) getValue("finishedOn");
    }

    @Override
    public void setFinishedOn(@Nullable Date value) {
        setValue("finishedOn", value);
    }

    @Override
    @NotNull
    public List<ITypeOpt> getAllowedTypes() {
        return (List<ITypeOpt>) getValue("allowedTypes");
    }

    @Override
    @Nullable
    public String getPrioritizationField() {
        return (String) getValue("prioritizationField");
    }

    @Override
    public void setPrioritizationField(@Nullable String value) {
        setValue("prioritizationField", value);
    }

    @Override
    @Nullable
    public IEnumOption getCalculationType() {
        return (IEnumOption) getValue("calculationType");
    }

    @Override
    public void setCalculationType(@Nullable IEnumOption value) {
        setValue("calculationType", value);
    }

    @Override
    @Nullable
    public String getEstimationField() {
        return (String) getValue("estimationField");
    }

    @Override
    public void setEstimationField(@Nullable String value) {
        setValue("estimationField", value);
    }

    @Override
    @Nullable
    public Float getDefaultEstimate() {
        return (Float) getValue("defaultEstimate");
    }

    @Override
    public void setDefaultEstimate(@Nullable Float value) {
        setValue("defaultEstimate", value);
    }

    @Override
    @Nullable
    public Float getCapacity() {
        return (Float) getValue("capacity");
    }

    @Override
    public void setCapacity(@Nullable Float value) {
        setValue("capacity", value);
    }

    @Override
    @Nullable
    public DurationTime getPreviousTimeSpent() {
        return (DurationTime) getValue("previousTimeSpent");
    }

    @Override
    public void setPreviousTimeSpent(@Nullable DurationTime value) {
        setValue("previousTimeSpent", value);
    }

    @Override
    public boolean isTemplate() {
        Boolean value = (Boolean) getValue("isTemplate");
        return (value != null) ? value : false;
    }

    @Override
    public void setIsTemplate(boolean value) {
        setValue("isTemplate", value);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Nullable
    public IPlan getTemplate() {
        return (IPlan) getValue("template");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void copyFromTemplate(@NotNull IPlan template) {
        // The argument must be a template, or the method throws.
        if (!template.isTemplate()) {
            throw new IllegalArgumentException("Parameter 'template' is not a template.");
        }
        // A template that copies from another template does not get a "template" link, and
        // fieldsFromTemplate stays null for it.
        if (!isTemplate()) {
            setValue("template", template);
        }
        Set<String> fieldsFromTemplate = null;
        if (!isTemplate()) {
            fieldsFromTemplate = FIELDS_FROM_TEMPLATE;
            if (template.isUseReportFromTemplate()) {
                // do not copy homePageContent (no matter if it is empty or not)
                // if useReportFromTemplate is set to true
                fieldsFromTemplate = new LinkedHashSet<String>(fieldsFromTemplate);
                fieldsFromTemplate.remove("homePageContent");
            }
        }
        // Fields are copied before the wiki page, and the wiki page is copied only when the
        // template is not a rich page plan.
        template.copyTo(this, fieldsFromTemplate, null, true, new HashSet<>(), new HashSet<>());
        if (!template.isRichPagePlan()) {
            new ObjectWithWikiPersistence(this).copyWikiPageFrom(new ObjectWithWikiPersistence(template));
        }
    }

    @Override
    @Nullable
    public Integer getSortOrder() {
        return (Integer) getValue("sortOrder");
    }

    @Override
    public void setSortOrder(@Nullable Integer value) {
        setValue("sortOrder", value);
    }
    
    @Override
    @Nullable
    public String getColor() {
        return (String) getValue("color");
    }

    @Override
    public void setColor(@Nullable String value) {
        setValue("color", value);
    }
    
    @Override
    @NotNull
    public String getDecorationColor() {
        // A blank color is taken from the template, walking up the template chain through
        // getDecorationColor. Without a resolvable template the color is "blue".
        String color = getColor();
        if (color == null || color.trim().isEmpty()) {
            IPlan template = getTemplate();
            if (template == null || template.isUnresolvable()) {
                color = "blue";
            } else {
                color = template.getDecorationColor();
            }
        }
        return color;
    }
    

    @Override
    @Nullable
    public IUser getAuthor() {
        return (IUser) getValue("author");
    }
    
    @Override
    @Nullable
    public Date getCreated() {
        return (Date) getValue("created");
    }
    
    @Override
    @Nullable
    public Date getUpdated() {
        return (Date) getValue("updated");
    }

    @Nullable
    public ILocation getLocation() {
        return (ILocation) getValue("location");
    }
    
    @Override
    public void delete() {
        // The location is read before the object is deleted, because afterwards its parent
        // location is deleted through a repository connection for that location.
        ILocation loc = getLocation();
        getDataSvc().delete(this); 
        IRepositoryService repoService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        repoService.getConnection(loc).delete(loc.getParentLocation());
    }
    
    @Override
    public void save() {
        // These steps run only on the first save. The created date, status and calculation type
        // are filled before super.save() writes the object.
        if (!isPersisted()) {
            setValue("created", new Date());
            fillDefaultValueOfEnumField("status");
            fillDefaultValueOfEnumField("calculationType");
            // A wiki page is created only for plans that are not rich page plans and whose current
            // wiki content is null or blank.
            if (!isRichPagePlan()) {
                // if rich pages links are used we do not want always to have wiki object created
                Text wikiContent = getWikiContent();
                if (wikiContent == null || wikiContent.getContent() == null || wikiContent.getContent().trim().isEmpty()) {
                    PlansPersistence.createWikiPage(this);
                }
            }
        }
        super.save();
    }

    @Override
    public boolean isRichPagePlan() {
        // The check runs as the system user, so the result does not depend on whether the caller
        // may read these fields. A plan is a rich page plan when useReportFromTemplate is set or
        // its home page content is non-blank.
        ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
        return (Boolean) securityService.doAsSystemUser(new PrivilegedAction<Boolean>() {
            @Override
            public Boolean run() {
                if (isUseReportFromTemplate()) {
                    return true;
                }
                Text homepageContent = getHomePageContent();
                if (homepageContent == null) {
                    return false;
                }
                String content = homepageContent.getContent();
                if (content == null || content.trim().isEmpty()) {
                    return false;
                }
                return true;
            }
        });
    }
    
    private void fillDefaultValueOfEnumField(@NotNull String key) {
        // An existing value is never overwritten; only a null field gets the default.
        if (getValue(key) == null) {
            setValue(key, getDefaultOptionOfEnumField(key));
        }
    }

    @Nullable
    private IEnumOption getDefaultOptionOfEnumField(@NotNull String key) {
        // The enumeration's default option is used. If there is none, the first option is used,
        // and null is returned for an empty enumeration.
        IEnumeration enumeration = getDataSvc().getEnumerationForKey(getPrototype().getName(), key, getContextId());
        IEnumOption defaultOption = enumeration.getDefaultOption(null);
        if (defaultOption == null) {
            List<IEnumOption> allOptions = enumeration.getAllOptions();
            if (!allOptions.isEmpty()) {
                defaultOption = allOptions.get(0);
            }
        }
        return defaultOption;
    }
    
    @Override
    @NotNull
    public IPlanStatistics getStatistics() {
        // A plan without a revision is recomputed on every call. Plans with a revision are cached
        // in "plan-statistics" under their URI and computed once on a cache miss.
        if(this.getRevision() == null) {
            return calculateStatistics();
        }
        Cache cache = CacheHelper.getOrCreateCache("plan-statistics");
        IPlanStatistics statistics = (IPlanStatistics) CacheHelper.get(cache, getUri());
        
        if(statistics == null) {
            statistics = calculateStatistics();
            CacheHelper.put(cache, getUri(), statistics);
        }
        return statistics;
    }
    
    @NotNull
    private IPlanStatistics calculateStatistics() {
        // Both calculators receive the effective revision from calculateRevision.
        Long revision = calculateRevision();
        if (isCustomFieldBasedCalculation()) {
            return new CustomFieldPlanDbStatisticsCalculator(this, revision).result();
        }
        return new TimeBasedPlanDbStatisticsCalculator(this, revision).result();
    }
    
    @Override
    @Nullable
    public Float getPlannedEstimateForItem(@NotNull final IWorkItem item) {
        // The scope is the project span, or the plan's own project when the span is empty. Items
        // outside it, and items of a type that is not allowed, return null rather than zero.
        Set<IProject> scopes = new HashSet<IProject>(getProjectSpan());
        if(scopes.isEmpty()) {
            scopes.add(getProject());
        }
        if(!scopes.contains(item.getProject())) {
            return null;//NOSONAR
        }

        if(!isAllowedType(item)) {
            return null;//NOSONAR
        }
        if(isCustomFieldBasedCalculation()) {
            // In custom-field mode the item's estimation field value is converted, and the default
            // estimate is used when that value is null.
            String estimationField = getEstimationField();
            if(estimationField == null || estimationField.trim().isEmpty()) {
                return getNotNullDefaultEstimate();
            }
            Object value = item.getValue(estimationField);
            return (value != null) ? transformEstimateValue(value) : getNotNullDefaultEstimate();
        }
        // Example in time-based mode for an unresolved item with 2h spent and 3h remaining: 5.0
        // once the plan has started, 3.0 before. A resolved item gives its spent hours when
        // started and 0 otherwise.
        DurationTime timeSpent = item.getTimeSpent();
        if(item.getResolution() != null) {
            // a resolved item counts only its time spent, and only once the plan has started
            return wasStarted() ? transformEstimateValue(timeSpent) : (float)0;
        }
        DurationTime remainingEstimate = item.getRemainingEstimate();
        // An item with neither time spent nor a remaining estimate falls back to its initial
        // estimate, then to the default estimate.
        if(timeSpent == null && remainingEstimate == null) {
            DurationTime initialEstimate = item.getInitialEstimate();
            return (initialEstimate != null) ? transformEstimateValue(initialEstimate) : getNotNullDefaultEstimate();
        }
        return  (wasStarted() ? transformEstimateValue(timeSpent) : (float) 0)//NOSONAR
                + transformEstimateValue(remainingEstimate);
    }
    
    private float getNotNullDefaultEstimate() {
        Float defaultEstimate = getDefaultEstimate();
        // A missing default estimate counts as 0.
        return (defaultEstimate != null) ? defaultEstimate : 0;
    }
    
    // converts an estimate value to a float; unsupported types count as zero
    static float transformEstimateValue(@Nullable Object value) {
        // DurationTime values become hours through getHours, and Currency values become the float
        // of their value. Example: Integer 5 gives 5.0, and a String gives 0.
        if(value == null) {
            return 0;
        } else if(value instanceof Float) {
            return (float) value;
        } else if(value instanceof DurationTime) {
            return ((DurationTime) value).getHours();
        } else if(value instanceof Currency) {
            return ((Currency) value).getValue().floatValue();
        } else if(value instanceof Integer) {
            return ((Integer) value).floatValue();
        } else {
            return 0;//NOSONAR
        }
    }

    private boolean isAllowedType(@NotNull IWorkItem item) {
        // Unresolvable items, typeless items and items of type "heading" are never counted.
        if(item.isUnresolvable()) {
            return false;
        }
        ITypeOpt type = item.getType();
        if(type == null || "heading".equals(type.getId())) {
            return false;
        }
        List<ITypeOpt> allowedTypes = getAllowedTypes();
        // An empty allowed-types list means every other type is allowed. Otherwise the item's type
        // must equal one of the listed options.
        if(allowedTypes.isEmpty()) {
            return true;
        }
        for(ITypeOpt allowedType: allowedTypes) {
            if(allowedType.equals(type)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean areValuesInHours() {
        // Time-based plans always report hours. In custom-field mode the result is true only when
        // the estimation field is a custom field of the primitive DurationTime type.
        if (!isCustomFieldBasedCalculation()) {
            return true;
        }
        String estimationField = getEstimationField();
        if (estimationField == null || estimationField.trim().isEmpty()) {
            return false;
        }
        List<ITypeOpt> allowedTypes = getAllowedTypes();
        ICustomFieldsService service = getDataSvc().getCustomFieldsService();
        // Without allowed types, all WorkItem custom fields of the context are searched for the
        // field id. With allowed types, the first type that defines the field decides the result.
        if (allowedTypes.isEmpty()) {
            List<ICustomField> customFields = service.getAllCustomFields("WorkItem", getContextId());
            for (ICustomField field : customFields) {
                if (estimationField.equals(field.getId())) {
                    return isDurationCustomField(field);
                }
            }
            return false;
        }
        for (ITypeOpt type : allowedTypes) {
            if (service.isCustomFieldDefined(estimationField, "WorkItem", getContextId(), type)) {
                ICustomField field = service.getCustomField(estimationField, "WorkItem", getContextId(), type);
                return isDurationCustomField(field);
            }
        }
        return false;
    }
    
    private static boolean isDurationCustomField(@NotNull ICustomField field) {
        IType type = field.getType();
        if (type instanceof IPrimitiveType) {
            return DurationTime.class.getName().equals(((IPrimitiveType)type).getTypeName());
        }
        return false;
    }
    
    @Override
    public boolean wasStarted() {
        IStatusOpt status = getStatus();
        if(status == null) {
            return false;
        }
        // Any non-null status other than the default option counts as started. The default falls
        // back to the first option, so with no default configured, the first status means not
        // started.
        IEnumOption defaultStatus = getDefaultOptionOfEnumField("status");
        return !status.equals(defaultStatus);
    }
    
    @Override
    public boolean isFinished() {
        // Being finished depends only on finishedOn, which setStatusValue sets for terminal
        // statuses.
        if(getFinishedOn() != null) {
            return true;
        }
        return false;//NOSONAR
    }

    @Override
    @NotNull
    public List<IPlan> getChildren() {
        // Children are plans whose parent id is "project/id", sorted by "dueDate created"; an
        // unsaved plan has none.
        if(isPersisted()) {
            StringBuilder queryBuilder = new StringBuilder("parent.id:");
            queryBuilder.append(getProjectId());
            queryBuilder.append('/');
            queryBuilder.append(getId());
            IDataService dataService = getDataSvc();
            String objectRevision = this.getRevision();
            // A historic plan with no current baseline searches at its own revision, and only when
            // the project's baseline history is available. Otherwise it gets an empty read-only
            // list.
            if (dataService.getCurrentBaselineRevision() == null
                 && objectRevision != null) { // current plan is historic &&
                                              // there is no current baseline
                ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
                ITrackerProject trackerProject = trackerService.getTrackerProject(getProject());
                if (trackerProject.getBaselinesManager().isHistoryAvailable()) {
                    MeasureTime mt = new MeasureTime();
                    IPObjectList result = dataService.searchInstancesInBaseline("Plan", queryBuilder.toString(),
                            "dueDate created", objectRevision);
                    Logger.getLogger(getClass())
                            .debug("Historic plan children search for query: " + queryBuilder.toString() + "; time: "
                                    + MeasureTime.getNumSeconds(mt.getElapsedTime()) + " sec.");
                    return result;
                } else {
                    return PObjectList.getEmptyReadOnlyList(getDataSvc());
                }
            } else {
                return dataService.searchInstances("Plan", queryBuilder.toString(), "dueDate created");
            }
        } else {
            return PObjectList.getEmptyReadOnlyList(getDataSvc());
        }
    }

    @Override
    public float getIdealProgressFactor(@NotNull Date date) {
        DateOnly start = getStartDate();
        DateOnly end = getDueDate();
        // Returns 0 when either the start date or the due date is missing.
        if(start == null || end == null) {
            return 0;//NOSONAR
        }
        Date startedOn = getStartedOn();
        // The actual start time, when present, replaces the planned start date as the beginning of
        // the range.
        Date startDate = (startedOn != null) ? startedOn : start.getDate();
        return getWorkingDayCalculator().spentTimeRatio(startDate, date, end.getDate());
    }
    
    @NotNull
    protected WorkingDayCalculator getWorkingDayCalculator() {
        // Each call builds a new calculator over the planning manager's default working calendar.
        ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        return new WorkingDayCalculator(trackerService.getPlanningManager().getDefaultWorkingCalendar());
    }
    
    @NotNull
    @Override
    public Date getCurrentDate() {
        // Returns the creation date of the effective revision in the "default" repository, or now
        // when there is no revision or it cannot be resolved.
        Long revision = calculateRevision();
        if(revision == null) {
            return new Date();
        }
        IRevision iRevision = getDataSvc().getRevision("default", String.valueOf(revision));
        if(iRevision.isUnresolvable()) {
            return new Date();
        }
        return iRevision.getCreated();
    }

    @Nullable
    public Long calculateRevision() {
        // Returns the smaller of the object revision and the current baseline revision. Example:
        // revision "120" with baseline "100" gives 100, null with "100" gives 100, and both null
        // gives null. Non-numeric values make Long.parseLong throw NumberFormatException.
        String revision = getRevision();
        String baselineRevision = getDataSvc().getCurrentBaselineRevision();
        if(revision != null) {
            if(baselineRevision == null) {
                return Long.parseLong(revision);
            } else {
                long revisionValue = Long.parseLong(revision);
                long baselineRevisionValue = Long.parseLong(baselineRevision);
                return (revisionValue <= baselineRevisionValue) ? revisionValue : baselineRevisionValue;
            }
        }
        else {
            if(baselineRevision == null) {
                return null;
            } else {
                return Long.parseLong(baselineRevision);
            }
        }
    }

    @Override
    public Text getWikiContent() {
        String content = new ObjectWithWikiPersistence(this).getWikiPageContent();
        // Page content is wrapped as HTML text, and null is returned when the page has no content.
        return (content != null) ? Text.html(content) : null;
    }

    @Override
    public void setWikiContent(@Nullable Text content) {
        // A null argument is ignored, so the wiki page cannot be cleared this way.
        if (content != null) {
            new ObjectWithWikiPersistence(this).setWikiPageContent(content.getContent());
        }
    }
    
    @Override
    @Nullable
    public IPlan getFinishedPlan() {
        // Returns null for an unfinished plan or an empty history.
        Date finishedOnDate = getFinishedOn();
        if (finishedOnDate == null) {
            return null; //NOSONAR
        }
        IPObjectList planHistory = getDataSvc().getObjectHistory(this);
        int historySize = planHistory.size();
        if (historySize == 0) {
            return null;
        }
        // Walks the history from its last entry toward the first while finishedOn stays equal, and
        // returns the earliest entry of that run. Example: entries [A:null, B:t, C:t] with current
        // t give B.
        IPlan result = (IPlan) planHistory.get(historySize - 1);
        for(int i = historySize-2; i >= 0; i--){
            IPlan historicalPlan = (IPlan) planHistory.get(i);
            Date historicalFinishedOn = historicalPlan.getFinishedOn();
            if (!finishedOnDate.equals(historicalFinishedOn)){
                return result;
            }
            finishedOnDate = (Date) ObjectUtils.notNull(historicalFinishedOn);
            result = historicalPlan;
        }
        return result;
    }

    @NotNull
    @Override
    public List<IProject> getProjectSpan() {
        return (List<IProject>) getValue("projectSpan");
    }

    @Override
    public Object getValue(String key) {
        // When allowedTypes is readable and the project span is non-empty, the wrapper is attached
        // to the stored list. Stored ids then resolve through the span's projects. An unreadable
        // key goes straight to the superclass.
        if("allowedTypes".equals(key) && can().readKey(key) ) {
            if (getProjectSpan().isEmpty()) {
                return super.getValue(key);
            } else {
                @SuppressWarnings("unchecked")
                List<ITypeOpt> allowedTypesOptions = ((List<ITypeOpt>) super.getValue(key));
                ((ModelTypedList) allowedTypesOptions).setValueWrapper(allowedTypesValueWrapper);
                return allowedTypesOptions;
            }
        } else {
            return super.getValue(key);
        }
    }
    
}
