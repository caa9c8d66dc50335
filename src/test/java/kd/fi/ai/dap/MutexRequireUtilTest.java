/*
 * Tests the lock helpers against in-memory lock and store maps. Each test starts with no locks and
 * a clean store. It registers the bill and event types, saves user Lee with id 2, bills 1 and 3
 * and event 5, and runs as user 1. Locks held by user 2 are planted with an age in minutes, and
 * the tests expect a 5-minute lock to stay held and a 61-minute lock to be taken over. They cover
 * locking and releasing, reports for held bills, event keys, locking by event number, cleanup on
 * error and chunked locking.
 */
package kd.fi.ai.dap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

class MutexRequireUtilTest {
    private static final String BILL = "ar_finarbill";
    private static final String GROUP = "buildvoucherservice";

    @BeforeEach
    void setUp() {
        // Both maps are static, so clearing them keeps one test's locks and saved rows out of the
        // next.
        DataMutex.LOCKS.clear();
        SaveServiceHelper.STORE.clear();
        EntityMetadataCache.register(new MainEntityType(BILL, "billno"));
        EntityMetadataCache.register(new MainEntityType("ai_event", "number"));
        // User 2 is the holder named in reports; bills 2 and 4 are not saved.
        SaveServiceHelper.save(new DynamicObject[] {new DynamicObject("bos_user").set("id", 2L).set("name", "Lee"),
            new DynamicObject(BILL).set("id", 1L).set("billno", "AR-1"),
            new DynamicObject(BILL).set("id", 3L).set("billno", "AR-3"),
            new DynamicObject("ai_event").set("id", 5L).set("number", "0005").set("eventclass", "E1")});
        // Current user 1 differs from the planted holder 2, so planted locks belong to another
        // user.
        RequestContext.get().setCurrUserId(1L);
    }

    private static void lockedByOther(String entityKey, String key, long minutesAgo) {
        // The age is subtracted in milliseconds: 61 minutes is 3,660,000 ms.
        DataMutex.LOCKS.put(List.of(GROUP, entityKey, key), Map.of("userid", "2", "lockedTime",
            String.valueOf(System.currentTimeMillis() - minutesAgo * 60 * 1000)));
    }

    private static List<DynamicObject> reports() {
        // An empty list when nothing was saved, so get(0) is called only where a report is
        // expected.
        return SaveServiceHelper.STORE.getOrDefault("ai_dapreport", List.of());
    }

    @Test
    void locksBillsAndReleasesThem() {
        // Both ids are expected back even though only bill 1 is saved.
        assertEquals(Set.of(1L, 2L), MutexRequireUtil.requireMutex(BILL, Set.of(1L, 2L)));
        // The overload taking keys before the entity key is expected to return nothing for key "1"
        // while this user still holds it.
        assertEquals(Set.of(), MutexRequireUtil.requireMutex(Set.of((Object) "1"), BILL));
        MutexRequireUtil.batchRelease(BILL, Set.of(1L, 2L));
        // After release, the same key is expected back as the Long 1.
        assertEquals(Set.of(1L), MutexRequireUtil.requireMutex(Set.of((Object) "1"), BILL));
    }

    @Test
    void billHeldByOtherUserIsLeftOutAndReported() {
        lockedByOther(BILL, "3", 5);
        // Bill 3, held for 5 minutes by user 2, is expected to be left out and reported with its
        // id, number and the holder's name.
        assertEquals(Set.of(1L), MutexRequireUtil.requireMutex(BILL, Set.of(1L, 3L)));
        DynamicObject report = reports().get(0);
        assertEquals(3L, report.getLong("billid"));
        assertEquals("AR-3", report.getString("billno"));
        // The actual message is the failure text, so a mismatch shows what was saved.
        assertTrue(report.getString("message").startsWith("该对象被用户Lee在"), report.getString("message"));
    }

    @Test
    void staleLockIsReleasedAndTakenAgain() {
        lockedByOther(BILL, "3", 61);
        // The 61-minute lock is expected to be replaced, so the entry then names user 1.
        assertEquals(Set.of(3L), MutexRequireUtil.requireMutex(BILL, Set.of(3L)));
        assertEquals("1", DataMutex.LOCKS.get(List.of(GROUP, BILL, "3")).get("userid"));
    }

    @Test
    void eventKeysAreEventclassPlusNumber() {
        // Event 5's lock key is its eventclass E1 followed by its number 0005, giving E10005.
        lockedByOther("ai_event", "E10005", 61);
        assertEquals(Set.of(5L), MutexRequireUtil.requireMutex("ai_event", Set.of(5L)));
        assertEquals("1", DataMutex.LOCKS.get(List.of(GROUP, "ai_event", "E10005")).get("userid"));
        MutexRequireUtil.batchRelease("ai_event", Set.of(5L));
        // Releasing event 5 is expected to remove its entry and leave the lock map empty.
        assertTrue(DataMutex.LOCKS.isEmpty());
    }

    @Test
    void locksEventsByNumber() {
        lockedByOther("ai_event", "E2", 61);
        lockedByOther("ai_event", "E3", 5);
        // E2's stale lock is expected to be taken and E3's fresh one skipped, with the given
        // strings used as keys.
        assertEquals(Set.of("E1", "E2"), MutexRequireUtil.eventRequireMutex("ai_event", Set.of("E1", "E2", "E3")));
        MutexRequireUtil.batchReleaseForScheme(Set.of("E1", "E2"), "ai_event");
        // After the scheme release, E1 is expected to be lockable again.
        assertEquals(Set.of("E1"), MutexRequireUtil.eventRequireMutex("ai_event", Set.of("E1")));
    }

    @Test
    void errorReleasesWhatTheCallTook() {
        // Bill 4 is held but not saved, and the call is expected to throw MUTEX_REQUIRE_ERROR and
        // leave no lock on bill 1.
        lockedByOther(BILL, "4", 5);
        KDException e = assertThrows(KDException.class, () -> MutexRequireUtil.requireMutex(BILL, Set.of(1L, 4L)));
        assertEquals("MUTEX_REQUIRE_ERROR", e.getErrorCode().getCode());
        assertNull(DataMutex.LOCKS.get(List.of(GROUP, BILL, "1")));
    }

    @Test
    void locksInChunksOf2000() {
        // 4001 ids split into chunks of 2000, 2000 and 1.
        Set<Long> ids = LongStream.rangeClosed(1, 4001).boxed().collect(Collectors.toSet());
        assertEquals(List.of(2000, 2000, 1), DapBuildVoucherCommonUtil.splitSet(ids, 2000).stream()
            .map(Set::size).collect(Collectors.toList()));
        // With no other holder, every id is expected back.
        assertEquals(ids, MutexRequireUtil.requireMutexBatch(BILL, ids));
        DataMutex.LOCKS.clear();
        // With only bill 4001 held by user 2, the batch call is expected to throw and leave only
        // that planted entry in the lock map.
        lockedByOther(BILL, "4001", 5);
        assertThrows(KDException.class, () -> MutexRequireUtil.requireMutexBatch(BILL, ids));
        assertEquals(1, DataMutex.LOCKS.size());
    }
}
