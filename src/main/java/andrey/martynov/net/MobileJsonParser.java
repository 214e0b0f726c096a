/*
 * Turns JSON response bodies from the mobile backend into entity objects and small result holders.
 * parseProfiles and parseTaskList read top-level arrays, and parseTaskDetails extends one task
 * with its SKUs, extra assignments, defects and already uploaded photos. parseAiJob turns an AI
 * job response into an AiJob with per-photo receipts, readable layout and product summaries, and
 * per-item results. The private helpers turn JSON nulls and missing keys into empty strings or
 * zero, so callers get blank values instead of nulls. No state is kept between calls except
 * through VisitPolicy.update, which every task parse calls.
 */
package andrey.martynov.net;

import andrey.martynov.data.DefectEntity;
import andrey.martynov.data.ExtraTaskEntity;
import andrey.martynov.data.PhotoEntity;
import andrey.martynov.data.ProfileEntity;
import andrey.martynov.data.SkuEntity;
import andrey.martynov.data.TaskEntity;
import andrey.martynov.util.CategoryLabels;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileJsonParser {
    /**
     * getJSONArray and getString throw when "profiles" or an entry's "id" is absent, so one bad
     * entry fails the whole list; a missing name gets the fixed fallback label.
     */
    public List<ProfileEntity> parseProfiles(String body) throws Exception {
        JSONObject root = new JSONObject(body);
        JSONArray profiles = root.getJSONArray("profiles");
        ArrayList<ProfileEntity> output = new ArrayList<>();
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject item = profiles.getJSONObject(index);
            ProfileEntity profile = new ProfileEntity();
            profile.serverId = item.getString("id");
            profile.displayName = item.optString("name", "Мерчендайзер");
            output.add(profile);
        }
        return output;
    }

    /**
     * Each array entry goes through parseTask, so list tasks carry only the basic fields and none
     * of the checklist flags or children filled by parseTaskDetails.
     */
    public List<TaskEntity> parseTaskList(String body) throws Exception {
        JSONObject root = new JSONObject(body);
        JSONArray tasks = root.getJSONArray("tasks");
        ArrayList<TaskEntity> output = new ArrayList<>();
        for (int index = 0; index < tasks.length(); index++) {
            output.add(parseTask(tasks.getJSONObject(index)));
        }
        return output;
    }

    /**
     * The root object is itself the task, so parseTask reads it first and the extra flags are then
     * set on top. Every child entity copies task.serverId as its taskId, so a body without "id"
     * links its children to task 0.
     */
    public TaskDetails parseTaskDetails(String body) throws Exception {
        JSONObject root = new JSONObject(body);
        TaskDetails details = new TaskDetails();
        TaskEntity task = parseTask(root);
        task.isClean = root.optBoolean("is_clean", false);
        task.tagsOk = root.optBoolean("tags_ok", false);
        task.rotationOk = root.optBoolean("rotation_ok", false);
        task.expiryWarning = root.optBoolean("expiry_warning", false);
        task.finalComment = root.optString("final_comment", "");
        task.requireFacings = root.optBoolean("facings_required", false);
        // Both photo requirement flags stay at their TaskEntity defaults when the
        // "photo_requirements" object is absent.
        JSONObject requirements = root.optJSONObject("photo_requirements");
        if (requirements != null) {
            task.requireFirstPhoto = requirements.optBoolean("first_shelf", false);
            task.requireSecondPhoto = requirements.optBoolean("second_competitors", false);
        }
        details.task = task;

        JSONArray categories = root.optJSONArray("categories");
        if (categories != null) {
            for (int categoryIndex = 0; categoryIndex < categories.length(); categoryIndex++) {
                JSONObject category = categories.getJSONObject(categoryIndex);
                // A category without "key" is filed under "other". The server's "name", or failing
                // that the key itself, is passed to CategoryLabels.name as the second argument.
                String categoryKey = category.optString("key", "other");
                String categoryName = CategoryLabels.name(categoryKey, category.optString("name", categoryKey));
                boolean categoryFinished = category.optBoolean("is_finished", false);
                JSONArray items = category.optJSONArray("items");
                // A category with no "items" array adds no SKUs, though it still reads its name
                // and finished flag.
                if (items == null) continue;
                for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                    JSONObject sourceItem = items.getJSONObject(itemIndex);
                    SkuEntity sku = new SkuEntity();
                    sku.taskId = task.serverId;
                    // rule_id is required: getString throws when it is missing, which aborts the
                    // whole details parse.
                    sku.ruleId = sourceItem.getString("rule_id");
                    sku.categoryKey = categoryKey;
                    sku.categoryName = categoryName;
                    sku.categoryFinished = categoryFinished;
                    sku.title = sourceItem.optString("title", "SKU");
                    sku.networkCode = sourceItem.optString("network_code", "");
                    sku.packageInfo = joinInfo(
                        sourceItem.optString("weight", ""),
                        sourceItem.optString("packaging", "")
                    );
                    // Presence defaults to true, so an item without "present" counts as a match.
                    sku.isMatch = sourceItem.optBoolean("present", true);
                    sku.reason = nullableString(sourceItem, "reason");
                    sku.facings = nullableNumber(sourceItem, "facings");
                    sku.previousFacings = nullableNumber(sourceItem, "previous_facings");
                    sku.lowFacingsReason = nullableString(sourceItem, "single_facing_reason");
                    sku.lowFacingsComment = nullableString(sourceItem, "single_facing_comment");
                    sku.facingsDecreaseComment = nullableString(sourceItem, "facings_decrease_comment");
                    sku.prolongedAbsenceRequired = sourceItem.optBoolean("prolonged_absence_required", false);
                    sku.prolongedAbsenceDays = sourceItem.optInt("prolonged_absence_days", 0);
                    sku.prolongedAbsenceSince = nullableString(sourceItem, "prolonged_absence_since");
                    sku.prolongedAbsenceReason = nullableString(sourceItem, "prolonged_absence_reason");
                    sku.prolongedAbsenceComment = nullableString(sourceItem, "prolonged_absence_comment");
                    sku.priceRegular = nullableNumber(sourceItem, "price_regular");
                    sku.pricePromo = nullableNumber(sourceItem, "price_promo");
                    sku.previousPriceRegular = nullableNumber(sourceItem, "previous_price_regular");
                    sku.previousPricePromo = nullableNumber(sourceItem, "previous_price_promo");
                    sku.priceSource = nullableString(sourceItem, "price_source");
                    // A missing current price is filled from the previous visit's price, and
                    // priceSource is overwritten to "previous". For example, price_regular null
                    // and previous_price_regular 89.9 gives priceRegular "89.9". The promo check
                    // below is independent, so either fallback alone sets the source.
                    if (sku.priceRegular.isEmpty() && !sku.previousPriceRegular.isEmpty()) {
                        sku.priceRegular = sku.previousPriceRegular;
                        sku.priceSource = "previous";
                    }
                    if (sku.pricePromo.isEmpty() && !sku.previousPricePromo.isEmpty()) {
                        sku.pricePromo = sku.previousPricePromo;
                        sku.priceSource = "previous";
                    }
                    sku.shelfGroup = nullableString(sourceItem, "shelf_group");
                    sku.shelfGroupOrder = sourceItem.optInt("shelf_group_order", 0);
                    sku.shelfOrder = sourceItem.optInt("shelf_order", 0);
                    sku.shelfLabel = nullableString(sourceItem, "shelf_label");
                    sku.aiPriceChanged = sourceItem.optBoolean("ai_price_changed", false);
                    sku.aiJobId = sourceItem.optLong("ai_job_id", 0);
                    details.skus.add(sku);
                }
            }
        }

        JSONArray extras = root.optJSONArray("assignments");
        if (extras != null) {
            for (int extraIndex = 0; extraIndex < extras.length(); extraIndex++) {
                JSONObject sourceExtra = extras.getJSONObject(extraIndex);
                ExtraTaskEntity extra = new ExtraTaskEntity();
                extra.taskId = task.serverId;
                // getLong throws when an assignment has no "id", unlike defects and photos, whose
                // ids default to 0.
                extra.serverExtraId = sourceExtra.getLong("id");
                extra.title = sourceExtra.optString("title", "Поручение");
                extra.description = sourceExtra.optString("description", "");
                extra.comment = sourceExtra.optString("comment", "");
                extra.photoPath = sourceExtra.optString("photo_path", "");
                extra.isDone = sourceExtra.optBoolean("is_done", false);
                details.extras.add(extra);
            }
        }

        JSONArray defects = root.optJSONArray("defects");
        if (defects != null) {
            for (int defectIndex = 0; defectIndex < defects.length(); defectIndex++) {
                JSONObject sourceDefect = defects.getJSONObject(defectIndex);
                DefectEntity defect = new DefectEntity();
                // The server's defect id is stored in localId, and 0 stands for a defect without
                // one.
                defect.localId = sourceDefect.optLong("id", 0);
                defect.taskId = task.serverId;
                defect.categoryKey = sourceDefect.optString("category", "other");
                defect.defectType = sourceDefect.optString("type", "");
                defect.skuName = sourceDefect.optString("sku_name", "");
                defect.expiryDate = sourceDefect.optString("expiry_date", "");
                defect.comment = sourceDefect.optString("comment", "");
                defect.photoPath = sourceDefect.optString("photo_path", "");
                defect.localDirty = false;
                details.defects.add(defect);
            }
        }
        JSONArray remotePhotos = root.optJSONArray("photos");
        if (remotePhotos != null) {
            for (int photoIndex = 0; photoIndex < remotePhotos.length(); photoIndex++) {
                JSONObject sourcePhoto = remotePhotos.getJSONObject(photoIndex);
                PhotoEntity photo = new PhotoEntity();
                photo.taskId = task.serverId;
                photo.serverPhotoId = sourcePhoto.optLong("id", 0);
                photo.serverJobId = sourcePhoto.optLong("ai_job_id", 0);
                photo.clientId = nullableString(sourcePhoto, "client_photo_id");
                photo.categoryKey = sourcePhoto.optString("category", "other");
                photo.kind = sourcePhoto.optString("kind", "SHELF_ANALYSIS");
                // Only kind SHELF_POSITION maps to the FINAL_SHELF operation. Every other kind,
                // including the SHELF_ANALYSIS default, becomes CATEGORY_SCAN.
                photo.operation = "SHELF_POSITION".equals(photo.kind)
                    ? "FINAL_SHELF"
                    : "CATEGORY_SCAN";
                photo.serverUrl = sourcePhoto.optString("url", "");
                // Photos from the server have no file on the device, so localPath holds the remote
                // URL, and uploaded is set to true.
                photo.localPath = photo.serverUrl;
                photo.uploaded = true;
                // A positive ai_job_id marks the photo as analysed; 0, also used when the key is
                // missing, marks it as uploaded without AI.
                photo.aiStatus = photo.serverJobId > 0 ? "DONE" : "UPLOADED_WITHOUT_AI";
                // A missing or unparseable timestamp gives 0 rather than an exception.
                photo.createdAt = parseIsoMillis(sourcePhoto.optString("created_at", ""));
                photo.qualityMode = sourcePhoto.optString("quality_mode", "STANDARD");
                photo.imageWidth = sourcePhoto.optInt("image_width", 0);
                photo.imageHeight = sourcePhoto.optInt("image_height", 0);
                photo.fileSizeBytes = sourcePhoto.optLong("file_size_bytes", 0);
                details.photos.add(photo);
            }
        }
        return details;
    }

    /**
     * A missing or non-object "result_data" leaves layout, structured and items at their empty
     * defaults, while the job status, receipts and categories are still read.
     */
    public AiJob parseAiJob(String body) throws Exception {
        JSONObject root = new JSONObject(body);
        AiJob job = new AiJob();
        job.jobId = root.optLong("job_id", 0);
        job.status = root.optString("status", "");
        job.processingChannel = root.optString("processing_channel", "embedded");
        job.error = root.optString("error", "");
        job.result = root.optString("result", "");
        // Falls back from requested_category to the generic "category" key and then to "other". If
        // only "category" is set, both the requested and the detected category take its value.
        job.requestedCategory = root.optString("requested_category", root.optString("category", "other"));
        job.detectedCategory = root.optString("detected_category", root.optString("category", job.requestedCategory));
        job.categoryChanged = root.optBoolean("category_changed", false);
        JSONArray receipts = root.optJSONArray("photos");
        if (receipts != null) {
            for (int receiptIndex = 0; receiptIndex < receipts.length(); receiptIndex++) {
                // Non-object entries in "photos" are skipped instead of throwing.
                JSONObject item = receipts.optJSONObject(receiptIndex);
                if (item == null) continue;
                PhotoEntity receipt = new PhotoEntity();
                receipt.clientId = item.optString("client_photo_id", "");
                receipt.serverPhotoId = item.optLong("id", 0);
                receipt.serverUrl = item.optString("url", "");
                job.receipts.add(receipt);
            }
        }
        // The first receipt also fills the job-level photoId and photoUrl, and only when element 0
        // is an object.
        if (receipts != null && receipts.optJSONObject(0) != null) {
            JSONObject firstPhoto = receipts.getJSONObject(0);
            job.photoId = firstPhoto.optLong("id", 0);
            job.photoUrl = firstPhoto.optString("url", "");
        }
        JSONObject data = root.optJSONObject("result_data");
        if (data != null) {
            // There are three outcomes. A null or missing layout_ok gives the undetermined label,
            // true gives the compliant label, and false gives the needs-fixing label. optBoolean
            // also returns false for a value that isn't boolean.
            job.layout = data.isNull("layout_ok")
                ? "Порядок: не определён"
                : data.optBoolean("layout_ok")
                    ? "Порядок: соблюдён"
                    : "Порядок: требуется исправление";
            // A newline and the comment are always appended, even when the comment is empty. Each
            // violation then adds a bullet line with its string form.
            job.layout += "\n" + data.optString("layout_comment", "");
            JSONArray layoutViolations = data.optJSONArray("layout_violations");
            if (layoutViolations != null) {
                for (int violationIndex = 0; violationIndex < layoutViolations.length(); violationIndex++) {
                    job.layout += "\n• " + layoutViolations.opt(violationIndex).toString();
                }
            }
            // The product summary prefers "items" and uses "our_products" only when "items" is
            // absent or not an array.
            JSONArray products = data.optJSONArray("items");
            if (products == null) {
                products = data.optJSONArray("our_products");
            }
            if (products != null) {
                for (int productIndex = 0; productIndex < products.length(); productIndex++) {
                    JSONObject product = products.optJSONObject(productIndex);
                    if (product == null) continue;
                    // Each product adds a block of title, facings and prices, then price note,
                    // facings note and a blank line. A missing title becomes "SKU " plus the
                    // rule_id.
                    job.structured += product.optString("title", "SKU " + product.optString("rule_id"))
                        + "\nФейсы: " + displayValue(product, "facings")
                        + " · Обычная цена: " + displayValue(product, "price_regular")
                        + " · Акционная: " + displayValue(product, "price_promo")
                        + "\n" + product.optString("price_note", "")
                        + "\n" + product.optString("facings_note", "")
                        + "\n\n";
                }
            }
            // Values inside result_data override the top-level category fields, and each keeps its
            // earlier value when its key is absent here.
            job.detectedCategory = data.optString("detected_category", job.detectedCategory);
            job.categoryChanged = data.optBoolean("category_changed", job.categoryChanged);
            // Unlike the summary, the per-item list is read only from "items". getJSONObject
            // throws on a non-object entry here.
            JSONArray sourceItems = data.optJSONArray("items");
            if (sourceItems != null) {
                for (int itemIndex = 0; itemIndex < sourceItems.length(); itemIndex++) {
                    JSONObject item = sourceItems.getJSONObject(itemIndex);
                    AiItem parsed = new AiItem();
                    // get throws when rule_id is missing, and a numeric id becomes its string
                    // form, so 42 gives "42".
                    parsed.ruleId = String.valueOf(item.get("rule_id"));
                    parsed.category = item.optString("category", job.detectedCategory);
                    // Null or missing "present" stays null, so a result with no presence value can
                    // be told apart from false. getBoolean throws on a value it cannot read as
                    // boolean.
                    parsed.present = item.isNull("present") ? null : item.getBoolean("present");
                    parsed.facings = nullableNumber(item, "facings");
                    parsed.priceRegular = nullableNumber(item, "price_regular");
                    parsed.pricePromo = nullableNumber(item, "price_promo");
                    // A missing confidence counts as 0.
                    parsed.confidence = (float) item.optDouble("confidence", 0.0);
                    job.items.add(parsed);
                }
            }
        }
        return job;
    }

    /**
     * Gives the fixed fallback text for a missing or JSON-null value and the value's string form
     * otherwise, so 3 shows as "3".
     */
    private static String displayValue(JSONObject product, String key) {
        if (product.isNull(key)) return "не распознано";
        return product.optString(key, "не распознано");
    }

    /**
     * The nested "visit_policy" object, or null when absent, goes to VisitPolicy.update for every
     * task parsed, both list entries and details.
     */
    private static TaskEntity parseTask(JSONObject source) {
        VisitPolicy.update(source.optJSONObject("visit_policy"));
        TaskEntity task = new TaskEntity();
        JSONObject visitTiming = source.optJSONObject("visit_timing");
        // autoCloseToken is set only when "visit_timing" exists and its auto_closed_at is present
        // and not null; otherwise it keeps its TaskEntity default.
        if (visitTiming != null && !visitTiming.isNull("auto_closed_at")) {
            task.autoCloseToken = "CLOSED";
        }
        // A missing id gives 0, and child entities in parseTaskDetails inherit that value.
        task.serverId = source.optLong("id", 0);
        task.storeName = source.optString("store_name", "Торговая точка");
        task.address = source.optString("address", "");
        task.plannedDate = source.optString("planned_date", "");
        task.status = source.optString("status", "NEW");
        task.missedVisitReason = source.optString("missed_visit_reason", "");
        task.missedVisitReportedAt = parseIsoMillis(source.optString("missed_visit_reported_at", ""));
        task.overdue = source.optBoolean("overdue", false);
        task.localStartedAt = parseIsoMillis(source.optString("started_at", ""));
        task.localCompletedAt = parseIsoMillis(source.optString("completed_at", ""));
        task.workDurationSeconds = source.optLong("work_duration_seconds", 0);
        // Coordinates are taken only when both keys are present and non-null, and the matching
        // known/captured flag marks that they were set. A single coordinate on its own is ignored.
        if (!source.isNull("store_latitude") && !source.isNull("store_longitude")) {
            task.storeLatitude = source.optDouble("store_latitude", 0.0);
            task.storeLongitude = source.optDouble("store_longitude", 0.0);
            task.storeLocationKnown = true;
        }
        if (!source.isNull("latitude") && !source.isNull("longitude")) {
            task.latitude = source.optDouble("latitude", 0.0);
            task.longitude = source.optDouble("longitude", 0.0);
            task.locationCaptured = true;
        }
        // Records when this copy was parsed, in device epoch milliseconds, not a server time.
        task.downloadedAt = System.currentTimeMillis();
        return task;
    }

    /**
     * Tries three formats in turn: an instant ending in Z, a timestamp with an offset such as
     * +03:00, and a local timestamp with no zone, read in the device's default zone. Empty, null
     * or unparseable input gives 0, which callers treat as no time.
     */
    private static long parseIsoMillis(String value) {
        if (value == null || value.isEmpty()) return 0;
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (DateTimeParseException ignored) {
            try {
                return OffsetDateTime.parse(value).toInstant().toEpochMilli();
            } catch (DateTimeParseException alsoIgnored) {
                try {
                    return LocalDateTime.parse(value)
                        .atZone(ZoneId.systemDefault())
                        .toInstant()
                        .toEpochMilli();
                } catch (DateTimeParseException finalError) {
                    return 0;
                }
            }
        }
    }

    private static String nullableString(JSONObject source, String key) {
        // org.json isNull is true for both a missing key and JSON null, so each gives "". Other
        // values come back as their string form.
        if (source.isNull(key)) return "";
        return source.optString(key, "");
    }

    private static String nullableNumber(JSONObject source, String key) {
        // Returns "" for missing or null values and otherwise the raw value's string form, so
        // numbers stay text: 3 gives "3" and 12.5 gives "12.5". The empty string is what the price
        // fallback above checks for.
        if (source.isNull(key) || !source.has(key)) return "";
        Object value = source.opt(key);
        if (value == null || value == JSONObject.NULL) return "";
        return String.valueOf(value);
    }

    /**
     * Joins the two parts with a middle dot only when both are non-empty. For example, "500 g" and
     * "box" give "500 g · box", one empty part gives the other unchanged, and two empty parts give
     * "".
     */
    private static String joinInfo(String weight, String packaging) {
        if (weight.isEmpty()) return packaging;
        if (packaging.isEmpty()) return weight;
        return weight + " · " + packaging;
    }

    /**
     * Holder filled by parseTaskDetails. The four lists start empty and are only appended to, so a
     * missing JSON section leaves its list empty and never null.
     */
    public static final class TaskDetails {
        public TaskEntity task;
        public final List<SkuEntity> skus = new ArrayList<>();
        public final List<DefectEntity> defects = new ArrayList<>();
        public final List<ExtraTaskEntity> extras = new ArrayList<>();
        public final List<PhotoEntity> photos = new ArrayList<>();
    }

    /**
     * Result of parseAiJob. String fields start empty rather than null, so structured and layout
     * can be built up with += without a null check.
     */
    public static final class AiJob {
        public long jobId;
        public boolean categoryChanged;
        public long photoId;
        public final List<PhotoEntity> receipts = new ArrayList<>();
        public String structured = "";
        public String layout = "";
        public String photoUrl = "";
        public String status = "";
        public String error = "";
        public String result = "";
        public String requestedCategory = "";
        public String detectedCategory = "";
        public String processingChannel = "embedded";
        public final List<AiItem> items = new ArrayList<>();
    }

    /**
     * One recognised SKU from result_data items. present is a Boolean so that null can mean no
     * presence value was returned, and the numeric fields are strings where "" means missing.
     */
    public static final class AiItem {
        public String ruleId = "";
        public String category = "other";
        public Boolean present;
        public String facings = "";
        public String priceRegular = "";
        public String pricePromo = "";
        public float confidence;
    }
}
