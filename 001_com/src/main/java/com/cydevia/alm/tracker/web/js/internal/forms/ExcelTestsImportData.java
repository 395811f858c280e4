/*
 * Holds the nullable retest and signature flags returned when the import dialog is initialized.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ExcelTestsImportData implements Serializable, IsSerializable {

    public Boolean isRetestAllowed;
    public Boolean isSignatureRequired;
}
