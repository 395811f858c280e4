package com.cydevia.alm.shared.api.model.rp.widget;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.SharedLocalization;

import org.jetbrains.annotations.NotNull;

/**
 * Base context shared by widget contexts. transaction and sharedContext depend on an active
 * transaction, so call them only inside one.
 */
public interface RichPageContext {
    /**
     * Get currently effective read only model transaction. Can raise an exception if not in a transaction.
     *
     * @return the model transaction
     */
    @NotNull ReadOnlyTransaction transaction();
    /**
     * Get the shared context of currently effective model transaction. Can raise an exception if not in a transaction.
     *
     * @return the shared context of model transaction
     */
    @NotNull SharedContext sharedContext();
    /**
     * Localization and displayed scope are declared non-null, so callers need no null checks.
     */
    @NotNull SharedLocalization localization();
    @NotNull Scope getDisplayedScope();
}
