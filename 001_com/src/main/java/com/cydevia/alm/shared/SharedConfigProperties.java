/*
 * Turns raw configuration strings, supplied by a subclass through getPropertyValue, into typed
 * settings with defaults. getBoolean, getInt, getLong and getString are the shared path. Each
 * treats a null or blank value as unset and returns the caller's default. The named accessors fix
 * a key and a default, and some of them clamp or remap the parsed value. ALLOWED_PROPERTIES lists
 * property keys as one immutable list, including two keys owned by SharedConnectorsConfiguration.
 * connectors hands this object to a new connectors view that reads through it.
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.shared.diagrams.JSDiagramEditor;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SharedConfigProperties {

    /**
     * Protected, unlike the other private keys, so subclasses can refer to it.
     */
    protected static final String EARLY_ADOPTION = "early.adoption";

    private static final String PRIORITIZATION_INCREMENT = "prioritizationModeIncrement";

    private static final String SECURE_ACTIONS = "secure.actions";

    private static final String ENABLE_PER_VIEW_VISIBILITY_OF_COMMENTS = "com.cydevia.comments.enablePerViewVisibility";

    public static final String RPE_LINE_CHART_POINTS_LIMIT = "com.cydevia.richPages.maxNumberOfPointInLineChart";

    private static final String USE_WIKI_IN_PLAN = "com.cydevia.plans.useWiki";

    @SuppressWarnings("javadoc")
    public static final String BULK_LOAD_TEMPLATE_ENABLED = "com.cydevia.reqif.bulkLoadTemplateEnabled";

    @SuppressWarnings("javadoc")
    public static final String maxRenderedItemsInCombo = "com.cydevia.ui.maxRenderedItemsInCombo";

    @SuppressWarnings("javadoc")
    public static final String maxReferencedWorkItemsForInsert = "com.siemens.cydevia.ui.maxReferencedWorkItemsForInsert";

    @SuppressWarnings("javadoc")
    public static final String maxAttachmentSize = "maxAttachmentSize";

    public static final String useOldSortingInEnumerationBubbles = "com.cydevia.ui.useOldSortingInEnumerationBubbles";

    public static final String useWikiInTestRun = "com.cydevia.testRuns.useWiki";

    public static final String defaultTrackerQuery = "com.cydevia.ui.defaultQuery";

    public static final String bulkEditRestrictedLimit = "com.cydevia.ui.bulkEditRestrictedLimit";

    @SuppressWarnings("javadoc")
    public static final String DOCUMENT_LAZYLOAD = "com.cydevia.ui.document.lazyLoad";

    public static final String DOCUMENT_LAZYLOAD_ENABLED_BY_DEFAULT = "com.siemens.cydevia.ui.document.lazyLoad.enabledByDefault";

    private static final String SECURE_DIALOG_TITLE = "secure.dialog.title";

    private static final String SECURE_DIALOG_MESSAGE = "secure.dialog.message";

    @SuppressWarnings("javadoc")
    public static final String DLE_DEBUG = "com.cydevia.ui.document.client.debug";

    private static final String LIST_STYLE = "com.siemens.cydevia.document.listStyle";

    private static final String internalLoginWidth = "com.siemens.cydevia.ui.internalLoginWidth";

    private static final String internalLoginHeight = "com.siemens.cydevia.ui.internalLoginHeight";

    private static final String authMethod = "com.siemens.cydevia.security.auth.method";
    private static final String DEFAULT_AUTH_METHOD = "form";

    /**
     * Mixes literal keys with the constants declared above and the two autoconfiguration keys from
     * SharedConnectorsConfiguration. A new key constant does not appear here unless it is added to
     * this list.
     */
    public static final ImmutableStrictList<String> ALLOWED_PROPERTIES = new ImmutableStrictList<String>(new String[] {
            "com.cydevia.placeCommentsDirectly",
            "com.cydevia.alm.ui.visualizeChangesInDle",
            "com.cydevia.enableWiki",
            "com.cydevia.moreTemplatesLink",
            "attachments.indexingOfAttachmentContent.enabled",
            "com.cydevia.ui.richText.fonts",
            "com.cydevia.ui.document.client.debug",
            EARLY_ADOPTION,
            PRIORITIZATION_INCREMENT,
            SECURE_ACTIONS,
            ENABLE_PER_VIEW_VISIBILITY_OF_COMMENTS,
            "base.url",
            RPE_LINE_CHART_POINTS_LIMIT,
            USE_WIKI_IN_PLAN,
            BULK_LOAD_TEMPLATE_ENABLED,
            maxRenderedItemsInCombo,
            maxAttachmentSize,
            maxReferencedWorkItemsForInsert,
            useOldSortingInEnumerationBubbles,
            useWikiInTestRun,
            bulkEditRestrictedLimit,
            DOCUMENT_LAZYLOAD,
            DOCUMENT_LAZYLOAD_ENABLED_BY_DEFAULT,
            SECURE_DIALOG_TITLE,
            SECURE_DIALOG_MESSAGE,
            SharedConnectorsConfiguration.AUTOCONFIGURATION_EXCLUDES,
            SharedConnectorsConfiguration.AUTOCONFIGURATION_DEFAULT_TYPE,
            LIST_STYLE,
            internalLoginWidth,
            internalLoginHeight,
            authMethod
    });

    @NotNull
    protected final UiContext context;

    protected SharedConfigProperties(@NotNull final UiContext context) {
        this.context = context;
    }

    /**
     * Returns the raw configured string, or null when the key is absent. The typed getters below
     * treat null and blank the same way.
     */
    @Nullable
    protected abstract String getPropertyValue(@NotNull String propertyName);

    /**
     * A blank value returns the default. Any other value goes through Boolean.parseBoolean, which
     * does not throw and does not trim. So "yes" or " true" yields false, not the default, and
     * only text equal to true, in any case, yields true.
     */
    public final boolean getBoolean(@NotNull final String propertyName, final boolean defaultValue) {
        final String value = getPropertyValue(propertyName);
        if (StringUtils.isEmptyTrimmed(value)) {
            return defaultValue;
        }
        try {
            return Boolean.parseBoolean(value);
        } catch (final Exception e) {
            return defaultValue;
        }
    }

    /**
     * The value is not trimmed, so " 5" makes Integer.parseInt throw and the method returns the
     * default. Values outside int range also fall back to the default.
     */
    public final int getInt(@NotNull final String propertyName, final int defaultValue) {
        final String value = getPropertyValue(propertyName);
        if (StringUtils.isEmptyTrimmed(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (final Exception e) {
            return defaultValue;
        }
    }

    /**
     * Same rules as getInt but with long range. For example, "3000000000" parses here, while
     * getInt would return its default.
     */
    public final long getLong(@NotNull final String propertyName, final long defaultValue) {
        final String value = getPropertyValue(propertyName);
        if (StringUtils.isEmptyTrimmed(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (final Exception e) {
            return defaultValue;
        }
    }

    /**
     * Unlike the numeric getters, this one trims the value it returns, so "  x " gives "x". A null
     * or blank value returns the default unchanged.
     */
    @NotNull
    public final String getString(@NotNull final String propertyName, @NotNull final String defaultValue) {
        final String value = getPropertyValue(propertyName);
        if (value != null && !StringUtils.isEmptyTrimmed(value)) {
            return value.trim();
        }
        return defaultValue;
    }

    public final boolean enableWiki() {
        return getBoolean("com.cydevia.enableWiki", true);
    }

    /**
     * Bypasses every default and trim, so the result may be null, blank or padded with spaces.
     */
    @Nullable
    public final String getDefaultTrackerQuery() {
        return getPropertyValue(defaultTrackerQuery);
    }

    public final boolean visualizeChangesInDle() {
        return getBoolean("com.cydevia.alm.ui.visualizeChangesInDle", false);
    }

    public final boolean attachmentSearchEnabled() {
        return getBoolean("attachments.indexingOfAttachmentContent.enabled", true);
    }

    public final boolean enablePerViewVisbilityOfComments() {
        return getBoolean(ENABLE_PER_VIEW_VISIBILITY_OF_COMMENTS, false);
    }

    public boolean useWikiInPlan() {
        return getBoolean(USE_WIKI_IN_PLAN, false);
    }

    @NotNull
    public String getListStyle() {
        return getString(LIST_STYLE, "1");
    }

    public boolean useWikiInTestRun() {
        return getBoolean(useWikiInTestRun, false);
    }

    public final boolean canUseEarlyAdoption() {
        return getBoolean(EARLY_ADOPTION, false);
    }

    /**
     * A value below 1 is replaced by 10, and an unparsable value also gives 10 through getInt. So
     * "0" or "-3" gives 10 and "5" gives 5.
     */
    public final int getPrioritizationIncrement() {
        final int priorityIncrement = getInt(PRIORITIZATION_INCREMENT, 10);
        return priorityIncrement < 1 ? 10 : priorityIncrement;
    }

    /**
     * An unset or blank value falls back to five semicolon-separated font stacks. The resulting
     * string is passed to FontsConfiguration as it stands.
     */
    @NotNull
    public FontsConfiguration getFonts() {
        String value = getPropertyValue("com.cydevia.ui.richText.fonts");
        if (value == null || StringUtils.isEmptyTrimmed(value)) {
            value = "Arial, Helvetica, sans-serif;" +
                    "Courier New, Courier, monospace;" +
                    "Georgia, serif;" +
                    "Times New Roman, Times, serif;" +
                    "Verdana, Geneva, sans-serif;";
        }
        return new FontsConfiguration(value);
    }

    /**
     * The base class has no diagram editors. The method is not final, so a subclass can supply
     * them.
     */
    @NotNull
    public List<JSDiagramEditor> getDiagramEditors() {
        return Collections.emptyList();
    }

    public final int maxRenderedItemsInCombo() {
        // Clamped to at least 1, so "0" or "-7" gives 1. An unset value gives 100.
        return Math.max(1, getInt(maxRenderedItemsInCombo, 100));
    }

    /**
     * Not clamped, unlike maxRenderedItemsInCombo, so zero or a negative configured value is
     * returned as it is.
     */
    public final int bulkEditRestrictedLimit() {
        return getInt(bulkEditRestrictedLimit, 100);
    }

    public final int maxReferencedWorkItemsForInsert() {
        return getInt(maxReferencedWorkItemsForInsert, 5000);
    }

    public final long maxAttachmentSize() {
        // The default, 200 * 1000000 = 200000000, is computed in int, which still fits, and then
        // widened to long.
        return getLong(maxAttachmentSize, 200 * 1000000);
    }

    public final boolean documentLazyLoad() {
        return getBoolean(DOCUMENT_LAZYLOAD, true);
    }

    /**
     * Maps the value without regard to case: "false" gives null, "true" gives 0, a number gives
     * that number, and anything else gives null. The unset default is "200", which gives 200.
     * Because getString trims, " 50 " gives 50.
     */
    @Nullable
    public final Integer documentLazyLoadEnabledByDefault() {
        final String param = getString(DOCUMENT_LAZYLOAD_ENABLED_BY_DEFAULT, "200").toLowerCase();
        if (param.equals("false")) {
            return null;
        }
        if (param.equals("true")) {
            return Integer.valueOf(0);
        }
        try {
            return Integer.parseInt(param);
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    public final boolean isDleDebug() {
        return getBoolean(DLE_DEBUG, false);
    }

    public final boolean useOldSortingInEnumerationBubbles() {
        return getBoolean(useOldSortingInEnumerationBubbles, false);
    }

    /**
     * The localized default is looked up on every call, even when the property is set, because
     * Java evaluates the argument before getString runs.
     */
    @NotNull
    public final String secureDialogTitle() {
        return getString(SECURE_DIALOG_TITLE, context.localization().getString("dialog.secure.title"));
    }

    @NotNull
    public final String secureDialogMessage() {
        return getString(SECURE_DIALOG_MESSAGE, context.localization().getString("dialog.secure.message"));
    }

    /**
     * Builds a new instance on each call, so the excludes that one instance caches are not shared
     * with the next call.
     */
    @NotNull
    public final SharedConnectorsConfiguration connectors() {
        return new SharedConnectorsConfiguration(this);
    }

    public int internalLoginWidth() {
        return getInt(internalLoginWidth, 431);
    }

    public int internalLoginHeight() {
        return getInt(internalLoginHeight, 390);
    }

    /**
     * True when the property is unset, blank or exactly "form" after trimming. The comparison is
     * case-sensitive, so "Form" gives false.
     */
    public boolean isDefaultAuthMethod() {
        return DEFAULT_AUTH_METHOD.equals(getString(authMethod, DEFAULT_AUTH_METHOD));
    }
}
