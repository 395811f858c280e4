/*
 * Builds the fixed list of favourite entries offered in a bubble selector, chosen by the query
 * context's prototype name. Some entries wrap newly built bubbles through createFavouriteElement:
 * resolution, current user, approvals and date bubbles. Other entries are taken unchanged from the
 * caller's field map, and only if the map holds them. The list order follows the order of the add
 * calls. The public helpers for current-user, none and resolution bubbles can also be called on
 * their own.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.impl.BubbleSelectorElement;
import com.cydevia.alm.shared.tracker.query.impl.BubbleSelectorElementImpl;
import com.cydevia.alm.shared.tracker.query.impl.date.DateBubble;
import com.cydevia.alm.shared.tracker.query.impl.date.DateBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.date.RelativeDate;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubble;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubleItem;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.ResolutionBubble;
import com.cydevia.alm.shared.tracker.query.impl.plan.TemplateBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.timepoint.TimepointBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.user.ApprovalsBubble;
import com.cydevia.alm.shared.tracker.query.impl.user.ApprovalsBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.user.ApprovalsBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.user.ApprovalsOption;
import com.cydevia.alm.shared.tracker.query.impl.user.AssignableBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.user.AuthorBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.user.UserBubble;
import com.cydevia.alm.shared.tracker.query.impl.user.UserBubbleRequest;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HardcodedBubbleFavourites {

    /**
     * WorkItem, Plan and TestRun each get a dedicated list. Any other prototype gets a generic
     * list built only from fields present in the map, so an empty map yields an empty list there.
     */
    public static List<BubbleSelectorElement> getFor(@NotNull BubbleQueryContext context, @NotNull Map<String, BubbleSelectorElement> allFieldElements) {
        if ("WorkItem".equals(context.getPrototype())) {
            return getForWorkItem(context.getScope().getProjectId(), allFieldElements);
        }
        if ("Plan".equals(context.getPrototype())) {
            return getForPlan(allFieldElements);
        }
        if ("TestRun".equals(context.getPrototype())) {
            return getForTestRun(allFieldElements);
        }
        List<BubbleSelectorElement> elements = new ArrayList<>();
        if (allFieldElements.containsKey("author.id")) {
            addCreatedByMe(elements);
        }
        addElementForField(allFieldElements, elements, "status");
        addElementForField(allFieldElements, elements, "type");
        if (allFieldElements.containsKey("updated")) {
            addUpdatedInLast7Days(elements, context.getPrototype());
        }
        return elements;
    }

    /**
     * The resolution, assigned-to-me, created-by-me, approval and last-7-days entries are added
     * without checking the field map. Status, severity, type and the timepoint field appear only
     * if the map holds them. A non-null projectId limits the resolution enumeration to that
     * project.
     */
    @NotNull
    public static List<BubbleSelectorElement> getForWorkItem(@Nullable String projectId, @NotNull Map<String, BubbleSelectorElement> allFieldElements) {
        List<BubbleSelectorElement> elements = new ArrayList<>();
        // Resolved is a resolution bubble whose model is set to any, and unresolved is one whose
        // model is set to none.
        elements.add(createFavouriteElement(Localization.getString("form.query.resolved"), createResolutionBubble(true, projectId)));
        elements.add(createFavouriteElement(Localization.getString("form.query.unresolved"), createResolutionBubble(false, projectId)));
        elements.add(createFavouriteElement(Localization.getString("form.query.assignedToMe"), createUserMeBubble("assignee.id")));
        addCreatedByMe(elements);
        elements.add(createFavouriteElement(Localization.getString("form.query.awaitingMyApproval"), createAwaitingMyApprovalBubble()));
        addElementForField(allFieldElements, elements, "status");
        addElementForField(allFieldElements, elements, "severity");
        addElementForField(allFieldElements, elements, "type");
        addUpdatedInLast7Days(elements, "WorkItem");
        addElementForField(allFieldElements, elements, TimepointBubbleRequest.TIMEPOINT_ID);
        return elements;
    }

    /**
     * The Plan and TestRun lists differ only in the prototype used for field labels and in TestRun
     * also offering the type field. Finished and unfinished are finishedOn date bubbles, with true
     * and false passed to the model.
     */
    @NotNull
    public static List<BubbleSelectorElement> getForPlan(@NotNull Map<String, BubbleSelectorElement> allFieldElements) {
        List<BubbleSelectorElement> elements = new ArrayList<>();
        elements.add(createFavouriteElement(Localization.getString("form.query.finished"), createDateBubble("Plan", "finishedOn", true)));
        elements.add(createFavouriteElement(Localization.getString("form.query.unfinished"), createDateBubble("Plan", "finishedOn", false)));
        addCreatedByMe(elements);
        addElementForField(allFieldElements, elements, "status");
        addElementForField(allFieldElements, elements, TemplateBubbleRequest.ID);
        addUpdatedInLast7Days(elements, "Plan");
        return elements;
    }

    @NotNull
    public static List<BubbleSelectorElement> getForTestRun(@NotNull Map<String, BubbleSelectorElement> allFieldElements) {
        List<BubbleSelectorElement> elements = new ArrayList<>();
        elements.add(createFavouriteElement(Localization.getString("form.query.finished"), createDateBubble("TestRun", "finishedOn", true)));
        elements.add(createFavouriteElement(Localization.getString("form.query.unfinished"), createDateBubble("TestRun", "finishedOn", false)));
        addCreatedByMe(elements);
        addElementForField(allFieldElements, elements, "status");
        addElementForField(allFieldElements, elements, "type");
        addElementForField(allFieldElements, elements, TemplateBubbleRequest.ID);
        addUpdatedInLast7Days(elements, "TestRun");
        return elements;
    }

    /**
     * The label is the prototype's own label for the field, and the boolean goes straight into the
     * DateBubbleModel constructor.
     */
    @NotNull
    private static DateBubble createDateBubble(@NotNull String prototype, @NotNull String fieldId, boolean anyNone) {
        return new DateBubble(fieldId, JSSharedUtil.getFieldLabel(prototype, fieldId), new DateBubbleModel(anyNone));
    }

    /**
     * Uses the RelativeDate overload with Last7Days and calls showAnyNone(false) on the resulting
     * bubble before wrapping it.
     */
    private static void addUpdatedInLast7Days(@NotNull List<BubbleSelectorElement> elements, @NotNull String prototype) {
        elements.add(createFavouriteElement(Localization.getString("bubblePanel.hardcoded.UpdatedInLast7Days"),
                createDateBubble(prototype, "updated", RelativeDate.Last7Days).showAnyNone(false)));
    }

    private static void addCreatedByMe(@NotNull List<BubbleSelectorElement> elements) {
        elements.add(createFavouriteElement(Localization.getString("form.query.createdByMe"), createUserMeBubble("author.id")));
    }

    /**
     * Reuses the caller's existing element for the field rather than building a new one. An absent
     * field is skipped silently, so no null is ever added.
     */
    private static void addElementForField(@NotNull Map<String, BubbleSelectorElement> allFieldElements, @NotNull List<BubbleSelectorElement> elements,
            @NotNull String fieldId) {
        BubbleSelectorElement element = allFieldElements.get(fieldId);
        if (element != null) {
            elements.add(element);
        }
    }

    @NotNull
    private static BubbleSelectorElementImpl createFavouriteElement(@NotNull String label, @NotNull Bubble bubble) {
        // The localized label doubles as the tooltip. The query part is read from the bubble once,
        // when the element is built, and true is passed as the third constructor argument.
        return new BubbleSelectorElementImpl(label, bubble, true, bubble.getQueryPart()).setTooltip(label);
    }

    @NotNull
    private static DateBubble createDateBubble(@NotNull String prototype, @NotNull String fieldId, @Nullable RelativeDate relativeDate) {
        return new DateBubble(fieldId, JSSharedUtil.getFieldLabel(prototype, fieldId), new DateBubbleModel(relativeDate, false));
    }

    /**
     * The only item is the current-user entry, which is also selected, and the approvals option is
     * Waiting. The same model object is passed as both model arguments of the request.
     */
    @NotNull
    public static Bubble createAwaitingMyApprovalBubble() {
        ArrayList<EnumeratedBubleItem> list = getUsersListMe();
        ApprovalsBubbleModel trivialModel = new ApprovalsBubbleModel(list);
        trivialModel.setApprovalsOption(ApprovalsOption.Waiting);
        trivialModel.setSelection(list);
        UserBubbleRequest modelRequest = new ApprovalsBubbleRequest(trivialModel, trivialModel, null);
        String label = JSSharedUtil.getFieldLabel("WorkItem", "approvals");
        return new ApprovalsBubble("approvals", label, modelRequest);
    }

    /**
     * The single current-user item is both the list of choices and the selection, so the bubble
     * starts filtered on that item.
     */
    @NotNull
    public static Bubble createUserMeBubble(@NotNull String fieldId) {
        ArrayList<EnumeratedBubleItem> list = getUsersListMe();
        EnumeratedBubbleModel trivialModel = new EnumeratedBubbleModel(list);
        trivialModel.setSelection(list);
        return createUserMeBubble(fieldId, trivialModel);
    }

    /**
     * Shares the request setup with createUserMeBubble, but the model is switched to none instead
     * of selecting the current-user item.
     */
    @NotNull
    public static Bubble createUserNoneBubble(@NotNull String fieldId) {
        EnumeratedBubbleModel trivialModel = new EnumeratedBubbleModel(getUsersListMe());
        trivialModel.none();
        return createUserMeBubble(fieldId, trivialModel);
    }

    @NotNull
    private static Bubble createUserMeBubble(@NotNull String fieldId, @NotNull EnumeratedBubbleModel trivialModel) {
        UserBubbleRequest modelRequest;
        String label;
        // Only author.id gets an author request and the author label. Every other field id, not
        // just assignee.id, gets an assignable request and the assignee label.
        if ("author.id".equals(fieldId)) {
            modelRequest = new AuthorBubbleRequest(trivialModel, trivialModel, null);
            label = Localization.getString("bubblePanel.GenericBubble.Field.author.id.label");
        } else {
            modelRequest = new AssignableBubbleRequest(trivialModel, trivialModel, null);
            label = Localization.getString("bubblePanel.GenericBubble.Field.assignee.id.label");
        }
        UserBubble bubble = new UserBubble(fieldId, label, modelRequest);
        return bubble;
    }

    /**
     * Without a project, the request names the enumeration id directly. With a project, the
     * enumeration id maps to a one-element project set; for example, resolution with project P
     * gives {resolution -> {P}}.
     */
    @NotNull
    private static EnumeratedBubbleRequest createEnumerationRequest(@NotNull String fieldId, @NotNull String enumId,
            @Nullable String projectId, @NotNull EnumeratedBubbleModel trivialModel) {
        if (projectId == null) {
            return new EnumeratedBubbleRequest(fieldId, enumId, trivialModel, trivialModel, null);
        } else {
            LinkedHashMap<String, HashSet<String>> enumId2ProjectIds = new LinkedHashMap<>();
            HashSet<String> projectIds = new HashSet<>();
            projectIds.add(projectId);
            enumId2ProjectIds.put(enumId, projectIds);
            return new EnumeratedBubbleRequest(fieldId, enumId2ProjectIds, trivialModel, trivialModel, null);
        }
    }

    @NotNull
    public static EnumeratedBubble createResolutionBubble(boolean resolved, @Nullable String projectId) {
        // The model is created with false and then set to any for resolved or none for unresolved.
        // The field id and the enumeration id are both resolution.
        EnumeratedBubbleModel trivialModel = new EnumeratedBubbleModel(false);
        if (resolved) {
            trivialModel.any();
        } else {
            trivialModel.none();
        }
        EnumeratedBubbleRequest modelRequest = createEnumerationRequest("resolution", "resolution", projectId, trivialModel);
        return new ResolutionBubble("resolution", JSSharedUtil.getFieldLabel("WorkItem", "resolution"), modelRequest);
    }

    @NotNull
    public static ArrayList<EnumeratedBubleItem> getUsersListMe() {
        ArrayList<EnumeratedBubleItem> list = new ArrayList<>();
        String label = Localization.getString("bubblePanel.userBubble.Me.label");
        String hint = Localization.getString("bubblePanel.userBubble.Me.hint");
        list.add(new EnumeratedBubleItem(label, "$[user.id]").setTooltip(hint));
        return list;
    }

}
