package andrey.martynov.util;

import andrey.martynov.data.TaskEntity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Day filters of the route list. Each returns a new list in input order and never changes the input. */
public final class TaskDateFilter {
    private TaskDateFilter() {
    }

    /**
     * The server's planned_date as a date: "yyyy-MM-dd", or a date-time whose first ten characters
     * are one. Null, empty or unparseable text gives null.
     */
    public static LocalDate parseDate(String plannedDate) {
        if (plannedDate == null) return null;
        String text = plannedDate.trim();
        if (text.length() > 10) text = text.substring(0, 10);
        try {
            return LocalDate.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Tasks planned for the given day, whatever their status or overdue flag. */
    public static List<TaskEntity> today(List<TaskEntity> tasks, LocalDate today) {
        List<TaskEntity> result = new ArrayList<>();
        for (TaskEntity task : tasks) {
            if (today.equals(parseDate(task.plannedDate))) result.add(task);
        }
        return result;
    }

    /**
     * Tasks the server flags as overdue: the stored server flag alone decides.
     */
    public static List<TaskEntity> overdue(List<TaskEntity> tasks) {
        List<TaskEntity> result = new ArrayList<>();
        for (TaskEntity task : tasks) {
            if (task.overdue) result.add(task);
        }
        return result;
    }
}
