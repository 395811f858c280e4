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

    /** The path of a section ("repository:/path" or "/path"). */
    private static String pathOf(String section) {
        return section.contains(":") ? section.substring(section.indexOf(':') + 1) : section;
    }

    /** The key of the path's section, or null. */
    private static String sectionOf(Map<String, Map<String, String>> sections, String path) {
        for (String key : sections.keySet()) {
            if (!GROUPS.equals(key) && pathOf(key).equals(path)) {
                return key;
            }
        }
        return null;
    }

    private static String parentOf(String path) {
        return path.equals("/") || path.isEmpty() ? null : path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : "/";
    }

    /** The access file's name of a group's rule: @group, or ~@group for everybody not in it. */
    private static String groupRule(String group) {
        return group.startsWith("~") ? "~@" + group.substring(1) : "@" + group;
    }

    @Override
    public synchronized boolean hasACL(String path) {
        Map<String, Map<String, String>> sections = read();
        String key = sectionOf(sections, path);
        return key != null && !sections.get(key).isEmpty();
    }

    private synchronized Map<String, String> rules(String path, boolean groups) {
        Map<String, Map<String, String>> sections = read();
        String key = sectionOf(sections, path);
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : key == null ? new LinkedHashMap<String, String>().entrySet() : sections.get(key).entrySet()) {
            String who = e.getKey();
            String negation = who.startsWith("~") ? "~" : "";
            boolean group = who.startsWith(negation + "@");
            if (group == groups) {
                result.put(group ? negation + who.substring(negation.length() + 1) : who, e.getValue());
            }
        }
        return result;
    }

    @Override
    public Map<String, String> getGroupACLRights(String path) {
        return rules(path, true);
    }

    @Override
    public Map<String, String> getUserACLRights(String path) {
        return rules(path, false);
    }

    private synchronized void setRule(String path, String who, String rights) {
        Map<String, Map<String, String>> sections = read();
        String key = sectionOf(sections, path);
        sections.computeIfAbsent(key != null ? key : path, k -> new LinkedHashMap<>()).put(who, rights);
        write(sections);
    }

    /** Drops the rule; a section left empty goes too, so the path takes its parent's rules again. */
    private synchronized void delRule(String path, String who) {
        Map<String, Map<String, String>> sections = read();
        String key = sectionOf(sections, path);
        if (key != null && sections.get(key).remove(who) != null) {
            if (sections.get(key).isEmpty()) {
                sections.remove(key);
            }
            write(sections);
        }
    }

    @Override
    public void setGroupACL(String path, String group, String rights) {
        setRule(path, groupRule(group), rights);
    }

    @Override
    public void delGroupACL(String path, String group) {
        delRule(path, groupRule(group));
    }

    @Override
    public void setUserACL(String path, String user, String rights) {
        setRule(path, user, rights);
    }

    @Override
    public void delUserACL(String path, String user) {
        delRule(path, user);
    }

    /** The users of the users file the security service logs in with (<alm.data>/users.properties). */
    @Override
    public Collection<String> getAllUsers() {
        java.util.Properties users = new java.util.Properties();
        File usersFile = new File(file.getParentFile(), "users.properties");
        if (usersFile.isFile()) {
            try (java.io.InputStream in = Files.newInputStream(usersFile.toPath())) {
                users.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + usersFile, e);
            }
        }
        return new java.util.TreeSet<>(users.stringPropertyNames());
    }

    @Override
    public synchronized Collection<String> getUsersForGlobalRole(String role) {
        Map<String, String> groups = read().getOrDefault(GROUPS, new LinkedHashMap<>());
        Set<String> users = new LinkedHashSet<>();
        addMembers(groups, role, users, new LinkedHashSet<>());
        return users;
    }

    private static void addMembers(Map<String, String> groups, String group, Set<String> users, Set<String> seen) {
        if (!seen.add(group) || !groups.containsKey(group)) {
            return;
        }
        for (String member : groups.get(group).split(",")) {
            member = member.trim();
            if (member.startsWith("@")) {
                addMembers(groups, member.substring(1), users, seen);
            } else if (!member.isEmpty()) {
                users.add(member);
            }
        }
    }

    @Override
    public synchronized Map<String, java.util.List<String>> getEffectiveGroupsAndUsers(java.util.List<String> paths, boolean write) {
        Map<String, Map<String, String>> sections = read();
        Map<String, java.util.List<String>> result = new LinkedHashMap<>();
        for (String path : paths) {
            // the rule of the nearest section that names someone decides for him
            Set<String> decided = new LinkedHashSet<>();
            java.util.List<String> who = new ArrayList<>();
            for (String p = path; p != null; p = parentOf(p)) {
                String key = sectionOf(sections, p);
                for (Map.Entry<String, String> e : key == null ? new LinkedHashMap<String, String>().entrySet() : sections.get(key).entrySet()) {
                    if (decided.add(e.getKey()) && (write ? e.getValue().contains("w") : e.getValue().contains("r") && !e.getValue().contains("w"))) {
                        who.add(e.getKey());
                    }
                }
            }
            result.put(path, who);
        }
        return result;
    }

    @Override
    public synchronized java.util.List<String> getOverridenPaths(String path) {
        String prefix = path.endsWith("/") ? path : path + "/";
        java.util.List<String> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> s : read().entrySet()) {
            String p = pathOf(s.getKey());
            if (!GROUPS.equals(s.getKey()) && p.startsWith(prefix) && !p.equals(path) && !s.getValue().isEmpty()) {
                result.add(p);
            }
        }
        java.util.Collections.sort(result);
        return result;
    }
}
