package andrey.martynov.util;

/** Display names of category keys. */
public final class CategoryLabels {
    private CategoryLabels() {
    }

    /**
     * "other" is the app's own catch-all category (SkuEntity's default "Прочее"); every other key
     * keeps the fallback the server gave, or the key itself when that is empty.
     */
    public static String name(String categoryKey, String fallback) {
        if ("other".equals(categoryKey)) return "Прочее";
        return fallback == null || fallback.isEmpty() ? categoryKey : fallback;
    }
}
