/*
 * Carries prerendered HTML in the public html field and returns it unchanged as the rendered
 * content.
 */
package com.cydevia.alm.ui.client.forms.extensions;

public class HtmlExtensionData extends FormExtensionDataAdapter {

    public String html;

    @Override
    public String getRenderedContent()
    {
        return html;
    }

    
    
}
