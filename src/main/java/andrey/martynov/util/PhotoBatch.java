package andrey.martynov.util;

import andrey.martynov.data.PhotoEntity;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A category-scan series: separate photo rows linked through their capture metadata by
 * shelf_batch_id, shelf_batch_clients (the frames' client ids, comma-joined in frame order),
 * shelf_batch_index (1-based) and shelf_batch_count. The first frame is the leader.
 */
public final class PhotoBatch {
    private PhotoBatch() {
    }

    /**
     * Gives each photo a client id when it has none and writes the series keys, keeping other
     * metadata. The batch id is derived from the client ids, so stamping the same list again gives
     * the same batch.
     */
    public static void stamp(List<PhotoEntity> orderedPhotos) throws JSONException {
        List<String> clients = new ArrayList<>();
        for (PhotoEntity photo : orderedPhotos) {
            if (photo.clientId == null || photo.clientId.isEmpty()) photo.clientId = UUID.randomUUID().toString();
            clients.add(photo.clientId);
        }
        String joined = String.join(",", clients);
        String batchId = UUID.nameUUIDFromBytes(joined.getBytes(StandardCharsets.UTF_8)).toString();
        for (int index = 0; index < orderedPhotos.size(); index++) {
            PhotoEntity photo = orderedPhotos.get(index);
            JSONObject metadata = metadata(photo);
            metadata.put("shelf_batch_id", batchId);
            metadata.put("shelf_batch_clients", joined);
            metadata.put("shelf_batch_index", index + 1);
            metadata.put("shelf_batch_count", orderedPhotos.size());
            photo.captureMetadata = metadata.toString();
        }
    }

    /** The parsed capture metadata; an empty object for null or invalid JSON. */
    public static JSONObject metadata(PhotoEntity photo) {
        try {
            return new JSONObject(photo.captureMetadata == null ? "{}" : photo.captureMetadata);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** A non-leader frame of a series. */
    public static boolean follower(PhotoEntity photo) {
        return index(photo) > 1;
    }

    public static int count(PhotoEntity photo) {
        return Math.max(1, metadata(photo).optInt("shelf_batch_count", 1));
    }

    public static int index(PhotoEntity photo) {
        return Math.max(1, metadata(photo).optInt("shelf_batch_index", 1));
    }

    /**
     * The series of the photo in frame order, leader first, taken from the task's photos; frames no
     * longer stored are left out. A photo outside a series gives a list of itself.
     */
    public static List<PhotoEntity> members(PhotoEntity photo, List<PhotoEntity> taskPhotos) {
        String clients = metadata(photo).optString("shelf_batch_clients", "");
        if (clients.isEmpty()) return Collections.singletonList(photo);
        Map<String, PhotoEntity> byClient = new LinkedHashMap<>();
        for (PhotoEntity candidate : taskPhotos) byClient.put(candidate.clientId, candidate);
        byClient.putIfAbsent(photo.clientId, photo);
        List<PhotoEntity> result = new ArrayList<>();
        for (String clientId : clients.split(",")) {
            PhotoEntity member = byClient.get(clientId);
            if (member != null) result.add(member);
        }
        return result;
    }
}
