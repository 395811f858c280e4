/*
 * A stored report's creation date, file name and readable content.
 */
package com.cydevia.alm.tracker.workreport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public interface IReport {
	Date getCreated();
	String getFileName();
	InputStream getContent() throws IOException;
}
