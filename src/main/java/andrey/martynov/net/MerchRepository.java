/*
 * Keeps a local database as the working copy of the signed-in merchandiser's route: tasks, SKU
 * rows, extra tasks, defects and photos. User edits are written locally first and mark the task
 * pending. Outgoing work is stored as queue rows, each with a unique key and a createdAt value
 * that sets replay order. syncPending drains those rows in bounded, sorted batches, holding a
 * per-task lock for non-photo work. Each row is checked against a fresh server copy of its task
 * before anything is sent. refreshTasks pulls the server route and merges it without losing
 * unsynced local facts, and AI photo jobs are submitted and polled through the first photo of each
 * series.
 */
package andrey.martynov.net;

import andrey.martynov.data.AppDatabase;
import andrey.martynov.data.DefectEntity;
import andrey.martynov.data.ExtraTaskEntity;
import andrey.martynov.data.PhotoEntity;
import andrey.martynov.data.ProfileEntity;
import andrey.martynov.data.SkuDao;
import andrey.martynov.data.SkuEntity;
import andrey.martynov.data.SyncOperationEntity;
import andrey.martynov.data.TaskEntity;
import andrey.martynov.util.ClientTimeSanitizer;
import andrey.martynov.util.PhotoBatch;
import andrey.martynov.util.PhotoWorkflow;
import andrey.martynov.util.TaskDateFilter;

import android.location.Location;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline-first repository.
 *
 * <p>Local changes are saved at once and sent to the server through an
 * ordered, idempotent sync queue.</p>
 */
public class MerchRepository {
    /**
     * Local store; every queue row, task, SKU, extra, defect and photo this class touches is read
     * and written through its DAOs.
     */
    private final AppDatabase db;
    /**
     * Holds the profile id, cookie, saved password and last-sync time; the profile id scopes every
     * queue read and every new queue row.
     */
    private final SecureSessionStore session;
    private final PwaHttpClient http;
    private final MobileJsonParser parser;

    public MerchRepository(AppDatabase db, SecureSessionStore session, PwaHttpClient http, MobileJsonParser parser) {
        this.db = db; this.session = session; this.http = http; this.parser = parser;
    }

    /**
     * A non-200 answer leaves the current VisitPolicy values untouched without raising an error;
     * retentionDays and gpsPermit used later come from whatever was last stored.
     */
    public void refreshVisitPolicy() throws Exception {
        PwaHttpClient.Response response = authorizedGet("/api/mobile/visit-policy");
        if (response.code == 200) VisitPolicy.update(new JSONObject(response.body));
    }

    /**
     * Calls the client directly rather than through authorizedPostForm, so there is no profile
     * check and no automatic re-login. It sends the fix's latitude, longitude, accuracy and its
     * own timestamp in milliseconds, and any non-2xx answer becomes an exception.
     */
    public JSONObject checkVisitLocation(long taskId, Location location) throws Exception {
        PwaHttpClient.Response response = http.postForm("/api/mobile/tasks/" + taskId + "/location-check",
                PwaHttpClient.fields("latitude", String.valueOf(location.getLatitude()),
                        "longitude", String.valueOf(location.getLongitude()),
                        "accuracy", String.valueOf(location.getAccuracy()),
                        "captured_at_ms", String.valueOf(location.getTime())));
        if (!response.isSuccess()) throw new IllegalStateException("Не удалось проверить зону магазина");
        return new JSONObject(response.body);
    }

    /**
     * The server owns the reopened state, so on success the local row is set back to IN_PROGRESS
     * with its completion time and auto-close token cleared and marked SYNCED and clean. A task
     * missing locally is left alone, and success always returns true; failures throw.
     */
    public boolean reopenAutoClosed(long taskId, String reason) throws Exception {
        PwaHttpClient.Response response = http.postForm("/api/mobile/tasks/" + taskId + "/reopen-auto-closed",
                PwaHttpClient.fields("reason", reason));
        if (!response.isSuccess()) throw new IllegalStateException(jsonError(response.body, "Не удалось открыть визит"));
        TaskEntity task = db.taskDao().get(taskId);
        if (task != null) {
            task.status = "IN_PROGRESS"; task.localCompletedAt = 0; task.autoCloseToken = null;
            task.syncState = "SYNCED"; task.localDirty = false; db.taskDao().upsert(task);
        }
        return true;
    }

    /**
     * Only the current profile's queue is checked, so rows left by another profile do not count as
     * pending.
     */
    public boolean hasPendingOperations() { return !db.syncOperationDao().getPending(session.getProfileId()).isEmpty(); }

    /**
     * Human-readable in-memory AI stage. The source of truth remains AI job
     * polling through {@link PhotoEntity#serverJobId}.
     */
    private final ConcurrentHashMap<Long, String> photoStages = new ConcurrentHashMap<>();

    /**
     * Guard for syncPending: compareAndSet lets one drain run at a time, and a second caller gets
     * 0 at once instead of waiting.
     */
    private final AtomicBoolean syncing = new AtomicBoolean();

    /** Per-task lock objects that serialize sync work for one task. */
    private final ConcurrentHashMap<Long, Object> taskLocks = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent hands every caller the same monitor for a task id. Nothing in this class
     * removes entries, so a monitor lives as long as the repository.
     */
    private Object taskLock(long taskId) { return taskLocks.computeIfAbsent(taskId, id -> new Object()); }

    /**
     * Stages exist only in memory and are written by runAiPhoto, updateAiFrame and analyzePhoto; a
     * photo with no recorded stage, for example after a restart, shows the default sending text.
     */
    public String photoStage(long photoId) { return photoStages.getOrDefault(photoId, "Отправляем фото"); }

    /**
     * Uses the startup request, which needs no signed-in session, and caches the profiles locally
     * before returning them; any status other than 200 throws with that code.
     */
    public List<ProfileEntity> loadProfiles() throws Exception {
        PwaHttpClient.Response response = http.getForStartup("/api/mobile/profiles");
        if (response.code != 200) throw new IllegalStateException("Сервер вернул " + response.code);
        List<ProfileEntity> profiles = parser.parseProfiles(response.body);
        db.profileDao().upsertAll(profiles);
        return profiles;
    }

