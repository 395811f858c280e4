/*
 * Shifts the dates held in the time and earliestPlannedStart fields of a time-point XML document.
 * shiftTime walks every field element under the root and parses the text of each matching field as
 * yyyy-MM-dd. It passes that date with compareDate to Utils.shiftDate, writes the result back in
 * the same pattern and marks the editor dirty.
 */
package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.DOMHelper;
import com.cydevia.alm.install.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TimePointEditor extends AbstractXMLEditor {
	
	private static final String FIELD = "field";
	private static final String ID = "id";
	private static final String TIME = "time";
	private static final String EARLIEST_PLANNED_START = "earliestPlannedStart";
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public TimePointEditor() {
		super("time-point");
	}

	public void shiftTime(Date compareDate) throws Exception {		
		Document doc = getDoc();
		List<Element> fieldEls = DOMHelper.getContainedElements(doc.getDocumentElement(), FIELD);
		for (Element fieldEl : fieldEls) {
			String id = DOMHelper.getAttributeValue(fieldEl,ID);
			if (TIME.equals(id) || EARLIEST_PLANNED_START.equals(id)) {
				String timeStr = DOMHelper.getContainedText(fieldEl);
				// Empty or whitespace-only fields are left alone; any other text that does not fit
				// yyyy-MM-dd makes parse throw out of shiftTime.
				if (timeStr != null && timeStr.trim().length() > 0) {
					Date time = dateFormat.parse(timeStr);
					Date shifted = Utils.shiftDate(time, compareDate);
					fieldEl.setTextContent(dateFormat.format(shifted));
					setDirty();									
				}
			}		
		}
	}

}
