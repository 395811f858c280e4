/*
 * Serializable GWT RPC result of a matrix load: row and column URIs, the cell model objects,
 * counts, two size-limit flags and a repositories map; no logic.
 */
package com.cydevia.alm.tracker.web.internal.shared.matrix;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Map;

public class TrMatrixData implements IsSerializable {
    public ArrayList<String> rowUris;
    public ArrayList<String> columnUris;
    public ArrayList<IJSTrMatrixModelObject> data;
    public boolean tooManyElements;
    public boolean impossibleToDisplayElements;
    public int rowsCount;
    public int colsCount;
    public Map<String, String> repositories;
}
