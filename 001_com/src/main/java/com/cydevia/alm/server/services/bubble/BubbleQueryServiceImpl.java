/*
 * Serves query-bubble requests for one query context: it builds the selector content (every field
 * as an element, hard-coded favourites and recently used bubbles), parses query text, builds
 * bubble models and loads the plan bubble. Most entry points first call debugDelay. They then
 * gather field descriptors for the context's prototype through getAllDescriptors, which joins
 * several field collectors with prototype-specific extra descriptors. Recent bubbles are stored as
 * query-part strings by RecentBubbles and turned back into bubbles by a BubbleParser over a
 * descriptor list. The base getTransaction hands out a new read-only transaction on each call, so
 * each bubble creation and each parser gets its own.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleModel;
import com.cydevia.alm.shared.tracker.query.BubbleModelRequest;
import com.cydevia.alm.shared.tracker.query.BubbleParserRequest;
import com.cydevia.alm.shared.tracker.query.BubbleParserResponse;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.BubbleQueryService;
import com.cydevia.alm.shared.tracker.query.BubbleSelectorContent;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.BubbleSelectorElement;
import com.cydevia.alm.shared.tracker.query.impl.BubbleSelectorElementImpl;
import com.cydevia.alm.shared.tracker.query.impl.BubbleSelectorElements;
import com.cydevia.alm.shared.tracker.query.impl.RecentBubbles;
import com.cydevia.alm.shared.tracker.query.impl.RecentBubblesFieldChecker;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BubbleQueryServiceImpl implements BubbleQueryService {
    
    @Override
    @NotNull
    public BubbleSelectorContent getSelectorContent(@NotNull BubbleQueryContext context) {
        // debugDelay only sleeps when the "debug" system property is true, so normal runs pass
        // straight through.
        debugDelay();
        
        // The sort runs before the elements are built, so the LinkedHashMap keeps the elements in
        // label order. The same sorted list is later given to getRecent.
        List<FieldDescriptor> descriptors = getAllDescriptors(context);
        sortDescriptors(descriptors);

        Map<String, BubbleSelectorElement> allFieldElements = new LinkedHashMap<String, BubbleSelectorElement>();
        for (FieldDescriptor fieldDescriptor : descriptors) {
            // The bubble is created with true and no initial query. A null bubble throws an
            // exception naming the field, so one faulty descriptor fails the whole request rather
            // than being skipped.
            Bubble bubble = fieldDescriptor.createBubble(context, true, null, getTransaction());
            if (bubble == null) {
                throw new NullPointerException("Bubble is null for field: " + fieldDescriptor.getFieldId());
            }
            String fieldLabel = fieldDescriptor.getFieldLabel();
            // Label fallback: an empty label is replaced by the field id, and if the id is empty
            // too the field is left out. Example: label "" and id "status" gives an element
            // labelled "status" with the query prefix "status:".
            if (ObjectUtils.emptyString(fieldLabel)) {
                fieldLabel = fieldDescriptor.getFieldId();
                if (ObjectUtils.emptyString(fieldLabel)) {
                    continue;
                }
            }
            BubbleSelectorElementImpl element = new BubbleSelectorElementImpl(
                    fieldLabel, bubble, false, fieldDescriptor.getFieldId() + ":")
                    .setTooltip(fieldDescriptor.getFieldTooltip());
            // Elements are keyed by field id. A later descriptor with an id already present
            // replaces the element, but the entry keeps the position of its first insertion.
            allFieldElements.put(fieldDescriptor.getFieldId(), element);
        }

        // Favourites are picked from the map of field elements keyed by id, so they reuse those
        // element objects.
        List<BubbleSelectorElement> favourites = HardcodedBubbleFavourites.getFor(context, allFieldElements);

        return new BubbleSelectorContent(
                favourites,
                getRecent(context, descriptors),
                allFieldElements.values());
    }
    
    /**
     * getRecent reads the stored parts through a RecentBubbles whose field checker parses with the
     * given descriptors. It then rebuilds the parts as elements. The method is protected, so
     * subclasses can replace how recent elements are produced.
     */
    @NotNull
    protected List<BubbleSelectorElement> getRecent(@NotNull BubbleQueryContext context,
            @NotNull List<FieldDescriptor> descriptors) {
        RecentBubbles recentBubbles = getRecentBubbles(context, descriptors);
        return convertToRecentElements(context, recentBubbles);
    }
    
    @NotNull
    private List<BubbleSelectorElement> convertToRecentElements(
            @NotNull BubbleQueryContext context,
            @NotNull RecentBubbles recentBubbles) {
        ArrayList<BubbleSelectorElement> elements = new ArrayList<BubbleSelectorElement>();
        ArrayList<String> parts = recentBubbles.read();
        // This parser collects the descriptors again through getAllDescriptors and does not use
        // any list the caller already has, so each conversion repeats the collection work.
        BubbleParser parser = new BubbleParser(context, getAllDescriptors(context), getTransaction());
        for (String queryPart : parts) {
            Bubble bubble = parser.createBubbleFromString(queryPart);
            // Stored parts that no longer parse into a bubble are dropped without notice, so the
            // result can be shorter than the stored list.
            if (bubble != null) {
                // Recent elements are flagged with true. Their label comes from the server UI
                // context, and their query text is the bubble's own query part, not a field
                // prefix.
                elements.add(new BubbleSelectorElementImpl(
                        bubble.getLabel(ServerUiContext.getInstance(), false),
                        bubble, true, bubble.getQueryPart()));
            }
        }
        return elements;
    }
    
    @Override
    @NotNull
    public BubbleSelectorElements rememberBubble(@NotNull BubbleQueryContext context, @NotNull String queryPart) {
        debugDelay();

        // Null descriptors make the checker's parser collect them itself, and only if the checker
        // is actually asked something.
        RecentBubbles recentBubbles = getRecentBubbles(context, null);
        // After remembering the part, the whole list is read back and converted, so the caller
        // gets the updated recent list and not just the new entry.
        recentBubbles.remember(queryPart);
        
        List<BubbleSelectorElement> elements = convertToRecentElements(context, recentBubbles);
        return new BubbleSelectorElements(new ImmutableStrictList<BubbleSelectorElement>(elements))
                .setIsRecent(true);
    }

    /**
     * The checker answers from a BubbleParser. isValidQueryPart accepts a part only if some
     * descriptor matches it. isSameField is true only when both parts match descriptors with equal
     * field ids, so two unrecognised parts never count as the same field.
     */
    @NotNull
    private RecentBubbles getRecentBubbles(
            @NotNull BubbleQueryContext context,
            final @Nullable List<FieldDescriptor> descriptors) {
        return new RecentBubbles(
                context,
                ServerUiContext.getInstance().uiData(),
                new RecentBubblesFieldChecker() {
                    // Set on first use and kept for the checker's lifetime, so repeated checks
                    // share one parser and one transaction.
                    private BubbleParser parser;
                    @Override
                    public boolean isValidQueryPart(@NotNull String queryPart) {
                        FieldDescriptor descriptor = getParser().findDescriptorForQueryPartString(queryPart);
                        if (descriptor != null) {
                            return true;
                        }
                        return false;
                    }
                    @Override
                    public boolean isSameField(@NotNull String queryPart1, @NotNull String queryPart2) {
                        FieldDescriptor descriptor1 = getParser().findDescriptorForQueryPartString(queryPart1);
                        FieldDescriptor descriptor2 = getParser().findDescriptorForQueryPartString(queryPart2);
                        if (descriptor1 != null && descriptor2 != null && descriptor1.getFieldId().equals(descriptor2.getFieldId())) {
                            return true;
                        }
                        return false;
                    }
                    // parser is created lazily on first use
                    private BubbleParser getParser() {
                        if (parser == null) {
                            // A null descriptor list, as passed by rememberBubble, falls back to a
                            // fresh getAllDescriptors call.
                            parser = new BubbleParser(context,
                                    descriptors != null
                                    ? descriptors : getAllDescriptors(context),
                                    getTransaction()
                            );
                        }
                        return parser;
                    }
                }
        );
    }
    
    /**
     * Sorts in place by label, ignoring case. Descriptors with a null label go after all labelled
     * ones, and two null labels compare equal, so they keep their order because Collections.sort
     * is stable. Example: "beta", null, "Alpha" becomes "Alpha", "beta", null.
     */
    protected void sortDescriptors(@NotNull List<FieldDescriptor> allDescriptors) {
        Collections.sort(allDescriptors, new Comparator<FieldDescriptor>() {
            @Override
            public int compare(FieldDescriptor o1, FieldDescriptor o2) {
                if (o1.getFieldLabel() == null) {
                    return o2.getFieldLabel() == null ? 0 : 1;
                }
                if (o2.getFieldLabel() == null) {
                    return -1;
                }
                return o1.getFieldLabel().compareToIgnoreCase(o2.getFieldLabel());
            }
        });
    }

    private IPrototype getPrototype(@NotNull BubbleQueryContext context) {
        // The prototype is looked up through the platform's data service each time; nothing is
        // cached here.
        IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        return dataService.getPrototype(context.getPrototype());
    }
    
    /**
     * The collector order sets the list order before sorting, and descriptors whose labels compare
     * equal keep that order after sortDescriptors. Each call builds new collectors and a new list.
     */
    @NotNull
    protected List<FieldDescriptor> getAllDescriptors(@NotNull BubbleQueryContext context) {
        List<FieldDescriptor> result = new ArrayList<FieldDescriptor>();
        IPrototype prototype = getPrototype(context);
        result.addAll(new EnumerationFieldCollector(context, prototype).collect());
        result.addAll(new DateFieldColector(context, prototype).collect());
        result.addAll(new UserFieldCollector(context, prototype).collect());
        result.addAll(new TimepointFieldColector(context, prototype).collect());
        result.addAll(new CategoryFieldCollector(context, prototype).collect());
        // Only a prototype named "WorkItem" gets these three fixed descriptors, and later also the
        // plan descriptor.
        if ("WorkItem".equals(prototype.getName())) {
            result.add(new PriorityFieldDescriptor());
            result.add(new ApprovalsFieldDescriptor());
            result.add(new AggregatedApprovalsFieldDescriptor());
        }
        result.addAll(new BooleanFieldCollector(context, prototype).collect());
        result.addAll(new GenericFieldCollector(context, prototype).collect());
        result.addAll(new NumericFieldCollector(context, prototype).collect());
        
        UiContext uiContext = ServerUiContext.getInstance();
        if ("WorkItem".equals(prototype.getName())) {
            result.add(new PlanFieldDescriptor(uiContext));
        }
        
        // Only prototypes named "Plan" or "TestRun" get a template descriptor, built from the
        // prototype name, the UI context and the context's scope.
        if ("Plan".equals(prototype.getName())
                || "TestRun".equals(prototype.getName())) {
            result.add(TemplateFieldDescriptor.create(prototype.getName(), uiContext, context.getScope()));
        }
        
        return result;
    }

    @Override
    @NotNull
    public BubbleParserResponse parse(@NotNull BubbleQueryContext context, @NotNull BubbleParserRequest request) {
        debugDelay();
        
        // An empty request returns a response with two nulls without collecting any descriptors.
        if (request.isEmpty()) {
            return new BubbleParserResponse(null, null);
        }
        
        return new BubbleParser(context, getAllDescriptors(context), getTransaction()).parse(request);
    }

    @Override
    @NotNull
    public BubbleModel getBubbleModel(@NotNull BubbleQueryContext context, @NotNull BubbleModelRequest request) {
        debugDelay();
        
        // The request builds the full model itself, using a provider bound to this context.
        return request.getFullModel(new BubbleModelProviderImpl(context));
    }
    
    private void debugDelay() {
        if (Boolean.getBoolean("debug")) {
            try {
                // The delay is in milliseconds and defaults to 0 when the property is missing or
                // not a number. An interrupt ends the sleep and the request carries on.
                final Integer serverDelay = Integer.getInteger("com.cydevia.ui.useQueryBubblePanel.serverDelay", 0);
                Thread.sleep(serverDelay);
            }
            catch (InterruptedException e) {
            }
        }
    }

    /**
     * Protected so that a subclass can supply a different transaction.
     */
    @NotNull
    protected InternalReadOnlyTransaction getTransaction() {
        return new ReadOnlyTransactionImpl();
    }

    /**
     * Builds the plan bubble.
     */
    @Override
    @Nullable
    public Bubble loadPlanBubble(@NotNull BubbleQueryContext context, @Nullable LuceneQueryPart initialQuery) {
        // A single transaction supplies both the UI context and the bubble creation. The bubble is
        // created with false and the caller's initial query, unlike the selector path, which
        // passes true and null.
        InternalReadOnlyTransaction transaction = getTransaction();
        UiContext uiContext = transaction.context();
        return new PlanFieldDescriptor(uiContext).createBubble(context, false, initialQuery, transaction);
    }
}
