/*
 * Gives typed read access to a workflow operation's string-valued arguments. Getters that take a
 * default return it when the key is absent. The other getters go through checkedGet, which throws
 * a UserFriendlyRuntimeException naming the missing key and the operation. Values are parsed on
 * every read: ints with Integer.parseInt, booleans with the Boolean string constructor, and sets
 * with CollectionsUtil.fromString, with duplicates removed.
 */
package com.cydevia.alm.tracker.internal.workflow;

import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.i18n.Localization;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Arguments implements IArguments {

    /**
     * Stored as passed in, without copying.
     */
    @NotNull
    private Map<String, String> data;

    @Nullable
    private String operationName;


    public Arguments(@NotNull Map<String, String> data) {
        this(data, null);
    }

    public Arguments(@NotNull Map<String, String> data, @Nullable String operationName) {
        this.data = data;
        this.operationName = operationName;
    }

    @Nullable
    private String get(@NotNull String key) {
        return data.get(key);
    }

    @NotNull
    private String checkedGet(@NotNull String key) {
        String result = data.get(key);
        if (result == null) {
            if (operationName == null) {
                // The fallback name is written back to the field, so later misses also report
                // "unknown".
                operationName = "unknown";
            }
            throw new UserFriendlyRuntimeException(Localization.getString("form.workitem.message.argumentMissingInWorkflowDefinition", new String[]{key, operationName}));
        }
        return result;
    }

    @Override
    public int getAsInt(@NotNull String argName) {
        String result = checkedGet(argName);
        // A present but non-numeric value such as "abc" throws NumberFormatException.
        return Integer.parseInt(result);
    }

    @Override
    public int getAsInt(@NotNull String argName, int defaultVal) {
        String result = get(argName);
        if (result == null) {
            return defaultVal;
        }
        // The default applies only to an absent key; a present value "x" still throws
        // NumberFormatException.
        return Integer.parseInt(result);
    }

    @Override
    @NotNull
    public Set<String> getAsSet(@NotNull String argName) {
        String strValue = checkedGet(argName);
        return string2set(strValue);
    }

    @Override
    @NotNull
    public Set<String> getAsSetOptional(@NotNull String argName) {
        String result = get(argName);
        if (result == null) {
            // The shared immutable empty set, returned as a raw type.
            return Collections.EMPTY_SET;
        } else {
            return string2set(result);
        }
    }

    @NotNull
    private static Set<String> string2set(@NotNull String strings) {
        List<String> list = CollectionsUtil.fromString(strings);
        Set<String> set = new HashSet<>();
        set.addAll(list);
        // Duplicates collapse in the HashSet, and callers get a read-only view.
        return Collections.unmodifiableSet(set);
    }

    @Override
    @NotNull
    public String getAsString(@NotNull String argName) {
        return checkedGet(argName);
    }

    @Override
    @Nullable
    public String getAsString(@NotNull String argName, @Nullable String defaultVal) {
        String result = get(argName);
        if (result == null) {
            return defaultVal;
        }
        return result;
    }

    @Override
    public boolean getAsBoolean(@NotNull String argName) {
        // Boolean's string constructor yields true only for "true" in any case; "yes" or "1" yield
        // false rather than an error.
        return new Boolean(checkedGet(argName));
    }

    @Override
    public boolean getAsBoolean(@NotNull String argName, boolean defaultVal) {
        String result = get(argName);
        if (result == null) {
            return defaultVal;
        }
        return new Boolean(result);
    }

    @Override
    @Nullable
    public String getFieldName() {
        String argumentName = getFieldArgumentName();
        if (argumentName != null) {
            // The value stored under the chosen key is returned, so it is null only when the map
            // holds null for that key.
            return data.get(argumentName);
        } else {
            // Thrown when none of the recognised field keys is present.
            throw new UserFriendlyRuntimeException(Localization.getString("core.workflow.message.invalidWorkflowConfiguration.requiredArgumentMissing", new String[]{"field.name"}));
        }
    }

    @Override
    @Nullable
    public String getFieldArgumentName() {
        // Precedence is field.name, then field, then feature; if both "field" and "feature" are
        // present, "field" is returned.
        if (data.containsKey("field.name")) {
            return "field.name";
        }
        if (data.containsKey("field")) {
            return "field";
        }
        if (data.containsKey("feature")) {
            return "feature";
        }
        return null;
    }

    @Override
    @NotNull
    public Map<String, String> getArguments() {
        return Collections.unmodifiableMap(data);
    }

    @Override
    @NotNull
    public Map<String, String> getArgumentsWithPrefix(@NotNull String prefix) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(prefix)) {
                // The prefix is stripped from each key: with prefix "mail.", key "mail.to" becomes
                // "to"; keys without the prefix are skipped.
                result.put(key.substring(prefix.length()), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(result);
    }
}
