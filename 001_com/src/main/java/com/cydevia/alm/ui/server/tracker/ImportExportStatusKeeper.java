/*
 * Holds PDF export statuses in memory under generated ids, shared through one lazily created
 * instance. Ids come from generateNewId, statuses are stored with putExport, and readers use get
 * and remove. Entries older than one hour are purged only when putExport runs, so stale statuses
 * can stay until the next store.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.tracker.web.internal.shared.PdfExportStatus;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportExportStatusKeeper {

    @NotNull private final Random                            seeder  = new SecureRandom();

    // TODO: look into change to custom cache to avoid 1 hour hard-coded limit
    @NotNull private final Map<String, PdfExportStatus> map     = Collections
                                                                        .synchronizedMap(new HashMap<String, PdfExportStatus>());

    private ImportExportStatusKeeper() {
        seeder.nextInt();//discard the first value
    }

    @NotNull
    public String generateNewId() {
        // Joins the current millis and a random int with x, e.g. 1234x56; Math.abs leaves
        // Integer.MIN_VALUE negative, so the random part can rarely start with a minus sign.
        return System.currentTimeMillis() + "x" + Math.abs(seeder.nextInt());
    }

    private void clean() {
        long currentTimeStamp = System.currentTimeMillis();

        // Iterating a copy lets entries be removed from the live map without disturbing the loop.
        HashMap<String, PdfExportStatus> localMap = new HashMap<String, PdfExportStatus>(map);
        for (Map.Entry<String, PdfExportStatus> entry : localMap.entrySet()) {
            // 60 * 60 * 1000 = 3,600,000 ms, measured against the time stamp each status carries.
            if (currentTimeStamp - entry.getValue().getTimeStamp() > 60 * 60 * 1000) {//1 hour
                map.remove(entry.getKey());
            }
        }
    }

    @Nullable
    public PdfExportStatus remove(@NotNull String documentId) {
        return map.remove(documentId);
    }

    @Nullable
    public PdfExportStatus get(@NotNull String documentId) {
        return map.get(documentId);
    }

    public void putExport(@NotNull String documentId, @NotNull PdfExportStatus status) {
        clean();
        map.put(documentId, status);
    }

    @NotNull
    public static ImportExportStatusKeeper getInstance() {
        if (instance == null) {
            instance = new ImportExportStatusKeeper();
        }
        return instance;
    }

    private static ImportExportStatusKeeper instance;
}
