/*
 * Runs one Maven execution request and reports failures as GenericBuilderException.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.GenericBuilderException;

public interface IMavenExecutor
{
    void execute(MavenExecutorRequest request)
        throws GenericBuilderException;
}
