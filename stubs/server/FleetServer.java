// Stand-in for the agent's MDM server (its backend is not here): a small server on 127.0.0.1 that
// speaks the device API the agent calls (ApiClient, Beacon, fetchContent, AgentUpdater). What it
// serves the fleet comes from a JSON file, read again on each check-in, so new work can be given
// to a running server. It prints each request it took and what it answered.
//
// Run: java -cp target/server-lib/json.jar stubs/server/FleetServer.java [--port 8099]
//      [--fleet stubs/server/fleet.json] [--work target/fleet]
// APKs named in the fleet file by package and version are built at start with Debian's aapt.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public class FleetServer {
    static final String ANDROID_JAR = "/usr/share/android-framework-res/framework-res.apk";

    final File fleetFile;
    final File work;
    final File base;
    final SecureRandom random = new SecureRandom();
    /** Device token -> device record: id, handed commands, integrity nonce and verdict. */
    final Map<String, JSONObject> devices = new HashMap<>();
    /** Command id -> {device, command, status, result}. */
    final Map<String, JSONObject> commands = new HashMap<>();
    final JSONArray beacons = new JSONArray();
    int nextDevice = 1;
    int nextCommand = 1;

    FleetServer(File fleetFile, File work) {
        this.fleetFile = fleetFile;
        this.work = work;
        this.base = fleetFile.getAbsoluteFile().getParentFile();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        int port = Integer.parseInt(opts.getOrDefault("--port", "8099"));
        FleetServer fleet = new FleetServer(new File(opts.getOrDefault("--fleet", "stubs/server/fleet.json")),
                new File(opts.getOrDefault("--work", "target/fleet")));
        fleet.fleet(); // fails early on a broken fleet file, and builds its APKs
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", fleet::handle);
        http.start();
        System.out.println("[server] listening on http://127.0.0.1:" + port + " with " + fleet.fleetFile);
    }

    JSONObject fleet() throws IOException {
        return new JSONObject(Files.readString(fleetFile.toPath()));
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String self = "http://" + ex.getRequestHeaders().getFirst("Host");
        int code = 200;
        Object answer;
        try {
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JSONObject device = auth == null ? null : devices.get(auth.replaceFirst("^Bearer ", ""));
            if (method.equals("GET") && path.startsWith("/files/")) {
                answer = Files.readAllBytes(file(path.substring("/files/".length())).toPath());
            } else if (path.equals("/api/v1/provisioning/beacon")) {
                beacons.put(body);
                answer = new JSONObject();
            } else if (path.equals("/api/v1/enroll")) {
                answer = enroll(body);
                if (((JSONObject) answer).has("error")) code = 401;
            } else if (!path.startsWith("/api/v1/device/")) {
                code = 404;
                answer = new JSONObject().put("error", "no such path");
            } else if (device == null) {
                code = 401;
                answer = new JSONObject().put("error", "unknown device token");
            } else if (path.equals("/api/v1/device/checkin")) {
                answer = checkin(device, body, self);
            } else if (path.matches("/api/v1/device/commands/[^/]+/ack")) {
                answer = ack(device, path.split("/")[5], body);
                if (((JSONObject) answer).has("error")) code = 404;
            } else if (path.matches("/api/v1/device/content/[^/]+/download")) {
                answer = content(path.split("/")[5], self);
                if (((JSONObject) answer).has("error")) code = 404;
            } else {
                code = 404;
                answer = new JSONObject().put("error", "no such path");
            }
        } catch (Exception e) {
            code = 500;
            answer = new JSONObject().put("error", String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        System.out.println("[server] " + method + " " + path + (text.isEmpty() ? "" : " " + text));
        System.out.println("[server]   -> " + code + " " + (answer instanceof byte[] ? bytes.length + " bytes" : answer));
        ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (var out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    JSONObject enroll(JSONObject body) throws IOException {
        JSONObject fleet = fleet();
        JSONArray tokens = fleet.optJSONArray("enrollmentTokens");
        String token = body.optString("enrollmentToken");
        boolean known = false;
        for (int i = 0; tokens != null && i < tokens.length(); i++) known |= tokens.optString(i).equals(token);
        if (!known) return new JSONObject().put("error", "unknown enrollment token");
        String deviceToken = UUID.randomUUID().toString();
        JSONObject device = new JSONObject().put("id", "device-" + nextDevice++).put("serial", body.optString("serial"))
                .put("handed", new JSONArray());
        devices.put(deviceToken, device);
        JSONObject answer = new JSONObject().put("deviceToken", deviceToken)
                .put("device", new JSONObject().put("id", device.getString("id")));
        if (fleet.has("push")) answer.put("push", fleet.getJSONObject("push"));
        return answer;
    }

    JSONObject checkin(JSONObject device, JSONObject body, String self) throws Exception {
        JSONObject fleet = fleet();
        device.put("lastCheckin", body);
        JSONObject answer = new JSONObject();
        if (fleet.has("push")) answer.put("push", fleet.getJSONObject("push"));
        if (fleet.has("policy")) {
            JSONObject controls = fleet.getJSONObject("policy");
            answer.put("policy", new JSONObject().put("hash", sha256(controls.toString().getBytes(StandardCharsets.UTF_8)))
                    .put("controls", controls));
        }
        if (fleet.has("apps")) {
            JSONArray items = new JSONArray();
            JSONArray apps = fleet.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = new JSONObject(apps.getJSONObject(i).toString());
                if (!"play".equals(app.optString("source"))) {
                    File apk = apk(app.getString("packageId"), app.optInt("versionCode", 1), app.optString("version", "1.0"));
                    app.put("contentId", "app." + app.getString("packageId")).put("checksum", sha256(apk));
                    app.remove("versionCode");
                }
                items.put(app);
            }
            answer.put("apps", new JSONObject().put("hash", sha256(items.toString().getBytes(StandardCharsets.UTF_8)))
                    .put("items", items));
        }
        JSONArray queued = fleet.optJSONArray("commands");
        JSONArray handed = device.getJSONArray("handed");
        JSONArray out = new JSONArray();
        for (int i = queued == null ? 0 : handed.length(); queued != null && i < queued.length(); i++) {
            JSONObject command = queued.getJSONObject(i);
            String id = "cmd-" + nextCommand++;
            handed.put(id);
            commands.put(id, new JSONObject().put("device", device.getString("id")).put("command", command).put("status", "sent"));
            out.put(new JSONObject().put("id", id).put("type", command.getString("type"))
                    .put("payload", command.optJSONObject("payload") == null ? new JSONObject() : command.getJSONObject("payload")));
        }
        if (out.length() > 0) answer.put("commands", out);
        integrity(fleet, device, body, answer);
        JSONObject agent = fleet.optJSONObject("agent");
        if (agent != null) {
            File apk = apk(fleet.optString("agentPackage", "mdm.simplifyd.systems"), agent.getInt("versionCode"), agent.getString("versionName"));
            JSONObject offer = new JSONObject(agent.toString()).put("url", self + "/files/" + work.toPath().relativize(apk.toPath()))
                    .put("sha256", sha256(apk));
            answer.put("agent", offer);
        }
        return answer;
    }

    /** A fresh nonce on each check-in until a token holding the last one comes back. */
    void integrity(JSONObject fleet, JSONObject device, JSONObject body, JSONObject answer) {
        JSONObject challenge = fleet.optJSONObject("integrity");
        String token = body.optString("integrityToken");
        if (!token.isEmpty()) {
            JSONObject verdict = new JSONObject(token);
            boolean ok = verdict.optString("nonce").equals(device.optString("nonce"))
                    && challenge != null && verdict.optLong("cloudProjectNumber") == challenge.optLong("cloudProjectNumber");
            device.put("integrity", ok ? "verified" : "nonce mismatch");
            System.out.println("[server] integrity token from " + device.getString("id") + ": " + device.getString("integrity"));
        }
        if (challenge == null || "verified".equals(device.optString("integrity"))) return;
        byte[] nonce = new byte[24];
        random.nextBytes(nonce);
        device.put("nonce", java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(nonce));
        answer.put("integrity", new JSONObject().put("nonce", device.getString("nonce"))
                .put("cloudProjectNumber", challenge.getLong("cloudProjectNumber")));
    }

    JSONObject ack(JSONObject device, String id, JSONObject body) {
        JSONObject command = commands.get(id);
        if (command == null || !command.getString("device").equals(device.getString("id"))) {
            return new JSONObject().put("error", "no such command");
        }
        command.put("status", body.optString("status")).put("result", body.opt("result"));
        return new JSONObject().put("id", id).put("status", command.getString("status"));
    }

    JSONObject content(String contentId, String self) throws Exception {
        File file;
        if (contentId.startsWith("app.")) {
            JSONArray apps = fleet().optJSONArray("apps");
            file = null;
            for (int i = 0; apps != null && i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                if (contentId.equals("app." + app.optString("packageId"))) {
                    file = apk(app.getString("packageId"), app.optInt("versionCode", 1), app.optString("version", "1.0"));
                }
            }
        } else {
            JSONObject items = fleet().optJSONObject("content");
            file = items == null || !items.has(contentId) ? null : new File(base, items.getString(contentId));
        }
        if (file == null || !file.isFile()) return new JSONObject().put("error", "no content " + contentId);
        String name = file.getCanonicalPath().startsWith(work.getCanonicalPath())
                ? work.toPath().relativize(file.toPath()).toString() : "content/" + contentId;
        return new JSONObject().put("url", self + "/files/" + name).put("checksum", sha256(file));
    }

    /** The file behind a /files/ url: built APKs under the work dir, content items by id. */
    File file(String name) throws IOException {
        if (name.startsWith("content/")) {
            String id = name.substring("content/".length());
            return new File(base, fleet().getJSONObject("content").getString(id));
        }
        File file = new File(work, name).getCanonicalFile();
        if (!file.getPath().startsWith(work.getCanonicalPath() + File.separator)) throw new IOException("outside the work dir");
        return file;
    }

    /** An APK for the package at that version, built once by aapt from a minimal manifest with one launcher activity. */
    File apk(String packageId, int versionCode, String versionName) throws Exception {
        File dir = new File(work, "apks");
        File apk = new File(dir, packageId + "-" + versionCode + ".apk");
        if (apk.isFile()) return apk;
        dir.mkdirs();
        File manifest = new File(dir, packageId + "-" + versionCode + "/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageId + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\""
                + versionName + "\"><application android:label=\"" + packageId + "\"><activity android:name=\".MainActivity\">"
                + "<intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity></application></manifest>\n");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", ANDROID_JAR,
                "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IOException("aapt could not build " + apk);
        return apk;
    }

    static String sha256(File file) throws Exception {
        return sha256(Files.readAllBytes(file.toPath()));
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
