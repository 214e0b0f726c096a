package andrey.martynov.util;

/**
 * What a photo's operation and AI status mean for upload and analysis.
 *
 * <p>The operator's AI choice travels in PhotoEntity.aiStatus until the server's job status
 * replaces it: "AI:&lt;mode key&gt;" asks for analysis in that processing mode, and
 * "AI_OFFLINE:&lt;mode key&gt;" does the same for a photo taken offline. Neither collides with LOCAL,
 * UPLOADED_WITHOUT_AI or the job statuses.</p>
 */
public final class PhotoWorkflow {
    private static final String REQUESTED = "AI:";
    private static final String REQUESTED_OFFLINE = "AI_OFFLINE:";

    private PhotoWorkflow() {
    }

    /**
     * Only category scans and final-shelf checks have AI endpoints; AI is still requested unless
     * the photo was uploaded without it.
     */
    public static boolean shouldSubmitToAi(String operation, String aiStatus) {
        return ("CATEGORY_SCAN".equals(operation) || isFinalShelf(operation))
                && !"UPLOADED_WITHOUT_AI".equals(aiStatus);
    }

    /** Only a category scan fills SKU answers; a final-shelf check is a verdict on the shelf. */
    public static boolean applyAiResultToSku(String operation) {
        return "CATEGORY_SCAN".equals(operation);
    }

    public static boolean isFinalShelf(String operation) {
        return "FINAL_SHELF".equals(operation);
    }

    /** The mode key carried by the status, or "" (the server's default mode) when it has none. */
    public static String processingMode(String aiStatus) {
        if (aiStatus == null) return "";
        if (aiStatus.startsWith(REQUESTED_OFFLINE)) return aiStatus.substring(REQUESTED_OFFLINE.length());
        if (aiStatus.startsWith(REQUESTED)) return aiStatus.substring(REQUESTED.length());
        return "";
    }

    public static boolean cameFromOffline(String aiStatus) {
        return aiStatus != null && aiStatus.startsWith(REQUESTED_OFFLINE);
    }
}
