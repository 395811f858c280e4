/*
 * Typed access to stored UI preferences by key, plus the key constants callers share.
 * SharedUiProperties implements it by building wrappers bound to a key.
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleWI;

import org.jetbrains.annotations.NotNull;

public interface UiProperties {

    /**
     * Key for the work-item Enter behaviour value read by enterBehavior(); the RESET_QUERY
     * constants are keys for reset-query flags.
     */
    public static final String WI_ENTER_BEHAVIOUR_KEY = "WIEnterBehaviour";
    public static final String RESET_QUERY_WHEN_TOPIC_SWITCHED = "tracker-resetQueryWhenTopicSwitched";
    public static final String RESET_QUERY_WHEN_CONTEXT_SWITCHED = "tracker-resetQueryWhenContextSwitched";
    public static final String RESET_QUERY_WHEN_SUB_TOPIC_SWITCHED = "tracker-resetQueryWhenSubTopicSwitched";

    @NotNull
    EnterBehaviorSharedUiData enterBehavior();

    @NotNull
    StringSharedUiData getString(@NotNull String key);

    @NotNull
    BooleanSharedUiData getBoolean(@NotNull String key);

    @NotNull
    BooleanSharedUiData getResetQuerySwitched(QPBlockBubbleWI.ResetQueryContext context);
}
