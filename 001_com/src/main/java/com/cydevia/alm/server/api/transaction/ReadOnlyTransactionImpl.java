/*
 * Implements the server-side read-only transaction that hands out proxy views over model data,
 * configuration and services. Most accessors first call checkNotFinished(), so once finished() has
 * set the flag they throw IllegalStateException. Work items, documents and enumerations are single
 * proxies kept for the life of the transaction; the other model views are new proxies on each
 * call, each bound to this transaction. VariantManagement, DoorsConnector and IOslcService are
 * injected by the global Guice injector in the constructor. Null scope or user arguments fall back
 * to the global scope or the current user of the server UI context.
 */
package com.cydevia.alm.server.api.transaction;

import com.google.inject.Inject;
import com.cydevia.alm.oslc.internal.IOslcService;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.api.config.ContextConfigurationImpl;
import com.cydevia.alm.server.api.config.UserConfigurationImpl;
import com.cydevia.alm.server.api.model.ProxyModelObjects;
import com.cydevia.alm.server.api.model.activity.ProxyEvents;
import com.cydevia.alm.server.api.model.baseline.ProxyBaselines;
import com.cydevia.alm.server.api.model.build.ProxyBuilds;
import com.cydevia.alm.server.api.model.category.ProxyCategories;
import com.cydevia.alm.server.api.model.document.ProxyDocuments;
import com.cydevia.alm.server.api.model.eo.ProxyEnumerations;
import com.cydevia.alm.server.api.model.plan.ProxyPlans;
import com.cydevia.alm.server.api.model.project.ProxyProjects;
import com.cydevia.alm.server.api.model.revision.ProxyRevisions;
import com.cydevia.alm.server.api.model.rp.ProxyRichPages;
import com.cydevia.alm.server.api.model.space.ProxySpaces;
import com.cydevia.alm.server.api.model.tp.ProxyTimePoints;
import com.cydevia.alm.server.api.model.tr.ProxyTestRuns;
import com.cydevia.alm.server.api.model.user.ProxyUsers;
import com.cydevia.alm.server.api.model.wi.ProxyWorkItems;
import com.cydevia.alm.server.api.model.wiki.ProxyWikiPages;
import com.cydevia.alm.server.api.utils.NavigationHelperImpl;
import com.cydevia.alm.server.api.utils.CydeviaUtilsImpl;
import com.cydevia.alm.server.resourcetraceability.RtService;
import com.cydevia.alm.server.resourcetraceability.RtServiceImpl;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.ContextConfiguration;
import com.cydevia.alm.shared.api.config.internal.UserConfiguration;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.ModelObjects;
import com.cydevia.alm.shared.api.model.ModelObjectsBase;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.activity.internal.InternalEvents;
import com.cydevia.alm.shared.api.model.baseline.internal.InternalBaselines;
import com.cydevia.alm.shared.api.model.build.Builds;
import com.cydevia.alm.shared.api.model.category.Categories;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocuments;
import com.cydevia.alm.shared.api.model.doors.internal.DoorsConnector;
import com.cydevia.alm.shared.api.model.eo.Enumerations;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlans;
import com.cydevia.alm.shared.api.model.project.internal.InternalProjects;
import com.cydevia.alm.shared.api.model.revision.internal.InternalRevisions;
import com.cydevia.alm.shared.api.model.rp.internal.InternalRichPages;
import com.cydevia.alm.shared.api.model.space.internal.InternalSpaces;
import com.cydevia.alm.shared.api.model.tp.TimePoints;
import com.cydevia.alm.shared.api.model.tr.internal.InternalTestRuns;
import com.cydevia.alm.shared.api.model.user.Users;
import com.cydevia.alm.shared.api.model.variant.internal.VariantManagement;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItems;
import com.cydevia.alm.shared.api.model.wiki.WikiPages;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.NavigationHelper;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.internal.InternalCydeviaUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.internal.postcommit.ISerializationService;
import com.cydevia.platform.guice.internal.GuicePlatform;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReadOnlyTransactionImpl implements InternalReadOnlyTransaction {
    /**
     * Kept for the life of the transaction, together with documents and enumerations below, so
     * callers of workItems(), documents() and enumerations() always get the same instance.
     */
    @NotNull
    private final ProxyWorkItems workItems = new ProxyWorkItems(this);
    @NotNull
    private final ProxyDocuments documents = new ProxyDocuments(this);
    @NotNull
    private final ProxyEnumerations enumerations = new ProxyEnumerations(this);
    /**
     * Public mutable map that any code holding this transaction can use to pass values between
     * components during one transaction.
     */
    @NotNull
    public final StrictMap<String, Object> sharedData = new StrictMapImpl<>();
    /**
     * Filled by injectMembers in the constructor, not by a constructor argument; the three
     * injected fields are unset until that call returns.
     */
    @Inject
    @NotNull
    private VariantManagement variantManagement;
    @Inject
    @NotNull
    private DoorsConnector doorsConnector;
    @Inject
    @NotNull
    private IOslcService oslcService;
    /**
     * Set once by finished() and never cleared, so a finished transaction cannot be reused.
     */
    private boolean finished;

    /**
     * Field initializers run before this line, so the cached proxies already hold this instance
     * when member injection happens.
     */
    public ReadOnlyTransactionImpl() {
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    @NotNull
    public UiContext context() {
        return ServerUiContext.getInstance();
    }

    /**
     * Marks the end of use; later calls that go through checkNotFinished() fail instead of
     * returning data.
     */
    @Override
    public void finished() {
        finished = true;
    }

    @Override
    public void checkNotFinished() {
        if (finished) {
            throw new IllegalStateException("This transaction is alredy finished.");
        }
    }

    /**
     * A new ContextConfigurationImpl is built for each call, so results are not cached between
     * calls.
     */
    @Override
    @NotNull
    public ContextConfiguration getConfiguration(@Nullable Scope scope) {
        checkNotFinished();
        return new ContextConfigurationImpl(getScope(scope));
    }

    @Override
    @NotNull
    public UserConfiguration getUserConfiguration(@Nullable String userId) {
        checkNotFinished();
        return new UserConfigurationImpl(getUserId(userId));
    }

    /**
     * Null selects the global scope, e.g. getConfiguration(null) reads the global configuration of
     * the server context.
     */
    @NotNull
    protected final Scope getScope(@Nullable Scope scope) {
        return scope != null ? scope : context().createScope().global();
    }

    /**
     * Null selects the id of the current user from the context; a given id is passed through
     * unchanged.
     */
    @NotNull
    protected final String getUserId(@Nullable String userId) {
        return userId != null ? userId : ObjectUtils.notNull(context().currentUserId());
    }

    @Override
    @NotNull
    public ModelObjects objects() {
        checkNotFinished();
        return new ProxyModelObjects(this);
    }

    /**
     * The enum value chooses which model view to return by calling back into this transaction, so
     * the chosen accessor's own finished check also applies.
     */
    @Override
    @NotNull
    public ModelObjectsBase<? extends ModelObject, ? extends ModelObjectReference> byEnum(
            @NotNull PrototypeEnum value) {
        checkNotFinished();
        return value.select(this);
    }

    /**
     * Resolves the name through PrototypeEnum.valueOf and delegates to byEnum, where the finished
     * check is done.
     */
    @Override
    @NotNull
    public ModelObjectsBase<? extends ModelObject, ? extends ModelObjectReference> byString(
            @NotNull String prototype) {
        return byEnum(PrototypeEnum.valueOf(prototype));
    }

    /**
     * From here the model accessors follow one pattern: check the finished flag, then return
     * either a cached proxy or a new proxy bound to this transaction.
     */
    @Override
    @NotNull
    public InternalSpaces spaces() {
        checkNotFinished();
        return new ProxySpaces(this);
    }

    @Override
    @NotNull
    public InternalDocuments documents() {
        checkNotFinished();
        return documents;
    }

    @Override
    @NotNull
    public InternalRichPages richPages() {
        checkNotFinished();
        return new ProxyRichPages(this);
    }

    @Override
    @NotNull
    public WikiPages wikiPages() {
        checkNotFinished();
        return new ProxyWikiPages(this);
    }

    @Override
    @NotNull
    public InternalWorkItems workItems() {
        checkNotFinished();
        return workItems;
    }

    @Override
    @NotNull
    public InternalPlans plans() {
        checkNotFinished();
        return new ProxyPlans(this);
    }

    @Override
    @NotNull
    public InternalTestRuns testRuns() {
        checkNotFinished();
        return new ProxyTestRuns(this);
    }

    @Override
    @NotNull
    public Categories categories() {
        checkNotFinished();
        return new ProxyCategories(this);
    }

    @Override
    @NotNull
    public InternalProjects projects() {
        checkNotFinished();
        return new ProxyProjects(this);
    }

    @Override
    @NotNull
    public Users users() {
        checkNotFinished();
        return new ProxyUsers(this);
    }

    @Override
    @NotNull
    public TimePoints timePoints() {
        checkNotFinished();
        return new ProxyTimePoints(this);
    }

    @Override
    @NotNull
    public InternalRevisions revisions() {
        checkNotFinished();
        return new ProxyRevisions(this);
    }

    @Override
    @NotNull
    public InternalBaselines baselines() {
        checkNotFinished();
        return new ProxyBaselines(this);
    }

    @Override
    @NotNull
    public Builds builds() {
        checkNotFinished();
        return new ProxyBuilds(this);
    }

    /**
     * Builds a new utils object from this transaction and the ISerializationService looked up in
     * the global injector; it does not call checkNotFinished().
     */
    @Override
    @NotNull
    public InternalCydeviaUtils utils() {
        return new CydeviaUtilsImpl(this, GuicePlatform.getGlobalInjector().getInstance(ISerializationService.class));
    }

    @Override
    @NotNull
    public Enumerations enumerations() {
        checkNotFinished();
        return enumerations;
    }

    @Override
    @NotNull
    public VariantManagement variantManagement() {
        checkNotFinished();
        return variantManagement;
    }

    /**
     * This accessor and the ones below do not call checkNotFinished(), so they still return after
     * finished().
     */
    @Override
    @NotNull
    public NavigationHelper navigationHelper() {
        return new NavigationHelperImpl();
    }

    @Override
    @NotNull
    public InternalEvents events() {
        return new ProxyEvents(this);
    }

    /**
     * Always false for this implementation.
     */
    @Override
    public boolean isFake() {
        return false;
    }

    @Override
    @NotNull
    public DoorsConnector doors() {
        return doorsConnector;
    }

    @Override
    @NotNull
    public IOslcService oslc() {
        return oslcService;
    }

    /**
     * A new RtServiceImpl on every call; it is not bound to this transaction.
     */
    @Override
    @NotNull
    public RtService resourceTraceability() {
        return new RtServiceImpl();
    }
}
