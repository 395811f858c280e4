package com.cydevia.alm.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;


import org.apache.catalina.connector.Connector;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyLoader;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamReader;
import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamWriter;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.platform.security.internal.SecurityService;

/**
 * The web front's GWT-RPC services as the browser calls them, from the JVM: the started server (Tomcat on
 * 127.0.0.1), a session of admin's that the test sets up (as after a log-in) and a client that posts
 * GWT-RPC requests to the mounted paths. The serialization policy is deployed as a GWT compile would
 * (a policy file at the module base, named by the client's strong name), listing the serializable
 * classes of the parts; requests and replies are written and read with GWT's own stream classes.
 */
final class GwtRpc {

    static final String STRONG_NAME = "0123456789ABCDEF0123456789ABCDEF";

    final TrackerServerFixture server;
    private final SerializationPolicy policy;
    private final String moduleBase;

    private GwtRpc(TrackerServerFixture server, SerializationPolicy policy, String moduleBase) {
        this.server = server;
        this.policy = policy;
        this.moduleBase = moduleBase;
    }

    /** Starts the server on a new temp data folder and serves it; requests run as admin. */
    static GwtRpc start(String dataFolderPrefix) throws Exception {
        TrackerServerFixture server = TrackerServerFixture.start(dataFolderPrefix);
        Connector connector = new Connector();
        connector.setPort(0);
        connector.setProperty("address", "127.0.0.1");
        server.tomcat.setConnector(connector);
        org.apache.catalina.Context web = (org.apache.catalina.Context) server.tomcat.getHost().findChildren()[0];
        web.getPipeline().addValve(server.asAdminValve());
        File policyFile = new File(web.getDocBase(), Part001Rpc.MODULE_BASES[0] + STRONG_NAME + ".gwt.rpc");
        policyFile.getParentFile().mkdirs();
        Files.write(policyFile.toPath(), policyLines(), StandardCharsets.UTF_8);
        server.tomcat.start();
        SerializationPolicy policy;
        try (InputStream in = Files.newInputStream(policyFile.toPath())) {
            policy = SerializationPolicyLoader.loadFromStream(in, null);
        }
        return new GwtRpc(server, policy, "http://127.0.0.1:" + connector.getLocalPort() + Part001Rpc.MODULE_BASES[0]);
    }

    /** A client of the service, each call one GWT-RPC request to its mounted path. */
    <T> T service(Class<T> type) {
        String url = moduleBase + type.getAnnotation(RemoteServiceRelativePath.class).value();
        return type.cast(Proxy.newProxyInstance(GwtRpc.class.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> call(url, type, method, args == null ? new Object[0] : args)));
    }

