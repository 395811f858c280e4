/*
 * Keeps per-user UI customization values as Java-serialized objects under the directory named by
 * the uiData system property, with an in-memory cache of each user's map that is dropped as a
 * whole at most once a minute. Reads accept two layouts: an older one, a single file holding the
 * whole map, and a directory per user with one file per key. Writes always produce the directory
 * layout and convert an old file first. A per-user lock object serializes file access for each
 * user within this process, and the null user and the users listed in guestUsers are never read or
 * written. The public methods other than the accessor act on the user reported by the security
 * service.
 */
package com.cydevia.portal.internal.server.rpc;

import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.login.MismatchedLoginServlet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UICustomizationDataProvider {

    private static final Logger logger = Logger.getLogger(UICustomizationDataProvider.class);

    /**
     * Both properties are read once when the class loads; with uiData unset nothing is read, and
     * writes only log an error.
     */
    private static String uiDataDir = System.getProperty("uiData");
    private static String guestUsers = System.getProperty("guestUsers");

    /**
     * Cache keyed by user id. A user with no stored data is cached as null, so the disk is not
     * read again for that user until the next clear.
     */
    private static Map<String, LinkedHashMap<String, IUICustomizationValue>> allUsersData = 
        Collections.synchronizedMap(new HashMap<String, LinkedHashMap<String, IUICustomizationValue>>());

    /**
     * Reads straight from disk for any given user id, bypassing the cache, and unwraps the stored
     * value; returns null when the user has no data or the key is absent.
     */
    public static class DefaultUIDataAccessor implements MismatchedLoginServlet.UIDataAccessor {

        @Nullable
        public Object getValue(@NotNull String userId, @NotNull String key) {
            LinkedHashMap<String, IUICustomizationValue> userData = readUserData(userId);
            IUICustomizationValue value = null;
            if(userData != null) {
                value = userData.get(key);
            }
            return value != null ? value.get() : null;
        }
        
    }
    
    /**
     * nextClearTime starts at 0, so the first call clears the cache. After that, the first call
     * past expiry empties it for all users and sets the next clear 60 s later; for example, a call
     * at 100000 ms sets it to 160000 ms. The returned map is the cached instance, so changes
     * callers make to it stay in the cache.
     */
    public static LinkedHashMap<String, IUICustomizationValue> getUserData() {
        long now = System.currentTimeMillis();
        if(now > nextClearTime) {
            allUsersData.clear();
            nextClearTime = now + 1000 * 60;
        }
        
        String userId = getCurrentUserId();
        if(!allUsersData.containsKey(userId)) {
            allUsersData.put(userId, readUserData(userId));                
        }
        
        return allUsersData.get(userId);
    }
    
    /**
     * Returns null when no directory is configured, the user is not allowed, nothing is stored,
     * reading fails, or an old-format file cannot be deserialized.
     */
    private static LinkedHashMap<String, IUICustomizationValue> readUserData(final String userId) {
        if (uiDataDir == null || !isValidUser(userId)) {
            return null;
        }
        
        // The per-user lock keeps a concurrent write from converting or rewriting this user's
        // files while they are read.
        synchronized (getCurrentUserMutex(userId)) {
            try {
                File file = getUserFile(userId);
                if(!file.exists()) {
                    return null;
                } else {
                    if(file.isFile()) {
                        // Old format: all data of the user in a single file
                        final byte[][] content = new byte[1][];
                        // The one-element array lets the anonymous reader pass the bytes back out,
                        // since it can only capture final locals.
                        FileHelper.readWithLock(file, new FileHelper.IReader<Void>() {
                            public Void read(InputStream in) throws IOException {
                                readRawData(content, in, userId, null);
                                return null;
                            }
                        });
                        ObjectInputStream inputStream = null;
                        try {
                            // If reading failed, content[0] is still null and ByteArrayInputStream
                            // throws here, so the file is handled like undeserializable data.
                            inputStream = new ObjectInputStream(new ByteArrayInputStream(content[0]));
                            return (LinkedHashMap<String, IUICustomizationValue>) inputStream.readObject();
                        } catch (Exception ex) {
                            // The unreadable file is deleted, so the user starts with no stored
                            // data on the next read.
                            logAndDeleteCorruptedFile(file, "Problem reading UI data for user " + userId + " - " + ex.getMessage(), ex);
                            return null;
                        } finally {
                            if(inputStream != null) {
                                inputStream.close();
                            }
                        }
                    } else {
                        // New: the data is split into several files.
                        return readUserDataNew(userId, file);
                    }
                }
            } catch (IOException ex) {
                logger.warn("Problem reading UI data for user " + userId + " - " + ex.getMessage(), ex);
            }
        }
        return null;
    }

    /**
     * Logs the summary at warn and the stack trace only at debug, then deletes the file; a failed
     * delete propagates as an IOException.
     */
    private static void logAndDeleteCorruptedFile(@NotNull File file, @NotNull String message, @NotNull Throwable ex) throws IOException {
        logger.warn(message);
        logger.debug(ex.getMessage(), ex);
        logger.warn("The ui configuration file " + file.getAbsolutePath() + " is corrupted and will be deleted.");
        FileHelper.delete(file);
    }

    /**
     * Stores the whole stream in content[0]. On failure it only logs and leaves the slot null; the
     * key, when given, names the entry in the message.
     */
    private static void readRawData(@NotNull byte[][] content, @NotNull InputStream in, @NotNull String userId, @Nullable String key) {
        try {
            content[0] = StreamUtils.suckStream(in, false);
        } catch (Exception ex1) {
            if(key != null) {
                logger.warn("Problem reading UI data, key: " + key + " for user " + userId + " - " + ex1.getMessage());
            } else {
                logger.warn("Problem reading UI data for user " + userId + " - " + ex1.getMessage(), ex1);
            }
        }
    }

    /**
     * Each regular file in the user directory is one entry, and its file name is the key.
     * Subdirectories are skipped, and an unreadable entry is deleted and left out while the others
     * still load; entries follow the order listFiles returns.
     */
    private static LinkedHashMap<String, IUICustomizationValue> readUserDataNew(final String userId, File file) throws IOException, FileNotFoundException {
        final LinkedHashMap<String, IUICustomizationValue> result = new LinkedHashMap<String, IUICustomizationValue>();
        
        File[] files = file.listFiles();
        for(File keyFile : files) {
            if(keyFile.isFile()) {
                final String key = keyFile.getName();
                final byte[][] content = new byte[1][];
                FileHelper.readWithLock(keyFile, new FileHelper.IReader<Void>() {
                    public Void read(InputStream in) {
                        readRawData(content, in, userId, key);
                        return null;
                    }
                });
                ObjectInputStream inputStream = null;
                try {
                    inputStream = new ObjectInputStream(new ByteArrayInputStream(content[0]));
                    result.put(key, (IUICustomizationValue) inputStream.readObject());
                } catch (Exception ex) {
                    logAndDeleteCorruptedFile(keyFile, "Problem reading UI data, key: " + key + " for user " + userId + " - " + ex.getMessage(), ex);
                } finally {
                    if(inputStream != null) {
                        inputStream.close();
                    }
                }
            }
        }
        return result;
    }

    private static File getUserFile(String userId) {
        return new File(uiDataDir, userId);
    }
    
    /**
     * Merges data into the cached map in place and writes the whole result. When either map is
     * null, data replaces the cache entry instead, and a null data puts null in the cache and
     * writes nothing. Example: cached {a, b} plus {b, c} writes a, the new b, and c.
     */
    public static void saveData(LinkedHashMap<String, IUICustomizationValue> data) {
        String userId = getCurrentUserId();
        if(isValidUser(userId)) {
            LinkedHashMap<String, IUICustomizationValue> userData = getUserData();
            if(userData == null || data == null) {
                userData = data;
                allUsersData.put(userId, data);
            } else {
                userData.putAll(data);
            }
            if(userData != null) {
                writeUserData(userId, userData);
            }
        }
    }

    /**
     * Creates the base directory if needed, then writes under the user's lock; IO errors are
     * logged, not thrown.
     */
    private static void writeUserData(String userId, Map<String, IUICustomizationValue> userData) {
        if(!isValidUser(userId)) {
            return;
        }
        
        if(uiDataDir == null) {
            logger.error("Error writing UI data for user " + userId + " uiDataDir configuration is missing.");
            return;
        }

        File dir = new File(uiDataDir);
        dir.mkdirs();
        
        synchronized (getCurrentUserMutex(userId)) {
            try {
                File userFile = getUserFile(userId);

                writeUserDataNew(userId, userData, userFile);
            } catch (IOException ex) {
                logger.error("Error writing UI data for user " + userId + " - " + ex.getMessage(), ex);
            }
        }
    }

    private static void writeUserDataNew(String userId, Map<String, IUICustomizationValue> userData, File userFile) throws IOException, FileNotFoundException {
        // A plain file here is the old layout. Its map is read first, the file is deleted, and the
        // new values are laid over it, so keys found only in the old file survive the conversion.
        // readUserData takes the same lock again, which Java monitors allow for the thread that
        // holds it.
        if(userFile.exists() && userFile.isFile()) {
            // replace a file in the old format by a directory, keeping its data
            LinkedHashMap<String, IUICustomizationValue> oldData = readUserData(userId);
            userFile.delete();
            if(oldData != null) {
                oldData.putAll(userData);
                userData = oldData;
            }
        }
        
        userFile.mkdirs();
        
        // Only the keys in userData are written; files already in the directory for other keys
        // stay as they are.
        for(final String key : userData.keySet()) {
            final Object value = userData.get(key);
            
            File keyFile = new File(userFile, key);
            // A key such as "../other" resolves outside the user directory and is skipped, so no
            // key file is written outside that directory.
            if (!isInsideDirectory(userFile, keyFile)) {
                logger.warn("Skipping UI data with invalid key: " + key + " for user " + userId);
                continue;
            }
            FileHelper.updateWithLock(keyFile, null, new FileHelper.IWriter<String>() {
                public boolean write(OutputStream out, String readData) throws IOException {
                    ObjectOutputStream outputStream = new ObjectOutputStream(out);
                    outputStream.writeObject(value);
                    return true;
                }
            });
        }
    }

    private static boolean isInsideDirectory(@NotNull File dir, @NotNull File file) throws IOException {
        // The trailing separator stops a sibling such as /data/bob2 from passing as inside
        // /data/bob.
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * A null user id is never valid. Otherwise an id is rejected only when it equals one of the
     * comma-separated guestUsers entries after trimming; for example "guest, anon" excludes
     * "anon".
     */
    private static boolean isValidUser(String userId) {
        if(userId == null) {
            return false;
        }
        
        if(guestUsers == null) {
            return true;
        }
        
        String[] users = guestUsers.split(",");
        for(String user : users) {
            if(userId.equals(user.trim())) {
                return false;
            }
        }
        return true;
    }
    
    private static String getCurrentUserId() {
        ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
        return securityService.getCurrentUser();
    }

    /**
     * Holds one lock object per user id, created on first use and kept for the life of the
     * process.
     */
    private static Map<String, Object> mutexMap = Collections.synchronizedMap(new HashMap<String, Object>());
    private static long nextClearTime;
    
    private static Object getCurrentUserMutex(String userId) {
        Object object = mutexMap.get(userId);
        if(object == null) {
            object = new Object();
            mutexMap.put(userId, object);
        }
        return object;
    }

    /*
     * Writes a single value for the current user and drops the cached data of that user.
     */
    public static void setUserDataValue(String key, IUICustomizationValue data) {
        String userId = getCurrentUserId();
        Map<String, IUICustomizationValue> map = new HashMap<String, IUICustomizationValue>();
        map.put(key, data);
        // Only this key's file is written; other stored keys are untouched.
        writeUserData(userId, map);
        
        // Dropping the cache entry makes the next getUserData read from disk again, and that read
        // now includes this key.
        allUsersData.remove(userId);
    }

    public static Object getUserDataValue(String key) {
        Map<String, IUICustomizationValue> userData = getUserData();
        IUICustomizationValue value = userData != null ? userData.get(key) : null;
        return value != null ? value.get() : null;
    }

    /**
     * Acts only when cached data exists. The cached map is emptied in place, so anything holding
     * it sees an empty map, and the user's file or directory is deleted under the user's lock.
     */
    public static void clearData() {
        String userId = getCurrentUserId();
        if(isValidUser(userId)) {
            LinkedHashMap<String, IUICustomizationValue> userData = getUserData();
            if(userData != null) {
                userData.clear();
                allUsersData.put(userId, userData);
                synchronized (getCurrentUserMutex(userId)) {
                    try {
                        FileHelper.delete(getUserFile(userId));
                    } catch (IOException ex) {
                        logger.error("Error clearing UI data for user " + userId + " - " + ex.getMessage(), ex);
                    }
                }
            }
        }
    }
    
}
