/*
 * Plain JUnit tests, with no Android runtime, of three helpers: TaskDateFilter parsing and
 * filtering planned dates, ClientTimeSanitizer dropping client times that the server should set,
 * and PhotoBatch stamping and reading a photo series. The task() helper builds the minimal
 * TaskEntity the filters read.
 */
package andrey.martynov.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import andrey.martynov.data.PhotoEntity;
import andrey.martynov.data.TaskEntity;

import org.junit.Test;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskRulesTest {
    @Test
    public void datesParseFromTheServerTextAndFilterTheRoute() {
        assertEquals(LocalDate.of(2026, 12, 16), TaskDateFilter.parseDate("2026-12-16"));
        // A date-time string is cut to its date, while a dotted day-first date is rejected with
        // null rather than an exception.
        assertEquals(LocalDate.of(2026, 12, 16), TaskDateFilter.parseDate("2026-12-16T09:30:00"));
        assertNull(TaskDateFilter.parseDate(null));
        assertNull(TaskDateFilter.parseDate(""));
        assertNull(TaskDateFilter.parseDate("16.12.2026"));

        TaskEntity dueToday = task(1, "2026-12-16", false), flagged = task(2, "2026-12-15", true),
                undated = task(3, "", false), flaggedToday = task(4, "2026-12-16", true);
        List<TaskEntity> all = new ArrayList<>(Arrays.asList(dueToday, flagged, undated, flaggedToday));
        // today() goes by the planned date alone: the flagged task due today stays, the undated
        // one is dropped, and the input order is kept.
        assertEquals(Arrays.asList(dueToday, flaggedToday), TaskDateFilter.today(all, LocalDate.of(2026, 12, 16)));
        // overdue() goes by the flag and not the date, so a flagged task due today counts as
        // overdue too.
        assertEquals(Arrays.asList(flagged, flaggedToday), TaskDateFilter.overdue(all));
        // Neither filter removes anything from the list it is given.
        assertEquals(4, all.size());
    }

    @Test
    public void clientTimesOutsideThePlannedDayToNowAreLeftToTheServer() {
        long now = System.currentTimeMillis();
        String today = LocalDate.now().toString();
        assertEquals(now, ClientTimeSanitizer.forServer(now, today, false));
        assertEquals(0, ClientTimeSanitizer.forServer(0, today, true));
        // With the third argument true, a time one hour ahead of the clock gives 0.
        assertEquals(0, ClientTimeSanitizer.forServer(now + 3_600_000L, today, true));
        long dayBefore = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1;
        // One millisecond before local midnight of the planned day gives 0; with an empty planned
        // date the same time is kept.
        assertEquals(0, ClientTimeSanitizer.forServer(dayBefore, today, false));
        assertEquals(dayBefore, ClientTimeSanitizer.forServer(dayBefore, "", false));

        // Equal start and end are valid, a start after the end is not, and a start of 0 is never
        // valid.
        assertTrue(ClientTimeSanitizer.validVisitInterval(1000, 1000));
        assertFalse(ClientTimeSanitizer.validVisitInterval(2000, 1000));
        assertFalse(ClientTimeSanitizer.validVisitInterval(0, 1000));
    }

    @Test
    public void aSeriesIsStampedOnceAndReadLeaderFirst() throws Exception {
        PhotoEntity leader = new PhotoEntity(), second = new PhotoEntity(), third = new PhotoEntity();
        leader.captureMetadata = "{\"lens\":\"wide\"}";
        third.clientId = "c-3";
        List<PhotoEntity> series = Arrays.asList(leader, second, third);
        PhotoBatch.stamp(series);
        String stamped = leader.captureMetadata;
        // Stamping an already stamped series again must leave its metadata unchanged.
        PhotoBatch.stamp(series);
        assertEquals(stamped, leader.captureMetadata);
        // Keys that were already in the leader's metadata survive the stamping.
        assertEquals("wide", PhotoBatch.metadata(leader).optString("lens"));
        // The client list is comma-joined in series order and keeps the preset c-3.
        assertEquals(leader.clientId + "," + second.clientId + ",c-3",
                PhotoBatch.metadata(second).optString("shelf_batch_clients"));
        assertEquals(PhotoBatch.metadata(leader).optString("shelf_batch_id"),
                PhotoBatch.metadata(third).optString("shelf_batch_id"));

        assertFalse(PhotoBatch.follower(leader));
        assertTrue(PhotoBatch.follower(third));
        // Member indexes count from 1, so the third frame is 3.
        assertEquals(3, PhotoBatch.index(third));
        assertEquals(3, PhotoBatch.count(leader));
        PhotoEntity single = new PhotoEntity();
        // An unstamped photo is a series of one whose only member is itself.
        assertEquals(1, PhotoBatch.count(single));
        assertEquals(Arrays.asList(single), PhotoBatch.members(single, Arrays.asList(third, single)));
        // The DAO's order is not the frame order.
        assertEquals(series, PhotoBatch.members(second, Arrays.asList(third, second, leader)));

        single.captureMetadata = "not json";
        // Metadata that is not valid JSON reads as an empty object instead of throwing.
        assertEquals(0, PhotoBatch.metadata(single).length());
    }

    private static TaskEntity task(long id, String plannedDate, boolean overdue) {
        TaskEntity task = new TaskEntity();
        task.serverId = id;
        task.plannedDate = plannedDate;
        task.overdue = overdue;
        return task;
    }
}
