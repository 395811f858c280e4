package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.IEnumOption;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * An option of the work item link role enumeration. A role may carry rules that limit which work
 * item types it may link; a role without rules links any types.
 */
public interface ILinkRoleOpt extends IEnumOption {

    /**
     * @return the name of the role read from the linked item's side.
     */
    String getOppositeName();

    /**
     * @return the rules of this role, or null when it has none.
     */
    @Nullable
    List<IRule> getRules();

    /**
     * @return whether an item of type from may link an item of type to with this role.
     */
    boolean isAllowed(@Nullable ITypeOpt from, @Nullable ITypeOpt to);

    /**
     * @return whether an item of type from may link an item of type to with this role (type ids).
     */
    boolean isAllowed(@Nullable String from, @Nullable String to);

    /**
     * @return whether items of every type may link with this role (some target types may still be
     * restricted).
     */
    boolean isAllowedFromAll();

    /**
     * @return the types an item of type from may link with this role: null when not restricted,
     * empty when none.
     */
    @Nullable
    Set<String> isAllowedToTypes(@Nullable String from);

    /**
     * One rule of a link role: the source types it applies to (null for all) and the target types
     * it allows (null for all), or that the target must have the source's type.
     */
    interface IRule {

        /**
         * Null, not an empty set, stands for every source type.
         */
        @Nullable
        Set<String> getFromTypes();

        /**
         * Null stands for every target type.
         */
        @Nullable
        Set<String> getToTypes();

        /**
         * When true, a target qualifies only if its type equals the source item's type.
         */
        boolean isSameType();
    }
}
