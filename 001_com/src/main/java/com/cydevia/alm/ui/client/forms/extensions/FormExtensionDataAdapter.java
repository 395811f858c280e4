/*
 * Supplies the extension id and hidden flag that FormExtensionData requires, as plain settable
 * fields, and leaves getRenderedContent to subclasses. Until set, the id is null and hidden is
 * false.
 */
package com.cydevia.alm.ui.client.forms.extensions;

public abstract class FormExtensionDataAdapter implements FormExtensionData
{
    private String extensionId;
    private boolean hidden;

    @Override
    public String getExtensionId()
    {
        return extensionId;
    }

    @Override
    public boolean isHidden()
    {
        return hidden;
    }

    public void setExtensionId(String extensionId)
    {
        this.extensionId = extensionId;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }
}
