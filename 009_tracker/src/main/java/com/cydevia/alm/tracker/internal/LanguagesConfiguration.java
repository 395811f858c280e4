/*
 * Holds a separately kept default language plus an ordered list of numbered languages. Each
 * language maps work item type ids to a title field and a description field, and a null key holds
 * the fallback for types that have no entry of their own. Each listed language's id is its 1-based
 * list position as a string. addLanguageDefinition assigns it, removeLanguageDefinition renumbers
 * the later entries, and getLanguageDefinition parses it back into an index. Equality and hashing
 * cover the default language and the list, but not the global flag.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.model.ILanguageDefinition;
import com.cydevia.alm.tracker.model.ILanguageDefinitionsProvider;
import com.cydevia.alm.tracker.model.ITypeOpt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LanguagesConfiguration implements ILanguageDefinitionsProvider {
    
    public static final String CONFIG_ID = "com.cydevia.languages.config";

    /**
     * Value pair naming the title field and the description field for one work item type; equals
     * and hashCode compare both fields by content, so maps of Type compare by content too.
     */
    public static final class Type {
        public String titleField;
        public String descriptionField;

        public Type(String _titleField, String _descriptionField) {
            this.titleField = _titleField;
            this.descriptionField = _descriptionField;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((descriptionField == null) ? 0 : descriptionField.hashCode());
            result = prime * result
                    + ((titleField == null) ? 0 : titleField.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Type other = (Type) obj;
            if (descriptionField == null) {
                if (other.descriptionField != null) {
                    return false;
                }
            } else if (!descriptionField.equals(other.descriptionField)) {
                return false;
            }
            if (titleField == null) {
                if (other.titleField != null) {
                    return false;
                }
            } else if (!titleField.equals(other.titleField)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Type [titleField=" + titleField + ", descriptionField="
                    + descriptionField + "]";
        }
    }
    
    /**
     * One language: a label plus a per-type field map. The id is null for the default language and
     * otherwise the 1-based list position that LanguagesConfiguration assigns.
     */
    public static final class Language implements ILanguageDefinition {
        private String id;
        public String label;

        /**
         * Leaves the id null; the serializer reads a null id as marking the default language.
         */
        public Language() {
            this(null);
        }

        public Language(String _id) {
            this.id = _id;
        }

        /**
         * Keys are type ids; the null key holds the default type definition.
         */
        public Map<String, Type> typeDefinitions = new LinkedHashMap<String, Type>();

        public String getId() {
            return this.id;
        }

        public String getLabel() {
            return this.label;
        }

        /**
         * Falls back to the null-key entry when the type has no entry of its own. With entries for
         * "task" and null, asking for "bug" returns the null-key entry; if there is no null key
         * either, the result is null.
         */
        private Type getTypeDefinition(String type) {
            Type typeDefinition = this.typeDefinitions.get(type);
            return typeDefinition == null ? this.typeDefinitions.get(null)
                    : typeDefinition;
        }

        /**
         * Calls getId on the argument, so type must be non-null; returns null when neither a
         * type-specific nor a default definition exists.
         */
        public String getWorkItemTitleField(ITypeOpt type) {
            Type typeDefinition = getTypeDefinition(type.getId());
            return typeDefinition != null ? typeDefinition.titleField : null;
        }

        /**
         * Resolves the type the same way as getWorkItemTitleField, through getTypeDefinition, but
         * returns the description field name.
         */
        public String getWorkItemDescriptionField(ITypeOpt type) {
            Type typeDefinition = getTypeDefinition(type.getId());
            return typeDefinition != null ? typeDefinition.descriptionField
                    : null;
        }

        /**
         * Includes the id, so two languages with identical content at different list positions
         * hash and compare as different.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            result = prime * result + ((label == null) ? 0 : label.hashCode());
            result = prime
                    * result
                    + ((typeDefinitions == null) ? 0 : typeDefinitions
                            .hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Language other = (Language) obj;
            if (id == null) {
                if (other.id != null) {
                    return false;
                }
            } else if (!id.equals(other.id)) {
                return false;
            }
            if (label == null) {
                if (other.label != null) {
                    return false;
                }
            } else if (!label.equals(other.label)) {
                return false;
            }
            if (typeDefinitions == null) {
                if (other.typeDefinitions != null) {
                    return false;
                }
            } else if (!typeDefinitions.equals(other.typeDefinitions)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Language [id=" + id + ", label=" + label
                    + ", typeDefinitions=" + typeDefinitions + "]";
        }

        /**
         * Returns the live map, not a copy, so callers' changes directly affect later lookups and
         * serialization.
         */
        public Map<String, Type> getTypeDefinitions() {
            return this.typeDefinitions;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        /**
         * Stores the given map by reference; later changes made through either reference are
         * shared.
         */
        public void setTypeDefinitions(Map<String, Type> typeDefinitions) {
            this.typeDefinitions = typeDefinitions;
        }

        /**
         * Puts the definition under the null key, replacing any previous default type definition;
         * a LinkedHashMap accepts a null key.
         */
        public void setDefaultTypeDefinition(Type definition) {
            this.typeDefinitions.put(null, definition);
        }
    }
    
    /**
     * Kept outside the numbered list, so it has no position id and getLanguageDefinition can never
     * return it.
     */
    public Language defaultLanguageDefinition;

    /**
     * The order matters: position i holds the language whose id is "i+1".
     */
    public List<ILanguageDefinition> languageDefinitions = new ArrayList<ILanguageDefinition>();

    /**
     * Set once at construction; the data handler passes true only for the repository-root
     * languages file.
     */
    private final boolean global;

    public LanguagesConfiguration(boolean _global) {
        this.global = _global;
    }

    public ILanguageDefinition getDefaultLanguageDefinition() {
        return this.defaultLanguageDefinition;
    }

    public Collection<ILanguageDefinition> getLanguageDefinitions() {
        // A read-only view backed by the list, so later adds and removes show through it.
        return Collections.unmodifiableCollection(this.languageDefinitions);
    }

    /**
     * Maps "1" to index 0 and "2" to index 1. Null, "0", out-of-range numbers and non-numeric
     * strings all yield null.
     */
    public ILanguageDefinition getLanguageDefinition(String language) {
        if (language != null) {
            try {
                int index = Integer.parseInt(language) - 1;
                if (index < 0 || index >= this.languageDefinitions.size()) {
                    return null;
                }
                return this.languageDefinitions.get(index);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Removing shifts every later language down one place, and their stored ids are renumbered to
     * match. After removing "1", the language that held "2" now sits at position 1 and reports
     * "1".
     */
    public void removeLanguageDefinition(String language) {
        if (language != null) {
            try {
                int index = Integer.parseInt(language) - 1;
                // An id that is out of range or not numeric leaves the list unchanged.
                if (index >= 0 && index < this.languageDefinitions.size()) {
                    this.languageDefinitions.remove(index);
                    // Starts at the removed slot, because only the entries after it have moved.
                    // Casting each entry means every stored definition must be a Language.
                    for (int i = index; i < this.languageDefinitions.size(); i++) {
                        ((Language) this.languageDefinitions.get(i)).id = "" + (i + 1);
                    }
                }
            } catch (NumberFormatException e) {
                /* not a numeric id, nothing to remove */
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((defaultLanguageDefinition == null) ? 0
                        : defaultLanguageDefinition.hashCode());
        result = prime
                * result
                + ((languageDefinitions == null) ? 0 : languageDefinitions
                        .hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LanguagesConfiguration other = (LanguagesConfiguration) obj;
        if (defaultLanguageDefinition == null) {
            if (other.defaultLanguageDefinition != null) {
                return false;
            }
        } else if (!defaultLanguageDefinition
                .equals(other.defaultLanguageDefinition)) {
            return false;
        }
        if (languageDefinitions == null) {
            if (other.languageDefinitions != null) {
                return false;
            }
        } else if (!languageDefinitions.equals(other.languageDefinitions)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "LanguagesConfiguration [defaultLanguageDefinition="
                + defaultLanguageDefinition + ", languageDefinitions="
                + languageDefinitions + "]";
    }

    public boolean isGlobal() {
        return this.global;
    }

    /**
     * Requires a Language, because the cast fails for any other ILanguageDefinition. The id
     * becomes the new list size, for example "3" after the third add. Removal renumbers the
     * remaining entries, so ids keep matching positions.
     */
    public void addLanguageDefinition(ILanguageDefinition definition) {
        // The add comes first so that size() already counts the new entry; this makes the first
        // add yield "1".
        this.languageDefinitions.add(definition);
        // ids are 1-based positions in the list
        ((Language) definition).id = ""
                + this.languageDefinitions.size();
    }

    /**
     * Creates a default Language with a null id on first use, so after this call isEmpty returns
     * false, even when the label passed is null.
     */
    public void setDefaultLanguageDefinitionLabel(String label) {
        if (this.defaultLanguageDefinition == null) {
            this.defaultLanguageDefinition = new Language();
        }
        this.defaultLanguageDefinition.setLabel(label);
    }

    /**
     * True only when there is no default language and no listed ones. The data handler deletes the
     * stored file in that case instead of writing it.
     */
    public boolean isEmpty() {
        if (this.defaultLanguageDefinition == null
                && this.languageDefinitions.isEmpty()) {
            return true;
        }
        return false;
    }

}
