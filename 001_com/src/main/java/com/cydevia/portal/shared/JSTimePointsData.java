/*
 * The lists and nearest point are assigned by reference, not copied, and the object travels over
 * GWT RPC or Java serialization.
 */
package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Opened and closed time points together with the nearest one.
 */
public class JSTimePointsData implements IsSerializable, Serializable {
    public JSTimePoint nearest;
    public ArrayList<JSTimePoint> openedTimePoints;
    public ArrayList<JSTimePoint> closedTimePoints;

    /**
     * The no-argument constructor is needed by GWT serialization and leaves every field null.
     */
    public JSTimePointsData () {
    }
    
    public JSTimePointsData (ArrayList<JSTimePoint> openedTimePoints, ArrayList<JSTimePoint> closedTimePoints, JSTimePoint nearest) {
        this.openedTimePoints = openedTimePoints;
        this.closedTimePoints = closedTimePoints;
        this.nearest = nearest;
    }
}
