package com.cydevia.alm.qcentre.factbase.renderers;

import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.tools.render.BasicElementRenderer;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.ObjectId;

/**
 * Shows a string object id as its object name, or as the user's name when it points to a User.
 */
public class SubterraURIFormatter extends BasicElementRenderer {

	@Override
	public String getPlainTextContentLabel(IBaseElement element) {
		if (element instanceof IValueFactElement) {
			IValueFactElement valueElement = (IValueFactElement)element;
			String value = (String) valueElement.getValue();
			if (value!=null) {
				IObjectId id = ObjectId.getObjectIdFromString(value);
				// Assumes the parsed id and its local id are non-null for any non-null value.
				if(id.getLocalId().getPrototypeName().equals("User")){
					try
					{
						// Any runtime failure while resolving the user falls through to the plain
						// object name.
						return ProjectUtils.getUser(id.getLocalId().getObjectName()).getName();
					}
					catch(RuntimeException ex)
					{
						// fall back to the object name
					}
				}
				
				return id.getLocalId().getObjectName();
			}
		}
		return super.getPlainTextContentLabel(element);
	}
}
