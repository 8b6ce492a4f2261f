// Stand-in for the band firmware server (api.firmware.example): upgrade checks and firmware files over HTTPS on 127.0.0.1:443, from the firmware the seed lists;
// the same HTTPS server takes the app server's password actions and files (www.vrcycle-server.example, www.vendor.example) for StubServer.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Its TLS key is the keystore the build makes with keytool (target/firmware-tls/server.p12, or the file named by
 * the system property server.tls); the JVMs that call it trust target/firmware-tls/trust.p12.
 */
final class FirmwareServer {

    static final int HTTPS_PORT = 443;
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static final String FILES = "/iot/firmware/";

    /** Each: version ("MODEL-x.y.z"), log (release notes), size (bytes of the file). */
    private static final List<JsonObject> firmware = new ArrayList<>();

    private FirmwareServer() {
    }

    static void start() throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("server.tls", "target/firmware-tls/server.p12")))) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(StubServer.HOST, HTTPS_PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/iot/", FirmwareServer::handle);
            server.createContext("/vrbicycle/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-firmware-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Keeps the seed's "firmware" list in place of the one held. */
    static synchronized void load(Path seedFile) throws IOException {
        firmware.clear();
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        if (seed.has("firmware")) {
            for (JsonElement e : seed.getAsJsonArray("firmware")) {
                firmware.add(e.getAsJsonObject());
            }
        }
    }

    /** POST /iot/upgrade (token, version, name of the device) answers the check; GET /iot/firmware/VERSION.bin gives the file. */
    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            JsonObject f = path.startsWith(FILES) && path.endsWith(".bin")
                    ? find(path.substring(FILES.length(), path.length() - 4)) : null;
            if (path.equals("/iot/upgrade")) {
                Map<String, String> params = StubServer.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                byte[] body = new Gson().toJson(upgrade(params.getOrDefault("version", ""), params.getOrDefault("name", ""))).getBytes(StandardCharsets.UTF_8);
                StubServer.send(ex, 200, "application/json;charset=UTF-8", body);
            } else if (f != null) {
                StubServer.send(ex, 200, "application/octet-stream", file(f));
            } else {
                StubServer.send(ex, 404, "text/plain;charset=UTF-8", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** Code 0 with the newest firmware of the same model if it is newer than the one the band runs, else code 1; code 2 for no device name. */
    private static synchronized JsonObject upgrade(String running, String device) {
        if (device.isEmpty()) {
            JsonObject reply = new JsonObject();
            reply.addProperty("code", 2);
            reply.addProperty("msg", "no device name");
            return reply;
        }
        JsonObject newest = null;
        for (JsonObject f : firmware) {
            String version = f.get("version").getAsString();
            if (model(version).equals(model(running))
                    && compare(version, newest == null ? running : newest.get("version").getAsString()) > 0) {
                newest = f;
            }
        }
        JsonObject reply = new JsonObject();
        if (newest == null) {
            reply.addProperty("code", 1);
            reply.addProperty("msg", "no newer firmware for " + running);
            return reply;
        }
        String version = newest.get("version").getAsString();
        reply.addProperty("code", 0);
        reply.addProperty("version", version);
        reply.addProperty("md5", md5(file(newest)));
        reply.addProperty("log", newest.get("log").getAsString());
        reply.addProperty("url", "https://api.firmware.example" + FILES + version + ".bin");
        return reply;
    }

    private static synchronized JsonObject find(String version) {
        for (JsonObject f : firmware) {
            if (f.get("version").getAsString().equals(version)) {
                return f;
            }
        }
        return null;
    }

    private static String model(String version) {
        return version.substring(0, Math.max(0, version.lastIndexOf('-')));
    }

    /** Compares the x.y.z parts of two versions of one model, number by number. */
    private static int compare(String a, String b) {
        String[] x = a.substring(a.lastIndexOf('-') + 1).split("\\.");
        String[] y = b.substring(b.lastIndexOf('-') + 1).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** The firmware file: its size in bytes of text naming the version. */
    private static byte[] file(JsonObject f) {
        byte[] line = ("firmware " + f.get("version").getAsString() + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[f.get("size").getAsInt()];
        for (int i = 0; i < body.length; i++) {
            body[i] = line[i % line.length];
        }
        return body;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
