/*
 * STAND-IN, not the real thing. The app talks to a merchandising server and a licence server that
 * cannot be had; this small program takes their place for the app's tests and for trying the app
 * on this machine. It serves every endpoint the app calls (net/MerchRepository, the ui/ screens,
 * util/AppUpdateManager) with real in-memory state, seeded from stubs/seed.json (task dates are
 * day offsets from the server's date at start), and keeps nothing after it stops.
 *
 * - Licence: activation and licence status ALWAYS refuse (403 with an error text). No key, setting
 *   or date passes it.
 * - AI recognition is a plain stand-in: a job's items are the task's SKUs of the requested
 *   category, carrying the last known facings and prices of that store (the previous visit, else
 *   the seed's previous values) and presence left unknown (null). The job is QUEUED when
 *   submitted and DONE at its first poll (GET /api/ai_jobs/{id}).
 * - App update: none, unless main() (or offerUpdate) was given an APK to offer with its version
 *   code and name.
 *
 * Run: java -cp <classes>:<android-all jar> merchstub.MerchStubServer <port> [<apk> <versionCode> <versionName> [mandatory]]
 * from the project root (it reads stubs/seed.json); port 0 = a free port. It listens on 127.0.0.1
 * only. Uses Android's org.json (android-all) and the JDK only.
 */
