/*
 * Declares a work plan: named, dated, with a status and a parent-child hierarchy, holding records
 * that each point at a work item. Estimation settings (calculation type, estimation field, default
 * estimate, capacity) sit beside getStatistics and getIdealProgressFactor. A plan can be a
 * template, and FIELDS_FROM_TEMPLATE names the keys grouped for template handling next to
 * copyFromTemplate.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.ILocatedObject;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.persistence.IEnumOption;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Work plans.
 */
public interface IPlan extends IUniqueObject, ILocatedObject {

    String PROTO = "Plan";

    String KEY_NAME = "name";
    String KEY_DESCRIPTION = "description";
    String KEY_HOMEPAGECONTENT = "homePageContent";
    String KEY_RECORDS = "records";
    String KEY_PARENT = "parent";
    String KEY_START_DATE = "startDate";
    String KEY_DUE_DATE = "dueDate";
    String KEY_STATUS = "status";
    String KEY_STARTED_ON = "startedOn";
    String KEY_FINISHED_ON = "finishedOn";
    String KEY_ALLOWED_TYPES = "allowedTypes";
    String KEY_PRIORITIZATION_FIELD = "prioritizationField";
    String KEY_PROJECT_SPAN = "projectSpan";
    String KEY_CALCULATION_TYPE = "calculationType";
    String KEY_ESTIMATION_FIELD = "estimationField";
    String KEY_DEFAULT_ESTIMATE = "defaultEstimate";
    String KEY_CAPACITY = "capacity";
    String KEY_PREVIOUS_TIME_SPENT = "previousTimeSpent";
    String KEY_IS_TEMPLATE = "isTemplate";
    String KEY_TEMPLATE = "template";
    String KEY_USE_REPORT_FROM_TEMPLATE = "useReportFromTemplate";
    String KEY_SORT_ORDER = "sortOrder";
    String KEY_COLOR = "color";
    String KEY_AUTHOR = "author";
    String KEY_CREATED = "created";
    String KEY_UPDATED = "updated";
    String KEY_LOCATION = "location";

    /**
     * Five keys; "project" is a literal because this interface has no constant for it.
     */
    String[] FIELD_ORDER = {"project", KEY_STATUS, KEY_RECORDS, KEY_IS_TEMPLATE, KEY_FINISHED_ON};
    /**
     * Two keys in a set built through CollectionsUtil.unmodifiableSet.
     */
    Set<String> DIFF_IGNORED_FIELDS = CollectionsUtil.unmodifiableSet(KEY_UPDATED, KEY_HOMEPAGECONTENT);
    /**
     * Ten keys grouped for template handling; name, dates, status, records and parent are not
     * among them.
     */
    Set<String> FIELDS_FROM_TEMPLATE = CollectionsUtil.unmodifiableSet(
            KEY_DESCRIPTION, KEY_HOMEPAGECONTENT, KEY_ALLOWED_TYPES, KEY_PRIORITIZATION_FIELD, KEY_CALCULATION_TYPE,
            KEY_ESTIMATION_FIELD, KEY_DEFAULT_ESTIMATE, KEY_CAPACITY, KEY_USE_REPORT_FROM_TEMPLATE,
            KEY_PROJECT_SPAN);
    /**
     * String plus char plus String yields "dueDate created", a single space-separated value with
     * the due date key before the creation key.
     */
    String DEFAULT_SORT = KEY_DUE_DATE + ' ' + KEY_CREATED;

    @Nullable
    String getName();

    void setName(@Nullable String name);

    /**
     * Non-null by contract while getName is nullable, so callers get text even for a plan whose
     * name is null.
     */
    @NotNull
    String getLabel();

    @Nullable
    Text getDescription();

    void setDescription(@Nullable Text description);

    @Nullable
    Text getHomePageContent();

    void setHomePageContent(@Nullable Text text);

    /**
     * getItems and getResolvableItems return LinkedHashSet, whose iteration follows insertion
     * order, while getOrderedItems returns a List; removeUnresolvableItems pairs with the
     * resolvable subset.
     */
    @NotNull
    List<IPlanRecord> getRecords();

    @NotNull
    IPlanRecord addRecord(@NotNull IWorkItem item);

