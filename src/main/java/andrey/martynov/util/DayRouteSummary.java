package andrey.martynov.util;

import andrey.martynov.data.TaskEntity;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/** Figures for the "route of the day" dialog, computed from the route's task rows. */
public final class DayRouteSummary {
    private DayRouteSummary() {
    }

    public static final class Result {
        /** Tasks planned for today, and how many of them are done. */
        public int plannedToday;
        public int completedFromTodayPlan;
        /** Visits completed today (local completion time in the given zone), whatever their plan date. */
        public int completedToday;
        /** Of those, the ones that were overdue (flagged, or planned before today). */
        public int overdueCompleted;
        /** Of those, the ones still waiting to be sent to the server. */
        public int pendingSend;
        public long workDurationSeconds;
        public final List<TaskEntity> completedTasks = new ArrayList<>();

        public int remainingTodayPlan() {
            return Math.max(0, plannedToday - completedFromTodayPlan);
        }
    }

    public static Result calculate(List<TaskEntity> tasks, LocalDate today, ZoneId zone) {
        Result result = new Result();
        // Copied first: the caller's list is refilled on the UI thread while this runs on io.
        for (TaskEntity task : new ArrayList<>(tasks)) {
            boolean done = task.status != null && task.status.startsWith("DONE");
            LocalDate planned = TaskDateFilter.parseDate(task.plannedDate);
            if (today.equals(planned)) {
                result.plannedToday++;
                if (done) result.completedFromTodayPlan++;
            }
            if (!done || task.localCompletedAt <= 0L
                    || !Instant.ofEpochMilli(task.localCompletedAt).atZone(zone).toLocalDate().equals(today)) continue;
            result.completedTasks.add(task);
            result.completedToday++;
            if (task.overdue || (planned != null && planned.isBefore(today))) result.overdueCompleted++;
            if ("DONE_PENDING".equals(task.status) || "PENDING".equals(task.syncState)) result.pendingSend++;
            result.workDurationSeconds += task.workDurationSeconds;
        }
        return result;
    }
}