    /** Processing modes currently offered by the server. */
    public List<AiProcessingMode> loadAiProcessingModes() throws Exception {
        PwaHttpClient.Response response = authorizedGet("/api/mobile/ai-processing-modes");
        if (response.code != 200) {
            throw new IllegalStateException(jsonError(response.body,
                    "Настройки обработки: HTTP " + response.code));
        }
        // A body without a "modes" array produces an empty list, which is then reported as
        // disabled processing below.
        JSONArray rows = new JSONObject(response.body).optJSONArray("modes");
        List<AiProcessingMode> modes = new ArrayList<>();
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                // Rows without a key are dropped, and a missing or blank label falls back to the
                // key: {"key":"fast","label":" "} becomes a mode labelled "fast".
                String key = row.optString("key", "").trim();
                String label = row.optString("label", key).trim();
                if (key.isEmpty()) continue;
                modes.add(new AiProcessingMode(
                        key,
                        label.isEmpty() ? key : label,
                        row.optString("description", "").trim()
                ));
            }
        }
        // An empty result is reported as processing switched off by the administrator rather than
        // returned to the caller.
        if (modes.isEmpty()) {
            throw new IllegalStateException("Администратор временно отключил обработку фотографий.");
        }
        return modes;
    }

    public List<ChatUser> loadChatUsers() throws Exception {
        PwaHttpClient.Response response = authorizedGet("/api/mobile/chat/users");
        if (response.code != 200) throw new IllegalStateException(jsonError(response.body, "Не удалось загрузить сотрудников"));
        // A missing "users" array yields an empty list; null rows are skipped, and absent fields
        // take optLong, optString and optInt defaults of 0 or "".
        JSONArray rows = new JSONObject(response.body).optJSONArray("users");
        List<ChatUser> users = new ArrayList<>();
        if (rows != null) for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) continue;
            users.add(new ChatUser(row.optLong("id"), row.optString("name"), row.optString("city"), row.optInt("unread")));
        }
        return users;
    }

    public List<ChatMessage> loadChatMessages(long userId, long afterId) throws Exception {
        // afterId is passed to the server as a cursor so the caller can ask only for messages
        // newer than the last one it already has.
        PwaHttpClient.Response response = authorizedGet("/api/mobile/chat/messages?user_id=" + userId
                + "&after_id=" + afterId);
        if (response.code != 200) throw new IllegalStateException(jsonError(response.body, "Не удалось загрузить сообщения"));
        JSONArray rows = new JSONObject(response.body).optJSONArray("messages");
        List<ChatMessage> messages = new ArrayList<>();
        if (rows != null) for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row != null) messages.add(new ChatMessage(row));
        }
        return messages;
    }

    public ChatMessage sendChatMessage(long recipientId, String text, File attachment) throws Exception {
        PwaHttpClient.Response response;
        // Multipart is used only when the attachment exists as a regular file; a null or missing
        // file falls back to a plain form, and null text is sent as an empty string.
        if (attachment != null && attachment.isFile()) {
            List<PwaHttpClient.Part> parts = new ArrayList<>();
            parts.add(PwaHttpClient.Part.field("recipient_id", String.valueOf(recipientId)));
            parts.add(PwaHttpClient.Part.field("text", text == null ? "" : text));
            parts.add(PwaHttpClient.Part.file("attachment", attachment));
            response = authorizedPostMultipart("/api/mobile/chat/messages", parts);
        } else {
            response = authorizedPostForm("/api/mobile/chat/messages", PwaHttpClient.fields(
                    "recipient_id", String.valueOf(recipientId), "text", text == null ? "" : text));
        }
        // Only 201 counts as sent; the created message is read from the "message" object of the
        // reply.
        if (response.code != 201) throw new IllegalStateException(jsonError(response.body, "Сообщение не отправлено"));
        return new ChatMessage(new JSONObject(response.body).getJSONObject("message"));
    }

    public int loadUnreadChatCount() throws Exception {
        PwaHttpClient.Response response = authorizedGet("/api/mobile/chat/unread");
        // A non-200 status reads as zero unread, but transport and authentication exceptions from
        // authorizedGet still reach the caller.
        if (response.code != 200) return 0;
        return new JSONObject(response.body).optInt("unread", 0);
    }

    /**
     * Returns the server's route-plan JSON as is; any status other than 200 throws with the
     * server's error text or a fallback.
     */
    public JSONObject buildTodayRoute(double latitude, double longitude) throws Exception {
        PwaHttpClient.Response response = authorizedPostForm("/api/mobile/route-plan", PwaHttpClient.fields(
                "latitude", String.valueOf(latitude), "longitude", String.valueOf(longitude)));
        if (response.code != 200) throw new IllegalStateException(jsonError(response.body, "Не удалось подобрать автомобильный маршрут"));
        return new JSONObject(response.body);
    }

    public void login(ProfileEntity profile, String password) throws Exception {
        // The previous session values are captured so a failed attempt, including a failed route
        // download, can put them back.
        String previousCookie = session.getCookie();
        String previousProfileId = session.getProfileId();
        String previousProfileName = session.getProfileName();
        String previousPassword = session.getSavedPassword();

        // A new password becomes active only after the server accepts it.  If this is a profile switch,
        // no stale session cookie from the previous merchandiser may survive verification.
        session.clearServerSession();
        try {
            PwaHttpClient.Response response = http.postForm("/api/mobile/login",
                    PwaHttpClient.fields("merch_id", profile.serverId, "password", password));
            // 400, 401 and 403 become AuthException so callers can tell wrong credentials from a
            // server outage, which becomes IllegalStateException.
            if (response.code == 400 || response.code == 401 || response.code == 403) {
                throw new AuthException(jsonError(response.body, "Проверьте пользователя и пароль"));
            }
            if (response.code != 200) {
                throw new IllegalStateException("Сервис временно недоступен: HTTP " + response.code);
            }
            // The profile and password are stored only after the server answered 200, and the
            // profile row is saved with its last-used time.
            session.setProfile(profile.serverId, profile.displayName);
            session.setSavedPassword(password);
            profile.lastUsedAt = System.currentTimeMillis();
            db.profileDao().upsertAll(Collections.singletonList(profile));
            // The route download runs inside the try, so if it fails the session is rolled back to
            // the previous profile even though the login itself succeeded.
            refreshTasks();
        } catch (Exception e) {
            // restoreSession only writes previous values that were non-empty; where there was no
            // previous value, whatever the attempt stored stays.
            restoreSession(previousCookie, previousProfileId, previousProfileName, previousPassword);
            throw e;
        }
    }

    /** Downloads the current route and loads the details of every listed task. */
    public int refreshTasks() throws Exception {
        // Fails fast with AuthException when no profile is stored, before any network call.
        requireProfile();
        PwaHttpClient.Response list = authorizedGet("/api/mobile/tasks");
        if (list.code != 200) throw new IllegalStateException("Не удалось загрузить маршрут: " + list.code);
        List<TaskEntity> tasks = parser.parseTaskList(list.body);
        String profileId = session.getProfileId();
        // Each downloaded task is tagged with the current profile so later per-profile queries
        // find it.
        for (TaskEntity task : tasks) task.profileId = profileId;
        Set<Long> ownedTaskIds = new HashSet<>();
        for (TaskEntity ownedTask : tasks) ownedTaskIds.add(ownedTask.serverId);

        // The server list is authoritative.  Keep finished, missed and unsynced records, but remove
        // synced overdue or past-dated records that the server no longer lists.
        for (TaskEntity localTask : db.taskDao().getAllForProfile(profileId)) {
            // DONE and MISSED are matched by prefix, so any status that starts with either word
            // counts as final.
            boolean terminal = localTask.status != null &&
                    (localTask.status.startsWith("DONE") || localTask.status.startsWith("MISSED"));
            LocalDate date = TaskDateFilter.parseDate(localTask.plannedDate);
            // A task counts as old when the server flagged it overdue or its planned date is
            // before today; a date that cannot be parsed counts only through the flag.
            boolean overdueOrPast = localTask.overdue ||
                    (date != null && date.isBefore(LocalDate.now()));
            // All four conditions must hold. A SYNCED task 42 with status NEW, planned yesterday
            // and no longer listed is deleted with its SKUs, defects, extras and photos, child
            // rows first. A pending task, a finished one, or one planned for today stays.
            if (!ownedTaskIds.contains(localTask.serverId) && "SYNCED".equals(localTask.syncState) && !terminal && overdueOrPast) {
                db.skuDao().deleteForTask(localTask.serverId);
                db.defectDao().deleteForTask(localTask.serverId);
                db.extraTaskDao().deleteForTask(localTask.serverId);
                db.photoDao().deleteForTask(localTask.serverId);
                db.taskDao().delete(localTask.serverId);
            }
        }

        // Persist each route task, then load its details in server order.
        for (TaskEntity task : tasks) {
            // The local row is read before the upsert so mergeLocalTask can carry local visit
            // facts onto the server copy.
            TaskEntity localTask = db.taskDao().get(task.serverId);
            mergeLocalTask(task, localTask);
            db.taskDao().upsert(task);
            // An exception for any task, including MissingServerTaskException, stops the loop;
            // tasks already saved stay saved and lastSyncAt is not updated.
            refreshTaskDetails(task.serverId, task);
        }
        session.setLastSyncAt(System.currentTimeMillis());
        // Returns the number of tasks in the server route, not the number of local rows changed.
        return tasks.size();
    }

    public MobileJsonParser.TaskDetails fetchServerTask(long serverTaskId) throws Exception {
        PwaHttpClient.Response response = authorizedGet("/api/mobile/tasks/" + serverTaskId);
        // The task may have been deleted or reassigned on the server.
        // Distinguish that business state from transport, schema or authentication
        // failures; only the former is converted into a terminal cleanup.
        if (response.code == 404 &&
                (response.body.contains("TASK_NOT_FOUND") || taskIsAbsentFromRoute(serverTaskId))) {
            // Callers in the sync loop turn this exception into a purge of the task's queue and a
            // local removal mark.
            throw new MissingServerTaskException(serverTaskId);
        }
        // Every other non-200 status is treated as a temporary failure and carries the status
        // code.
        if (response.code != 200) throw new IllegalStateException("Задание недоступно: " + response.code);
        return parser.parseTaskDetails(response.body);
    }

    /**
     * Returns true only when the route list loaded with 200 and does not contain the id; a failed
     * request or parse gives false, so network trouble never counts as removal.
     */
    private boolean taskIsAbsentFromRoute(long serverTaskId) {
        try {
            PwaHttpClient.Response response = authorizedGet("/api/mobile/tasks");
            if (response.code != 200) return false;
            for (TaskEntity task : parser.parseTaskList(response.body)) {
                if (task.serverId == serverTaskId) return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void refreshTaskDetails(long serverTaskId, TaskEntity rowTask) throws Exception {
        MobileJsonParser.TaskDetails details = fetchServerTask(serverTaskId);
        // This read happens after refreshTasks has upserted the merged route row, so the local
        // copy already carries local state.
        TaskEntity localTask = db.taskDao().get(serverTaskId);
        // Overdue flag, planned date and profile come from the route row, and store name and
        // address fall back to the route row when the details left them empty.
        details.task.overdue = rowTask.overdue;
        details.task.profileId = session.getProfileId();
        details.task.plannedDate = rowTask.plannedDate;
        if (details.task.storeName.isEmpty()) details.task.storeName = rowTask.storeName;
        if (details.task.address.isEmpty()) details.task.address = rowTask.address;
        mergeLocalTask(details.task, localTask);
        db.taskDao().upsert(details.task);
        // SKU rows are references owned by the server, matched by rule id or business identity.
        reconcileTaskSkus(serverTaskId, details.skus, localTask);
        // A locally edited extra task takes precedence over the server copy.
        for (ExtraTaskEntity incomingExtra : details.extras) {
            // A dirty local extra wins; otherwise the server copy replaces it or is inserted.
            ExtraTaskEntity existing = db.extraTaskDao().get(serverTaskId, incomingExtra.serverExtraId);
            db.extraTaskDao().upsert(existing == null || !existing.localDirty
                    ? incomingExtra : existing);
        }
        // Server defects are loaded only when no defects are stored locally.
        if (db.defectDao().getForTask(serverTaskId).isEmpty()) {
            for (DefectEntity defect : details.defects) db.defectDao().upsert(defect);
        }
        // Each server photo is matched to a local row before it is written so file paths and AI
        // results on the phone survive.
        for (PhotoEntity photo : details.photos) mergeServerPhoto(photo);
    }

    private void mergeServerPhoto(PhotoEntity incoming) {
        // Matching tries the client id first and falls back to the server photo id when there is
        // no client id match.
        PhotoEntity existing = incoming.clientId.isEmpty() ? null :
                db.photoDao().getByClientId(incoming.taskId, incoming.clientId);
        if (existing == null && incoming.serverPhotoId > 0) {
            existing = db.photoDao().getByServerPhotoId(incoming.taskId, incoming.serverPhotoId);
        }
        if (existing != null) {
            // Reusing the local id makes the upsert update the existing row instead of adding a
            // duplicate.
            incoming.localId = existing.localId;
            // Capture metadata and the confirmation time are kept from the local row, since the
            // server copy replaces everything else.
            incoming.captureMetadata = existing.captureMetadata;
            incoming.serverConfirmedAt = existing.serverConfirmedAt;
            // Keep the local file path while the file still exists on the phone.
            File localFile = new File(existing.localPath == null ? "" : existing.localPath);
            if (localFile.isFile()) incoming.localPath = existing.localPath;
            // Non-empty local AI text and detected category take precedence over the server
            // values.
            if (!existing.aiResultText.isEmpty()) incoming.aiResultText = existing.aiResultText;
            if (!existing.detectedCategory.isEmpty()) incoming.detectedCategory = existing.detectedCategory;
        }
        db.photoDao().upsert(incoming);
        // The saved row is read back by server id and stamped with a receipt time, but only for
        // photos that have a server id.
        PhotoEntity saved = db.photoDao().getByServerPhotoId(incoming.taskId, incoming.serverPhotoId);
        if (saved != null && incoming.serverPhotoId > 0) {
            db.photoDao().confirmReceipt(saved.localId, System.currentTimeMillis());
        }
    }

    /** Carries local visit state over onto a fresh server copy of the task. */
    private static void mergeLocalTask(TaskEntity target, TaskEntity local) {
        // With no local row the fresh server copy is stored as it is.
        if (local == null) return;
        // The GPS override is local state, not part of the server DTO.
        target.gpsOverride = local.gpsOverride; target.gpsOverridePermit = local.gpsOverridePermit;
        if (local.localDirty) {
            // A dirty task may include report edits made before the network
            // sync had the chance to run. A fresh server summary must not
            // erase those local facts or the auto-close token.
            target.autoCloseToken = local.autoCloseToken;
            target.isClean = local.isClean; target.tagsOk = local.tagsOk;
            target.rotationOk = local.rotationOk; target.expiryWarning = local.expiryWarning;
            target.finalComment = local.finalComment; target.localDirty = true;
            target.syncState = local.syncState; target.editedAt = local.editedAt;
            // Never let a server summary reset a visit the operator has
            // changed locally before it was synced.
            target.status = local.status;
            target.missedVisitReason = local.missedVisitReason;
            target.missedVisitReportedAt = local.missedVisitReportedAt;
        }
        // Timing and location are carried even for clean tasks, but only when set, so a zero from
        // the server never erases a local start, completion or duration: a local start of 1000
        // stays when the server copy has 0.
        if (local.localStartedAt > 0) target.localStartedAt = local.localStartedAt;
        if (local.localCompletedAt > 0) target.localCompletedAt = local.localCompletedAt;
        if (local.workDurationSeconds > 0) target.workDurationSeconds = local.workDurationSeconds;
        // A captured fix is copied as a whole so latitude, longitude and capture time stay
        // consistent.
        if (local.locationCaptured) {
            target.latitude = local.latitude; target.longitude = local.longitude;
            target.locationCaptured = true; target.locationCapturedAt = local.locationCapturedAt;
        }
    }

    public void saveSku(SkuEntity sku) {
        // Nothing is queued here; the row reaches the server later through a category save or the
        // FINISH form, so only the task is flagged pending.
        sku.localDirty = true; db.skuDao().upsert(sku); markTaskPending(sku.taskId);
    }

    public void loadPreviousPrices(long taskId, String categoryKey) {
        for (SkuEntity sku : db.skuDao().getForTask(taskId)) {
            // Only rows of the requested category are touched; a row with neither previous price
            // is left unchanged.
            if (!categoryKey.equals(sku.categoryKey)) continue;
            if (!sku.previousPriceRegular.isEmpty()) sku.priceRegular = sku.previousPriceRegular;
            if (!sku.previousPricePromo.isEmpty()) sku.pricePromo = sku.previousPricePromo;
            if (sku.previousPriceRegular.isEmpty() && sku.previousPricePromo.isEmpty()) continue;
            // Selecting previous prices marks the row as manually sourced and clears the AI
            // price-change flag.
            sku.priceSource = "previous"; sku.aiPriceChanged = false;
            // No AI job is involved; never leave a stale AI correlation
            // behind the manually selected previous price.
            sku.aiJobId = 0; sku.localDirty = true; db.skuDao().upsert(sku);
        }
        // The task is flagged pending even when no row changed.
        markTaskPending(taskId);
    }

    public void saveExtraTask(ExtraTaskEntity extra) {
        extra.localDirty = true;
        // Done is derived from content, so the user flag is overwritten: comment "" with photo
        // path "/a.jpg" is done, and both empty is not done.
        extra.isDone = (extra.comment != null && !extra.comment.isEmpty()) ||
                (extra.photoPath != null && !extra.photoPath.isEmpty());
        db.extraTaskDao().upsert(extra);
        markTaskPending(extra.taskId);
    }

    public void saveLocation(long taskId, double latitude, double longitude) {
        // Only the coordinates and their time are written; the task is not flagged pending, and
        // the fix travels later inside the START payload.
        db.taskDao().setLocation(taskId, latitude, longitude, System.currentTimeMillis());
    }

    /** Queues saves of all finished categories of an active visit. */
    public void queueCategorySaves(long taskId) {
        TaskEntity task = db.taskDao().get(taskId);
        // A finished visit is left alone; a not-yet-started visit is only
        // marked pending without queueing category saves.
        if (task == null || "DONE".equals(task.status)) return;
        if ("NEW".equals(task.status)) {
            markTaskPending(taskId);
            return;
        }
        // finishedOnly is true, so only categories where at least one SKU row is marked finished
        // are queued.
        enqueueCategorySaves(taskId, System.currentTimeMillis(), true);
        markTaskPending(taskId);
    }

    private long enqueueCategorySaves(long taskId, long queuedAt, boolean finishedOnly) {
        // The linked set keeps first-seen order and drops repeats of a category.
        LinkedHashSet<String> categories = new LinkedHashSet<>();
        for (SkuEntity sku : db.skuDao().getForTask(taskId)) {
            if (!finishedOnly || sku.categoryFinished) categories.add(sku.categoryKey);
        }
        // Each category gets its own createdAt, one millisecond apart, so replay order is fixed:
        // categories A and B queued at 1000 get 1000 and 1001, and 1002 is returned.
        long next = queuedAt;
        for (String category : categories) {
            enqueue(taskId, "SAVE_CATEGORY", category, categoryStateKey(taskId, category), next++);
        }
        return next;
    }

    /** Persist one category as finished or explicitly unlocked, offline-first. */
    public void setCategoryFinished(long taskId, String categoryKey, boolean finished) {
        // The local flag changes first, so the UI reflects the new state before any network work.
        db.skuDao().setCategoryFinished(taskId, categoryKey, finished);
        // Any queued earlier transition for the same category is replaced.
        db.syncOperationDao().deleteByUniqueKey(categoryStateKey(taskId, categoryKey));

        // Timestamps handed out below run upward from now so photo uploads sort before the
        // category transition.
        long next = System.currentTimeMillis();
        if (finished) {
            // Finishing the category uploads its shelf photos and, when still requested,
            // starts their AI job even while the visit remains in progress.
            for (PhotoEntity photo : db.photoDao().getForTask(taskId)) {
                // Followers are skipped because the series leader carries the whole batch; only
                // AI-eligible photos of this category whose result is not DONE are queued.
                if (!PhotoBatch.follower(photo) && categoryKey.equals(photo.categoryKey) &&
                        PhotoWorkflow.shouldSubmitToAi(photo.operation, photo.aiStatus) &&
                        !"DONE".equals(photo.aiStatus)) {
                    enqueue(taskId, "UPLOAD_PHOTO", String.valueOf(photo.localId),
                            "photo:" + taskId + ":" + photo.clientId, next++);
                }
            }
            // The extra 100 ms keeps the category transition after the photos: two photos starting
            // at 5000 use 5000 and 5001, next becomes 5002, then 5102.
            next += 100;
        } else {
            // Reopening a category withdraws its queued AI photo uploads.
            for (PhotoEntity photo : db.photoDao().getForTask(taskId)) {
                // Only AI-eligible photos of this category without a DONE result lose their queued
                // upload; other uploads stay.
                if (!categoryKey.equals(photo.categoryKey) ||
                        !PhotoWorkflow.shouldSubmitToAi(photo.operation, photo.aiStatus) ||
                        "DONE".equals(photo.aiStatus)) continue;
                db.syncOperationDao().deleteByUniqueKey("photo:" + taskId + ":" + photo.clientId);
            }
        }

        // Finish and unlock share one key, so only the latest transition stays queued.
        enqueue(taskId, finished ? "SAVE_CATEGORY" : "UNLOCK_CATEGORY", categoryKey, categoryStateKey(taskId, categoryKey), next);
        // Marks the task pending after the queue change for the category.
        markTaskPending(taskId);
    }

    /**
     * Releases local photo files only after the server has returned a matching receipt.
     * Files are kept while the task is not finished, has local edits or still has queued operations.
     */
    public void cleanupConfirmedPhotos(File privatePhotoRoot) {
        // cutoff is now minus the retention period in milliseconds; 7 days are 7 × 86,400,000 =
        // 604,800,000 ms.
        long cutoff = System.currentTimeMillis() - VisitPolicy.retentionDays() * 24L * 60L * 60L * 1000L;
        int checked = 0;
        // Which candidates come back, and how the cutoff applies, is decided by the DAO query.
        for (PhotoEntity candidate : db.photoDao().cleanupCandidates(cutoff)) {
            // At most ten candidates are examined per call, including ones skipped after a failed
            // check.
            if (++checked > 10) break;
            try {
                PwaHttpClient.Response response = authorizedGet("/api/mobile/photos/" + candidate.serverPhotoId + "/receipt");
                if (response.code != 200) continue;
                JSONObject receipt = new JSONObject(response.body);
                // The receipt must say stored and match both this task and this client photo id
                // before the file may go.
                if (!receipt.optBoolean("stored") || receipt.optLong("task_id") != candidate.taskId ||
                        !candidate.clientId.equals(receipt.optString("client_photo_id"))) continue;
                File photo = new File(candidate.localPath);
                // Canonical paths resolve ".." and links, and the trailing separator keeps a
                // sibling folder such as "photos2" from matching; files outside root/photos are
                // kept.
                if (!photo.getCanonicalPath().startsWith(new File(privatePhotoRoot, "photos").getCanonicalPath() + File.separator)) continue;
                // The task lock is the one the sync loop holds, so no queue row for this task can
                // be processed while the checks and deletion run.
                synchronized (taskLock(candidate.taskId)) {
                    db.runInTransaction(() -> {
                        TaskEntity task = db.taskDao().get(candidate.taskId);
                        // The task must be DONE and clean, and the current profile's queue must
                        // hold no row for it; otherwise the file stays.
                        if (task == null || !"DONE".equals(task.status) || task.localDirty) return;
                        for (SyncOperationEntity operation : db.syncOperationDao().getPending(session.getProfileId())) {
                            if (operation.taskId == candidate.taskId) return;
                        }
                        // A failed deletion keeps the path; a file that is already gone still has
                        // its path cleared.
                        if (photo.exists() && !photo.delete()) return;
                        db.photoDao().clearLocalPath(candidate.localId, candidate.localPath);
                    });
                }
            } catch (Exception ignored) {
                // Keep the file; a later pass can retry.
            }
        }
    }

    private static String categoryStateKey(long taskId, String categoryKey) {
        // One key per task and category, for example "category-state:42:dairy", shared by
        // SAVE_CATEGORY and UNLOCK_CATEGORY.
        return "category-state:" + taskId + ":" + categoryKey;
    }

    public void queueStartOverride(long taskId) {
        // The override flag, its permit and the START row are written in one transaction so none
        // exists without the others; the permit is read from VisitPolicy at queue time.
        db.runInTransaction(() -> {
            TaskEntity task = db.taskDao().get(taskId);
            if (task == null) return;
            task.gpsOverride = true;
            task.gpsOverridePermit = VisitPolicy.gpsPermit();
            db.taskDao().upsert(task);
            queueStart(taskId);
        });
    }

    /**
     * Wraps the start in a transaction so the queue row and the local started state are written
     * together.
     */
    public void queueStart(long taskId) { db.runInTransaction(() -> queueStartInternal(taskId)); }

    /** Caller must already hold a repository transaction. */
    private void queueStartInternal(long taskId) {
        // Preserve the local start instant across repeated offline retries.
        TaskEntity existingTask = db.taskDao().get(taskId);
        // A retry after a restart reuses the first local start time instead of taking a new one.
        long startedAt = existingTask != null && existingTask.localStartedAt > 0
                ? existingTask.localStartedAt : System.currentTimeMillis();
        // The unique key "start:<task id>" names one START per task; the payload is the location
        // snapshot.
        enqueue(taskId, "START", startLocationPayload(existingTask), "start:" + taskId, startedAt);
        // Show the visit as started immediately while the ordered queue performs
        // the real server state transition.
        db.taskDao().startLocal(taskId, startedAt);
    }

    /**
     * Builds "lat|lon|capturedAt" with eight decimals and Locale.ROOT so the decimal point is
     * always ".": 55.75, 37.62, 1200 give "55.75000000|37.62000000|1200". No fix gives "", and
     * startServerTask then uses the task's stored location.
     */
    private static String startLocationPayload(TaskEntity task) {
        return task != null && task.locationCaptured
                ? String.format(Locale.ROOT, "%.8f|%.8f|%d",
                task.latitude, task.longitude, task.locationCapturedAt) : "";
    }

    /** Queues the GPS evidence of a start attempt; this never changes visit state. */
    public void queueStartAttempt(long taskId) {
        TaskEntity task = db.taskDao().get(taskId);
        // A start attempt without a captured fix is rejected rather than queued empty.
        if (task == null || !task.locationCaptured) throw new IllegalStateException("Нет GPS-координат для фиксации попытки");
        // The fix time is used both as createdAt and inside the key, so each distinct fix becomes
        // its own row while repeating the same fix reuses its key.
        long queuedAt = task.locationCapturedAt > 0 ? task.locationCapturedAt : System.currentTimeMillis();
        enqueue(taskId, "START_ATTEMPT", String.format(Locale.ROOT, "%.8f|%.8f|%d",
                task.latitude, task.longitude, queuedAt), "start-attempt:" + taskId + ":" + queuedAt, queuedAt);
    }

    /** Offline-first declarative visit outcome; the server remains the final authority. */
    public void queueMissed(long taskId, String rawReason) {
        // The reason is trimmed and inner whitespace collapsed before the length checks: "  no
        // access \n" becomes "no access", nine characters, which passes.
        String reason = rawReason == null ? "" : rawReason.trim().replaceAll("\\s+", " ");
        if (reason.length() < 5) throw new IllegalArgumentException("Напишите причину минимум из 5 символов");
        if (reason.length() > 1000) throw new IllegalArgumentException("Комментарий не должен превышать 1000 символов");
        TaskEntity task = db.taskDao().get(taskId);
        // Only a visit that has not started may be reported as missed.
        if (task == null || !"NEW".equals(task.status)) {
            throw new IllegalStateException("Причину непосещения можно указать только до начала визита");
        }
        long missedAt = System.currentTimeMillis();
        task.missedVisitReason = reason;
        task.missedVisitReportedAt = missedAt;
        // The reason is saved on the task before queueing because process reads it from the task
        // row when it sends MISSED.
        db.taskDao().upsert(task);
        enqueue(taskId, "MISSED", "", "missed:" + taskId, missedAt);
        db.taskDao().markMissedLocal(taskId, reason, missedAt);
    }

    /**
     * Wraps the finish in a transaction so START, category flags, FINISH, photo rows and the local
     * finished state are written together.
     */
    public void queueFinish(long taskId) { db.runInTransaction(() -> queueFinishInternal(taskId)); }

    public void queueAutomaticFinish(long taskId, String token) {
        db.runInTransaction(() -> {
            TaskEntity task = db.taskDao().get(taskId);
            // Only a visit in progress is closed automatically; any other state is ignored without
            // an error.
            if (task == null || !"IN_PROGRESS".equals(task.status)) return;
            // The token is stored before queueing so buildFinishParts sends it with the FINISH
            // request.
            task.autoCloseToken = token; db.taskDao().upsert(task); queueFinishInternal(taskId);
        });
    }

    private void queueFinishInternal(long taskId) {
        TaskEntity task = db.taskDao().get(taskId);
        long completedAt = System.currentTimeMillis();
        // Without a local start the completion time is used, which makes the duration zero.
        long startedAt = task != null && task.localStartedAt > 0 ? task.localStartedAt : completedAt;
        if (task != null && "NEW".equals(task.status)) {
            // A completed offline visit implies that it was really started on
            // the device even if the user never saw the local "in progress"
            // tile.  Queue START before FINISH so ordered replay records both
            // the business transition and local duration.
            enqueue(taskId, "START", startLocationPayload(task), "start:" + taskId, startedAt);
        }
        // FINISH gets startedAt + 1 so its createdAt follows the START row queued at startedAt.
        long next = startedAt + 1;

        // Mark every category finished before FINISH enters the queue.
        Set<String> categories = new LinkedHashSet<>();
        for (SkuEntity sku : db.skuDao().getForTask(taskId)) categories.add(sku.categoryKey);
        for (String category : categories) db.skuDao().setCategoryFinished(taskId, category, true);

        enqueue(taskId, "FINISH", "", "finish:" + taskId, next++);
        // Photo uploads are numbered from startedAt + 2, one millisecond apart, after FINISH.
        long photoTime = startedAt + 2;
        for (PhotoEntity photo : db.photoDao().getForTask(taskId)) {
            // An uploaded photo is queued again while its AI result is still pending.
            boolean aiRecoveryPending = PhotoWorkflow.shouldSubmitToAi(photo.operation, photo.aiStatus) &&
                    !"DONE".equals(photo.aiStatus);
            // Series followers are skipped because the leader's upload drains the series.
            if (PhotoBatch.follower(photo)) continue;
            // GENERAL photos are not uploaded one by one; the first of them goes inside the FINISH
            // form. Other photos are queued when not yet uploaded or when their AI result is still
            // pending.
            if (!"GENERAL".equals(photo.kind) && (!photo.uploaded || aiRecoveryPending)) enqueue(taskId, "UPLOAD_PHOTO",
                    String.valueOf(photo.localId), "photo:" + taskId + ":" + photo.clientId, photoTime++);
        }
        // Duration is whole seconds, clamped at zero: 95,500 ms between start and completion gives
        // 95.
        db.taskDao().finishLocal(taskId, completedAt, Math.max(0, (completedAt - startedAt) / 1000));
    }

    public long savePhoto(PhotoEntity photo) {
        // The client id is the idempotency id sent as client_photo_id; one is generated only when
        // missing, so a retried save keeps its id.
        if (photo.clientId == null || photo.clientId.isEmpty()) photo.clientId = UUID.randomUUID().toString();
        // A caller-supplied capture time is kept; zero means now.
        if (photo.createdAt == 0) photo.createdAt = System.currentTimeMillis();
        // The photo is only stored and the task flagged; queueing is a separate call.
        long id = db.photoDao().insert(photo);
        markTaskPending(photo.taskId);
        return id;
    }

    public void queuePhotoForSync(long photoId) {
        PhotoEntity photo = db.photoDao().get(photoId);
        if (photo == null) return;
        // The queue entry always names the series leader, even when a follower id is passed in, so
        // one row sends the whole series.
        PhotoEntity leader = batchMembers(photo).get(0);
        enqueue(leader.taskId, "UPLOAD_PHOTO", String.valueOf(leader.localId),
                "photo:" + leader.taskId + ":" + leader.clientId, System.currentTimeMillis());
        markTaskPending(leader.taskId);
    }

    /** Persist and queue a category-scan series as a single product operation. */
    public long savePhotoBatch(List<PhotoEntity> orderedPhotos) throws Exception {
        // Stamping happens before the transaction so the series metadata compared below is already
        // set on the requested photos.
        PhotoBatch.stamp(orderedPhotos);
        return db.runInTransaction(() -> {
            // The first photo of the series is the idempotency anchor; a retry
            // must not save the series a second time.
            PhotoEntity existingLeader = db.photoDao().getByClientId(
                    orderedPhotos.get(0).taskId, orderedPhotos.get(0).clientId);
            if (existingLeader != null) {
                // The stored and requested member lists are compared as text; a match means this
                // is a retry of the same series.
                String storedBatch = PhotoBatch.metadata(existingLeader).optString("shelf_batch_clients");
                String requestedBatch = PhotoBatch.metadata(orderedPhotos.get(0)).optString("shelf_batch_clients");
                // The same leader id with a different member list is refused rather than merged.
                if (!storedBatch.equals(requestedBatch)) {
                    throw new IllegalStateException("Эта серия уже сохранена. Проверьте фото полки перед новой съёмкой.");
                }
                // A shutter retry is therefore just another drain request for
                // the whole stable series.
                queuePhotoForSync(existingLeader.localId);
                return existingLeader.localId;
            }
            long leaderId = 0;
            for (PhotoEntity photo : orderedPhotos) {
                // Each frame is saved through savePhoto, so each gets a client id and capture time
                // if missing; the first saved id is the leader's.
                photo.localId = savePhoto(photo);
                if (leaderId == 0) leaderId = photo.localId;
            }
            // The series is queued once, through its leader.
            queuePhotoForSync(orderedPhotos.get(0).localId);
            return leaderId;
        });
    }

    private List<PhotoEntity> batchMembers(PhotoEntity photo) {
        // Reads every photo of the task on each call; callers treat the first returned member as
        // the series leader.
        return PhotoBatch.members(photo, db.photoDao().getForTask(photo.taskId));
    }

    public void deletePhoto(long photoId) {
        PhotoEntity photo = db.photoDao().get(photoId);
        if (photo == null) return;
        // A frame of a series with more than one photo cannot be removed here.
        if (PhotoBatch.count(photo) > 1) {
            throw new IllegalStateException("Кадр входит в общую серию. Удалять кадры можно в просмотре до отправки серии.");
        }
        // The server copy is deleted through the sync queue.
        if (photo.serverPhotoId > 0) {
            // Server deletion is queued only when a server id is known; a queued upload for a
            // photo deleted before upload finds no row later and finishes without sending.
            enqueue(photo.taskId, "DELETE_PHOTO", String.valueOf(photo.serverPhotoId),
                    "delete-photo:" + photo.serverPhotoId, System.currentTimeMillis());
        }
        File file = new File(photo.localPath == null ? "" : photo.localPath);
        db.photoDao().delete(photo);
        // When immediate deletion fails the file is scheduled for deletion when the process exits.
        if (file.isFile() && !file.delete()) file.deleteOnExit();
        markTaskPending(photo.taskId);
    }

    /**
     * Result of one AI run as shown to the caller; structured and layout are set after
     * construction.
     */
    public static final class AiOutcome {
        public final String status;
        public final String requestedCategory;
        public final String detectedCategory;
        public final String processingChannel;
        public final String resultText;
        public final int appliedItems;
        /**
         * Left empty unless analyzePhoto copies the job's structured output into it.
         */
        public String structured = "";
        public String layout = "";
        AiOutcome(String status, String requestedCategory, String detected, String processingChannel,
                  String text, int applied) {
            this.status = status; this.requestedCategory = requestedCategory;
            this.detectedCategory = detected; this.processingChannel = processingChannel;
            this.resultText = text; this.appliedItems = applied;
        }
    }

    /** Runs or polls AI for the selected photo and applies completed results to the report. */
    public AiOutcome analyzePhoto(long photoId) throws Exception {
        // Runs with a no-op barrier, so results are committed as soon as the job finishes.
        return analyzePhoto(photoId, () -> {});
    }

    /**
     * Resolves/starts AI against the server first. The caller's barrier runs
     * before any AI-derived value is committed locally.
     */
    public AiOutcome analyzePhoto(long photoId, Runnable beforeMutation) throws Exception {
        PhotoEntity photo = db.photoDao().get(photoId);
        if (photo == null) throw new IllegalStateException("Фотография не найдена");
        // The local file must exist even when only an existing job is polled.
        if (!new File(photo.localPath).isFile()) throw new IllegalStateException("Файл фотографии не найден");
        TaskEntity existingTask = db.taskDao().get(photo.taskId);
        // AI must not change a finished report.
        if (existingTask == null || existingTask.status.startsWith("DONE")) {
            throw new IllegalStateException("AI доступен только до завершения визита");
        }
        // The server must have the visit started before AI receives its first photo.
        // fetchServerTask also turns a removed task into the normal terminal cleanup.
        if ("NEW".equals(fetchServerTask(photo.taskId).task.status)) startServerTask(photo.taskId);
        // SKU rows are snapshotted by rule id before the network wait so applyAiItems can see
        // edits the user made meanwhile.
        Map<String, SkuEntity> snapshot = new LinkedHashMap<>();
        for (SkuEntity sku : db.skuDao().getForTask(photo.taskId)) snapshot.put(sku.ruleId, sku);
        // Blocks until the job leaves the queued and running states, except for the one channel
        // that returns at once.
        MobileJsonParser.AiJob job = runAiPhoto(photo);
        // Commit AI-facing SKU values only after the remote service has finished.
        beforeMutation.run();
        // Only operations that feed results into SKU rows apply items; others report zero applied.
        int applied = PhotoWorkflow.applyAiResultToSku(photo.operation)
                ? applyAiItems(photo.taskId, job, snapshot) : 0;
        // When items were applied, finished categories are queued again so the new values reach
        // the server.
        if (applied > 0) queueCategorySaves(photo.taskId);
        // A final-shelf check never reports a detected category.
        AiOutcome outcome = new AiOutcome(job.status, job.requestedCategory,
                PhotoWorkflow.isFinalShelf(photo.operation) ? "" : job.detectedCategory,
                job.processingChannel, job.result, applied);
        outcome.structured = job.structured;
        outcome.layout = job.layout;
        // The stage is stored under the selected photo id, which may be a follower.
        photoStages.put(photoId, "Обработано · ответ получен");
        return outcome;
    }

    private MobileJsonParser.AiJob runAiPhoto(PhotoEntity selectedPhoto) throws Exception {
        return runAiPhoto(selectedPhoto, true);
    }

    private MobileJsonParser.AiJob runAiPhoto(PhotoEntity selectedPhoto, boolean waitForCompletion) throws Exception {
        // The series is reloaded from the database, so the request always describes the current
        // members.
        List<PhotoEntity> batch = batchMembers(selectedPhoto);
        PhotoEntity photo = batch.get(0);
        // The first photo of the series carries the request for the whole batch.
        photoStages.put(photo.localId, batch.size() > 1
                ? "Отправляем серию: " + batch.size() + " фото одним пакетом" : "Фото отправляется");
        // Final-shelf checks and category scans go to different server endpoints keyed by task id.
        String sourceEndpoint = "FINAL_SHELF".equals(photo.operation)
                ? "/api/ai_final_shelf_check/" + photo.taskId
                : "/api/ai_category_autoscan/" + photo.taskId;
        MobileJsonParser.AiJob job;
        // A photo that already has a server job in SCHEDULED, QUEUED or RUNNING is polled instead
        // of resubmitted, so a retry does not start a second job.
        if (photo.serverJobId > 0 && ("SCHEDULED".equals(photo.aiStatus) ||
                "QUEUED".equals(photo.aiStatus) || "RUNNING".equals(photo.aiStatus))) {
            PwaHttpClient.Response status = authorizedGet("/api/ai_jobs/" + photo.serverJobId);
            if (status.code != 200) throw new IllegalStateException("Статус AI: HTTP " + status.code);
            job = parser.parseAiJob(status.body);
        } else {
            if (!new File(photo.localPath).isFile()) throw new IllegalStateException("Файл фотографии не найден");
            List<PwaHttpClient.Part> parts = new ArrayList<>();
            parts.add(PwaHttpClient.Part.field("category", photo.categoryKey));
            parts.add(PwaHttpClient.Part.field("client_photo_id", photo.clientId));
            // Only category scans send the frame count and the series batch id.
            if ("CATEGORY_SCAN".equals(photo.operation)) {
                parts.add(PwaHttpClient.Part.field("photo_count", String.valueOf(batch.size())));
                parts.add(PwaHttpClient.Part.field("shelf_batch_id",
                        PhotoBatch.metadata(photo).optString("shelf_batch_id")));
            }
            long totalBytes = 0;
            for (int index = 0; index < batch.size(); index++) {
                PhotoEntity frame = batch.get(index);
                File file = new File(frame.localPath);
                if (!file.isFile()) throw new IllegalStateException(
                        "Не найден кадр " + (index + 1) + ". Серия остаётся в очереди.");
                totalBytes += file.length();
                // The first frame's fields have no suffix; later frames are numbered from 2.
                String fieldSuffix = index == 0 ? "" : String.valueOf(index + 1);
                // client_photo_id is numbered from 1 for every frame, while the other fields
                // follow the suffix rule: a three-frame series sends client_photo_id1 to 3 and
                // quality_mode, quality_mode2, quality_mode3.
                parts.add(PwaHttpClient.Part.field("client_photo_id" + (index + 1), frame.clientId));
                parts.add(PwaHttpClient.Part.field("quality_mode" + fieldSuffix, frame.qualityMode));
                parts.add(PwaHttpClient.Part.field("image_width" + fieldSuffix, String.valueOf(frame.imageWidth)));
                parts.add(PwaHttpClient.Part.field("image_height" + fieldSuffix, String.valueOf(frame.imageHeight)));
                parts.add(PwaHttpClient.Part.field("file_size_bytes" + fieldSuffix, String.valueOf(frame.fileSizeBytes)));
                appendPhotoEvidence(parts, frame, fieldSuffix);
                // Final-shelf checks name every file part "photo"; category scans use photo1,
                // photo2 and so on.
                String attachmentField = PhotoWorkflow.isFinalShelf(photo.operation) ? "photo" : "photo" + (index + 1);
                parts.add(PwaHttpClient.Part.file(attachmentField, file));
            }
            // The limit is 60 × 1024 × 1024 = 62,914,560 bytes, checked after the parts are built
            // and before anything is sent.
            if (totalBytes > 60L * 1024L * 1024L) throw new IllegalStateException(
                    "Серия превышает 60 МБ; фото остаются на телефоне. Обратитесь к администратору.");
            // Send the operator's AI mode and mark requests that come from offline sync.
            parts.add(PwaHttpClient.Part.field("processing_mode", PhotoWorkflow.processingMode(photo.aiStatus)));
            TaskEntity taskAtSend = db.taskDao().get(photo.taskId);
            // The offline flag is sent when the photo's status says it came from offline work or
            // the visit already has a local completion time.
            if (PhotoWorkflow.cameFromOffline(photo.aiStatus) || taskAtSend != null && taskAtSend.localCompletedAt > 0) {
                parts.add(PwaHttpClient.Part.field("offline_sync", "1"));
            }
            PwaHttpClient.Response accepted = authorizedPostMultipart(sourceEndpoint, parts);
            // Both 200 and 202 count as accepted; anything else throws with the server's error
            // text.
            if (accepted.code != 202 && accepted.code != 200) throw new IllegalStateException(jsonError(accepted.body, "AI: HTTP " + accepted.code));
            job = parser.parseAiJob(accepted.body);
        }
        // Storing the job id and receipts first means a later retry polls this job; missing
        // receipts throw before any polling.
        updateAiPhoto(photo, job);
        // The caller gets the job at once when it asked not to wait, or when the photo_agent
        // channel still has it queued or running.
        if (!waitForCompletion || ("photo_agent".equals(job.processingChannel) &&
                ("QUEUED".equals(job.status) || "RUNNING".equals(job.status)))) return job;
        // Poll until the job leaves the queue or the deadline passes.
        long deadline = System.currentTimeMillis() +
                ("codex_test".equals(job.processingChannel) ? 10 * 60_000L : 3 * 60_000L);
        while ("QUEUED".equals(job.status) || "RUNNING".equals(job.status)) {
            if (System.currentTimeMillis() >= deadline) {
                throw new IllegalStateException("Godex не вернул ответ за 10 минут. Проверьте мониторинг и повторите обработку.");
            }
            // That same channel is polled every second, others every four seconds, and each answer
            // is written back to the photos.
            Thread.sleep("codex_test".equals(job.processingChannel) ? 1_000L : 4_000L);
            PwaHttpClient.Response response = authorizedGet("/api/ai_jobs/" + job.jobId);
            if (response.code != 200) throw new IllegalStateException("Статус AI: HTTP " + response.code);
            job = parser.parseAiJob(response.body);
            updateAiPhoto(photo, job);
        }
        // An ERROR job throws with the server's message, or a generic one when it is empty; other
        // final statuses are returned as they are.
        if ("ERROR".equals(job.status)) throw new IllegalStateException(job.error.isEmpty() ? "AI не смог обработать фото" : job.error);
        return job;
    }

    private void updateAiPhoto(PhotoEntity source, MobileJsonParser.AiJob job) {
        List<PhotoEntity> members = batchMembers(source);
        // Every frame must have a server receipt before any local row is updated.
        for (PhotoEntity member : members) receiptFor(member, job);
        db.runInTransaction(() -> {
            // Receipts are looked up again inside the transaction; the earlier pass already proved
            // each exists, so the writes either all happen or none do.
            for (PhotoEntity member : members) updateAiFrame(member, job, receiptFor(member, job));
        });
    }

    /**
     * The first receipt with the same client id, a positive server id and a non-empty URL wins;
     * without one the series stays queued and the message names the frame's position and the
     * series size.
     */
    static PhotoEntity receiptFor(PhotoEntity member, MobileJsonParser.AiJob job) {
        for (PhotoEntity receipt : job.receipts) {
            if (member.clientId.equals(receipt.clientId) && receipt.serverPhotoId > 0 &&
                    !receipt.serverUrl.isEmpty()) return receipt;
        }
        throw new IllegalStateException("Сервер не подтвердил кадр " + PhotoBatch.index(member) +
                " из " + PhotoBatch.count(member) + ". Серия сохранена на телефоне и будет отправлена повторно.");
    }

    private void updateAiFrame(PhotoEntity photo, MobileJsonParser.AiJob job, PhotoEntity receipt) {
        // The receipt supplies the server id and URL; a job id is stored only when positive, so an
        // existing one is not erased by 0.
        photo.serverPhotoId = receipt.serverPhotoId; photo.serverUrl = receipt.serverUrl;
        if (job.jobId > 0) photo.serverJobId = job.jobId;
        // The stage text follows the job status, with queued and other statuses shown as waiting.
        photoStages.put(photo.localId, "DONE".equals(job.status) ? "Обработано · получаем ответ"
                : "RUNNING".equals(job.status) ? "Фото получено · обрабатывается"
                : "ERROR".equals(job.status) ? "Ошибка обработки" : "Фото получено · ожидает обработки");
        photo.aiStatus = job.status;
        // A final-shelf check is itself a current-position verdict and must
        // never become a hidden future-category pointer.
        String categoryKey = PhotoWorkflow.isFinalShelf(photo.operation) ? photo.categoryKey
                : (job.detectedCategory.isEmpty() ? photo.categoryKey : job.detectedCategory);
        db.photoDao().updateAi(photo.localId, photo.serverJobId, photo.serverPhotoId, photo.serverUrl,
                job.status, job.result, job.detectedCategory, categoryKey);
        // Each updated frame is stamped as confirmed by the server at the current time.
        db.photoDao().confirmReceipt(photo.localId, System.currentTimeMillis());
    }

    /** Submits a photo to AI during sync without waiting for the result. */
    private void analyzeFinalPhotoForSync(PhotoEntity photo) throws Exception {
        // A photo whose AI result is already DONE needs no job.
        if ("DONE".equals(photo.aiStatus)) return;
        // Submits or polls once without waiting, so a slow job does not hold the sync batch.
        runAiPhoto(photo, false);
    }

    private int applyAiItems(long taskId, MobileJsonParser.AiJob job, Map<String, SkuEntity> originalSnapshot) {
        // Runs in one transaction so a partial set of AI values is never saved.
        return db.runInTransaction(() ->
                applyAiItemsTransaction(taskId, job, originalSnapshot));
    }

    private int applyAiItemsTransaction(long taskId, MobileJsonParser.AiJob job,
                                        Map<String, SkuEntity> originalSnapshot) {
        int applied = 0;
        for (MobileJsonParser.AiItem item : job.items) {
            SkuEntity sku = db.skuDao().get(taskId, item.ruleId);
            // Items for rule ids that no longer exist locally are ignored.
            if (sku == null) continue;
            SkuEntity originalSku = originalSnapshot.get(item.ruleId);
            // A row missing from the snapshot, or whose prices, facings or match flag changed
            // during the AI wait, is left to the user.
            if (originalSku == null || !Objects.equals(originalSku.priceRegular, sku.priceRegular) ||
                    !Objects.equals(originalSku.pricePromo, sku.pricePromo) ||
                    !Objects.equals(originalSku.facings, sku.facings) ||
                    originalSku.isMatch != sku.isMatch) continue;
            TaskEntity currentTask = db.taskDao().get(taskId);
            if (currentTask == null || "DONE".equals(currentTask.status) || sku.categoryFinished) {
                // A verdict returned after completion or category finalization is stale and
                // must not change a task that has already entered the immutable sync path.
                continue;
            }
            // A null presence verdict keeps the current flag; empty facings or prices keep their
            // current values.
            if (item.present != null) sku.isMatch = item.present;
            if (!item.facings.isEmpty()) sku.facings = item.facings;
            boolean priceChanged = false;
            // The change flag compares against the previous visit's price, not the value currently
            // in the row.
            if (!item.priceRegular.isEmpty()) {
                priceChanged |= differs(sku.previousPriceRegular, item.priceRegular);
                sku.priceRegular = item.priceRegular;
            }
            if (!item.pricePromo.isEmpty()) {
                priceChanged |= differs(sku.previousPricePromo, item.pricePromo);
                sku.pricePromo = item.pricePromo;
            }
            // The source becomes "ai", with the job id recorded, only when the item carried at
            // least one price.
            if (!item.priceRegular.isEmpty() || !item.pricePromo.isEmpty()) {
                sku.priceSource = "ai"; sku.aiPriceChanged = priceChanged; sku.aiJobId = job.jobId;
            }
            sku.aiConfidence = item.confidence;
            sku.localDirty = true; db.skuDao().upsert(sku);
            applied++;
        }
        // The task is flagged pending only when at least one row changed.
        if (applied > 0) markTaskPending(taskId);
        return applied;
    }

    private static boolean differs(String original, String replacement) {
        // An empty value on either side counts as unchanged.
        if (original == null || original.isEmpty() || replacement == null || replacement.isEmpty()) return false;
        try {
            // Commas are read as decimal points and differences under 0.01 are ignored: "99,90"
            // against "99.95" differs by 0.05 and counts; "100" against "100,00" does not.
            return Math.abs(Double.parseDouble(original.replace(',', '.')) -
                    Double.parseDouble(replacement.replace(',', '.'))) >= 0.01;
        } catch (NumberFormatException ignored) { return !original.equals(replacement); }
    }

    private void enqueue(long taskId, String type, String categoryKey, String uniqueKey, long now) {
        // Queue rows carry the current profile id, and createdAt holds the caller's ordering
        // value, which is not always the wall-clock time.
        SyncOperationEntity operation = new SyncOperationEntity();
        operation.taskId = taskId;
        operation.profileId = session.getProfileId();
        operation.type = type;
        operation.categoryKey = categoryKey;
        operation.uniqueKey = uniqueKey;
        operation.createdAt = now;
        db.syncOperationDao().enqueue(operation);
    }

    /** Processes pending operations in order; returns zero when a sync is already running. */
    public int syncPending() throws Exception {
        // Only one drain runs at a time; a concurrent caller gets 0 rather than waiting.
        if (!syncing.compareAndSet(false, true)) return 0;
        // The flag is cleared in finally so a thrown failure does not block later syncs.
        try { return syncPendingBatch(); }
        finally { syncing.set(false); }
    }

    private int syncPendingBatch() throws Exception {
        requireProfile();
        String profileId = session.getProfileId();
        Set<Long> blockedTasks = new HashSet<>();
        // Only the current profile's rows are read.
        List<SyncOperationEntity> operations = db.syncOperationDao().getPending(profileId);
        // FINISH goes first, photo uploads last.
        operations.sort(Comparator
                .comparingInt((SyncOperationEntity operation) -> "FINISH".equals(operation.type) ? 0 :
                        "UPLOAD_PHOTO".equals(operation.type) ? 2 : 1)
                // Photos with fewer failed attempts go first.
                .thenComparingInt((SyncOperationEntity operation) ->
                        "UPLOAD_PHOTO".equals(operation.type) ? operation.attempts : 0));
        // The "before" report returns the server's pending command ids and any requested batch
        // size.
        QueueControl control = reportQueue("before", operations);
        // The batch is bounded by the server's requested size (20 by default)
        // and by a one-minute client deadline.
        int batchSize = Math.min(control.batchSize > 0 ? control.batchSize : 20, operations.size());
        long deadline = System.currentTimeMillis() + 60_000L;
        int processed = 0;
        int completed = 0;
        Exception firstFailure = null;
        for (int index = 0; index < operations.size() && processed < batchSize &&
                !Thread.currentThread().isInterrupted() && System.currentTimeMillis() < deadline; index++) {
            SyncOperationEntity operation = operations.get(index);
            // Preserve server-task ordering while still allowing other
            // in-store tasks to progress past one temporary failure.
            if (blockedTasks.contains(operation.taskId)) continue;
            processed++;
            try {
                // Uploads run without the task lock, so a long upload does not hold up other work
                // on the same task; they also skip the still-queued check.
                if ("UPLOAD_PHOTO".equals(operation.type)) {
                    // Photo uploads run without holding the task lock.
                    process(operation);
                    db.syncOperationDao().delete(operation);
                } else synchronized (taskLock(operation.taskId)) {
                    // Skip an operation that was removed after the pending list was read.
                    if (db.syncOperationDao().getByUniqueKey(operation.uniqueKey) != null) {
                        process(operation);
                        db.syncOperationDao().delete(operation);
                    }
                }
                // A row skipped because it was already removed also counts as completed.
                completed++;
            } catch (MissingServerTaskException missing) {
                // The administrative task is authoritative. Purge the complete
                // queue for that task and never transmit its stale mutations.
                db.syncOperationDao().deleteForTask(profileId, missing.taskId);
                // The task is marked removed locally and blocked for the rest of this pass, and
                // the shrunken queue is reported at once.
                db.taskDao().markServerRemoved(missing.taskId, System.currentTimeMillis());
                blockedTasks.add(missing.taskId);
                reportQueue("missing_task_" + missing.taskId, db.syncOperationDao().getPending(profileId));
            } catch (Exception e) {
                // The error is stored on the row; a failed non-photo row blocks its task for this
                // pass so later steps do not run out of order, while a failed upload does not.
                db.syncOperationDao().recordError(operation.localId, safeMessage(e));
                if (!"UPLOAD_PHOTO".equals(operation.type)) blockedTasks.add(operation.taskId);
                // Only the first failure is kept and rethrown after the loop, so other tasks still
                // make progress.
                if (firstFailure == null) firstFailure = e;
            }
        }
        List<SyncOperationEntity> pendingAfter = db.syncOperationDao().getPending(profileId);
        // Counts how far the queue shrank, including rows removed by other callers, clamped at
        // zero.
        int removed = Math.max(0, operations.size() - pendingAfter.size());
        if (firstFailure != null) {
            // The error report still carries the command ids; lastSyncAt is not updated on this
            // path.
            reportQueue("error", pendingAfter, control.commandIds, removed, safeMessage(firstFailure));
            throw firstFailure;
        }
        session.setLastSyncAt(System.currentTimeMillis());
        // Acknowledge commands only after the whole batch has finished.
        reportQueue("after", pendingAfter, control.commandIds, removed, "");
        // Returns how many rows were handled in this pass.
        return completed;
    }

    /**
     * Sends a queued FINISH immediately under the task lock. Returns true when
     * the task is confirmed as done.
     */
    public boolean syncFinishNow(long taskId) throws Exception {
        // Holding the task lock keeps the sync loop from processing this task's non-photo rows at
        // the same time.
        synchronized (taskLock(taskId)) { return syncFinishLocked(taskId); }
    }

    private boolean syncFinishLocked(long taskId) throws Exception {
        requireProfile();
        String profileId = session.getProfileId();
        String key = "finish:" + taskId;
        SyncOperationEntity finish = db.syncOperationDao().getByUniqueKey(key);
        // Without a queued FINISH the answer comes from the local status alone.
        if (finish == null) {
            TaskEntity task = db.taskDao().get(taskId);
            return task != null && "DONE".equals(task.status);
        }
        db.syncOperationDao().getPending(profileId);
        QueueControl before = new QueueControl(Collections.emptyList(), 0);
        try {
            // process fetches the server task, starts it when it is still NEW, sends the FINISH
            // form and confirms DONE.
            process(finish);
            db.syncOperationDao().delete(finish);
            session.setLastSyncAt(System.currentTimeMillis());
            // Reports one processed row and no acknowledged commands.
            reportQueue("finish_now_after", db.syncOperationDao().getPending(profileId), before.commandIds, 1, "");
            TaskEntity task = db.taskDao().get(taskId);
            return task != null && "DONE".equals(task.status);
        } catch (Exception error) {
            // The error is recorded on the row, reported and rethrown, including the auto-close
            // cancellation raised by process.
            db.syncOperationDao().recordError(finish.localId, safeMessage(error));
            reportQueue("finish_now_error", db.syncOperationDao().getPending(profileId), before.commandIds, 0, safeMessage(error));
            throw error;
        }
    }

    /** Bounded operational snapshot carrying only identifiers and errors. */
    private QueueControl reportQueue(String phase, List<SyncOperationEntity> pending) {
        // The short form acknowledges no commands, reports zero processed and sends no error text.
        return reportQueue(phase, pending, Collections.emptyList(), 0, "");
    }

    private static final class QueueControl {
        /**
         * commandIds are acknowledged on a later report; a batchSize of 0 means the server asked
         * for no particular size.
         */
        final List<Long> commandIds; final int batchSize;
        QueueControl(List<Long> commandIds, int batchSize) { this.commandIds = commandIds; this.batchSize = batchSize; }
    }

    private QueueControl reportQueue(String phase, List<SyncOperationEntity> pending, List<Long> completedCommands, int processedCount, String lastError) {
        try {
            JSONArray operations = new JSONArray();
            // At most 100 rows are listed, but queue_size still reports the full count.
            for (int index = 0, count = Math.min(100, pending.size()); index < count; index++) {
                SyncOperationEntity operation = pending.get(index);
                JSONObject item = new JSONObject();
                item.put("task_id", operation.taskId);
                item.put("type", operation.type);
                item.put("key", operation.uniqueKey);
                item.put("error", operation.lastError == null ? "" : operation.lastError);
                item.put("created_at", operation.createdAt);
                operations.put(item);
            }
            JSONArray completed = new JSONArray();
            for (Long commandId : completedCommands) completed.put(commandId.longValue());
            // Sent through the client directly, so an expired session is not renewed here.
            PwaHttpClient.Response response = http.postForm("/api/mobile/sync/queue", PwaHttpClient.fields(
                    "phase", phase,
                    "queue_size", String.valueOf(pending.size()),
                    "operations", operations.toString(),
                    "processed_count", String.valueOf(processedCount),
                    "error_message", lastError == null ? "" : lastError,
                    "completed_command_ids", completed.toString()));
            String body = response.body == null ? "" : response.body;
            // A 403 mentioning the licence clears the stored licence.
            if (response.code == 403 && (body.contains("LICENSE_REVOKED") || body.contains("лиценз"))) {
                session.clearLicense();
            }
            // Only a 2xx reply with a body is read for commands.
            if (response.code >= 200 && response.code < 300 && response.body != null) {
                JSONArray commands = new JSONObject(response.body).optJSONArray("commands");
                ArrayList<Long> ids = new ArrayList<>();
                int batchSize = 0;
                if (commands != null) {
                    for (int i = 0; i < commands.length(); i++) {
                        JSONObject command = commands.optJSONObject(i);
                        if (command == null) continue;
                        long id = command.optLong("id", 0L);
                        if (id > 0L) ids.add(id);
                        int requested = command.optInt("batch_size", 0);
                        // Use the smallest requested batch size, capped at 100.
                        if (requested > 0 && (batchSize == 0 || requested < batchSize)) {
                            batchSize = Math.min(requested, 100);
                        }
                    }
                }
                return new QueueControl(ids, batchSize);
            }
        } catch (Exception ignored) {
            // Queue reporting is operator-facing telemetry and must never mutate sync truth.
        }
        // Any failure or non-2xx reply gives no commands and no size, so the batch falls back to
        // 20.
        return new QueueControl(Collections.emptyList(), 0);
    }

    private void process(SyncOperationEntity operation) throws Exception {
        // Every row first fetches the server task, so a removed task surfaces as
        // MissingServerTaskException before anything is sent.
        MobileJsonParser.TaskDetails remote = fetchServerTask(operation.taskId);
        if ("START_ATTEMPT".equals(operation.type)) {
            // A start attempt is sent whatever the server state is.
            recordStartAttempt(operation);
            return;
        }
        // A task the server already marks as missed needs no further sync.
        if ("MISSED".equals(remote.task.status)) {
            updateFromConfirmedServer(remote.task);
            db.skuDao().markSynced(operation.taskId);
            db.extraTaskDao().markSynced(operation.taskId);
            db.defectDao().markSynced(operation.taskId);
            return;
        }
        if ("UPLOAD_PHOTO".equals(operation.type)) {
            // The photo row id is stored in the row's categoryKey field.
            PhotoEntity photo = parsePhotoOperation(operation);
            // Checking for an existing server copy first keeps a series that reached the server
            // earlier from being sent again.
            if (photo != null && recoverPhotoReceipt(photo, remote)) return;
            // When the server task has no such category, the frames are uploaded plainly without
            // AI.
            if (photo != null && !serverHasCategory(remote, photo.categoryKey)) {
                for (PhotoEntity member : batchMembers(photo)) {
                    if (!member.uploaded) uploadPhotoDirect(member);
                }
            } else if (photo != null && PhotoWorkflow.shouldSubmitToAi(photo.operation, photo.aiStatus) &&
                    !"DONE".equals(photo.aiStatus)) {
                analyzeFinalPhotoForSync(photo);
            } else if (photo != null && !photo.uploaded) {
                for (PhotoEntity member : batchMembers(photo)) {
                    // A shelf-scan leader drains the complete sequence; a
                    // member may therefore already be uploaded.
                    if (!member.uploaded) uploadPhotoDirect(member);
                }
            }
            return;
        }
        if ("MISSED".equals(operation.type)) {
            // A server that already shows MISSED needs no request.
            if ("MISSED".equals(remote.task.status)) {
                updateFromConfirmedServer(remote.task);
                return;
            }
            TaskEntity task = db.taskDao().get(operation.taskId);
            // The reason is read from the task row and must still have at least five characters
            // after trimming.
            if (task == null || task.missedVisitReason == null || task.missedVisitReason.trim().length() < 5) {
                throw new IllegalStateException("Не сохранена причина непосещения");
            }
            PwaHttpClient.Response result = authorizedPostForm("/api/mobile/tasks/" + operation.taskId + "/missed",
                    PwaHttpClient.fields("comment", task.missedVisitReason));
            if (result.code != 200) throw new IllegalStateException(jsonError(result.body, "Причина непосещения: HTTP " + result.code));
            // Success is accepted only when a second fetch shows MISSED.
            MobileJsonParser.TaskDetails confirmed = fetchServerTask(operation.taskId);
            if (!"MISSED".equals(confirmed.task.status)) {
                throw new IllegalStateException("Сервер не подтвердил непосещение магазина");
            }
            updateFromConfirmedServer(confirmed.task);
            return;
        }
        if ("START".equals(operation.type)) {
            // The server visit is started only when it is still NEW.
            if ("NEW".equals(remote.task.status)) startServerTask(operation);
            else {
                // The server has already started the visit; take its state.
                updateFromConfirmedServer(remote.task);
            }
            return;
        }
        if ("DONE".equals(remote.task.status)) {
            // A previous attempt may have completed on the server before the
            // local success was recorded. Re-running FINISH there would fail
            // and keep the offline queue stuck.
            updateFromConfirmedServer(remote.task);
            markTaskContentSynced(operation.taskId);
            return;
        }
        // Every other row type first moves a NEW server visit to started, using the queued START
        // snapshot when there is one.
        if ("NEW".equals(remote.task.status)) startServerTask(operation);

        if ("DELETE_PHOTO".equals(operation.type)) {
            // For deletions categoryKey holds the server photo id.
            long serverPhotoId = Long.parseLong(operation.categoryKey);
            // The delete call bypasses the authorized wrappers, so an expired session is not
            // renewed here.
            PwaHttpClient.Response deleted = http.delete("/api/visit_photos/" + serverPhotoId);
            // 404 is an idempotent completion: the server no longer owns the object.
            if (deleted.code != 200 && deleted.code != 404) {
                throw new IllegalStateException("Удаление фото: HTTP " + deleted.code);
            }
            return;
        }
        if ("SAVE_CATEGORY".equals(operation.type)) {
            // A category the server task does not contain is dropped as done without a request.
            if (!serverHasCategory(remote, operation.categoryKey)) return;
            String path = "/api/mobile/tasks/" + operation.taskId + "/categories/" + operation.categoryKey + "/save";
            PwaHttpClient.Response response = authorizedPostMultipart(path, buildCategoryParts(operation.taskId, operation.categoryKey));
            // Success needs status 200 and the word "success" somewhere in the body.
            if (response.code != 200 || !response.body.contains("success")) {
                throw new IllegalStateException("Категория " + operation.categoryKey + ": HTTP " + response.code);
            }
            return;
        }
        if ("UNLOCK_CATEGORY".equals(operation.type)) {
            if (!serverHasCategory(remote, operation.categoryKey)) return;
            String path = "/api/mobile/tasks/" + operation.taskId + "/categories/" + operation.categoryKey + "/unlock";
            // Sent directly with no fields and without re-login; success needs 200 and "unlocked"
            // in the body.
            PwaHttpClient.Response response = http.postMultipart(path, new ArrayList<>());
            if (response.code != 200 || !response.body.contains("unlocked")) {
                throw new IllegalStateException("Открытие категории " + operation.categoryKey + ": HTTP " + response.code);
            }
            return;
        }
        if ("FINISH".equals(operation.type)) {
            PwaHttpClient.Response response = authorizedPostMultipart(
                    "/api/mobile/tasks/" + operation.taskId + "/finish", buildFinishParts(operation.taskId));
            if (!response.isSuccess()) {
                TaskEntity localTask = db.taskDao().get(operation.taskId);
                // When the server cancelled an automatic close, the visit reopens locally, its
                // FINISH row is removed and a distinct exception is raised.
                if (localTask != null && localTask.autoCloseToken != null &&
                        response.body.contains("AUTO_CLOSE_CANCELLED")) {
                    localTask.status = "IN_PROGRESS"; localTask.localCompletedAt = 0;
                    localTask.workDurationSeconds = 0; localTask.autoCloseToken = null;
                    db.taskDao().upsert(localTask);
                    db.syncOperationDao().deleteByUniqueKey("finish:" + operation.taskId);
                    throw new AutoCloseCancelledException();
                }
                throw new IllegalStateException(jsonError(response.body,
                        "Завершение: HTTP " + response.code));
            }
            // A FINISH is accepted only when a fresh fetch reports DONE; then the task and its
            // SKUs, extras and defects are marked synced.
            MobileJsonParser.TaskDetails confirmed = fetchServerTask(operation.taskId);
            if (!"DONE".equals(confirmed.task.status)) throw new IllegalStateException("Сервер не подтвердил завершение визита");
            updateFromConfirmedServer(confirmed.task);
            db.skuDao().markSynced(operation.taskId);
            db.extraTaskDao().markSynced(operation.taskId);
            db.defectDao().markSynced(operation.taskId);
        }
    }

    private boolean serverHasCategory(MobileJsonParser.TaskDetails remote, String categoryKey) {
        // A null server task or a null or blank category never matches.
        if (remote == null || categoryKey == null || categoryKey.trim().isEmpty()) return false;
        for (SkuEntity sku : remote.skus) if (categoryKey.equals(sku.categoryKey)) return true;
        return false;
    }

    private PhotoEntity parsePhotoOperation(SyncOperationEntity operation) {
        // The queued field holds the local photo id; text that is not a number gives null.
        try { return db.photoDao().get(Long.parseLong(operation.categoryKey)); }
        catch (NumberFormatException ignored) { return null; }
    }

    private boolean recoverPhotoReceipt(PhotoEntity photo, MobileJsonParser.TaskDetails remote) throws Exception {
        List<PhotoEntity> batch = batchMembers(photo);
        // A series whose every frame is already uploaded, confirmed and has a server id and URL
        // needs no further work.
        if (batch.stream().allMatch(member -> member.uploaded && member.serverConfirmedAt > 0 &&
                member.serverPhotoId > 0 && !member.serverUrl.isEmpty())) return true;
        List<PhotoEntity> receipts = new ArrayList<>();
        for (PhotoEntity member : batch) {
            PhotoEntity receipt = null;
            for (PhotoEntity candidate : remote.photos) {
                // Server photos are matched by task, client id, positive server id and non-empty
                // URL.
                if (!member.clientId.isEmpty() && member.taskId == candidate.taskId &&
                        member.clientId.equals(candidate.clientId) && candidate.serverPhotoId > 0 &&
                        !candidate.serverUrl.isEmpty()) { receipt = candidate; break; }
            }
            // One frame without a server copy sends the whole series down the upload path.
            if (receipt == null) return false;
            receipts.add(receipt);
        }
        // AI outcomes are expected only for categories the server task contains.
        boolean aiPending = serverHasCategory(remote, photo.categoryKey) &&
                PhotoWorkflow.shouldSubmitToAi(photo.operation, photo.aiStatus);
        long serverJobId = receipts.get(0).serverJobId;
        // All frames must point to one positive job id; otherwise the series is treated as not yet
        // accepted.
        if (aiPending) {
            if (serverJobId <= 0) return false;
            for (PhotoEntity receipt : receipts) {
                if (receipt.serverJobId != serverJobId) return false;
            }
        }
        for (PhotoEntity receipt : receipts) {
            // Each frame's storage is confirmed separately; a failed or mismatched receipt throws
            // and keeps both the queue row and the files.
            PwaHttpClient.Response response = authorizedGet("/api/mobile/photos/" + receipt.serverPhotoId + "/receipt");
            if (response.code != 200) throw new IllegalStateException("Проверка сохранённого фото: HTTP " + response.code);
            JSONObject json = new JSONObject(response.body);
            if (!json.optBoolean("stored") || json.optLong("id") != receipt.serverPhotoId ||
                    json.optLong("task_id") != photo.taskId ||
                    !receipt.clientId.equals(json.optString("client_photo_id"))) {
                throw new IllegalStateException("Сервер не подтвердил сохранность фото. Очередь и файлы сохранены на телефоне.");
            }
        }
        if (aiPending) {
            PwaHttpClient.Response response = authorizedGet("/api/ai_jobs/" + serverJobId);
            if (response.code != 200) throw new IllegalStateException("Статус AI: HTTP " + response.code);
            JSONObject jobJson = new JSONObject(response.body);
            MobileJsonParser.AiJob job = parser.parseAiJob(response.body);
            // The job must have the same id and belong to this task; an answer with no task_id
            // falls back to this task's id and passes.
            if (job.jobId != serverJobId || jobJson.optLong("task_id", photo.taskId) != photo.taskId) {
                throw new IllegalStateException("Ответ AI относится к другому заданию; фото остаются в очереди.");
            }
            for (int index = 0; index < batch.size(); index++) {
                // Receipts named by the job must match the listed receipts frame by frame in the
                // same order.
                if (receiptFor(batch.get(index), job).serverPhotoId != receipts.get(index).serverPhotoId) {
                    throw new IllegalStateException("Не совпадает подтверждение серии; фото остаются в очереди.");
                }
            }
            updateAiPhoto(photo, job);
        } else db.runInTransaction(() -> {
            for (int index = 0; index < batch.size(); index++) {
                PhotoEntity member = batch.get(index); PhotoEntity receipt = receipts.get(index);
                db.photoDao().markUploaded(member.localId,
                        receipt.serverPhotoId, receipt.serverUrl, "UPLOADED_WITHOUT_AI");
                db.photoDao().confirmReceipt(member.localId, System.currentTimeMillis());
            }
        });
        return true;
    }

    private void uploadPhotoDirect(PhotoEntity photo) throws Exception {
        File file = new File(photo.localPath);
        if (!file.isFile()) throw new IllegalStateException("Файл фото не найден: " + photo.localId);
        List<PwaHttpClient.Part> parts = new ArrayList<>();
        parts.add(PwaHttpClient.Part.field("client_photo_id", photo.clientId));
        parts.add(PwaHttpClient.Part.field("category", photo.categoryKey));
        // Final-shelf photos are sent as a shelf position, all others as a shelf analysis.
        parts.add(PwaHttpClient.Part.field("kind", "FINAL_SHELF".equals(photo.operation) ? "SHELF_POSITION" : "SHELF_ANALYSIS"));
        parts.add(PwaHttpClient.Part.field("quality_mode", photo.qualityMode));
        parts.add(PwaHttpClient.Part.field("image_width", String.valueOf(photo.imageWidth)));
        parts.add(PwaHttpClient.Part.field("image_height", String.valueOf(photo.imageHeight)));
        parts.add(PwaHttpClient.Part.field("file_size_bytes", String.valueOf(photo.fileSizeBytes)));
        appendPhotoEvidence(parts, photo);
        parts.add(PwaHttpClient.Part.file("photo", file));
        PwaHttpClient.Response response = authorizedPostMultipart("/api/mobile/tasks/" + photo.taskId + "/photos", parts);
        // 200 and 201 both count as stored.
        if (response.code != 200 && response.code != 201) throw new IllegalStateException(jsonError(response.body, "Фото: HTTP " + response.code));
        JSONObject body = new JSONObject(response.body);
        // Missing id or URL in the reply are stored as 0 and "".
        db.photoDao().markUploaded(photo.localId, body.optLong("id", 0), body.optString("url", ""), "UPLOADED_WITHOUT_AI");
        db.photoDao().confirmReceipt(photo.localId, System.currentTimeMillis());
    }

    private static void appendPhotoEvidence(List<PwaHttpClient.Part> parts, PhotoEntity photo) {
        // A single photo's evidence fields carry no suffix.
        appendPhotoEvidence(parts, photo, "");
    }

    private static void appendPhotoEvidence(List<PwaHttpClient.Part> parts, PhotoEntity photo, String fieldSuffix) {
        // Every capture-metadata key is sent under its own name plus the suffix; metadata that is
        // not valid JSON is skipped silently.
        try { JSONObject metadata = new JSONObject(photo.captureMetadata);
            for (Iterator<String> keys = metadata.keys(); keys.hasNext();) {
                String key = keys.next(); parts.add(PwaHttpClient.Part.field(key + fieldSuffix, metadata.optString(key)));
            }
        } catch (Exception ignored) {}
        parts.add(PwaHttpClient.Part.field("photo_captured_at_ms" + fieldSuffix, String.valueOf(photo.createdAt)));
        // GPS fields are sent only when latitude, longitude and accuracy are all present; with
        // suffix "2" they become photo_latitude2 and so on.
        if (photo.captureLatitude != null && photo.captureLongitude != null && photo.captureAccuracy != null) {
            parts.add(PwaHttpClient.Part.field("photo_latitude" + fieldSuffix, String.valueOf(photo.captureLatitude)));
            parts.add(PwaHttpClient.Part.field("photo_longitude" + fieldSuffix, String.valueOf(photo.captureLongitude)));
            parts.add(PwaHttpClient.Part.field("photo_gps_accuracy" + fieldSuffix, String.valueOf(photo.captureAccuracy)));
            parts.add(PwaHttpClient.Part.field("photo_gps_at_ms" + fieldSuffix, String.valueOf(photo.captureGpsAt)));
        }
    }

    private void startServerTask(long taskId) throws Exception {
        // Uses the queued START row's location snapshot and time when one exists, otherwise none.
        SyncOperationEntity start = db.syncOperationDao().getByUniqueKey("start:" + taskId);
        startServerTask(taskId, start == null ? "" : start.categoryKey, start == null ? 0 : start.createdAt);
    }

    private void startServerTask(SyncOperationEntity operation) throws Exception {
        // A START row supplies itself; other row types look up the task's START row.
        SyncOperationEntity start = "START".equals(operation.type) ? operation
                : db.syncOperationDao().getByUniqueKey("start:" + operation.taskId);
        startServerTask(operation.taskId, start == null ? "" : start.categoryKey, start == null ? 0 : start.createdAt);
    }

    private void startServerTask(long taskId, String locationSnapshot, long queuedAt) throws Exception {
        TaskEntity task = db.taskDao().get(taskId);
        if (task == null) throw new IllegalStateException("Задание не найдено на телефоне");
        List<PwaHttpClient.Part> parts = new ArrayList<>();
        // The queued time is preferred over the task's local start, and both go through the time
        // sanitizer together with the planned date.
        long serverStartedAt = ClientTimeSanitizer.forServer(queuedAt > 0 ? queuedAt : task.localStartedAt, task.plannedDate, false);
        parts.add(PwaHttpClient.Part.field("started_at_ms", String.valueOf(serverStartedAt)));
        parts.add(PwaHttpClient.Part.field("gps_override", task.gpsOverride ? "1" : "0"));
        parts.add(PwaHttpClient.Part.field("gps_override_permit", task.gpsOverridePermit));
        // An empty snapshot splits into one empty piece, so only a full three-part snapshot is
        // used and anything else falls back to the task's stored fix.
        String[] queuedLocation = locationSnapshot == null ? new String[0] : locationSnapshot.split("\\|");
        if (queuedLocation.length == 3) {
            parts.add(PwaHttpClient.Part.field("latitude", queuedLocation[0]));
            parts.add(PwaHttpClient.Part.field("longitude", queuedLocation[1]));
            parts.add(PwaHttpClient.Part.field("location_captured_at_ms", queuedLocation[2]));
        } else if (task.locationCaptured) {
            // Fall back to the location stored on the task.
            parts.add(PwaHttpClient.Part.field("latitude", String.valueOf(task.latitude)));
            parts.add(PwaHttpClient.Part.field("longitude", String.valueOf(task.longitude)));
            parts.add(PwaHttpClient.Part.field("location_captured_at_ms", String.valueOf(task.locationCapturedAt)));
        }
        PwaHttpClient.Response response = authorizedPostMultipart("/api/mobile/tasks/" + taskId + "/start", parts);
        // Only 200 counts as started.
        if (response.code != 200) throw new IllegalStateException(jsonError(response.body, "Начало визита: HTTP " + response.code));
    }

    private void recordStartAttempt(SyncOperationEntity operation) throws Exception {
        // The payload must be exactly "lat|lon|time"; anything else is treated as damaged and
        // fails the row.
        String[] parts = operation.categoryKey == null ? new String[0] : operation.categoryKey.split("\\|");
        if (parts.length != 3) throw new IllegalStateException("Повреждены данные GPS-попытки");
        List<PwaHttpClient.Part> request = new ArrayList<>();
        request.add(PwaHttpClient.Part.field("latitude", parts[0]));
        request.add(PwaHttpClient.Part.field("longitude", parts[1]));
        request.add(PwaHttpClient.Part.field("attempted_at_ms", parts[2]));
        PwaHttpClient.Response response = authorizedPostMultipart("/api/mobile/tasks/" + operation.taskId + "/start-attempt", request);
        // Any 2xx status counts as recorded.
        if (!response.isSuccess()) throw new IllegalStateException(jsonError(response.body, "GPS-попытка: HTTP " + response.code));
    }

    private List<PwaHttpClient.Part> buildCategoryParts(long taskId, String categoryKey) {
        List<PwaHttpClient.Part> parts = new ArrayList<>();
        // Sends every row of the category, dirty or not.
        for (SkuEntity sku : db.skuDao().getForTask(taskId)) {
            if (!categoryKey.equals(sku.categoryKey)) continue;
            appendSku(parts, sku);
        }
        return parts;
    }

    private List<PwaHttpClient.Part> buildFinishParts(long taskId) {
        List<PwaHttpClient.Part> parts = new ArrayList<>();
        // Fixed action and client fields come first.
        parts.add(PwaHttpClient.Part.field("action", "finish"));
        parts.add(PwaHttpClient.Part.field("client_source", "android"));
        TaskEntity task = db.taskDao().get(taskId);
        // The auto-close token is sent only when one is stored.
        if (task != null && task.autoCloseToken != null) {
            parts.add(PwaHttpClient.Part.field("auto_close_token", task.autoCloseToken));
        }
        if (task != null) {
            // Both times are sanitized against the planned date; the last argument marks which one
            // is the completion.
            long startedAt = ClientTimeSanitizer.forServer(task.localStartedAt, task.plannedDate, false);
            long completedAt = ClientTimeSanitizer.forServer(task.localCompletedAt, task.plannedDate, true);
            // Drop the start time when the pair does not form a valid visit interval.
            if (!ClientTimeSanitizer.validVisitInterval(startedAt, completedAt)) {
                startedAt = 0;
            }
            // Zero values are left out, so an invalid interval sends only the completion time.
            if (startedAt > 0) parts.add(PwaHttpClient.Part.field("client_started_at_ms", String.valueOf(startedAt)));
            if (completedAt > 0) parts.add(PwaHttpClient.Part.field("client_completed_at_ms", String.valueOf(completedAt)));
            // Flags are sent as "on" only when true and omitted otherwise; the final comment is
            // always sent.
            if (task.isClean) parts.add(PwaHttpClient.Part.field("is_clean", "on"));
            if (task.tagsOk) parts.add(PwaHttpClient.Part.field("tags_ok", "on"));
            if (task.rotationOk) parts.add(PwaHttpClient.Part.field("rotation_ok", "on"));
            if (task.expiryWarning) parts.add(PwaHttpClient.Part.field("expiry_warning", "on"));
            parts.add(PwaHttpClient.Part.field("final_comment", task.finalComment));
        }
        // Every SKU row of the task is included, across all categories.
        for (SkuEntity sku : db.skuDao().getForTask(taskId)) appendSku(parts, sku);
        for (ExtraTaskEntity extra : db.extraTaskDao().getForTask(taskId)) {
            parts.add(PwaHttpClient.Part.field("extra_comment_" + extra.serverExtraId, extra.comment));
            addFile(parts, "extra_photo_" + extra.serverExtraId, extra.photoPath);
        }
        for (DefectEntity defect : db.defectDao().getForTask(taskId)) {
            // Local rows get the "android-" prefix and others "db-": dirty defect 7 in "dairy"
            // sends defect_row_key_dairy[]=android-7 and defect_type_dairy_android-7.
            String rowKey = (defect.localDirty ? "android-" : "db-") + defect.localId;
            parts.add(PwaHttpClient.Part.field("defect_row_key_" + defect.categoryKey + "[]", rowKey));
            parts.add(PwaHttpClient.Part.field("defect_type_" + defect.categoryKey + "_" + rowKey, defect.defectType));
            parts.add(PwaHttpClient.Part.field("defect_sku_" + defect.categoryKey + "_" + rowKey, defect.skuName));
            parts.add(PwaHttpClient.Part.field("defect_date_" + defect.categoryKey + "_" + rowKey, defect.expiryDate));
            parts.add(PwaHttpClient.Part.field("defect_comment_" + defect.categoryKey + "_" + rowKey, defect.comment));
            addFile(parts, "defect_photo_" + defect.categoryKey + "_" + rowKey, defect.photoPath);
        }
        // Only the first GENERAL photo is attached, as extra_photo.
        boolean firstGeneral = true;
        for (PhotoEntity photo : db.photoDao().getForTask(taskId)) {
            if (firstGeneral && "GENERAL".equals(photo.kind)) {
                addFile(parts, "extra_photo", photo.localPath); firstGeneral = false;
            }
        }
        return parts;
    }

    private static void appendSku(List<PwaHttpClient.Part> parts, SkuEntity sku) {
        // Every field name ends in the rule id; the match flag goes as yes or no.
        parts.add(PwaHttpClient.Part.field("match_" + sku.ruleId, sku.isMatch ? "yes" : "no"));
        parts.add(PwaHttpClient.Part.field("facings_" + sku.ruleId, sku.facings));
        parts.add(PwaHttpClient.Part.field("single_facing_reason_" + sku.ruleId, sku.lowFacingsReason));
        parts.add(PwaHttpClient.Part.field("single_facing_comment_" + sku.ruleId, sku.lowFacingsComment));
        parts.add(PwaHttpClient.Part.field("facings_decrease_comment_" + sku.ruleId, sku.facingsDecreaseComment));
        parts.add(PwaHttpClient.Part.field("prolonged_absence_reason_" + sku.ruleId, sku.prolongedAbsenceReason));
        parts.add(PwaHttpClient.Part.field("prolonged_absence_comment_" + sku.ruleId, sku.prolongedAbsenceComment));
        parts.add(PwaHttpClient.Part.field("price_reg_" + sku.ruleId, sku.priceRegular));
        parts.add(PwaHttpClient.Part.field("price_promo_" + sku.ruleId, sku.pricePromo));
        parts.add(PwaHttpClient.Part.field("reason_" + sku.ruleId, sku.reason));
        parts.add(PwaHttpClient.Part.field("previous_price_reg_" + sku.ruleId, sku.previousPriceRegular));
        parts.add(PwaHttpClient.Part.field("previous_price_promo_" + sku.ruleId, sku.previousPricePromo));
        parts.add(PwaHttpClient.Part.field("price_source_" + sku.ruleId, sku.priceSource));
        parts.add(PwaHttpClient.Part.field("ai_price_changed_" + sku.ruleId, sku.aiPriceChanged ? "1" : "0"));
        // The AI job id is sent only when one is recorded.
        if (sku.aiJobId > 0) parts.add(PwaHttpClient.Part.field("ai_job_id_" + sku.ruleId, String.valueOf(sku.aiJobId)));
    }

    private static void addFile(List<PwaHttpClient.Part> parts, String name, String path) {
        // An empty path or a missing file adds no part and raises no error.
        if (path == null || path.isEmpty()) return;
        File file = new File(path);
        if (file.isFile()) parts.add(PwaHttpClient.Part.file(name, file));
    }

    private void updateFromConfirmedServer(TaskEntity confirmed) {
        TaskEntity local = db.taskDao().get(confirmed.serverId);
        // A known task is updated field by field; an unknown one is stored as the server sent it.
        if (local != null) {
            // A server state of IN_PROGRESS must not discard unsynced local edits.
            if (local.localDirty && "IN_PROGRESS".equals(confirmed.status)) return;
            // Start, completion and duration are taken from the server only when it reports them.
            local.status = confirmed.status;
            local.syncState = "SYNCED"; local.localDirty = false; local.downloadedAt = System.currentTimeMillis();
            // Times and duration are copied only when positive, so server zeros keep local values.
            if (confirmed.localStartedAt > 0) local.localStartedAt = confirmed.localStartedAt;
            if (confirmed.localCompletedAt > 0) local.localCompletedAt = confirmed.localCompletedAt;
            if (confirmed.workDurationSeconds > 0) local.workDurationSeconds = confirmed.workDurationSeconds;
            // The missed-visit reason and time always follow the server, even when empty.
            local.missedVisitReason = confirmed.missedVisitReason;
            local.missedVisitReportedAt = confirmed.missedVisitReportedAt;
            db.taskDao().upsert(local);
        } else {
            // A task stored for the first time is tagged with the current profile and marked
            // SYNCED.
            confirmed.profileId = session.getProfileId();
            confirmed.syncState = "SYNCED";
            db.taskDao().upsert(confirmed);
        }
    }

    private void markTaskContentSynced(long taskId) {
        // Clears pending state on the task's SKUs, extras and defects only; the task row is left
        // as it is.
        db.skuDao().markSynced(taskId);
        db.extraTaskDao().markSynced(taskId);
        db.defectDao().markSynced(taskId);
    }

    private static String jsonString(JSONObject json, String name) {
        // A missing key, a JSON null or the text "null" in any case all read as "".
        if (json == null || json.isNull(name)) return "";
        String value = json.optString(name, "");
        return "null".equalsIgnoreCase(value) ? "" : value;
    }

    private void markTaskPending(long taskId) {
        TaskEntity task = db.taskDao().get(taskId);
        if (task == null) return;
        // Any local change sets the dirty flag, PENDING state and edit time together.
        task.localDirty = true; task.syncState = "PENDING"; task.editedAt = System.currentTimeMillis();
        db.taskDao().upsert(task);
    }

    private PwaHttpClient.Response authorizedGet(String path) throws Exception {
        // Retries exactly once after a fresh login; a second unauthorized answer becomes
        // AuthException.
        requireProfile();
        PwaHttpClient.Response response = http.get(path);
        if (isUnauthorized(response)) {
            reauthenticate();
            response = http.get(path);
        }
        if (isUnauthorized(response)) throw new AuthException("Сессия истекла. Выполните вход при наличии интернета");
        return response;
    }

    private PwaHttpClient.Response authorizedPostMultipart(String path, List<PwaHttpClient.Part> parts)
            throws Exception {
        // Same single retry as authorizedGet; the same parts list is sent again on the retry.
        requireProfile();
        PwaHttpClient.Response response = http.postMultipart(path, parts);
        if (isUnauthorized(response)) {
            reauthenticate();
            response = http.postMultipart(path, parts);
        }
        if (isUnauthorized(response)) throw new AuthException("Сессия истекла. Выполните вход при наличии интернета");
        return response;
    }

    private PwaHttpClient.Response authorizedPostForm(String path, Map<String, String> fields) throws Exception {
        // Same single retry with the same fields; other statuses are returned to the caller to
        // judge.
        requireProfile();
        PwaHttpClient.Response response = http.postForm(path, fields);
        if (isUnauthorized(response)) {
            reauthenticate();
            response = http.postForm(path, fields);
        }
        if (isUnauthorized(response)) throw new AuthException("Сессия истекла. Выполните вход при наличии интернета");
        return response;
    }

    /**
     * Re-authenticate with the saved password.  The cookie is removed first so a stale
     * server session can never mask an authentication failure.
     */
    private void reauthenticate() throws Exception {
        String profileId = session.getProfileId();
        String password = session.getSavedPassword();
        // Without a stored profile or password the caller must sign in by hand.
        if (profileId.isEmpty() || password.isEmpty()) throw new AuthException("Для синхронизации требуется повторный вход");
        // Clearing the cookie first means the login reply decides success on its own.
        session.setCookie("");
        PwaHttpClient.Response response = http.postForm("/api/mobile/login",
                PwaHttpClient.fields("merch_id", profileId, "password", password));
        // Only status 200 counts as signed in again.
        if (response.code != 200) throw new AuthException("Автоматический вход не выполнен. Введите пароль снова");
    }

    private static boolean isUnauthorized(PwaHttpClient.Response response) {
        // 401 counts, and so does a redirect to "/" or to a location containing "login": 302 to
        // "/login?next=x" is unauthorized, 302 to "/tasks" is not.
        if (response.code == 401) return true;
        if (response.code < 300 || response.code >= 400) return false;
        return response.location.equals("/") || response.location.contains("login");
    }

    private void requireProfile() throws AuthException {
        // An empty profile id means no one is signed in.
        if (session.getProfileId().isEmpty()) throw new AuthException("Нет сохранённого профиля");
    }

    private void restoreSession(String previousCookie, String previousProfileId,
                                String previousProfileName, String previousPassword) {
        // Only non-empty previous values are written back; empty ones leave the current value in
        // place.
        if (previousCookie != null && !previousCookie.isEmpty()) session.setCookie(previousCookie);
        if (previousProfileId != null && !previousProfileId.isEmpty()) session.setProfile(previousProfileId, previousProfileName);
        if (previousPassword != null && !previousPassword.isEmpty()) session.setSavedPassword(previousPassword);
    }

    private static String jsonError(String body, String fallback) {
        try {
            // A JSON body with a non-empty "error" returns that text; JSON without it returns the
            // fallback.
            String error = new JSONObject(body).optString("error", "");
            if (!error.isEmpty()) return error;
        } catch (Exception ignored) {
            // A non-JSON body is returned trimmed unless it is empty or HTML.
            String trimmed = body == null ? "" : body.trim();
            // A non-JSON body over 300 characters is cut to its first 300; empty or "<"-prefixed
            // bodies give the fallback.
            if (!trimmed.isEmpty() && !trimmed.startsWith("<")) {
                return trimmed.length() > 300 ? trimmed.substring(0, 300) : trimmed;
            }
        }
        return fallback;
    }

    /** Server-owned SKU assignment metadata; preserves in-progress user answers. */
    static void mergeServerReferenceFields(SkuEntity into, SkuEntity from) {
        // Previous-visit values and the prolonged-absence facts always follow the server.
        into.previousPriceRegular = from.previousPriceRegular;
        into.previousPricePromo = from.previousPricePromo;
        into.previousFacings = from.previousFacings;
        into.prolongedAbsenceRequired = from.prolongedAbsenceRequired;
        into.prolongedAbsenceDays = from.prolongedAbsenceDays;
        into.prolongedAbsenceSince = from.prolongedAbsenceSince;
        // Reason and comment fields follow the server only while the row has no local edits.
        if (!into.localDirty) {
            into.lowFacingsReason = from.lowFacingsReason;
            into.lowFacingsComment = from.lowFacingsComment;
            into.facingsDecreaseComment = from.facingsDecreaseComment;
            into.prolongedAbsenceReason = from.prolongedAbsenceReason;
            into.prolongedAbsenceComment = from.prolongedAbsenceComment;
        }
        // Shelf order and location are reference data, not user input, so they
        // must follow the server even when the operator has a dirty present/
        // absent or facings draft. Otherwise an administrator reorder can leave
        // the phone navigating in the old order.
        into.shelfGroup = from.shelfGroup;
        into.shelfGroupOrder = from.shelfGroupOrder;
        into.shelfOrder = from.shelfOrder;
        into.shelfLabel = from.shelfLabel;
        // Fill the network code from the server when the local row has none.
        if (into.networkCode == null || into.networkCode.isEmpty()) {
            into.networkCode = from.networkCode;
        }
        // Fill the package text from the server when the local row has none.
        if (into.packageInfo == null || into.packageInfo.isEmpty()) {
            into.packageInfo = from.packageInfo;
        }
    }

    /**
     * Reconcile one complete server SKU roster against the local cache.
     *
     * <p>Rows are matched by rule id inside this task; otherwise a local row
     * with the same business identity is reused.</p>
     */
    private void reconcileTaskSkus(long taskId, List<SkuEntity> incomingRows, TaskEntity localTask) {
        SkuDao skuDao = db.skuDao();
        List<SkuEntity> existingRows = skuDao.getForTask(taskId);
        // Local rows are indexed by rule id and by logical key; one logical key can hold several
        // rows.
        Map<String, SkuEntity> byRuleId = new LinkedHashMap<>();
        Map<String, List<SkuEntity>> byLogicalKey = new LinkedHashMap<>();
        for (SkuEntity row : existingRows) {
            byRuleId.put(row.ruleId, row);
            byLogicalKey.computeIfAbsent(logicalSkuKey(row), ignore -> new ArrayList<>()).add(row);
        }

        Set<String> incomingRuleIds = new HashSet<>();
        Set<String> incomingLogicalKeys = new HashSet<>();
        // Tracks local rows already taken, so one local row is matched to at most one incoming
        // row.
        Set<String> usedRuleIds = new HashSet<>();
        for (SkuEntity incomingRow : incomingRows) {
            incomingRuleIds.add(incomingRow.ruleId);
            String logicalKey = logicalSkuKey(incomingRow);
            incomingLogicalKeys.add(logicalKey);
            SkuEntity localRow = byRuleId.get(incomingRow.ruleId);
            // With no rule-id match the first unused local row with the same logical key is
            // adopted, keeping its finished flag and, when dirty, its edits.
            if (localRow == null) {
                localRow = firstUnused(byLogicalKey.get(logicalKey), usedRuleIds);
                if (localRow != null) {
                    usedRuleIds.add(localRow.ruleId);
                    incomingRow.categoryFinished = localRow.categoryFinished;
                    if (localRow.localDirty) copyLocalSkuEdits(incomingRow, localRow);
                }
            } else {
                // For a rule-id match the local finished flag is kept only while the task itself
                // is dirty.
                if (localTask != null && localTask.localDirty) {
                    incomingRow.categoryFinished = localRow.categoryFinished;
                }
                // A dirty local row stays the saved version and takes only the server reference
                // fields.
                if (localRow.localDirty) {
                    mergeServerReferenceFields(localRow, incomingRow);
                    incomingRow = localRow;
                }
            }
            skuDao.upsert(incomingRow);
        }

        // Local rows whose rule id the server no longer sends are removed when an equivalent row
        // arrived or when they have no edits; dirty rows with no equivalent stay.
        for (SkuEntity localRow : existingRows) {
            if (incomingRuleIds.contains(localRow.ruleId)) continue;
            boolean replacedByEquivalent = incomingLogicalKeys.contains(logicalSkuKey(localRow));
            if (replacedByEquivalent || !localRow.localDirty) {
                skuDao.delete(taskId, localRow.ruleId);
            }
        }
    }

    private static SkuEntity firstUnused(List<SkuEntity> rows, Set<String> usedRuleIds) {
        // A logical key with no local rows gives null.
        if (rows == null) return null;
        for (SkuEntity row : rows) {
            if (!usedRuleIds.contains(row.ruleId)) return row;
        }
        return null;
    }

    static String logicalSkuKey(SkuEntity row) {
        // A non-empty network code alone defines identity: " AB-12 " becomes "code:ab 12".
        // Otherwise category, title and package text are joined with "|".
        String code = normalizedIdentityPart(row == null ? "" : row.networkCode);
        if (!code.isEmpty()) return "code:" + code;
        return "text:" + normalizedIdentityPart(row == null ? "" : row.categoryKey) +
                '|' + normalizedIdentityPart(row == null ? "" : row.title) +
                '|' + normalizedIdentityPart(row == null ? "" : row.packageInfo);
    }

    private static String normalizedIdentityPart(String value) {
        if (value == null) return "";
        // Lower-cases, folds ё into е and turns runs of other characters into one space: "Milk
        // 3.2% (1L)" becomes "milk 3 2 1l".
        return value.trim().toLowerCase(Locale.ROOT)
                .replace('ё', 'е')
                // Collapse punctuation and whitespace into single spaces.
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim();
    }

    static void copyLocalSkuEdits(SkuEntity target, SkuEntity source) {
        // Copies every user-entered answer and AI price field, then marks the target dirty so
        // later merges keep it.
        target.isMatch = source.isMatch; target.facings = source.facings;
        target.lowFacingsReason = source.lowFacingsReason;
        target.lowFacingsComment = source.lowFacingsComment;
        target.facingsDecreaseComment = source.facingsDecreaseComment;
        target.prolongedAbsenceReason = source.prolongedAbsenceReason;
        target.prolongedAbsenceComment = source.prolongedAbsenceComment;
        target.priceRegular = source.priceRegular; target.pricePromo = source.pricePromo;
        target.priceSource = source.priceSource; target.reason = source.reason;
        target.aiPriceChanged = source.aiPriceChanged; target.aiJobId = source.aiJobId;
        target.aiConfidence = source.aiConfidence; target.localDirty = true;
    }

    private static String safeMessage(Exception e) {
        String message = e.getMessage();
        // A null or empty message is replaced by the exception's class name so the stored error is
        // never blank.
        return message == null || message.isEmpty() ? e.getClass().getSimpleName() : message;
    }

    /**
     * Marks sign-in and session problems, kept apart from transport and server errors.
     */
    public static final class AuthException extends Exception {
        public AuthException(String message) { super(message); }
    }

    /** A destructive cleanup outcome that must not be mistaken for transient sync work. */
    static final class MissingServerTaskException extends Exception {
        /**
         * Carries the task id so the sync loop can purge that task's queue rows.
         */
        final long taskId;
        MissingServerTaskException(long taskId) {
            super("Задание №" + taskId + " удалено или больше не назначено этому мерчендайзеру");
            this.taskId = taskId;
        }
    }

    /**
     * One processing mode offered by the server; the label is never blank, since the loader falls
     * back to the key.
     */
    public static final class AiProcessingMode {
        public final String key;
        public final String label;
        public final String description;

        AiProcessingMode(String key, String label, String description) {
            this.key = key;
            this.label = label;
            this.description = description;
        }
    }

    /**
     * One chat contact with a city and an unread count.
     */
    public static final class ChatUser {
        public final long id;
        public final String name;
        public final String city;
        public final int unread;

        ChatUser(long id, String name, String city, int unread) {
            this.id = id;
            this.name = name;
            this.city = city;
            this.unread = unread;
        }

        @Override
        public String toString() {
            // City and count appear only when present: name "N", city "C", unread 2 give "N · C
            // (2)".
            return name + (city.isEmpty() ? "" : " · " + city) + (unread > 0 ? " (" + unread + ")" : "");
        }
    }

    public static final class ChatMessage {
        public final long id;
        public final long senderId;
        public final long recipientId;
        public final String text;
        public final String fileUrl;
        public final String originalName;
        public final String mimeType;
        public final String createdAt;

        /**
         * Text fields go through jsonString, so JSON null and the literal "null" become "".
         */
        ChatMessage(JSONObject row) {
            id = row.optLong("id");
            senderId = row.optLong("sender_id");
            recipientId = row.optLong("recipient_id");
            text = jsonString(row, "text");
            fileUrl = jsonString(row, "file_url");
            originalName = jsonString(row, "original_name");
            mimeType = jsonString(row, "mime_type");
            createdAt = jsonString(row, "created_at");
        }
    }

    /**
     * Raised when the server refuses an automatic close; by then the local visit has been reopened
     * and its FINISH row removed.
     */
    public static final class AutoCloseCancelledException extends Exception {
        public AutoCloseCancelledException() {
            super("Автозавершение отменено настройками. Визит остаётся открытым.");
        }
    }
}
