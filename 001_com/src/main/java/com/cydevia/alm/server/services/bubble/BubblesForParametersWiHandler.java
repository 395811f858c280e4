/*
 * Builds work-item bubbles from request parameters, all inside the constructor, so the list is
 * complete once the object exists. The resolved flag adds at most one resolution bubble and the
 * personal option adds at most one user bubble, giving zero to two bubbles.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.WorkitemBubbleParserRequest;

import org.jetbrains.annotations.NotNull;

public final class BubblesForParametersWiHandler extends BubblesForParametersHandler {
    @NotNull
    private final BubbleQueryContext context;
    @NotNull
    private final WorkitemBubbleParserRequest request;
    
    public BubblesForParametersWiHandler(@NotNull BubbleQueryContext context, @NotNull WorkitemBubbleParserRequest request) {
        this.context = context;
        this.request = request;

        createBubbleForResolution();
        createBubbleForPersonal();
    }
    
    private void createBubbleForResolution() {
        // With no scope the project id is null and is passed on as null.
        String projectId = context.getScope() != null ? context.getScope().getProjectId() : null;
        Boolean resolved = request.getResolved();
        // Boolean.equals covers a null flag, so an unset resolved value adds no bubble.
        if (Boolean.FALSE.equals(resolved)) {
            bubbles.add(HardcodedBubbleFavourites.createResolutionBubble(false, projectId));
        } else if (Boolean.TRUE.equals(resolved)) {
            bubbles.add(HardcodedBubbleFavourites.createResolutionBubble(true, projectId));
        }
    }
    
    private void createBubbleForPersonal() {
        WorkitemBubbleParserRequest.Personal personal = request.getPersonal();
        if (personal == null) {
            return;
        }
        // Each personal choice maps to one hard-coded bubble. assigned and unassigned both target
        // "assignee.id" (current user and no user), and created targets "author.id". Values not
        // listed add nothing.
        switch (personal) {
        case awaitingApproval:
            bubbles.add(HardcodedBubbleFavourites.createAwaitingMyApprovalBubble());
            break;
        case assigned:
            bubbles.add(HardcodedBubbleFavourites.createUserMeBubble("assignee.id"));
            break;
        case created:
            bubbles.add(HardcodedBubbleFavourites.createUserMeBubble("author.id"));
            break;
        case unassigned:
            bubbles.add(HardcodedBubbleFavourites.createUserNoneBubble("assignee.id"));
            break;
        default:
            break;
        }
    }
}
