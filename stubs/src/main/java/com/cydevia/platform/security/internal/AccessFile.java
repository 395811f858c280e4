// Stand-in for the host platform's access file: <alm.data>/access in the Subversion authz format ([groups] and [path] sections of "name = rights").
package com.cydevia.platform.security.internal;

import com.cydevia.platform.spi.security.IAuthenticationSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AccessFile implements IAuthenticationSource {

    private static final String GROUPS = "groups";

    private final File file = new File(System.getProperty("alm.data", "data"), "access");

    private static Map<String, Map<String, String>> parse(String text) throws IOException {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        Map<String, String> section = null;
        BufferedReader r = new BufferedReader(new StringReader(text));
        for (String line; (line = r.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = result.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new LinkedHashMap<>());
            } else if (section != null && line.indexOf('=') > 0) {
                int eq = line.indexOf('=');
                section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return result;
    }

    private Map<String, Map<String, String>> read() {
        try {
            return file.isFile() ? parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new LinkedHashMap<>();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private void write(Map<String, Map<String, String>> sections) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
            sb.append('[').append(s.getKey()).append("]\n");
            for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                sb.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
            }
            sb.append('\n');
        }
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    @Override
    public synchronized Collection<String> getAllSections() {
        Collection<String> result = new ArrayList<>(read().keySet());
        result.remove(GROUPS);
        return result;
    }

    @Override
    public synchronized boolean copyACLRights(String fromPath, String toPath) {
        Map<String, Map<String, String>> sections = read();
        Map<String, String> from = sections.get(fromPath);
        if (from != null) {
            sections.computeIfAbsent(toPath, k -> new LinkedHashMap<>()).putAll(from);
            write(sections);
        }
        return from != null;
    }

    @Override
    public synchronized void delGroupsAndACL(String groupPrefix, String path) {
        Map<String, Map<String, String>> sections = read();
        Map<String, String> groups = sections.get(GROUPS);
        if (groups != null) {
            groups.keySet().removeIf(g -> g.startsWith(groupPrefix));
        }
        String prefix = path.endsWith("/") ? path : path + "/";
        for (Iterator<String> it = sections.keySet().iterator(); it.hasNext();) {
            String name = it.next();
            if (name.equals(path) || name.startsWith(prefix)) {
                it.remove();
            } else if (!GROUPS.equals(name)) {
                sections.get(name).keySet().removeIf(k -> k.startsWith("@" + groupPrefix));
            }
        }
        write(sections);
    }

    @Override
    public synchronized Map<String, Set<String>> patch(String accessText) {
        Map<String, Map<String, String>> patch;
        try {
            patch = parse(accessText);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        Map<String, Map<String, String>> sections = read();
        Map<String, Set<String>> changedGroups = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> s : patch.entrySet()) {
            Map<String, String> target = sections.computeIfAbsent(s.getKey(), k -> new LinkedHashMap<>());
            for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                String old = target.put(e.getKey(), e.getValue());
                if (GROUPS.equals(s.getKey()) && !e.getValue().equals(old)) {
                    Set<String> members = new LinkedHashSet<>();
                    for (String m : e.getValue().split(",")) {
                        if (!m.trim().isEmpty()) {
                            members.add(m.trim());
                        }
                    }
                    changedGroups.put(e.getKey(), members);
                }
            }
        }
        write(sections);
        return changedGroups;
    }

    /** Without a rule for the user on the path or a parent, the access file restricts nothing. */
    @Override
    public synchronized com.cydevia.platform.spi.security.AuthenticationSourcePermission getAuthSrcPermission(String path, String userName) {
        Map<String, Map<String, String>> sections = read();
        Map<String, String> groups = sections.getOrDefault(GROUPS, new LinkedHashMap<>());
        for (String p = path; p != null; p = p.equals("/") || p.isEmpty() ? null : (p.lastIndexOf('/') > 0 ? p.substring(0, p.lastIndexOf('/')) : "/")) {
            for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
                String name = s.getKey().contains(":") ? s.getKey().substring(s.getKey().indexOf(':') + 1) : s.getKey();
                if (GROUPS.equals(s.getKey()) || !name.equals(p)) {
                    continue;
                }
                for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                    String who = e.getKey();
                    boolean matches = who.equals(userName) || who.equals("*") || (who.startsWith("@")
                            && java.util.Arrays.asList(groups.getOrDefault(who.substring(1), "").split("\\s*,\\s*")).contains(userName));
                    if (matches) {
                        String rights = e.getValue();
                        return rights.contains("w") ? com.cydevia.platform.spi.security.AuthenticationSourcePermission.READ_WRITE
                                : rights.contains("r") ? com.cydevia.platform.spi.security.AuthenticationSourcePermission.READ
                                        : com.cydevia.platform.spi.security.AuthenticationSourcePermission.NONE;
                    }
                }
            }
        }
        return com.cydevia.platform.spi.security.AuthenticationSourcePermission.READ_WRITE;
    }

    @Override
    public synchronized Collection<String> getAllRoles() {
        return new java.util.ArrayList<>(read().getOrDefault(GROUPS, new LinkedHashMap<>()).keySet());
    }
}
