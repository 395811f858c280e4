package com.cydevia.alm.ws.encoding;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Stack;

import javax.xml.rpc.handler.MessageContext;

/**
 * NOT THREAD SAFE!!!! Contains information about processed keys and those to be processed. Keys
 * are composite (compositeKey.some.key) and are kept as a tree, so the structure information is
 * preserved.
 */
public class CompositeKeyHandler {

    /**
     * The MessageContext property under which initialize stores the handler and getInstance looks
     * it up.
     */
    private static final String TREECONTEXT_KEY = "cydevia.serializer.treecontext";
    /**
     * A private sentinel key inside each level's map; it can never collide with a String key.
     */
    private static final Object HAS_SUBKEYS_KEY = new Object();

    private Stack locationStack;

    /**
     * CTOR.
     * 
     * @param keys
     *            the keys to serialize. Can be <code>null</code> to serialize everything
     */
    public CompositeKeyHandler(String[] keys) {
        // The stack's bottom is the root level map, and enterSub pushes one level per key part.
        locationStack = new Stack();
        HashMap map = new HashMap();
        locationStack.push(map);
        if (keys != null) {
            for (String key : keys) {
                addKey(key);
            }
        } else {
            // With null keys the root is marked as having sub keys but holds none, so getLocalKeys
            // returns an empty set at the root.
            map.put(HAS_SUBKEYS_KEY, Boolean.TRUE);
        }
    }

    private void addKey(String key) {
        // "a.b" descends into a, then b, creating levels as needed, and then pops back to the
        // root.
        String[] keyParts = key.split("\\.");
        for (String localKey : keyParts) {
            enterSub(localKey, true);
        }
        for (String localKey : keyParts) {
            leaveSub();
        }

    }

    public void enterSub(String key) {
        enterSub(key, false);
    }

    private void enterSub(String key, boolean autoCreate) {
        Map sub = null;
        Map current = getCurrent();
        if (current != null) {
            sub = (Map) current.get(key);
            if (autoCreate && sub == null) {
                sub = new HashMap();
                sub.put(HAS_SUBKEYS_KEY, Boolean.FALSE);
                current.put(key, sub);
                current.put(HAS_SUBKEYS_KEY, Boolean.TRUE);
            }
        }
        // Entering an unknown key pushes null, so nested levels below it also push null until the
        // matching leaveSub.
        locationStack.push(sub);
    }

    private Map getCurrent() {
        return (Map) locationStack.peek();
    }

    /**
     * Each leaveSub must pair with one enterSub; an unbalanced pop can empty the stack and make
     * getCurrent throw.
     */
    public void leaveSub() {
        locationStack.pop();
    }

    /**
     * Returns the keys of the current level, or <code>null</code> if no sub keys are known there.
     */
    public Collection getLocalKeys() {
        Map current = getCurrent();
        if (current != null && Boolean.TRUE.equals(current.get(HAS_SUBKEYS_KEY))) {
            Collection result = new HashSet(current.keySet());
            result.remove(HAS_SUBKEYS_KEY);
            return result;
        } else {
            return null;
        }

    }

    public static CompositeKeyHandler getInstance(MessageContext context) {
        CompositeKeyHandler keyHandler = (CompositeKeyHandler) context.getProperty(TREECONTEXT_KEY);
        if (keyHandler == null) {
            // Without a stored handler an empty key set is used, which is not stored back into the
            // context.
            keyHandler = new CompositeKeyHandler(new String[0]);
        }
        return keyHandler;
    }

    /**
     * Can be used to set context for a following serialization where there is no direct access to
     * an instance of CompositeKeyHandler. We set the current key context to the values and
     * appropriate structure, so a following serialization will find the needed information.
     */
    public static void initialize(String[] keys) {
        // Uses the current AXIS context, so this must be called while a message is being
        // processed.
        MessageContext mc = org.apache.axis.MessageContext.getCurrentContext();
        mc.setProperty(TREECONTEXT_KEY, new CompositeKeyHandler(keys));
    }

}
