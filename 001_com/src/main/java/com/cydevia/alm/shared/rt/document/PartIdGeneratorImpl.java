/*
 * Generates part and macro ids that are unique within a set of known ids. Each generator
 * increments one shared counter, appends it to a prefix and retries while the result is already
 * known, then records the id it returns. switchToClientMode changes the prefixes and snapshots the
 * known ids. isInitiallyReferencedPart needs that snapshot, so it works only after the switch.
 */
package com.cydevia.alm.shared.rt.document;

import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.portal.shared.wiki.WikiEditHelper;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PartIdGeneratorImpl implements PartIdGenerator {

    @NotNull
    protected String prefix = "cydevia_";

    @NotNull
    protected LinkedHashSet<String> existingIds = new LinkedHashSet<String>();

    @NotNull
    private String macroPrefix = "";
    private LinkedHashSet<String> initialIds;
    /**
     * Shared by all three generate methods, so numbers are not consecutive per prefix.
     */
    protected int counter;

    @NotNull
    @Override
    public String generateId() {
        String id;
        // Example: counter 0 with "cydevia_1" already known tries "cydevia_1", finds it taken, and
        // returns "cydevia_2", leaving counter at 2.
        do {
            counter++;
            id = new StringBuilder(String.valueOf(prefix)).append(counter).toString();
        } while (existingIds.contains(id));

        existingIds.add(id);

        return id;
    }

    @Override
    public boolean isInitiallyReferencedPart(@NotNull String partId) {
        // initialIds stays null until switchToClientMode runs.
        if (null == initialIds) {
            throw new IllegalStateException("Not supposed to be used here.");
        } else {
            return initialIds.contains(partId);
        }
    }

    @NotNull
    @Override
    public PartIdGenerator switchToClientMode() {
        prefix = "cydevia_client";
        macroPrefix = "client";
        // A copy, so ids added later never count as initially referenced.
        initialIds = new LinkedHashSet<String>(existingIds);
        return this;
    }

    @Override
    public int getExistingIdsCount() {
        return existingIds.size();
    }

    @Override
    public boolean isExistingId(@NotNull String id) {
        return existingIds.contains(id);
    }

    @Override
    public void addExistingId(@NotNull String id) {
        existingIds.add(id);
    }

    @NotNull
    @Override
    public String generateNewPrefixedId(@NotNull String prefix) {
        String newId;
        do {
            counter++;
            newId = new StringBuilder(String.valueOf(prefix)).append(counter).toString();
        } while (existingIds.contains(newId));
        existingIds.add(newId);
        return newId;
    }

    @NotNull
    @Override
    public String generateNewMacroId(@NotNull String id) {
        // Copies the macro's named parameters, so the new id differs only in its "uid" value.
        Map<String, String> attributes = WikiEditHelper.parseParamsFromId(id);
        WikiMacro macro = new WikiMacro(attributes);

        Map<String, String> oldParams = macro.parseParametersAsNamed();

        LinkedHashMap<String, String> newParams = new LinkedHashMap<String, String>();
        if (oldParams != null) {
            newParams.putAll(oldParams);
        }

        String newId;
        do {
            counter++;

            // Each retry overwrites the same "uid" entry with macroPrefix plus the new counter
            // value.
            newParams.put("uid", new StringBuilder(String.valueOf(macroPrefix)).append(counter).toString());
            WikiMacro newMacro = new WikiMacro(macro.getName(), newParams);
            newId = WikiEditHelper.createIDStr("macro", newMacro.createParamsMap());
        } while (existingIds.contains(newId));

        existingIds.add(newId);

        return newId;
    }

}
