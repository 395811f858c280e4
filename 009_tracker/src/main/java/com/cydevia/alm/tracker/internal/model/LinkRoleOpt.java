package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Work item link role option: the wrapped option plus the rules (from the link role enumeration)
 * that limit which types the role may link. Without rules every link is allowed.
 */
public class LinkRoleOpt extends DelegatingOption implements ILinkRoleOpt {

    private static final String PROP_OPPOSITE_NAME = "oppositeName";

    @Nullable
    private final List<IRule> rules;

    public LinkRoleOpt(IEnumOption option) {
        this(option, null);
    }

    public LinkRoleOpt(IEnumOption option, @Nullable List<IRule> rules) {
        super(option);
        // Null stays null and means no rules, so everything is allowed. An empty list means no
        // rule applies, so nothing is allowed. The caller's list still shows through the read-only
        // view.
        this.rules = rules != null ? Collections.unmodifiableList(rules) : null;
    }

    /**
     * The name read from the linked item's side; a role configured without one reads the same
     * both ways.
     */
    @Override
    public String getOppositeName() {
        String oppositeName = getProperty(PROP_OPPOSITE_NAME);
        // Falls back to the role's own name.
        return oppositeName != null ? oppositeName : getName();
    }

    @Override
    @Nullable
    public List<IRule> getRules() {
        return rules;
    }

    @Override
    public boolean isAllowed(@Nullable ITypeOpt from, @Nullable ITypeOpt to) {
        // A missing type is passed on as a null id.
        return isAllowed(from != null ? from.getId() : null, to != null ? to.getId() : null);
    }

    /**
     * Allowed when some rule applies to the source type and allows the target type.
     */
    @Override
    public boolean isAllowed(@Nullable String from, @Nullable String to) {
        if (rules == null) {
            return true;
        }
        for (IRule rule : rules) {
            // A rule with no source types applies to every source.
            if (!appliesTo(rule, from)) {
                continue;
            }
            // A same-type rule allows only a link to the source's own type, and never when the
            // source type is unknown.
            if (rule.isSameType()) {
                if (from != null && from.equals(to)) {
                    return true;
                }
            } else if (rule.getToTypes() == null || rule.getToTypes().contains(to)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAllowedFromAll() {
        // Only a rule without source types counts here. Rules whose source sets together list
        // every type do not.
        if (rules == null) {
            return true;
        }
        for (IRule rule : rules) {
            if (rule.getFromTypes() == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Nullable
    public Set<String> isAllowedToTypes(@Nullable String from) {
        // Null means any target type; an empty set means none.
        if (rules == null) {
            return null;
        }
        // Keeps rule order and drops repeats.
        Set<String> result = new LinkedHashSet<String>();
        for (IRule rule : rules) {
            if (!appliesTo(rule, from)) {
                continue;
            }
            if (rule.isSameType()) {
                if (from != null) {
                    result.add(from);
                }
            } else if (rule.getToTypes() == null) {
                // One unrestricted rule makes any target allowed, so the types gathered so far no
                // longer matter.
                return null;
            } else {
                result.addAll(rule.getToTypes());
            }
        }
        return result;
    }

    private static boolean appliesTo(IRule rule, @Nullable String from) {
        return rule.getFromTypes() == null || rule.getFromTypes().contains(from);
    }

    /**
     * One rule of a link role as read from the enumeration file.
     */
    public static class Rule implements IRule {

        @Nullable
        private final Set<String> fromTypes;
        @Nullable
        private final Set<String> toTypes;
        private final boolean sameType;

        public Rule(@Nullable Set<String> fromTypes, @Nullable Set<String> toTypes, boolean sameType) {
            this.fromTypes = fromTypes;
            this.toTypes = toTypes;
            this.sameType = sameType;
        }

        @Override
        @Nullable
        public Set<String> getFromTypes() {
            return fromTypes;
        }

        @Override
        @Nullable
        public Set<String> getToTypes() {
            return toTypes;
        }

        @Override
        public boolean isSameType() {
            return sameType;
        }
    }
}
