/*
 * Builds a report of visit tasks for a date window. build keeps the tasks whose planned date or
 * local completion date falls in the window and sorts them. For each task it makes a Visit with
 * date and status text, SKU lines from toLine and the task's defects. toLine compares each SKU's
 * current values with its previous ones through change, number and integer, and marks the line as
 * a problem when something changed or is missing. The Result counters are filled in the same pass
 * over the visits.
 */
package andrey.martynov.util;

import andrey.martynov.data.DefectEntity;
import andrey.martynov.data.SkuEntity;
import andrey.martynov.data.TaskEntity;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Собирает сводку по визитам за период: статусы, строки SKU и дефекты. */
public final class AndroidSummaryReport {
    private AndroidSummaryReport() {
    }

    /**
     * Both maps are looked up by task.serverId, so a task with no entry gets no SKU lines and no
     * defects. start and end are inclusive, and zone turns the completion timestamp into a
     * calendar date.
     */
    public static Result build(
            List<TaskEntity> tasks,
            Map<Long, List<SkuEntity>> skusByTask,
            Map<Long, List<DefectEntity>> defectsByTask,
            LocalDate start,
            LocalDate end,
            ZoneId zone
    ) {
        Result result = new Result();
        // A null task list gives an empty report with every counter at zero.
        if (tasks == null) return result;
        List<TaskEntity> visible = new ArrayList<>();
        for (TaskEntity task : tasks) {
            LocalDate planned = TaskDateFilter.parseDate(task.plannedDate);
            // A completion time of zero or below means there is no local completion, so only the
            // planned date can make the task visible.
            LocalDate done = task.localCompletedAt > 0L
                    ? Instant.ofEpochMilli(task.localCompletedAt).atZone(zone).toLocalDate()
                    : null;
            // Either date is enough, so a task planned before the window but completed inside it
            // is still kept.
            if (inRange(planned, start, end) || inRange(done, start, end)) visible.add(task);
        }
        // Sorts by the trimmed plannedDate string and then by store name, with null read as an
        // empty string, so undated tasks come first.
        visible.sort(Comparator.comparing((TaskEntity t) -> safe(t.plannedDate)).thenComparing(t -> safe(t.storeName)));
        for (TaskEntity task : visible) {
            Visit visit = new Visit();
            visit.task = task;
            String date = safe(task.plannedDate);
            visit.dateText = date.isEmpty() ? "Дата не указана" : task.plannedDate;
            // Any status starting with DONE counts as done, and DONE_PENDING only changes the
            // wording. IN_PROGRESS counts as active, while anything else, null included, adds to
            // neither counter.
            if (task.status != null && task.status.startsWith("DONE")) {
                visit.statusText = task.status.equals("DONE_PENDING")
                        ? "Завершён · ожидает отправки"
                        : "Завершён";
                result.done++;
            } else if ("IN_PROGRESS".equals(task.status)) {
                visit.statusText = "Сейчас в работе";
                result.active++;
            } else visit.statusText = "Ещё не начат";

            for (SkuEntity sku : skusByTask.getOrDefault(task.serverId, Collections.emptyList())) {
                visit.skus.add(toLine(sku));
            }
            visit.defects.addAll(defectsByTask.getOrDefault(task.serverId, Collections.emptyList()));
            // A visit counts once in problemStores if it has any defect or any SKU line that
            // toLine flagged.
            visit.hasProblems = !visit.defects.isEmpty();
            for (SkuLine line : visit.skus) if (line.problem) visit.hasProblems = true;
            if (visit.hasProblems) result.problemStores++;
            result.visits.add(visit);
        }
        result.total = result.visits.size();
        return result;
    }