    private Object call(String url, Class<?> type, Method method, Object[] args) throws Throwable {
        ServerSerializationStreamWriter writer = new ServerSerializationStreamWriter(policy);
        writer.prepareToWrite();
        writer.writeString(moduleBase);
        writer.writeString(STRONG_NAME);
        writer.writeString(type.getName());
        writer.writeString(method.getName());
        writer.writeInt(args.length);
        for (Class<?> parameter : method.getParameterTypes()) {
            // primitives by their descriptor letter, as the client names them
            writer.writeString(parameter.isPrimitive() ? java.lang.reflect.Array.newInstance(parameter, 0).getClass().getName().substring(1) : parameter.getName());
        }
        for (int i = 0; i < args.length; i++) {
            writer.serializeValue(args[i], method.getParameterTypes()[i]);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
        connection.setRequestProperty("X-GWT-Permutation", STRONG_NAME);
        connection.setRequestProperty("X-GWT-Module-Base", moduleBase);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(toRequest(writer.toString(), false).getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
        if (!body.startsWith("//OK") && !body.startsWith("//EX")) {
            throw new RpcFailure(status, body);
        }
        ServerSerializationStreamReader reader = new ServerSerializationStreamReader(GwtRpc.class.getClassLoader(), (base, strongName) -> policy);
        reader.prepareToRead(toRequest(body.substring(4), true));
        if (body.startsWith("//EX")) {
            throw (Throwable) reader.readObject();
        }
        return method.getReturnType() == void.class ? null : reader.deserializeValue(method.getReturnType());
    }

    /** A reply the servlet sent as text ("ERR:" with the stack trace, "MSG:" for the user, or the status's). */
    static final class RpcFailure extends RuntimeException {
        final int status;

        RpcFailure(int status, String body) {
            super(status + " " + body);
            this.status = status;
        }
    }

    /**
     * Turns a stream in the reply's form (a JavaScript array read from its end: version, flags, string
     * table, then the values) into the request's form ('|'-separated, in reading order), which the
     * server's reader reads; a reply gets an empty module base and strong name before its values.
     */
    private static String toRequest(String reply, boolean withPolicyNames) {
        List<Object> tokens = new ArrayList<>();
        parseArray(reply, new int[] { 0 }, tokens);
        int n = tokens.size();
        StringBuilder request = new StringBuilder();
        request.append(tokens.get(n - 1)).append('|').append(tokens.get(n - 2)).append('|');
        @SuppressWarnings("unchecked")
        List<Object> strings = (List<Object>) tokens.get(n - 3);
        request.append(strings.size()).append('|');
        for (Object s : strings) {
            request.append(s.toString().replace("\\", "\\\\").replace("|", "\\!").replace("\u0000", "\\0")).append('|');
        }
        if (withPolicyNames) {
            request.append("0|0|");
        }
        for (int i = n - 4; i >= 0; i--) {
            request.append(tokens.get(i)).append('|');
        }
        return request.toString();
    }

    /** Reads a JavaScript array of numbers, strings and arrays (as GWT writes it, "].concat([" included). */
    private static void parseArray(String js, int[] at, List<Object> into) {
        at[0] = js.indexOf('[', at[0]) + 1;
        while (true) {
            char c = js.charAt(at[0]);
            if (c == ']') {
                if (js.startsWith("].concat([", at[0])) {
                    at[0] += "].concat([".length();
                    continue;
                }
                at[0]++;
                return;
            } else if (c == ',' || c == ')') {
                at[0]++;
            } else if (c == '[') {
                List<Object> nested = new ArrayList<>();
                parseArray(js, at, nested);
                into.add(nested);
            } else if (c == '"' || c == '\'') {
                StringBuilder s = new StringBuilder();
                int i = at[0] + 1;
                for (char d; (d = js.charAt(i)) != c; i++) {
                    if (d == '\\') {
                        char e = js.charAt(++i);
                        if (e == 'u' || e == 'x') {
                            int len = e == 'u' ? 4 : 2;
                            s.append((char) Integer.parseInt(js.substring(i + 1, i + 1 + len), 16));
                            i += len;
                        } else {
                            s.append(e == '0' ? '\u0000' : e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e == 'b' ? '\b' : e == 'f' ? '\f'
                                    : e == 'v' ? '\u000b' : e);
                        }
                    } else {
                        s.append(d);
                    }
                }
                at[0] = i + 1;
                into.add(s.toString());
            } else {
                int end = at[0];
                while (",])".indexOf(js.charAt(end)) < 0) {
                    end++;
                }
                into.add(js.substring(at[0], end).trim());
                at[0] = end;
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * The policy a GWT compile of the client would deploy: every serializable class of the web front,
     * the tracker and the host stand-in, the JRE classes GWT serializes, and arrays of them.
     */
    private static List<String> policyLines() throws Exception {
        TreeSet<String> names = new TreeSet<>();
        for (Class<?> part : new Class<?>[] { RPCServlet.class, ITrackerService.class, SecurityService.class }) {
            classNames(Paths.get(part.getProtectionDomain().getCodeSource().getLocation().toURI()), "", names);
        }
        TreeSet<String> jre = new TreeSet<>();
        classNames(Paths.get(IsSerializable.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                "com/google/gwt/user/client/rpc/core/", jre);
        for (String serializer : jre) {
            if (serializer.endsWith("_CustomFieldSerializer")) {
                names.add(serializer.substring("com.google.gwt.user.client.rpc.core.".length(), serializer.length() - "_CustomFieldSerializer".length()));
            }
        }
        Collections.addAll(names, "java.lang.Throwable", "java.lang.Exception", "java.lang.RuntimeException", "java.lang.IllegalArgumentException",
                "java.lang.IllegalStateException", "java.lang.NullPointerException", "java.util.LinkedHashSet", "java.util.Stack", "com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException",
                "com.google.gwt.user.client.rpc.SerializationException", "[I", "[J", "[Z", "[B", "[C", "[D", "[F", "[S");
        List<String> lines = new ArrayList<>();
        ClassLoader loader = GwtRpc.class.getClassLoader();
        for (String name : names) {
            Class<?> type = load(name, loader);
            if (type == null && name.contains(".")) {
                type = load(name.substring(0, name.lastIndexOf('.')) + "$" + name.substring(name.lastIndexOf('.') + 1), loader);
            }
            if (type == null || type.isInterface() || !(type.isArray() || Serializable.class.isAssignableFrom(type) || IsSerializable.class.isAssignableFrom(type))) {
                continue;
            }
            String instantiable = String.valueOf(type.isArray() || type.isEnum() || !Modifier.isAbstract(type.getModifiers()));
            lines.add(type.getName() + ", " + instantiable);
            if (!type.isArray()) {
                lines.add("[L" + type.getName() + ";, true");
            }
        }
        return lines;
    }

    private static Class<?> load(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** The names of the classes in a folder or jar of classes, under the given path. */
    private static void classNames(Path location, String under, TreeSet<String> names) throws IOException {
        List<String> entries = new ArrayList<>();
        if (Files.isDirectory(location)) {
            try (Stream<Path> files = Files.walk(location)) {
                files.forEach(f -> entries.add(location.relativize(f).toString().replace(File.separatorChar, '/')));
            }
        } else {
            try (JarFile jar = new JarFile(location.toFile())) {
                for (Enumeration<java.util.jar.JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    entries.add(e.nextElement().getName());
                }
            }
        }
        for (String entry : entries) {
            if (entry.startsWith(under) && entry.endsWith(".class") && !entry.contains("-")) {
                names.add(entry.substring(0, entry.length() - ".class".length()).replace('/', '.'));
            }
        }
    }
}
