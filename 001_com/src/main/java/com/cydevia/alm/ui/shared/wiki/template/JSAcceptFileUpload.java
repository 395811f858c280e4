/*
 * Subclass of JSFileUpload that adds no members or behaviour.
 */
package com.cydevia.alm.ui.shared.wiki.template;

import com.cydevia.reina.web.js.widgets.JSFileUpload;

public class JSAcceptFileUpload extends JSFileUpload {
}