package merchstub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MerchStubServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final long MAX_BODY = 64L * 1024 * 1024;
    /** Per-SKU answer fields of FINISH and category save, each sent as "<key>_<rule_id>". */
    private static final String[] SKU_KEYS = {"match", "facings", "single_facing_reason", "single_facing_comment",
            "facings_decrease_comment", "prolonged_absence_reason", "prolonged_absence_comment", "price_reg",
            "price_promo", "reason", "previous_price_reg", "previous_price_promo", "price_source",
            "ai_price_changed", "ai_job_id"};
    private static final String[] FRAME_KEYS = {"quality_mode", "image_width", "image_height", "file_size_bytes",
            "photo_captured_at_ms", "photo_latitude", "photo_longitude", "photo_gps_accuracy", "photo_gps_at_ms"};
    private static final DateTimeFormatter LOCAL_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final class Task {
        long id; String merch; JSONObject store; LocalDate date; String status = "NEW";
        final List<String> categories = new ArrayList<>();
        final Map<String, Boolean> finished = new HashMap<>();
        final Map<String, Map<String, String>> answers = new HashMap<>();
        boolean facingsRequired; JSONObject photoRequirements;
        List<JSONObject> assignments = new ArrayList<>(), defects = new ArrayList<>();
        final JSONArray startAttempts = new JSONArray();
        boolean isClean, tagsOk, rotationOk, expiryWarning; String finalComment = "";
        String missedReason = "", reopenReason = "", exitToken;
        long missedAt, startedAt, completedAt, workSeconds, autoClosedAt;
        Double latitude, longitude;
        JSONArray startForm, finishForm;
    }

    private static final class Photo {
        long id, taskId, jobId, createdAt; String merch, clientId, category, kind, url; JSONObject info;
    }

    private static final class Job {
        long id, taskId; String merch, category, leader, mode, status = "QUEUED"; final List<Photo> frames = new ArrayList<>();
    }

    private static final class Message {
        long id, sender, recipient; String text, fileUrl = "", name = "", mime = "", createdAt; boolean read;
    }

    private static final class Media {
        final byte[] data; final String type;
        Media(byte[] data, String type) { this.data = data; this.type = type; }
    }

    private static final class Reply {
        final int code; final String type; final byte[] body; String cookie;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    // All state below is guarded by this object's lock.
    private final JSONObject policy;
    private final double zoneRadius;
    private final Map<String, JSONObject> profiles = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, JSONObject> stores = new HashMap<>();
    private final Map<String, List<JSONObject>> skus = new LinkedHashMap<>();
    private final Map<String, String> categoryNames = new HashMap<>();
    private final Map<String, JSONObject> skuByRule = new HashMap<>();
    private final Map<Long, Task> tasks = new LinkedHashMap<>();
    private final Map<Long, Photo> photos = new LinkedHashMap<>();
    private final Map<Long, Job> jobs = new HashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final List<JSONObject> problems = new ArrayList<>();
    private final Map<Long, JSONObject> chatUsers = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, JSONObject> queueReports = new HashMap<>();
    private final JSONArray aiModes, reasons;
    private long nextId = 9001;
    private String updatePath, updateSha, updateName;
    private long updateCode;
    private boolean updateMandatory;

    public MerchStubServer(int port, Path seedFile) throws IOException, JSONException {
        requestedPort = port;
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        LocalDate today = LocalDate.now();
        policy = seed.getJSONObject("visit_policy");
        zoneRadius = policy.optDouble("zone_radius_m", 150);
        aiModes = seed.optJSONArray("ai_modes") == null ? new JSONArray() : seed.getJSONArray("ai_modes");
        reasons = seed.optJSONArray("absence_reasons") == null ? new JSONArray() : seed.getJSONArray("absence_reasons");
        for (JSONObject profile : list(seed.getJSONArray("profiles"))) profiles.put(profile.getString("id"), profile);
        for (JSONObject store : list(seed.getJSONArray("stores"))) stores.put(store.getString("id"), store);
        for (JSONObject category : list(seed.getJSONArray("categories"))) {
            String key = category.getString("key");
            categoryNames.put(key, category.optString("name", key));
            skus.put(key, list(category.getJSONArray("items")));
            for (JSONObject sku : skus.get(key)) skuByRule.put(sku.getString("rule_id"), sku);
        }
        for (JSONObject source : list(seed.getJSONArray("tasks"))) {
            Task task = new Task();
            task.id = source.getLong("id");
            task.merch = source.getString("merch");
            task.store = stores.get(source.getString("store"));
            task.date = today.plusDays(source.getInt("day"));
            task.status = source.optString("status", "NEW");
            for (int i = 0; i < source.getJSONArray("categories").length(); i++) {
                task.categories.add(source.getJSONArray("categories").getString(i));
            }
            task.facingsRequired = source.optBoolean("facings_required", false);
            task.photoRequirements = source.optJSONObject("photo_requirements");
            for (JSONObject a : list(source.optJSONArray("assignments"))) {
                task.assignments.add(obj("id", a.getLong("id"), "title", a.optString("title", "Поручение"),
                        "description", a.optString("description", ""), "comment", "", "photo_path", "", "is_done", false));
            }
            for (JSONObject d : list(source.optJSONArray("defects"))) {
                task.defects.add(obj("id", d.getLong("id"), "category", d.optString("category", "other"),
                        "type", d.optString("type", ""), "sku_name", d.optString("sku_name", ""),
                        "expiry_date", d.has("expiry_day") ? today.plusDays(d.getInt("expiry_day")).toString() : "",
                        "comment", d.optString("comment", ""), "photo_path", ""));
            }
            if ("DONE".equals(task.status)) {
                task.startedAt = millis(task.date.atTime(LocalTime.of(10, 0)));
                task.completedAt = task.startedAt + 40 * 60_000L;
                task.workSeconds = 40 * 60;
                for (String key : task.categories) task.finished.put(key, true);
            }
            tasks.put(task.id, task);
        }
        for (JSONObject source : list(seed.optJSONArray("problems"))) {
            problems.add(obj("audit_id", source.getLong("audit_id"), "merch", source.getString("merch"),
                    "store", source.getString("store"), "rule_id", source.getString("rule_id"),
                    "absent_since", today.plusDays(source.getInt("since_day")).toString(),
                    "absence_reason", source.optString("absence_reason", ""), "answered", false,
                    "problem_reason", "", "problem_comment", "", "reported_at", ""));
        }
        for (JSONObject user : list(seed.optJSONArray("chat_users"))) chatUsers.put(user.getLong("id"), user);
        for (JSONObject source : list(seed.optJSONArray("messages"))) {
            Message message = new Message();
            message.id = nextId++;
            message.sender = source.getLong("sender_id");
            message.recipient = source.getLong("recipient_id");
            message.text = source.optString("text", "");
            message.createdAt = LocalDateTime.now().minusMinutes(source.optInt("minutes_ago", 0)).format(LOCAL_DATE_TIME);
            messages.add(message);
        }
    }

    public static void main(String[] args) throws Exception {
        MerchStubServer stub = new MerchStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Paths.get("stubs/seed.json"));
        if (args.length > 3) stub.offerUpdate(Paths.get(args[1]), Long.parseLong(args[2]), args[3],
                args.length > 4 && "mandatory".equals(args[4]));
        else if (args.length > 1) throw new IllegalArgumentException("APK offer needs: <port> <apk> <versionCode> <versionName> [mandatory]");
        stub.start();
        System.out.println("Merch stand-in server: http://127.0.0.1:" + stub.port());
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 64);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "merchstub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** Offers this file as the app update (GET /api/mobile/app-update) with the given version, required or not. */
    public synchronized void offerUpdate(Path apk, long versionCode, String versionName, boolean mandatory) throws Exception {
        byte[] data = Files.readAllBytes(apk);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        updatePath = store(data, apk.getFileName().toString(), "application/vnd.android.package-archive");
        updateSha = hex.toString();
        updateCode = versionCode;
        updateName = versionName;
        updateMandatory = mandatory;
    }

    /** For tests: a task's merch, status and the start/finish requests as received, or null. */
    public synchronized JSONObject storedTask(long taskId) throws JSONException {
        Task task = tasks.get(taskId);
        return task == null ? null : obj("merch", task.merch, "status", task.status, "start", task.startForm,
                "finish", task.finishForm, "start_attempts", task.startAttempts, "reopen_reason", task.reopenReason);
    }

    /** For tests: the latest sync-queue report of a merchandiser, or null. */
    public synchronized JSONObject lastQueueReport(String merchId) { return queueReports.get(merchId); }

    /** For tests: the task is deleted (or reassigned) on the server. */
    public synchronized void removeTask(long taskId) { tasks.remove(taskId); }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readBody(exchange.getRequestBody());
            if (body == null) {
                reply = error(413, "Слишком большой запрос (больше 64 МБ)", "TOO_LARGE");
            } else {
                Form form = Form.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                Form query = Form.query(exchange.getRequestURI().getRawQuery());
                synchronized (this) {
                    reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, form,
                            exchange.getRequestHeaders());
                }
            }
        } catch (Exception e) {
            reply = error(500, "Ошибка сервера: " + e, "SERVER_ERROR");
        }
        if (reply.cookie != null) exchange.getResponseHeaders().add("Set-Cookie", reply.cookie);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(reply.body); }
    }

    private Reply route(String method, String path, Form query, Form form, Headers headers) throws Exception {
        boolean get = "GET".equals(method), post = "POST".equals(method);
        if (get && path.startsWith("/media/")) {
            Media file = media.get(path); // the path arrives decoded
            return file == null ? error(404, "Файл не найден", "NOT_FOUND") : new Reply(200, file.type, file.data);
        }
        // The licence server's stand-in: every activation and every status check is refused.
        if (path.startsWith("/api/mobile/license/")) {
            return error(403, path.endsWith("/activate") ? "Активация лицензий на этом сервере недоступна"
                    : "Лицензия не подтверждена: сервер лицензий недоступен", "LICENSE_REFUSED");
        }
        if (get && path.equals("/api/mobile/profiles")) {
            JSONArray list = new JSONArray();
            for (JSONObject p : profiles.values()) list.put(obj("id", p.getString("id"), "name", p.optString("name")));
            return json(200, obj("profiles", list));
        }
        if (post && path.equals("/api/mobile/login")) return login(form);
        if (get && path.equals("/api/mobile/app-update")) return appUpdate(headers.getFirst("Host"));

        String merch = sessions.get(sessionId(headers.getFirst("Cookie")));
        if (merch == null) return error(401, "Сессия истекла. Войдите снова", "UNAUTHORIZED");
        Matcher m;
        if ((m = match(path, "/api/mobile/tasks/(\\d+)(?:/(.+))?")) != null) {
            Task task = tasks.get(Long.parseLong(m.group(1)));
            if (task == null || !task.merch.equals(merch)) return error(404, "Задание не найдено", "TASK_NOT_FOUND");
            if (get && m.group(2) == null) return json(200, details(task));
            if (post && m.group(2) != null) return taskAction(task, m.group(2), form);
        }
        if (get && path.equals("/api/mobile/tasks")) return taskList(merch);
        if (get && (m = match(path, "/api/mobile/photos/(\\d+)/receipt")) != null) {
            Photo photo = photos.get(Long.parseLong(m.group(1)));
            if (photo == null || !photo.merch.equals(merch)) return error(404, "Фото не найдено", "PHOTO_NOT_FOUND");
            return json(200, receipt(photo));
        }
        if ("DELETE".equals(method) && (m = match(path, "/api/visit_photos/(\\d+)")) != null) {
            Photo photo = photos.get(Long.parseLong(m.group(1)));
            if (photo == null || !photo.merch.equals(merch)) return error(404, "Фото не найдено", "PHOTO_NOT_FOUND");
            photos.remove(photo.id);
            media.remove(photo.url); // "photo-<id>.jpg": the URL is the key
            return json(200, obj("deleted", true, "id", photo.id));
        }
        if (post && (m = match(path, "/api/(ai_category_autoscan|ai_final_shelf_check)/(\\d+)")) != null) {
            return submitAi(merch, "ai_final_shelf_check".equals(m.group(1)), Long.parseLong(m.group(2)), form);
        }
        if (get && (m = match(path, "/api/ai_jobs/(\\d+)")) != null) {
            Job job = jobs.get(Long.parseLong(m.group(1)));
            if (job == null || !job.merch.equals(merch)) return error(404, "Задача AI не найдена", "JOB_NOT_FOUND");
            job.status = "DONE";
            return json(200, jobJson(job));
        }
        if (get && path.equals("/api/mobile/ai-processing-modes")) return json(200, obj("modes", aiModes));
        if (get && path.equals("/api/mobile/visit-policy")) return json(200, policy);
        if (post && path.equals("/api/mobile/sync/queue")) return syncQueue(merch, form);
        if (post && path.equals("/api/mobile/route-plan")) return routePlan(merch, form);
        if (get && path.equals("/api/mobile/kpi")) return kpi(merch, query);
        if (get && path.equals("/api/mobile/problem-stores")) return problemList(merch, "answered".equals(query.get("status")));
        if (post && (m = match(path, "/api/mobile/problem-stores/(\\d+)")) != null) {
            return answerProblem(merch, Long.parseLong(m.group(1)), form);
        }
        if (get && path.equals("/api/mobile/chat/users")) return chatUsers(merch);
        if (get && path.equals("/api/mobile/chat/messages")) return chatMessages(merch, query);
        if (post && path.equals("/api/mobile/chat/messages")) return sendMessage(merch, form);
        if (get && path.equals("/api/mobile/chat/unread")) {
            int unread = 0;
            for (Message message : messages) if (message.recipient == Long.parseLong(merch) && !message.read) unread++;
            return json(200, obj("unread", unread));
        }
        return error(404, "Неизвестный адрес: " + method + " " + path, "NOT_FOUND");
    }

    // ---- session and startup -----------------------------------------------------------------

    private Reply login(Form form) throws JSONException {
        JSONObject profile = profiles.get(form.get("merch_id", ""));
        if (profile == null || !profile.optString("password").equals(form.get("password"))) {
            return error(401, "Неверный пользователь или пароль", "BAD_CREDENTIALS");
        }
        String sid = token();
        sessions.put(sid, profile.getString("id"));
        Reply reply = json(200, obj("ok", true, "merch_id", profile.getString("id"), "name", profile.optString("name")));
        reply.cookie = "sid=" + sid + "; Path=/; HttpOnly";
        return reply;
    }

    private Reply appUpdate(String host) throws JSONException {
        if (updatePath == null) return json(200, obj("update_available", false));
        return json(200, obj("update_available", true, "mandatory", updateMandatory, "version_code", updateCode,
                "version_name", updateName, "release_notes", "Сборка, выложенная на локальном стенде",
                "download_url", "http://" + (host == null ? "127.0.0.1:" + port() : host) + updatePath,
                "sha256", updateSha));
    }

    // ---- tasks -------------------------------------------------------------------------------

    /** Yesterday to a week ahead in any status, plus any other visit still open. */
    private Reply taskList(String merch) throws JSONException {
        LocalDate today = LocalDate.now();
        JSONArray list = new JSONArray();
        for (Task task : tasks.values()) {
            if (!task.merch.equals(merch)) continue;
            boolean window = !task.date.isBefore(today.minusDays(1)) && !task.date.isAfter(today.plusDays(7));
            if (window || isOpen(task)) list.put(taskJson(task));
        }
        return json(200, obj("tasks", list));
    }

    private JSONObject taskJson(Task task) throws JSONException {
        return obj("id", task.id, "store_name", task.store.getString("name"), "address", task.store.optString("address"),
                "planned_date", task.date.toString(), "status", task.status,
                "missed_visit_reason", task.missedReason, "missed_visit_reported_at", iso(task.missedAt),
                "overdue", isOpen(task) && task.date.isBefore(LocalDate.now()),
                "started_at", iso(task.startedAt), "completed_at", iso(task.completedAt),
                "work_duration_seconds", task.workSeconds,
                "store_latitude", task.store.getDouble("latitude"), "store_longitude", task.store.getDouble("longitude"),
                "latitude", task.latitude, "longitude", task.longitude,
                "visit_timing", obj("auto_closed_at", task.autoClosedAt > 0 ? iso(task.autoClosedAt) : null),
                "visit_policy", policy);
    }

    private JSONObject details(Task task) throws JSONException {
        JSONObject root = taskJson(task);
        root.put("is_clean", task.isClean);
        root.put("tags_ok", task.tagsOk);
        root.put("rotation_ok", task.rotationOk);
        root.put("expiry_warning", task.expiryWarning);
        root.put("final_comment", task.finalComment);
        root.put("facings_required", task.facingsRequired);
        root.put("photo_requirements", task.photoRequirements != null ? task.photoRequirements
                : obj("first_shelf", false, "second_competitors", false));
        JSONArray categories = new JSONArray();
        for (String key : task.categories) {
            JSONArray items = new JSONArray();
            for (JSONObject sku : skus.get(key)) items.put(item(task, sku));
            categories.put(obj("key", key, "name", categoryNames.get(key),
                    "is_finished", task.finished.getOrDefault(key, false), "items", items));
        }
        root.put("categories", categories);
        root.put("assignments", new JSONArray(task.assignments));
        root.put("defects", new JSONArray(task.defects));
        JSONArray list = new JSONArray();
        for (Photo photo : photos.values()) {
            if (photo.taskId != task.id) continue;
            list.put(obj("id", photo.id, "ai_job_id", photo.jobId, "client_photo_id", photo.clientId,
                    "category", photo.category, "kind", photo.kind, "url", photo.url, "created_at", iso(photo.createdAt),
                    "quality_mode", photo.info.optString("quality_mode", "STANDARD"),
                    "image_width", photo.info.optInt("image_width", 0), "image_height", photo.info.optInt("image_height", 0),
                    "file_size_bytes", photo.info.optLong("file_size_bytes", 0)));
        }
        root.put("photos", list);
        return root;
    }

    /** One SKU row: the stored answer (none: present, empty values) and the previous visit's values. */
    private JSONObject item(Task task, JSONObject sku) throws JSONException {
        String rule = sku.getString("rule_id");
        Map<String, String> answer = task.answers.getOrDefault(rule, Collections.emptyMap());
        Map<String, String> previous = previousAnswer(task, rule);
        JSONObject problem = null;
        for (JSONObject p : problems) {
            if (p.getString("rule_id").equals(rule) && task.store == stores.get(p.getString("store"))) problem = p;
        }
        long absentDays = problem == null ? 0
                : ChronoUnit.DAYS.between(LocalDate.parse(problem.getString("absent_since")), LocalDate.now());
        return obj("rule_id", rule, "title", sku.optString("title", "SKU"), "network_code", sku.optString("network_code"),
                "weight", sku.optString("weight"), "packaging", sku.optString("packaging"),
                "present", !"no".equals(answer.get("match")), "reason", nullIfEmpty(answer.get("reason")),
                "facings", nullIfEmpty(answer.get("facings")),
                "previous_facings", previousValue(previous, "facings", sku, "previous_facings"),
                "single_facing_reason", nullIfEmpty(answer.get("single_facing_reason")),
                "single_facing_comment", nullIfEmpty(answer.get("single_facing_comment")),
                "facings_decrease_comment", nullIfEmpty(answer.get("facings_decrease_comment")),
                "prolonged_absence_required", absentDays >= 14, "prolonged_absence_days", absentDays,
                "prolonged_absence_since", problem == null ? null : problem.getString("absent_since"),
                "prolonged_absence_reason", nullIfEmpty(answer.get("prolonged_absence_reason")),
                "prolonged_absence_comment", nullIfEmpty(answer.get("prolonged_absence_comment")),
                "price_regular", nullIfEmpty(answer.get("price_reg")), "price_promo", nullIfEmpty(answer.get("price_promo")),
                "previous_price_regular", previousValue(previous, "price_reg", sku, "previous_price_regular"),
                "previous_price_promo", previousValue(previous, "price_promo", sku, "previous_price_promo"),
                "price_source", nullIfEmpty(answer.get("price_source")),
                "shelf_group", sku.optString("shelf_group"), "shelf_group_order", sku.optInt("shelf_group_order"),
                "shelf_order", sku.optInt("shelf_order"), "shelf_label", sku.optString("shelf_label"),
                "ai_price_changed", "1".equals(answer.get("ai_price_changed")),
                "ai_job_id", parseLong(answer.get("ai_job_id")));
    }

    /** The answer for this SKU at the latest other finished visit to the same store, not after this one. */
    private Map<String, String> previousAnswer(Task task, String rule) {
        Task best = null;
        for (Task other : tasks.values()) {
            if (other == task || other.store != task.store || !"DONE".equals(other.status)
                    || !other.answers.containsKey(rule) || other.date.isAfter(task.date)) continue;
            if (best == null || other.completedAt > best.completedAt) best = other;
        }
        return best == null ? null : best.answers.get(rule);
    }

    private static Object previousValue(Map<String, String> previous, String key, JSONObject sku, String seedKey) {
        if (previous != null && previous.get(key) != null && !previous.get(key).isEmpty()) return previous.get(key);
        return sku.isNull(seedKey) ? null : sku.opt(seedKey);
    }

    private Reply taskAction(Task task, String action, Form form) throws Exception {
        long now = System.currentTimeMillis();
        switch (action) {
            case "start":
                if (isClosed(task)) return error(409, "Визит уже закрыт", "TASK_CLOSED");
                if ("NEW".equals(task.status)) {
                    long startedAt = parseLong(form.get("started_at_ms"));
                    task.startedAt = startedAt > 0 ? startedAt : now;
                    Double latitude = parseDouble(form.get("latitude")), longitude = parseDouble(form.get("longitude"));
                    if (latitude != null && longitude != null) { task.latitude = latitude; task.longitude = longitude; }
                    task.status = "IN_PROGRESS";
                    task.startForm = keep(form, new HashMap<>());
                }
                return json(200, obj("ok", true, "status", task.status));
            case "start-attempt":
                long attemptId = nextId++;
                task.startAttempts.put(obj("id", attemptId, "latitude", form.get("latitude", ""),
                        "longitude", form.get("longitude", ""), "attempted_at_ms", form.get("attempted_at_ms", "")));
                return json(201, obj("stored", true, "id", attemptId));
            case "missed":
                if ("MISSED".equals(task.status)) return json(200, obj("ok", true, "status", task.status));
                if (!"NEW".equals(task.status)) return error(409, "Визит уже начат или завершён", "TASK_STARTED");
                String comment = form.get("comment", "").trim().replaceAll("\\s+", " ");
                if (comment.length() < 5 || comment.length() > 1000) {
                    return error(400, "Укажите причину непосещения: от 5 до 1000 символов", "BAD_COMMENT");
                }
                task.status = "MISSED";
                task.missedReason = comment;
                task.missedAt = now;
                return json(200, obj("ok", true, "status", task.status));
            case "finish":
                return finish(task, form, now);
            case "photos":
                return uploadPhoto(task, form, now);
            case "location-check":
                return locationCheck(task, form);
            case "reopen-auto-closed":
                if (!"DONE".equals(task.status) || task.autoClosedAt == 0) {
                    return error(409, "Визит не был закрыт автоматически", "NOT_AUTO_CLOSED");
                }
                task.status = "IN_PROGRESS";
                task.completedAt = 0;
                task.workSeconds = 0;
                task.autoClosedAt = 0;
                task.reopenReason = form.get("reason", "");
                return json(200, obj("ok", true, "status", task.status));
            default:
                Matcher m = match(action, "categories/([^/]+)/(save|unlock)");
                if (m == null) return error(404, "Неизвестное действие: " + action, "NOT_FOUND");
                String key = m.group(1);
                if (!task.categories.contains(key)) return error(404, "Категория не найдена: " + key, "CATEGORY_NOT_FOUND");
                if ("MISSED".equals(task.status)) return error(409, "Визит отмечен как непосещённый", "TASK_CLOSED");
                boolean save = "save".equals(m.group(2));
                if (save) storeAnswers(task, form, key);
                task.finished.put(key, save);
                return json(200, save ? obj("success", true, "category", key, "is_finished", true)
                        : obj("status", "unlocked", "category", key, "is_finished", false));
        }
    }

    /** FINISH keeps the whole report: SKU answers, checks, comment, assignments, defects and every file. */
    private Reply finish(Task task, Form form, long now) throws Exception {
        if ("MISSED".equals(task.status)) return error(409, "Визит отмечен как непосещённый", "TASK_CLOSED");
        if ("DONE".equals(task.status)) return json(200, obj("ok", true, "status", task.status));
        Map<String, String> files = new HashMap<>();
        task.finishForm = keep(form, files);
        storeAnswers(task, form, null);
        for (String key : task.categories) task.finished.put(key, true);
        task.isClean = "on".equals(form.get("is_clean"));
        task.tagsOk = "on".equals(form.get("tags_ok"));
        task.rotationOk = "on".equals(form.get("rotation_ok"));
        task.expiryWarning = "on".equals(form.get("expiry_warning"));
        task.finalComment = form.get("final_comment", "");
        for (JSONObject assignment : task.assignments) {
            long id = assignment.getLong("id");
            String comment = form.get("extra_comment_" + id);
            if (comment != null) assignment.put("comment", comment);
            if (files.containsKey("extra_photo_" + id)) assignment.put("photo_path", files.get("extra_photo_" + id));
            assignment.put("is_done", !assignment.optString("comment").isEmpty() || !assignment.optString("photo_path").isEmpty());
        }
        // The app sends every defect of the visit, so they replace the stored ones: "db-<id>" keeps that id
        // (and its photo unless a new one is sent), "android-<n>" gets a new id.
        List<JSONObject> defects = new ArrayList<>();
        for (Form.Part part : form.parts) {
            if (part.filename != null || !part.name.startsWith("defect_row_key_") || !part.name.endsWith("[]")) continue;
            String category = part.name.substring("defect_row_key_".length(), part.name.length() - 2);
            String row = part.value(), suffix = category + "_" + row;
            JSONObject old = null;
            for (JSONObject d : task.defects) if (row.equals("db-" + d.getLong("id"))) old = d;
            defects.add(obj("id", old != null ? old.getLong("id") : nextId++, "category", category,
                    "type", form.get("defect_type_" + suffix, ""), "sku_name", form.get("defect_sku_" + suffix, ""),
                    "expiry_date", form.get("defect_date_" + suffix, ""), "comment", form.get("defect_comment_" + suffix, ""),
                    "photo_path", files.containsKey("defect_photo_" + suffix) ? files.get("defect_photo_" + suffix)
                            : old != null ? old.optString("photo_path") : ""));
        }
        task.defects = defects;
        long clientStart = parseLong(form.get("client_started_at_ms")), clientEnd = parseLong(form.get("client_completed_at_ms"));
        if (task.startedAt == 0) task.startedAt = clientStart > 0 ? clientStart : now;
        task.completedAt = clientEnd > 0 ? clientEnd : now;
        task.workSeconds = Math.max(0, (task.completedAt - (clientStart > 0 ? clientStart : task.startedAt)) / 1000);
        String token = form.get("auto_close_token");
        if (token != null && token.equals(task.exitToken)) {
            task.autoClosedAt = now;
            task.exitToken = null;
        }
        task.status = "DONE";
        return json(200, obj("ok", true, "status", task.status));
    }

    private void storeAnswers(Task task, Form form, String onlyCategory) throws JSONException {
        for (String key : task.categories) {
            if (onlyCategory != null && !onlyCategory.equals(key)) continue;
            for (JSONObject sku : skus.get(key)) {
                String rule = sku.getString("rule_id");
                for (String field : SKU_KEYS) {
                    String value = form.get(field + "_" + rule);
                    if (value != null) task.answers.computeIfAbsent(rule, r -> new HashMap<>()).put(field, value);
                }
            }
        }
    }

    /** Outside when the reading, less its accuracy, is farther from the store than the zone radius. */
    private Reply locationCheck(Task task, Form form) throws JSONException {
        Double latitude = parseDouble(form.get("latitude")), longitude = parseDouble(form.get("longitude"));
        if (latitude == null || longitude == null) return error(400, "Нет координат", "BAD_LOCATION");
        Double accuracy = parseDouble(form.get("accuracy"));
        double distance = distanceMetres(latitude, longitude, task.store.getDouble("latitude"), task.store.getDouble("longitude"));
        boolean outside = distance - (accuracy == null ? 0 : Math.max(0, accuracy)) > zoneRadius;
        boolean close = outside && policy.optBoolean("auto_close", false) && "IN_PROGRESS".equals(task.status);
        if (close && task.exitToken == null) task.exitToken = token();
        return json(200, obj("outside", outside, "should_close", close, "exit_token", close ? task.exitToken : "",
                "distance_m", Math.round(distance), "radius_m", zoneRadius));
    }

    // ---- photos and AI -----------------------------------------------------------------------

    private Reply uploadPhoto(Task task, Form form, long now) throws JSONException {
        if ("MISSED".equals(task.status)) return error(409, "Визит отмечен как непосещённый", "TASK_CLOSED");
        Form.Part file = form.file("photo");
        if (file == null) return error(400, "Нет файла фото", "NO_FILE");
        String clientId = form.get("client_photo_id", "");
        Photo photo = findPhoto(task.id, clientId);
        if (photo != null) return json(200, receipt(photo));
        JSONObject info = new JSONObject();
        for (Form.Part part : form.parts) if (part.filename == null) info.put(part.name, part.value());
        photo = newPhoto(task, clientId, form.get("category", "other"), form.get("kind", "SHELF_ANALYSIS"), info, file, now);
        return json(201, receipt(photo));
    }

    /** Every frame is stored as a task photo; a repeat of the same series returns the same job. */
    private Reply submitAi(String merch, boolean finalShelf, long taskId, Form form) throws JSONException {
        Task task = tasks.get(taskId);
        if (task == null || !task.merch.equals(merch)) return error(404, "Задание не найдено", "TASK_NOT_FOUND");
        if ("MISSED".equals(task.status)) return error(409, "Визит отмечен как непосещённый", "TASK_CLOSED");
        String leader = form.get("client_photo_id", "");
        for (Job job : jobs.values()) if (job.taskId == taskId && job.leader.equals(leader)) return json(200, jobJson(job));
        List<Form.Part> frames = new ArrayList<>();
        if (finalShelf) frames.addAll(form.files("photo"));
        else for (int i = 1; form.file("photo" + i) != null; i++) frames.add(form.file("photo" + i));
        if (frames.isEmpty()) return error(400, "Нет кадров для анализа", "NO_FILE");
        Job job = new Job();
        job.id = nextId++;
        job.taskId = taskId;
        job.merch = merch;
        job.category = form.get("category", "other");
        job.leader = leader;
        job.mode = form.get("processing_mode", "standard");
        long now = System.currentTimeMillis();
        for (int i = 0; i < frames.size(); i++) {
            String clientId = form.get("client_photo_id" + (i + 1), i == 0 ? leader : "");
            if (clientId.isEmpty()) return error(400, "Нет client_photo_id" + (i + 1), "BAD_FRAME");
            String suffix = i == 0 ? "" : String.valueOf(i + 1);
            Photo photo = findPhoto(taskId, clientId);
            if (photo == null) {
                JSONObject info = new JSONObject();
                for (String key : FRAME_KEYS) if (form.get(key + suffix) != null) info.put(key, form.get(key + suffix));
                photo = newPhoto(task, clientId, job.category, finalShelf ? "SHELF_POSITION" : "SHELF_ANALYSIS",
                        info, frames.get(i), now);
            }
            photo.jobId = job.id;
            job.frames.add(photo);
        }
        jobs.put(job.id, job);
        return json(202, jobJson(job));
    }

    private JSONObject jobJson(Job job) throws JSONException {
        JSONArray receipts = new JSONArray();
        for (Photo photo : job.frames) receipts.put(obj("client_photo_id", photo.clientId, "id", photo.id, "url", photo.url));
        JSONObject root = obj("job_id", job.id, "task_id", job.taskId, "status", job.status, "processing_channel", "embedded",
                "processing_mode", job.mode, "error", "", "result", "", "requested_category", job.category,
                "category", job.category, "detected_category", job.category, "category_changed", false, "photos", receipts);
        if (!"DONE".equals(job.status)) return root;
        // The recognition stand-in: the category's SKUs with the store's last known facings and
        // prices; the "offline" mode only keeps the photo.
        JSONArray items = new JSONArray();
        Task task = tasks.get(job.taskId);
        if (task != null && task.categories.contains(job.category) && !"offline".equals(job.mode)) {
            for (JSONObject sku : skus.get(job.category)) {
                Map<String, String> previous = previousAnswer(task, sku.getString("rule_id"));
                items.put(obj("rule_id", sku.getString("rule_id"), "title", sku.optString("title", "SKU"),
                        "category", job.category, "present", null,
                        "facings", previousValue(previous, "facings", sku, "previous_facings"),
                        "price_regular", previousValue(previous, "price_reg", sku, "previous_price_regular"),
                        "price_promo", previousValue(previous, "price_promo", sku, "previous_price_promo"),
                        "confidence", 0.0, "price_note", "Стенд: цена из прошлого визита",
                        "facings_note", "Стенд: фейсы из прошлого визита"));
            }
        }
        root.put("result", "offline".equals(job.mode) ? "Фото сохранено без анализа"
                : "Стенд без распознавания: " + items.length() + " SKU со значениями прошлого визита");
        root.put("result_data", obj("layout_ok", null, "layout_comment", "", "layout_violations", new JSONArray(),
                "detected_category", job.category, "category_changed", false, "items", items));
        return root;
    }

    private Photo findPhoto(long taskId, String clientId) {
        if (clientId.isEmpty()) return null;
        for (Photo photo : photos.values()) if (photo.taskId == taskId && photo.clientId.equals(clientId)) return photo;
        return null;
    }

    private Photo newPhoto(Task task, String clientId, String category, String kind, JSONObject info, Form.Part file, long now) {
        Photo photo = new Photo();
        photo.id = nextId++;
        photo.taskId = task.id;
        photo.merch = task.merch;
        photo.clientId = clientId;
        photo.category = category;
        photo.kind = kind;
        photo.info = info;
        photo.createdAt = now;
        photo.url = store(file.data, "photo-" + photo.id + ".jpg", "image/jpeg");
        photos.put(photo.id, photo);
        return photo;
    }

    private static JSONObject receipt(Photo photo) throws JSONException {
        return obj("stored", true, "id", photo.id, "task_id", photo.taskId, "client_photo_id", photo.clientId, "url", photo.url);
    }

    // ---- sync telemetry, route, KPI, problem stores ------------------------------------------

    private Reply syncQueue(String merch, Form form) throws JSONException {
        Object operations;
        try { operations = new JSONArray(form.get("operations", "[]")); } catch (JSONException e) { operations = form.get("operations", ""); }
        queueReports.put(merch, obj("phase", form.get("phase", ""), "queue_size", parseLong(form.get("queue_size")),
                "operations", operations, "processed_count", parseLong(form.get("processed_count")),
                "error_message", form.get("error_message", ""), "completed_command_ids", form.get("completed_command_ids", "[]"),
                "received_at", iso(System.currentTimeMillis())));
        return json(200, obj("commands", new JSONArray()));
    }

    /** Today's open visits, nearest (straight line) first; legs are driven at an assumed 30 km/h. */
    private Reply routePlan(String merch, Form form) throws JSONException {
        Double latitude = parseDouble(form.get("latitude")), longitude = parseDouble(form.get("longitude"));
        if (latitude == null || longitude == null) return error(400, "Нет текущих координат", "BAD_LOCATION");
        List<Task> today = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (task.merch.equals(merch) && task.date.equals(LocalDate.now()) && isOpen(task)) today.add(task);
        }
        today.sort((a, b) -> Double.compare(
                distanceMetres(latitude, longitude, a.store.optDouble("latitude"), a.store.optDouble("longitude")),
                distanceMetres(latitude, longitude, b.store.optDouble("latitude"), b.store.optDouble("longitude"))));
        JSONArray stops = new JSONArray();
        double fromLatitude = latitude, fromLongitude = longitude, totalKm = 0;
        for (Task task : today) {
            double lat = task.store.getDouble("latitude"), lon = task.store.getDouble("longitude");
            double km = distanceMetres(fromLatitude, fromLongitude, lat, lon) / 1000;
            totalKm += km;
            stops.put(obj("task_id", task.id, "store_name", task.store.getString("name"), "address", task.store.optString("address"),
                    "latitude", lat, "longitude", lon, "leg_distance_km", Math.round(km * 10) / 10.0,
                    "leg_duration_minutes", Math.round(km * 2)));
            fromLatitude = lat;
            fromLongitude = lon;
        }
        return json(200, obj("start", obj("latitude", latitude, "longitude", longitude),
                "distance_km", Math.round(totalKm * 10) / 10.0, "duration_minutes", Math.round(totalKm * 2), "stops", stops));
    }

    private Reply kpi(String merch, Form query) throws JSONException {
        LocalDate from, to;
        try {
            from = LocalDate.parse(query.get("start", ""));
            to = LocalDate.parse(query.get("end", ""));
        } catch (RuntimeException e) {
            return error(400, "Укажите период: start и end в формате ГГГГ-ММ-ДД", "BAD_PERIOD");
        }
        if (from.isAfter(to)) return error(400, "Дата начала позже даты окончания", "BAD_PERIOD");
        int planned = 0, completed = 0, open = 0, withSku = 0;
        for (Task task : tasks.values()) {
            if (!task.merch.equals(merch) || task.date.isBefore(from) || task.date.isAfter(to)) continue;
            planned++;
            if (isOpen(task)) open++;
            if (!"DONE".equals(task.status)) continue;
            completed++;
            for (Map<String, String> answer : task.answers.values()) {
                if ("no".equals(answer.get("match")) || !answer.getOrDefault("facings", "").isEmpty()
                        || !answer.getOrDefault("price_reg", "").isEmpty() || !answer.getOrDefault("price_promo", "").isEmpty()) {
                    withSku++;
                    break;
                }
            }
        }
        return json(200, obj("planned", planned, "completed", completed, "open", open, "excluded", 0,
                "reports_with_sku", withSku, "completed_records", completed,
                "score", planned == 0 ? null : Math.round(completed * 1000.0 / planned) / 10.0,
                "formula", "выполнено / (запланировано − исключено) × 100",
                "warning", to.isAfter(LocalDate.now()) ? "В период входят будущие дни: их задания ещё открыты." : ""));
    }

    private Reply problemList(String merch, boolean answered) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject p : problems) {
            if (!p.getString("merch").equals(merch) || p.getBoolean("answered") != answered) continue;
            JSONObject store = stores.get(p.getString("store"));
            JSONObject sku = skuByRule.get(p.getString("rule_id"));
            list.put(obj("audit_id", p.getLong("audit_id"), "network", store.optString("network"),
                    "address", store.optString("address"), "title", sku == null ? "SKU" : sku.optString("title"),
                    "absent_since", p.getString("absent_since"),
                    "days_absent", ChronoUnit.DAYS.between(LocalDate.parse(p.getString("absent_since")), LocalDate.now()),
                    "absence_reason", p.getString("absence_reason"), "answered", answered,
                    "problem_reason", p.getString("problem_reason"), "problem_comment", p.getString("problem_comment"),
                    "reported_at", p.getString("reported_at")));
        }
        return json(200, obj("reasons", reasons, "problems", list));
    }

    private Reply answerProblem(String merch, long auditId, Form form) throws JSONException {
        JSONObject problem = null;
        for (JSONObject p : problems) if (p.getLong("audit_id") == auditId && p.getString("merch").equals(merch)) problem = p;
        if (problem == null) return error(404, "Запись не найдена", "PROBLEM_NOT_FOUND");
        String reason = form.get("reason", "").trim(), comment = form.get("comment", "").trim();
        if (reason.isEmpty()) return error(400, "Выберите причину", "BAD_REASON");
        if (comment.length() < 5) return error(400, "Комментарий должен содержать не менее 5 символов", "BAD_COMMENT");
        problem.put("answered", true);
        problem.put("problem_reason", reason);
        problem.put("problem_comment", comment);
        problem.put("reported_at", LocalDateTime.now().format(LOCAL_DATE_TIME));
        return json(200, obj("ok", true, "audit_id", auditId));
    }

    // ---- chat --------------------------------------------------------------------------------

    private Reply chatUsers(String merch) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject user : chatUsers.values()) {
            int unread = 0;
            for (Message message : messages) {
                if (message.sender == user.getLong("id") && message.recipient == Long.parseLong(merch) && !message.read) unread++;
            }
            list.put(obj("id", user.getLong("id"), "name", user.optString("name"), "city", user.optString("city"), "unread", unread));
        }
        return json(200, obj("users", list));
    }

    /** The conversation with user_id after after_id, oldest first; the peer's messages become read. */
    private Reply chatMessages(String merch, Form query) throws JSONException {
        long me = Long.parseLong(merch), peer = parseLong(query.get("user_id")), after = parseLong(query.get("after_id"));
        if (!chatUsers.containsKey(peer)) return error(404, "Сотрудник не найден", "USER_NOT_FOUND");
        JSONArray list = new JSONArray();
        for (Message message : messages) {
            boolean mine = message.sender == me && message.recipient == peer;
            boolean theirs = message.sender == peer && message.recipient == me;
            if ((!mine && !theirs) || message.id <= after) continue;
            if (theirs) message.read = true;
            list.put(messageJson(message));
        }
        return json(200, obj("messages", list));
    }

    private Reply sendMessage(String merch, Form form) throws JSONException {
        long recipient = parseLong(form.get("recipient_id"));
        if (!chatUsers.containsKey(recipient)) return error(404, "Получатель не найден", "USER_NOT_FOUND");
        String text = form.get("text", "");
        Form.Part file = form.file("attachment");
        if (text.trim().isEmpty() && file == null) return error(400, "Пустое сообщение", "EMPTY_MESSAGE");
        Message message = new Message();
        message.id = nextId++;
        message.sender = Long.parseLong(merch);
        message.recipient = recipient;
        message.text = text;
        message.createdAt = LocalDateTime.now().format(LOCAL_DATE_TIME);
        if (file != null) {
            // The app names the file "<epochMs>_<name>"; the name without that prefix is shown.
            message.name = file.filename.replaceFirst("^\\d+_", "");
            message.mime = file.type == null || file.type.isEmpty() || file.type.startsWith("application/octet-stream")
                    ? guessType(message.name) : file.type;
            message.fileUrl = store(file.data, message.name, message.mime);
        }
        messages.add(message);
        return json(201, obj("message", messageJson(message)));
    }

    private static JSONObject messageJson(Message message) throws JSONException {
        return obj("id", message.id, "sender_id", message.sender, "recipient_id", message.recipient, "text", message.text,
                "file_url", message.fileUrl, "original_name", message.name, "mime_type", message.mime,
                "created_at", message.createdAt);
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The request's fields and files in order; files are stored and served back at their URL. */
    private JSONArray keep(Form form, Map<String, String> fileUrls) throws JSONException {
        JSONArray list = new JSONArray();
        for (Form.Part part : form.parts) {
            if (part.filename == null) {
                list.put(obj("name", part.name, "value", part.value()));
                continue;
            }
            String url = store(part.data, part.filename, part.type == null ? guessType(part.filename) : part.type);
            fileUrls.putIfAbsent(part.name, url);
            list.put(obj("name", part.name, "filename", part.filename, "size", part.data.length, "url", url));
        }
        return list;
    }

    /** Stores bytes under an unguessable path, downloadable without a session; returns the URL path. */
    private String store(byte[] data, String name, String type) {
        String folder = "/media/" + token() + "/", file = name.isEmpty() ? "file" : name.replace('/', '_');
        media.put(folder + file, new Media(data, type));
        return folder + URLEncoder.encode(file, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String guessType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (out.size() + read > MAX_BODY) return null;
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String sessionId(String cookieHeader) {
        if (cookieHeader == null) return "";
        for (String cookie : cookieHeader.split(";")) if (cookie.trim().startsWith("sid=")) return cookie.trim().substring(4);
        return "";
    }

    private static boolean isOpen(Task task) { return "NEW".equals(task.status) || "IN_PROGRESS".equals(task.status); }

    private static boolean isClosed(Task task) { return "DONE".equals(task.status) || "MISSED".equals(task.status); }

    private static Matcher match(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.matches() ? m : null;
    }

    /** Pairs of key and value; a Java null becomes JSON null. */
    private static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
        return object;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static Reply json(int code, JSONObject body) {
        return new Reply(code, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code, String message, String machineCode) {
        return new Reply(code, JSON, ("{\"error\":" + JSONObject.quote(message) + ",\"code\":" + JSONObject.quote(machineCode) + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** An empty answer is sent as JSON null, which the app reads as "". */
    private static String nullIfEmpty(String value) { return value == null || value.isEmpty() ? null : value; }

    private static String iso(long millis) { return millis <= 0 ? "" : Instant.ofEpochMilli(millis).toString(); }

    private static long millis(LocalDateTime time) { return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }

    private static long parseLong(String value) {
        try { return value == null ? 0 : Long.parseLong(value.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static Double parseDouble(String value) {
        try { return value == null || value.trim().isEmpty() ? null : Double.valueOf(value.trim().replace(',', '.')); }
        catch (NumberFormatException e) { return null; }
    }

    private static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
