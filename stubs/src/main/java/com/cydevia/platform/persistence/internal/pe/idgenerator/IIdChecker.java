// Stand-in for the host persistence's check whether a newly counted object id is still free.
package com.cydevia.platform.persistence.internal.pe.idgenerator;

import com.cydevia.subterra.persistence.file.IFileStorage;

public interface IIdChecker {

    /** Whether the number may be given out (skipGaps: the caller does not ask to check for gaps in the numbering). */
    boolean isIdFree(int id, boolean skipGaps, IFileStorage storage) throws Exception;
}
