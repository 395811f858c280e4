/*
 * Form extensions whose HTML is built on the client: the server supplies a type tag and a data
 * object, and render draws that data into an HTML builder.
 */
package com.cydevia.alm.ui.server.forms.extensions.impl;

import com.cydevia.alm.ui.client.forms.extensions.FormExtensionData;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionEnum;
import com.cydevia.alm.ui.server.forms.extensions.IFormExtension;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.Map;

/**
 * Form extensions that render its HTML on the client.
 */
public interface IFormGWTExtension extends IFormExtension {

    FormExtensionEnum getEnum();

    FormExtensionData createData(IPObject object, Map<String, String> attributes);

    void render(IHTMLBuilder builder, FormExtensionData data);

}
