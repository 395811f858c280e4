/*
 * Holds one external repository configuration as plain name/value collections for the wiki form
 * and converts it to and from an IExternalRepositoryConfiguration through JavaBeans introspection.
 * initializeFrom walks the config's bean properties, with superclass fields ahead of subclass
 * fields. It keeps only String and boolean properties and records, for each one, its type text,
 * whether its field has validation NotNull (required), whether it has a PASSWORD credential
 * annotation, and its current value. persistTo walks the properties again and writes the stored
 * values back through setters, using the same type filter.
 */
package com.cydevia.alm.ui.shared.wiki.repositories;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.repository.external.ExternalRepositoryCredentials;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider.IExternalRepositoryConfiguration;
import com.cydevia.portal.shared.wiki.WikiMacro;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepositoryInfo implements WikiMacro.Data
{
	public String name;
	
	public String id;
	
	//fields and their values
	public LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
	
	//fields that are required, but should not empty
	public ArrayList<String> requiredFields = new ArrayList<String>();
	
	//password fields
	public ArrayList<String> passwordFields = new ArrayList<String>();
	
	//editing types
	public LinkedHashMap<String, String> editors = new LinkedHashMap<String, String>();
	
	public boolean hasModifyPermission;
	
	public boolean existConfiguration;
	
	public boolean addBelow;
	
	//id of other existed repositories
	public ArrayList<String> existingConfigurations = new ArrayList<String>();

	//templates for repositories types
	public LinkedHashMap<String, RepositoryInfo> providerTemplates = new LinkedHashMap<String, RepositoryInfo>(); 

	/**
	 * Constant-first equals: a null id yields false instead of throwing.
	 */
	public boolean isDefault() {
		return "default".equals(id); //$NON-NLS-1$
	}


    /**
     * Sets all the fields of this object from corresponding fields in the given
     * {@link IExternalRepositoryConfiguration configuration} object.
     *
     * @param config
     *            The object to load the values from. Must not be
     *            <code>null</code>.
     */
    @GwtIncompatible
    public void initializeFrom(@NotNull final IExternalRepositoryConfiguration config) {
        // getBeanInfo runs inside getSortedDescriptors before any property is handled, so an
        // IntrospectionException leaves every collection untouched. Nothing is cleared first: a
        // second call overwrites entries in values and editors but appends names again to
        // requiredFields and passwordFields.
        try {
            final StrictList<PropertyDescriptor> sortedPropertyDescriptors = getSortedDescriptors(config);
            for (final PropertyDescriptor propertyDescriptor : sortedPropertyDescriptors) {
                initializeFromDescriptior(config, propertyDescriptor);
            }
        } catch (final IntrospectionException e) {
            // shouldn't happen anyway
            return;
        }
    }

    @GwtIncompatible
    private void initializeFromDescriptior(@NotNull final IExternalRepositoryConfiguration config, @NotNull final PropertyDescriptor propertyDescriptor) {
        final String name = propertyDescriptor.getName();
        final Class<?> propertyClass = propertyDescriptor.getPropertyType();
        // For a String property this text is "class java.lang.String", for a primitive boolean it
        // is "boolean", and for Boolean it is "class java.lang.Boolean". The lowercase substring
        // test keeps these and skips others, such as the "class" property of type Class.
        final String type = propertyClass.toString();

        if (!type.toLowerCase().contains("string") && !type.toLowerCase().contains("boolean")) { //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }

        editors.put(name, type);

        if (isFieldRequired(config, name)) {
            requiredFields.add(name);
        }

        if (isPasswordField(name, config)) {
            passwordFields.add(name);
        }

        // The key is put with null first so it takes its place in the ordered map even if the
        // getter below fails; values thus keeps the order from getSortedDescriptors.
        values.put(name, null);

        final Method readMethod = propertyDescriptor.getReadMethod();
        try {
            final Object value = readMethod.invoke(config);
            values.put(name, value);
        } catch (final IllegalArgumentException e) {
            // do nothing
        } catch (final IllegalAccessException e) {
            // do nothing
        } catch (final InvocationTargetException e) {
            // do nothing
        }
    }

    @NotNull
    @GwtIncompatible
    private StrictList<PropertyDescriptor> getSortedDescriptors(@NotNull final IExternalRepositoryConfiguration config) throws IntrospectionException {
        // Each collected field name removes its descriptor from this map and appends it to the
        // result; descriptors with no matching field, such as "class", are appended last. Example:
        // Base declares id, and Sub extends Base and declares url and isMaster; the names become
        // id followed by url and master in set order, giving [id, url, master, class] or [id,
        // master, url, class].
        final StrictMap<String, PropertyDescriptor> nameToDescriptor = new StrictMapImpl<String, PropertyDescriptor>();
        for (final PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(config.getClass()).getPropertyDescriptors()) {
            nameToDescriptor.put(propertyDescriptor.getName(), propertyDescriptor);
        }
        final StrictList<PropertyDescriptor> sortedDescriptors = new StrictListImpl<PropertyDescriptor>();
        for (final String propertyName : getFieldNamesIncludingSuper(config)) {
            // Removing rather than getting means a name declared in both a class and its
            // superclass places its descriptor once, at its first occurrence.
            final PropertyDescriptor descriptor = nameToDescriptor.remove(propertyName);
            if (descriptor != null) {
                sortedDescriptors.add(descriptor);
            }
        }
        sortedDescriptors.addAll(nameToDescriptor.values());
        return sortedDescriptors;
    }

    @NotNull
    @GwtIncompatible
    private StrictList<String> getFieldNamesIncludingSuper(@NotNull final IExternalRepositoryConfiguration config) {
        // Climbs from the runtime class up to, but not including, Object; addAll at index 0 puts
        // each superclass's names ahead of those already collected. Example: Sub(url) gives [url],
        // then Base(id) gives [id, url].
        Class<?> clazz = config.getClass();
        final StrictList<String> fieldNames = new StrictListImpl<String>();
        while (clazz != Object.class) {
            fieldNames.addAll(0, getFieldNames(clazz));
            clazz = clazz.getSuperclass();
        }
        return fieldNames;
    }

    @NotNull
    @GwtIncompatible
    private StrictHashSet<String> getFieldNames(@NotNull final Class<?> clazz) {
        // Collects every declared field of this one class, static and private ones included;
        // within the class the order is the set's iteration order, not declaration order.
        final StrictHashSet<String> fieldNames = new StrictHashSet<String>();
        for (final Field f : clazz.getDeclaredFields()) {
            String fieldName = f.getName();
            /*
             * It is needed as boolean "master" property is mapped to
             * isMaster() getter
             */
            if ("isMaster".equals(fieldName)) { //$NON-NLS-1$
                // Without this rename, the isMaster field would match no descriptor and the master
                // property would fall among the trailing leftovers.
                fieldName = "master"; //$NON-NLS-1$
            }
            fieldNames.add(fieldName);
        }
        return fieldNames;
    }

    @GwtIncompatible
    private boolean isPasswordField(@NotNull final String name, @NotNull final IExternalRepositoryConfiguration config) {
        final Field field = getField(config, name);
        if (field == null) {
            return false;
        }
        for (final Annotation ann : field.getDeclaredAnnotations()) {
            if (ann instanceof ExternalRepositoryCredentials) {
                final ExternalRepositoryCredentials cred = (ExternalRepositoryCredentials)ann;
                // Other credential field types do not make the field a password field.
                if (cred.fieldType() == ExternalRepositoryCredentials.FieldType.PASSWORD) {
                    return true;
                }
            }
        }
        return false;
    }

    @GwtIncompatible
    private boolean isFieldRequired(@NotNull final IExternalRepositoryConfiguration config, @NotNull final String name) {
        final Field field = getField(config, name);
        // This is the javax.validation NotNull, written out in full because the JetBrains NotNull
        // is imported under the same simple name.
        if (field != null && ObjectUtils.fieldHasAnnotation(field, javax.validation.constraints.NotNull.class)) {
            return true;
        }
        return false;
    }

    @Nullable
    @GwtIncompatible
    private Field getField(@NotNull final IExternalRepositoryConfiguration config, @NotNull final String name) {
        Field field = null;
        try {
            // Searches the runtime class, then only its direct superclass. A field declared higher
            // up yields null, so it counts as neither required nor password. A SecurityException
            // on the first lookup also yields null without trying the superclass.
            field = config.getClass().getDeclaredField(name);
        } catch (final SecurityException e) {
            // do nothing
        } catch (final NoSuchFieldException e) {
            try {
                field = config.getClass().getSuperclass().getDeclaredField(name);
            } catch (final SecurityException e1) {
                // do nothing
            } catch (final NoSuchFieldException e1) {
                // do nothing
            }
        }
        return field;
    }

    /**
     * Persists the internal data to a configuration object.
     *
     * @param config
     *            {@link IExternalRepositoryConfiguration} instance to persist in.
     *            Must not be <code>null</code>.
     */
    @GwtIncompatible
    public void persistTo(@NotNull final IExternalRepositoryConfiguration config) {
        // Uses plain introspection order, since writing needs no sorting.
        final BeanInfo beanInfo;
        try {
            beanInfo = Introspector.getBeanInfo(config.getClass());
            final PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
            for (final PropertyDescriptor descriptor : descriptors) {
                final String name = descriptor.getName();

                final Class<?> propertyClass = descriptor.getPropertyType();
                final String type = propertyClass.toString();

                if (!type.toLowerCase().contains("string") && !type.toLowerCase().contains("boolean")) { //$NON-NLS-1$ //$NON-NLS-2$
                    continue;
                }

                final Method writeMethod = descriptor.getWriteMethod();
                try {
                    if (writeMethod != null) {
                        // values.get returns null for a name never loaded; for a primitive boolean
                        // setter, that null makes invoke throw IllegalArgumentException, which is
                        // logged below and skips only that property.
                        writeMethod.invoke(config, values.get(name));
                    }
                } catch (final IllegalArgumentException e) {
                    // Each failure is logged and the loop continues, so one bad property does not
                    // stop the others.
                    Logger.getLogger(RepositoryInfo.class).error("Error saving repository configuration: " + e.getMessage(), e); //$NON-NLS-1$
                    continue;
                } catch (final IllegalAccessException e) {
                    Logger.getLogger(RepositoryInfo.class).error("Error saving repository configuration: " + e.getMessage(), e); //$NON-NLS-1$
                    continue;
                } catch (final InvocationTargetException e) {
                    Logger.getLogger(RepositoryInfo.class).error("Error saving repository configuration: " + e.getMessage(), e); //$NON-NLS-1$
                    continue;
                }
            }
        } catch (final IntrospectionException e) {
            // shouldn't happen
            return;
        }
    }
}
