// Stand-in for the host persistence's id counter: per folder and prototype, the last number given out is kept in a file of the file storage.
package com.cydevia.platform.persistence.internal.pe.idgenerator;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IdGenerator {

    private static final Object LOCK = new Object();

    private final IFileStorage storage;

    public IdGenerator(IFileStorage storage) {
        this.storage = storage;
    }

    /**
     * The next free number for the prototype in the folder: one above the last number given out, skipping numbers the
     * checker finds taken; the number is recorded before it is returned.
     */
    public int generateNewId(ILocation idfileLocation, String prototypeName, IIdChecker checker) throws Exception {
        ILocation counterFile = idfileLocation.append(".id-" + prototypeName);
        synchronized (LOCK) {
            int id = 1;
            if (storage.exists(counterFile)) {
                try (InputStream in = storage.getContent(counterFile)) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    if (!text.isEmpty()) {
                        id = Integer.parseInt(text) + 1;
                    }
                }
            } else if (!storage.exists(idfileLocation)) {
                storage.makeFolders(idfileLocation);
            }
            while (!checker.isIdFree(id, false, storage)) {
                id++;
            }
            storage.setContent(counterFile, new ByteArrayInputStream(String.valueOf(id).getBytes(StandardCharsets.UTF_8)));
            return id;
        }
    }
}