    /**
     * mainText holds availability plus each non-blank price and facings value. Every note added
     * below also sets problem, so noteText is empty exactly when problem stays false.
     */
    static SkuLine toLine(SkuEntity sku) {
        SkuLine line = new SkuLine();
        line.title = sku.title;
        StringBuilder main = new StringBuilder(sku.isMatch ? "+ В наличии" : "− Нет товара");
        if (!empty(sku.priceRegular)) main.append(" · рег. ").append(price(sku.priceRegular));
        if (!empty(sku.pricePromo)) main.append(" · акция ").append(price(sku.pricePromo));
        if (!empty(sku.facings)) main.append(" · фейсы ").append(sku.facings);
        line.mainText = main.toString();

        List<String> notes = new ArrayList<>();
        if (!sku.isMatch) {
            notes.add("Причина: " + (empty(sku.reason) ? "не указана" : sku.reason));
            line.problem = true;
        }
        String regular = change("Регулярная цена", sku.previousPriceRegular, sku.priceRegular);
        if (!regular.isEmpty()) {
            notes.add(regular);
            line.problem = true;
        }
        // A promo that appears or disappears is reported as a start or an end, not as a price
        // change. change would return nothing here anyway, since one side is blank.
        if (empty(sku.previousPricePromo) && !empty(sku.pricePromo)) {
            notes.add("Началась акция: " + price(sku.pricePromo));
            line.problem = true;
        } else if (!empty(sku.previousPricePromo) && empty(sku.pricePromo)) {
            notes.add("Акция закончилась (было " + price(sku.previousPricePromo) + ")");
            line.problem = true;
        } else {
            String promo = change("Акционная цена", sku.previousPricePromo, sku.pricePromo);
            if (!promo.isEmpty()) {
                notes.add(promo);
                line.problem = true;
            }
        }
        Integer previousFacings = integer(sku.previousFacings);
        Integer currentFacings = integer(sku.facings);
        // Both facing counts must parse as integers; a blank or non-numeric value on either side
        // skips the comparison.
        if (previousFacings != null && currentFacings != null && !previousFacings.equals(currentFacings)) {
            notes.add("Фейсы изменились: " + previousFacings + " → " + currentFacings +
                    (empty(sku.facingsDecreaseComment) ? "" : ". " + sku.facingsDecreaseComment));
            line.problem = true;
        }
        // A note needs both fewer than 2 current facings and a non-blank reason; 1 facing with no
        // reason adds nothing.
        if (currentFacings != null && currentFacings < 2 && !empty(sku.lowFacingsReason)) {
            notes.add("Меньше 2 фейсов: " + sku.lowFacingsReason +
                    (empty(sku.lowFacingsComment) ? "" : ". " + sku.lowFacingsComment));
            line.problem = true;
        }
        line.noteText = String.join("\n", notes);
        return line;
    }

    /**
     * Returns an empty string when either value is blank or unparsable, or when they differ by
     * less than 0.009. For example, "100" to "110,5" parses to 100.0 and 110.5, giving a 10.5%
     * increase with the original texts "100 ₽ → 110,5 ₽".
     */
    static String change(String name, String before, String after) {
        Double oldValue = number(before);
        Double newValue = number(after);
        if (oldValue == null || newValue == null || Math.abs(newValue - oldValue) < 0.009) return "";
        String direction = newValue > oldValue ? "увеличилась" : "уменьшилась";
        // The percentage is left out when the old value is about zero, which keeps the division
        // away from zero.
        String percentText = Math.abs(oldValue) < 0.009 ? "" : String.format(Locale.ROOT,
                " на %.1f%%", Math.abs((newValue - oldValue) * 100.0 / oldValue));
        return name + " " + direction + percentText + ": " + price(before) + " → " + price(after);
    }

    private static boolean inRange(LocalDate value, LocalDate from, LocalDate to) {
        return value != null && !value.isBefore(from) && !value.isAfter(to);
    }

    private static Double number(String value) {
        // Commas are read as decimal points, so "12,50" parses as 12.5.
        try { if (empty(value)) return null; return Double.valueOf(value.trim().replace(',', '.')); }
        catch (NumberFormatException e) { return null; }
    }

    private static Integer integer(String value) {
        try { if (empty(value)) return null; return Integer.valueOf(value.trim()); }
        catch (NumberFormatException e) { return null; }
    }

    private static String price(String value) { return safe(value) + " ₽"; }
    private static boolean empty(String value) { return safe(value).isEmpty(); }
    private static String safe(String value) { return value == null ? "" : value.trim(); }

    public static final class Result {
        public int total;
        public int active;
        public int done;
        public int problemStores;
        public final List<Visit> visits = new ArrayList<>();
    }

    public static final class Visit {
        public TaskEntity task;
        public String dateText;
        public String statusText;
        public boolean hasProblems;
        public final List<SkuLine> skus = new ArrayList<>();
        public final List<DefectEntity> defects = new ArrayList<>();
    }

    public static final class SkuLine {
        public String title;
        public String mainText;
        public String noteText;
        public boolean problem;
    }
}
