/*
 * Exposes a build's four test counters as typed ints over a generic key-value structure. Each
 * getter reads a named value and converts it with ObjectHelper.getInt, and each setter stores a
 * boxed Integer under the same key string. The getter and setter for a counter must keep using the
 * identical key. If the keys differ, a setter writes one value and the getter reads another.
 */
package com.cydevia.alm.builder.internal.model;

import com.cydevia.alm.builder.model.IBuildTestResults;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class BuildTestResults extends Structure implements IBuildTestResults {

    public BuildTestResults(IPObject obj, IStructType struct, boolean proxy, Map init) {
        super(obj, struct, proxy, init);
    }

    @Override
    public int getErrorCount() {
        // 0 is the fallback handed to getInt, and the other three getters pass the same fallback.
        return ObjectHelper.getInt(getValue("errorCount"), 0);
    }

    @Override
    public int getFailureCount() {
        return ObjectHelper.getInt(getValue("failureCount"), 0);
    }

    @Override
    public int getSkippedCount() {
        return ObjectHelper.getInt(getValue("skippedCount"), 0);
    }

    @Override
    public int getTestCount() {
        return ObjectHelper.getInt(getValue("testCount"), 0);
    }

    @Override
    public void setErrorCount(int errorCount) {
        // The setters box the int into an Integer, which is the form the getters convert back
        // through ObjectHelper.getInt.
        setValue("errorCount", new Integer(errorCount));
    }

    @Override
    public void setFailureCount(int failureCount) {
        setValue("failureCount", new Integer(failureCount));
    }

    @Override
    public void setSkippedCount(int skippedCount) {
        setValue("skippedCount", new Integer(skippedCount));
    }

    @Override
    public void setTestCount(int testCount) {
        setValue("testCount", new Integer(testCount));
    }
}