    void removeRecord(@NotNull IWorkItem item);

    void removeUnresolvableItems();

    /**
     * @return Work items contained in this plan.
     */
    @NotNull
    LinkedHashSet<IWorkItem> getItems();

    @NotNull
    List<IWorkItem> getOrderedItems();

    @NotNull
    LinkedHashSet<IWorkItem> getResolvableItems();

    @Nullable
    IPlan getParent();

    void setParent(@Nullable IPlan parent);

    /**
     * Planned dates are DateOnly values, while startedOn and finishedOn below are full Date
     * timestamps.
     */
    @Nullable
    DateOnly getStartDate();

    void setStartDate(@Nullable DateOnly startDate);

    @Nullable
    DateOnly getDueDate();

    void setDueDate(@Nullable DateOnly dueDate);

    @Nullable
    IStatusOpt getStatus();

    void setStatus(@Nullable IStatusOpt status);

    @Nullable
    Date getStartedOn();

    void setStartedOn(@Nullable Date startedOn);

    @Nullable
    Date getFinishedOn();

    void setFinishedOn(@Nullable Date finishedOn);

    @NotNull
    List<ITypeOpt> getAllowedTypes();

    @Nullable
    String getPrioritizationField();

    void setPrioritizationField(@Nullable String prioritizationField);

    /**
     * Typed as a generic IEnumOption; IPlanCalculationTypeOpt defines the ids "timeBased" and
     * "customFieldBased".
     */
    @Nullable
    IEnumOption getCalculationType();

    void setCalculationType(@Nullable IEnumOption calculationType);

    @Nullable
    String getEstimationField();

    void setEstimationField(@Nullable String estimationField);

    /**
     * Boxed Float, so null is distinct from 0 and unboxing a null result throws
     * NullPointerException.
     */
    @Nullable
    Float getDefaultEstimate();

    /**
     * Default estimate for work items which do not have any
     */
    void setDefaultEstimate(@Nullable Float defaultEstimate);

    @Nullable
    Float getCapacity();

    void setCapacity(@Nullable Float capacity);

    @Nullable
    DurationTime getPreviousTimeSpent();

    void setPreviousTimeSpent(@Nullable DurationTime previousTimeSpent);

    boolean isTemplate();

    void setIsTemplate(boolean isTemplate);

    /**
     * The template link is separate from the isTemplate flag, so a plan can refer to a template
     * and be one independently.
     */
    @Nullable
    IPlan getTemplate();

    boolean isUseReportFromTemplate();

    void setUseReportFromTemplate(boolean useReportFromTemplate);

    void copyFromTemplate(@NotNull IPlan template);

    @Nullable
    Integer getSortOrder();

    /**
     * @see #getSortOrder()
     */
    void setSortOrder(@Nullable Integer sortOrder);

    /**
     * Stored color may be null, while getDecorationColor below is non-null by contract.
     */
    @Nullable
    String getColor();

    /**
     * Sets the color of the decoration for icon or text.
     *
     * @param color the color, or null to use the default
     */
    void setColor(@Nullable String color);

    @NotNull
    String getDecorationColor();

    boolean wasStarted();

    boolean isFinished();

    @Nullable
    IUser getAuthor();

    @Nullable
    Date getCreated();

    @Nullable
    Date getUpdated();

    void delete();

    @NotNull
    IPlanStatistics getStatistics();

    /**
     * Per-item estimate is nullable, and areValuesInHours tells how to read such float values.
     */
    @Nullable
    Float getPlannedEstimateForItem(@NotNull IWorkItem item);

    boolean areValuesInHours();

    @NotNull
    List<IPlan> getChildren();

    @NotNull
    Date getCurrentDate();

    /**
     * Gets the progress the plan should have at {@code time}
     */
    float getIdealProgressFactor(@NotNull Date time);

    @Nullable
    Text getWikiContent();

    void setWikiContent(@Nullable Text wikiContent);

    @Nullable
    IPlan getFinishedPlan();

    /**
     * @return projects spanned by this plan
     */
    @NotNull
    List<IProject> getProjectSpan();

    boolean isRichPagePlan();
}
