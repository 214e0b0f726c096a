/*
 * Runs MerchRepository end to end against the MerchStubServer seeded from stubs/seed.json, each
 * body on a worker thread through offMain. Most tests log in as profile 7, change or queue work
 * locally, and call syncPending. They then compare the server's stored task, through
 * stub.storedTask or fetchServerTask, with the local Room rows. Together they cover login, the
 * offline queue, re-login on a lost cookie, a task the server drops, and the background scheduler.
 */
package andrey.martynov.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import andrey.martynov.data.ProfileEntity;
import andrey.martynov.data.SkuEntity;
import andrey.martynov.data.TaskEntity;
import andrey.martynov.sync.SyncScheduler;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MerchRepositoryStandInTest extends StandInTestBase {
    @Test
    public void loginDownloadsTheRouteAndAWrongPasswordKeepsTheSession() throws Exception {
        offMain(() -> {
            List<ProfileEntity> profiles = repository.loadProfiles();
            // The profile list comes from the server, and login with the first profile must store
            // its id, a sid cookie and the route.
            repository.login(profiles.get(0), "anna2026");
            SecureSessionStore session = app.sessionStore();
            assertEquals("7", session.getProfileId());
            String cookie = session.getCookie();
            assertTrue(cookie, cookie.startsWith("sid="));
            // Today's, tomorrow's, day 3's, yesterday's (done) and an older open one, with their details.
            assertEquals(6, db.taskDao().getAllForProfile("7").size());
            // The overdue flag of 1006 must arrive from the server, since TaskDateFilter.overdue
            // uses only that stored flag.
            assertTrue(db.taskDao().get(1006).overdue);
            assertEquals(5, db.skuDao().getForTask(1001).size());
            assertEquals("89.90", db.skuDao().get(1001, "101").previousPriceRegular);
            assertEquals("Выставить ценники", db.extraTaskDao().getForTask(1001).get(0).title);
            assertEquals("GPS-ДОПУСК-СТЕНД", VisitPolicy.gpsPermit());

            try {
                // A rejected login for the second profile must throw AuthException with the
                // server's message and leave the earlier session's profile id, saved password and
                // cookie as they were.
                repository.login(profiles.get(1), "wrong");
                fail("wrong password accepted");
            } catch (MerchRepository.AuthException e) {
                assertEquals("Неверный пользователь или пароль", e.getMessage());
            }
            assertEquals("7", session.getProfileId());
            assertEquals("anna2026", session.getSavedPassword());
            assertEquals(cookie, session.getCookie());
        });
    }

    @Test
    public void anOfflineVisitIsSentAndTheStandInReportsItDoneWithTheAnswers() throws Exception {
        offMain(() -> {
            loginAnna();
            repository.queueStart(1001);
            SkuEntity milk = db.skuDao().get(1001, "101");
            milk.facings = "4";
            milk.priceRegular = "92.50";
            repository.saveSku(milk);
            SkuEntity kefir = db.skuDao().get(1001, "102");
            kefir.isMatch = false;
            kefir.reason = "Нет поставки";
            repository.saveSku(kefir);
            repository.setCategoryFinished(1001, "dairy", true);
            repository.queueFinish(1001);
            // Queueing sends nothing: the server still holds NEW until syncPending runs.
            assertEquals("NEW", stub.storedTask(1001).getString("status"));

            repository.syncPending();
            MobileJsonParser.TaskDetails server = repository.fetchServerTask(1001);
            assertEquals("DONE", server.task.status);
            Map<String, SkuEntity> skus = new HashMap<>();
            for (SkuEntity sku : server.skus) skus.put(sku.ruleId, sku);
            assertEquals("4", skus.get("101").facings);
            assertEquals("92.50", skus.get("101").priceRegular);
            assertFalse(skus.get("102").isMatch);
            assertEquals("Нет поставки", skus.get("102").reason);
            // After the sync, the server holds the answers and DONE, the local task is DONE too,
            // and profile 7 has no pending operations left.
            assertEquals("DONE", db.taskDao().get(1001).status);
            assertTrue(db.syncOperationDao().getPending("7").isEmpty());
        });
    }

    @Test
    public void aMissedVisitReachesMissed() throws Exception {
        offMain(() -> {
            loginAnna();
            repository.queueMissed(1002, "Магазин  закрыт на ремонт");
            repository.syncPending();
            assertEquals("MISSED", stub.storedTask(1002).getString("status"));
            TaskEntity local = db.taskDao().get(1002);
            assertEquals("MISSED", local.status);
            // The double space in the queued reason is stored locally as a single space.
            assertEquals("Магазин закрыт на ремонт", local.missedVisitReason);
        });
    }

    @Test
    public void aLostSessionIsLoggedInAgainOnce() throws Exception {
        offMain(() -> {
            loginAnna();
            SecureSessionStore session = app.sessionStore();
            // With a cookie the server rejects, refreshVisitPolicy must log in again with the
            // saved password and store a new sid cookie.
            session.setCookie("sid=lost");
            repository.refreshVisitPolicy();
            assertTrue(session.getCookie().startsWith("sid="));
            assertNotEquals("sid=lost", session.getCookie());

            // With a password the server no longer takes, the one new login fails and nothing loops.
            session.setCookie("sid=lost");
            session.setSavedPassword("changed");
            try {
                repository.refreshVisitPolicy();
                fail("no AuthException");
            } catch (MerchRepository.AuthException e) {
                assertEquals("Автоматический вход не выполнен. Введите пароль снова", e.getMessage());
            }
        });
    }

    @Test
    public void aTaskTheStandInNoLongerHoldsIsPurgedAndMarkedRemoved() throws Exception {
        offMain(() -> {
            loginAnna();
            repository.queueStart(1003);
            repository.setCategoryFinished(1003, "drinks", true);
            // The server drops the task after the start and category finish are queued; the sync
            // must then clear those operations and mark the local task SERVER_REMOVED with status
            // DONE_ORPHANED.
            stub.removeTask(1003);
            repository.syncPending();
            assertTrue(db.syncOperationDao().getPending("7").isEmpty());
            TaskEntity local = db.taskDao().get(1003);
            assertEquals("SERVER_REMOVED", local.syncState);
            assertEquals("DONE_ORPHANED", local.status);
        });
    }

    @Test
    public void anOperationQueuedOfflineReachesTheStandInThroughTheScheduler() throws Exception {
        offMain(() -> {
            loginAnna();
            // The last sync time set by login is the baseline; the wait below ends once the
            // scheduled run records a newer one.
            long loggedInAt = app.sessionStore().getLastSyncAt();
            repository.queueMissed(1002, "Магазин закрыт на ремонт");
            SyncScheduler.enqueue(app);
            // The run ends by recording the sync time; wait for it so nothing outlives the test.
            for (int i = 0; i < 100 && app.sessionStore().getLastSyncAt() == loggedInAt; i++) Thread.sleep(100);
            // The loop waits at most about 10 s and does not fail by itself; this assertion
            // decides the outcome.
            assertEquals("MISSED", stub.storedTask(1002).getString("status"));
        });
    }
}
