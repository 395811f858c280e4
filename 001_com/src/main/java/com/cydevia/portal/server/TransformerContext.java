/*
 * Caches transformation results for one thread, so repeated conversions of the same data into
 * client objects can reuse earlier work while the context lives. Five maps keyed by derived
 * strings hold transformed persistent objects per URI and field selection, deduplicated enum
 * options, shared HTML values, and allowed values for enumerations and for references. For large
 * allowed-value lists, a lazy loader is stored in place of the values. Callers fetch the thread's
 * instance, call a find method and, on a miss, build the value and store it with the matching
 * remember method. Setting the disableOptimizedTransformation system property turns every lookup
 * into a miss and every store into a no-op.
 */
package com.cydevia.portal.server;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.ui.shared.HTMLValue;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumAlowedValuesLoader;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSReferenceAllowedValuesLoader;
import com.cydevia.portal.shared.LazyLoadedAllowedValues;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class TransformerContext
{
	/**
	 * Boolean.getBoolean is true only when the system property equals "true", ignoring case; this
	 * flag and the limit below are read once, when the class loads.
	 */
	public static final boolean disableOptimizedTransformation = Boolean.getBoolean("disableOptimizedTransformation");
	/**
	 * Allowed-value lists longer than this are served lazily; the default of 10 applies when the
	 * property is absent or not an integer.
	 */
	public static final int lazyAllowedValuesLoadLimit = Integer.getInteger("lazyAllowedValuesLoadLimit", 10);

	/**
	 * Holds one context per thread, present only between initLocalInstance and
	 * removeLocalInstance.
	 */
	private static ThreadLocal<TransformerContext> threadLocalInstance = new ThreadLocal<TransformerContext>();

	/**
	 * The outer key is the object's URI string and the inner key comes from createPObjectKey, so
	 * one object can hold several cached transforms for different field selections.
	 */
	private Map<String, Map<String, IJSUIObject>> pObjects = new HashMap<String, Map<String, IJSUIObject>>();
	private Map<String, JSEnumOption> enums = new HashMap<String, JSEnumOption>();
	private Map<String, HTMLValue> renderedValues = new HashMap<String, HTMLValue>();
	private Map<String, IAllowedValues> enumOptions = new HashMap<String, IAllowedValues>();
	private Map<String, IAllowedValues> referenceAllowedValues = new HashMap<String, IAllowedValues>();

	public boolean isPrinting;
	public boolean restrictedBulkEditMode = false;

	private List<IUser> allValidUsers;

	/**
	 * Returns null on a thread where initLocalInstance has not run, or where removeLocalInstance
	 * has run since.
	 */
	@Nullable
	public static TransformerContext getLocalInstance()
	{
		return threadLocalInstance.get();
	}

	public static void initLocalInstance()
	{
		if (TransformerContext.getLocalInstance() == null) {
			threadLocalInstance.set(new TransformerContext());
		}
	}

	public static void removeLocalInstance()
	{
		threadLocalInstance.remove();
	}

	public IJSUIObject findTransformedPObject(IPObject value, List fieldIds, boolean onlyFieldsForRendering, boolean addLabels)
	{
		if (disableOptimizedTransformation) {
			return null;
		}
		// value must be non-null and have a URI; a miss at either map level returns null.
		String uri = value.getUri().toString();

		Map<String, IJSUIObject> map = pObjects.get(uri);
		if (map == null) {
			return null;
		}

		return map.get(createPObjectKey(fieldIds, onlyFieldsForRendering, addLabels));
	}

	public void rememberValidUsers(List<IUser> users)
	{
		if (disableOptimizedTransformation) {
			return;
		}
		// Keeps the caller's list reference itself; getValidUsers returns null until this has been
		// called.
		allValidUsers = users;
	}

	public List<IUser> getValidUsers()
	{
		if (disableOptimizedTransformation) {
			return null;
		}
		return allValidUsers;
	}

	public void rememberTransformedPObject(IJSUIObject transformed, IPObject value, List fieldIds, boolean onlyFieldsForRendering, boolean addLabels)
	{
		if (disableOptimizedTransformation) {
			return;
		}
		String uri = value.getUri().toString();
		Map<String, IJSUIObject> map = pObjects.get(uri);
		if (map == null) {
			map = new HashMap<String, IJSUIObject>();
			pObjects.put(uri, map);
		}
		map.put(createPObjectKey(fieldIds, onlyFieldsForRendering, addLabels), transformed);
	}

	/**
	 * Field order and duplicates are ignored, and null means no fields. For example, fieldIds [b,
	 * a, a] with onlyFieldsForRendering true and addLabels false gives "true/false/[a, b]", the
	 * same key as [a, b], while null gives "true/false/[]".
	 */
	private String createPObjectKey(List fieldIds, boolean onlyFieldsForRendering, boolean addLabels)
	{
		Set<String> fieldsSet = fieldIds != null ? new HashSet<String>(fieldIds) : new HashSet<String>();
		Object[] arr = fieldsSet.toArray();
		Arrays.sort(arr);
		return onlyFieldsForRendering + "/" + addLabels + "/" + Arrays.asList(arr).toString();
	}

	public JSEnumOption findOrRememberEnumOption(JSEnumOption option)
	{
		if (disableOptimizedTransformation) {
			return option;
		}

		String key = option.getKeyForTransformerContext();
		// Options without a key skip the cache and are returned unchanged.
		if (key == null) {
			return option;
		}

		// Prefixing the class name keeps options of different JSEnumOption classes apart when
		// their keys are equal.
		key = option.getClass().getName() + key;

		// The first option stored under a key wins; later options with the same key are swapped
		// for that instance, so callers share one object.
		JSEnumOption foundOption = enums.get(key);
		if (foundOption != null) {
			return foundOption;
		} else {
			enums.put(key, option);
		}
		return option;
	}

	public HTMLValue findOrRememberRenderedValue(String text)
	{
		if (disableOptimizedTransformation) {
			// With caching off, each call gets its own HTMLValue; with it on, equal text always
			// yields the same instance.
			return new HTMLValue(text);
		}
		HTMLValue result = renderedValues.get(text);
		if (result != null) {
			return result;
		}
		result = new HTMLValue(text);
		renderedValues.put(text, result);
		return result;
	}

	@Nullable
	public IAllowedValues findEnumerationOptions(IEnumType type, IContextId contextId, Object controlValue, IEnumeration enumeration, boolean allowLazyLoading)
	{
		if (disableOptimizedTransformation) {
			return null;
		}
		String enumId = type.getEnumerationId();
		String normalizedContextId = contextId.toNormalizedString();
		String controlString = getControlString(controlValue);
		// A null controlValue shows up as the text null, so enumId status with context c and no
		// control value gives "status/c/null".
		String key = enumId + '/' + normalizedContextId + '/' + controlString;
		IAllowedValues values = enumOptions.get(key);

		if (values != null) {
			return values;
		}

		// On a miss, the available options are fetched only to be counted. With more than
		// lazyAllowedValuesLoadLimit, for example 11 against the default 10, the method caches and
		// returns a LazyLoadedAllowedValues built from the enumeration id, context and control
		// string. With 10 or fewer, or with lazy loading off, it returns null and caches nothing,
		// leaving the caller to build the values and store them under the same key with
		// rememberEnumerationOptions.
		if (allowLazyLoading) {
			List options = enumeration.getAvailableOptions(controlValue);
			if (options.size() > lazyAllowedValuesLoadLimit) {
				JSEnumAlowedValuesLoader loader = new JSEnumAlowedValuesLoader(enumId, normalizedContextId, controlString);
				IAllowedValues result = new LazyLoadedAllowedValues(loader);
				enumOptions.put(key, result);
				return result;
			}
		}

		return null;
	}

	public void rememberEnumerationOptions(IEnumType type, IContextId contextId, Object controlValue, IAllowedValues availableOptions)
	{
		if (disableOptimizedTransformation) {
			return;
		}

		String enumId = type.getEnumerationId();
		String normalizedContextId = contextId.toNormalizedString();
		String controlString = getControlString(controlValue);
		String key = enumId + '/' + normalizedContextId + '/' + controlString;

		// Overwrites any entry already under this key, a lazy loader included.
		enumOptions.put(key, availableOptions);
	}

	/**
	 * Accepts only null, String and IEnumOption values. An IEnumOption contributes its id, so an
	 * option and its id string produce the same key. Any other type throws
	 * UnsupportedOperationException, from both the find and the remember methods.
	 */
	private String getControlString(Object controlValue)
	{
		String stringValue;
		if (controlValue == null) {
			stringValue = null;
		} else if (controlValue instanceof String) {
			stringValue = (String) controlValue;
		} else if (controlValue instanceof IEnumOption) {
			stringValue = ((IEnumOption) controlValue).getId();
		} else {
			throw new UnsupportedOperationException("Only String or IEnumOptionControl values are supported; not " + controlValue.getClass());
		}
		return stringValue;
	}

	public IAllowedValues findReferenceAllowedValues(SubterraURI uri, String prototype, String projectId, String type, String fieldId, String referencePrototype,
			int size, boolean allowLazyLoading)
	{
		if (disableOptimizedTransformation) {
			return null;
		}
		// A null uri shows up as the text null in the key.
		String uriStr = uri != null ? uri.toString() : null;
		String key = getKeyForReference(uriStr, prototype, projectId, type, fieldId, referencePrototype);
		IAllowedValues values = referenceAllowedValues.get(key);

		if (values != null) {
			return values;
		}

		// size is the caller's count and is not measured here; unlike the enumeration case, no
		// values are loaded to decide.
		if (allowLazyLoading && size > lazyAllowedValuesLoadLimit) {
			JSReferenceAllowedValuesLoader loader = new JSReferenceAllowedValuesLoader(uriStr, prototype, projectId, type, fieldId, referencePrototype);
			IAllowedValues result = new LazyLoadedAllowedValues(loader);
			referenceAllowedValues.put(key, result);
			return result;
		}

		return null;
	}

	private String getKeyForReference(String uriStr, String prototype, String projectId, String type, String fieldId, String referencePrototype)
	{
		// Joins six parts with slashes; any null part appears as the text null.
		return uriStr + '/' + prototype + '/' + projectId + '/' + type + '/' + fieldId + '/' + referencePrototype;
	}

	public void rememberReferenceAllowedValues(SubterraURI uri, String prototype, String projectId, String type, String fieldId, String referencePrototype, IAllowedValues result)
	{
		if (disableOptimizedTransformation) {
			return;
		}
		String uriStr = uri != null ? uri.toString() : null;
		String key = getKeyForReference(uriStr, prototype, projectId, type, fieldId, referencePrototype);
		// Overwrites any earlier entry under this key, a lazy loader included.
		referenceAllowedValues.put(key, result);
	}
}
