/*
 * Lists four query languages, each pairing a localized label and an editor factory with three
 * flags: Lucene or SQL, and whether Velocity templating is on. createItem turns a type into a
 * selectable item keyed by its enum name. isSwitchToVelocity and isSwitchFromVelocity detect a
 * change that keeps the language but toggles Velocity.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import org.jetbrains.annotations.NotNull;

public enum QueryType {

    /**
     * Flags are given in the order isLucene, isSql, isVelocity.
     */
    lucene(true, false, false) {
        @Override
        @NotNull
        public String getLabel(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.dataset.lucene");
        }

        @Override
        @NotNull
        public QueryEditor createEditor(@NotNull UiContext context) {
            return new LuceneQueryEditor(this, context);
        }
    },
    luceneVelocity(true, false, true) {
        @Override
        @NotNull
        public String getLabel(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.dataset.luceneVelocity");
        }

        @Override
        @NotNull
        public QueryEditor createEditor(@NotNull UiContext context) {
            return new LuceneVelocityQueryEditorCodeMirror(this, context);
        }
    },
    sql(false, true, false) {
        @Override
        @NotNull
        public String getLabel(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.dataset.sql");
        }

        @Override
        @NotNull
        public QueryEditor createEditor(@NotNull UiContext context) {
            // Both SQL types build the same editor class in the same mode; only the queryType
            // passed in differs.
            return new SqlQueryEditorCodeMirror(this, context, "text/x-sql");
        }
    },
    sqlVelocity(false, true, true) {
        @Override
        @NotNull
        public String getLabel(@NotNull SharedLocalization localization) {
            return localization.getString("richpages.parameter.dataset.sqlVelocity");
        }

        @Override
        @NotNull
        public QueryEditor createEditor(@NotNull UiContext context) {
            return new SqlQueryEditorCodeMirror(this, context, "text/x-sql");
        }
    };

    public final boolean isLucene;
    public final boolean isSql;
    public final boolean isVelocity;

    private QueryType(boolean isLucene, boolean isSql, boolean isVelocity) {
        this.isLucene = isLucene;
        this.isSql = isSql;
        this.isVelocity = isVelocity;
    }

    @NotNull
    public abstract String getLabel(@NotNull SharedLocalization localization);

    @NotNull
    public SharedItemImplWithId createItem(@NotNull UiContext context) {
        // The enum name is the item id, so renaming a constant changes the id of its item.
        return new SharedItemImplWithId<>(name(), getLabel(context.localization()));
    }

    @NotNull
    public abstract QueryEditor createEditor(@NotNull UiContext context);

    /**
     * True only when the language stays the same and Velocity turns on: lucene to luceneVelocity
     * gives true, lucene to sqlVelocity gives false because the language differs, and
     * luceneVelocity to luceneVelocity gives false.
     */
    public boolean isSwitchToVelocity(@NotNull QueryType newType) {
        if (isSameLanguage(newType) && newType.isVelocity && !isVelocity) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of isSwitchToVelocity: sqlVelocity to sql gives true, while sql to sql or sqlVelocity
     * to luceneVelocity gives false.
     */
    public boolean isSwitchFromVelocity(@NotNull QueryType newType) {
        if (isSameLanguage(newType) && !newType.isVelocity && isVelocity) {
            return true;
        }
        return false;
    }

    /**
     * Both flags are compared, so two types share a language only when they agree on Lucene and on
     * SQL.
     */
    private boolean isSameLanguage(@NotNull QueryType newType) {
        if (newType.isLucene == isLucene && newType.isSql == isSql) {
            return true;
        }
        return false;
    }

}
