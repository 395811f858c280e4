/*
 * Contract for form extensions that turn an object and string attributes into a rendered string.
 */
package com.cydevia.alm.ui.server.forms.extensions;

import com.cydevia.platform.persistence.model.IPObject;

import java.util.Map;

public interface IFormExtension {

    String render(IPObject object, Map<String, String> attributes);

}
