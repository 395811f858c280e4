package com.cydevia.alm.qcentre.factbase.serializers;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.qcentre.factbase.serialization.FactBaseSerializationTool;
import com.cydevia.qcentre.factbase.serialization.ISerializationTools;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.ObjectId;

/**
 * Stores persistent objects and object ids as normalized id strings under the "data-instance"
 * type.
 */
public class PObjectSerializer implements ISerializationTools {

	@SuppressWarnings("all")
	public static void register() {
		FactBaseSerializationTool.registerSerializator(new PObjectSerializer());
	}
	
	/**
	 * Looked up once when the class loads, so the platform must already be running.
	 */
	private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);


	@Override
	public Object getTypeId() {
		return "data-instance";
	}

	@Override
	public boolean matchValue(Object value) {
		if (value instanceof IPObject) {
			return true;
		}
		if (value instanceof IObjectId) {
			return true;
		}
		return false;
	}

	@Override
	public Object deserialize(String text) {
		if (text!=null) {
			IObjectId id = ObjectId.getObjectIdFromString(text);
			if (id!=null) {
				// Both stored IPObjects and plain IObjectIds come back as instances, so an id
				// never round-trips as an id.
				return dataService.getInstance(id);
			}
		}
		return null;
	}

	@Override
	public String serialize(Object value) {
		if (value instanceof IPObject) {
			// Serializes the object through its id, so both kinds give the same text.
			return serialize(((IPObject)value).getObjectId());
		}
		if (value instanceof IObjectId) {
			return ((IObjectId)value).toNormalizedString();
		}
		return null;
	}
}
