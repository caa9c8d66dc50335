/*
 * Acquires and releases DataMutex locks for voucher generation on bills and events, all under the
 * group buildvoucherservice and the operation generatevoucher. Each require method first asks for
 * the whole set in one batchrequire call and sorts the returned keys into locked and failed. It
 * then reads the lock info of each failure, and a failure whose lock is older than 60 minutes is
 * released and requested once more. Failures are written to the log or, for numeric bill ids,
 * saved as a report against the bill. For the ai_event entity, ids are mapped to eventclass plus
 * number strings both when locking and when releasing, so the two paths must build the same key.
 * If anything throws during locking, the locks gained so far in that call are released before a
 * KDException is raised.
 */
package kd.fi.ai.dap;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.mservice.builder.reporter.DapReportUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * 描述:申请互斥锁
 *
 */
public class MutexRequireUtil {
    private static Log logger = LogFactory.getLog(MutexRequireUtil.class);
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Per-thread formatter that renders a lock's epoch-millisecond time in the log and report
     * messages built by the two getFailedLock methods.
     */
    private static ThreadLocal<SimpleDateFormat> timesdf =
        ThreadLocal.withInitial(() -> new SimpleDateFormat(TIME_FORMAT));
    /**
     * Keys of each DataMutex parameter map; require maps carry all five, while release maps carry
     * all but isStrict.
     */
    private static final String MUTEX_DATAOBJID = "dataObjId";
    private static final String MUTEX_GROUPID = "groupId";
    private static final String MUTEX_ENTITYKEY = "entityKey";
    private static final String MUTEX_OPERATIONKEY = "operationKey";
    private static final String MUTEX_ISSTRICT = "isStrict";
    /**
     * Entity key for which numeric ids are swapped for eventclass-plus-number strings before
     * locking and releasing.
     */
    private static final String AIEVENT = "ai_event";

    /**
     * 事件模型申请互斥锁：先批量申请，申请失败且锁定超时的释放后再申请一次
     * @param eventNumbers
     */
    public static Set<Object> eventRequireMutex(String entityKey, Set<String> eventNumbers) {
        // Event numbers are used as the lock keys unchanged, and the returned set holds those same
        // strings; an empty input returns an empty set without contacting the mutex service.
        Set<Object> lockIDs = new HashSet<>();
        if (eventNumbers.size() == 0) {
            return lockIDs;
        }
        // Every lock in this class shares this group and operation, and releases pass the same
        // group, entity and operation so their keys match.
        boolean isStrict = true;
        String netGroupId = "buildvoucherservice";
        String operationkey = "generatevoucher";
        Set<Object> failedLockIDs = new HashSet<>();

        // 构建申请互斥锁的参数
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(eventNumbers.size());
        for (String eventNumber : eventNumbers) {
            Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put(MUTEX_DATAOBJID, eventNumber);
            requireParam.put(MUTEX_GROUPID, netGroupId);
            requireParam.put(MUTEX_ENTITYKEY, entityKey);
            requireParam.put(MUTEX_OPERATIONKEY, operationkey);
            requireParam.put(MUTEX_ISSTRICT, isStrict);
            mutexRequireList.add(requireParam);
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
            // One timestamp, taken after the first batch, serves for every stale-lock test in this
            // call, including the retry pass.
            long now = System.currentTimeMillis();
            // Caches user id to display name, so getName loads each locking user at most once per
            // call.
            Map<Long, String> userName = new HashMap<>(2);

            List<Object> failIDs = new ArrayList<>(8);
            // batchrequire reports one boolean per data object id key; true means the lock is now
            // held by this call.
            for (Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                String objId = mutexItem.getKey();
                Boolean ret = mutexItem.getValue();
                if (ret) {
                    lockIDs.add(objId);
                } else {
                    failIDs.add(objId);
                }
            }

            Set<Object> toReleaseSet = new HashSet<>(8);
            // Each failure is inspected; only locks older than 60 minutes come back for forced
            // release, and the rest are just logged.
            for (Object failID : failIDs) {
                toReleaseSet.addAll(getFailedLockToWrite(dataMutex, failID, netGroupId, entityKey, now, 60,
                    userName));
            }

            if (toReleaseSet.size() > 0) {
                // Stale locks are released first so that the retry below can take them.
                batchReleaseForScheme(toReleaseSet, entityKey);
                mutexRequireList = new ArrayList<>(toReleaseSet.size());
                for (Object billid : toReleaseSet) {
                    Map<String, Object> retryParam = new HashMap<>(8);
                    retryParam.put(MUTEX_DATAOBJID, billid.toString());
                    retryParam.put(MUTEX_GROUPID, netGroupId);
                    retryParam.put(MUTEX_ENTITYKEY, entityKey);
                    retryParam.put(MUTEX_OPERATIONKEY, operationkey);
                    retryParam.put(MUTEX_ISSTRICT, isStrict);
                    mutexRequireList.add(retryParam);
                }
                // Second and last attempt: ids still failing are not retried again and stay out of
                // the returned set.
                mutexResult = dataMutex.batchrequire(mutexRequireList);
                for (Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                    String objId = mutexItem.getKey();
                    Boolean ret = mutexItem.getValue();
                    if (ret) {
                        lockIDs.add(objId);
                    } else {
                        failedLockIDs.add(objId);
                    }
                }
                if (!failedLockIDs.isEmpty()) {
                    // Called only to log who still holds the lock; its returned stale set is
                    // ignored, so no third release happens.
                    for (Object id : failedLockIDs) {
                        getFailedLockToWrite(dataMutex, id, netGroupId, entityKey, now, 60, userName);
                    }
                }
            }
        } catch (Exception e) {
            // Locks already won are given back so a failed call leaves none of them held, then the
            // cause is wrapped with the MUTEX_REQUIRE_ERROR code.
            batchReleaseForScheme(lockIDs, entityKey);
            final ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                String.format(
                    ResManager.loadKDString("申请互斥锁出错;err:%s", "MutexRequireUtil_4", "fi-ai-mservice", new Object[0]),
                    e.getMessage()));
            throw new KDException(e, ec, new Object[0]);
        }

        return lockIDs;
    }

    /**
     * 分批申请互斥锁，每批2000张单据
     * @param billids
     */
    public static Set<Long> requireMutexBatch(String entityKey, Set<Long> billids) {
        // splitSet is given a size of 2000, and each chunk is locked in turn with its successes
        // merged; if a later chunk throws, the locks of earlier chunks are released too.
        Set<Long> result = new HashSet<>();
        List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(billids, 2000);
        try {
            for (Set<Long> s : splitSet) {
                Set<Long> requireMutex = MutexRequireUtil.requireMutex(entityKey, s);
                result.addAll(requireMutex);
            }
        } catch (RuntimeException e) {
            batchRelease(entityKey, result);
            throw e;
        }
        return result;
    }

    public static Set<Long> requireMutex(String entityKey, Set<Long> billids) {
        // mapIds turns a bill id into its lock key and mapClass turns a returned key back into the
        // id; both are filled only for ai_event.
        HashMap<Long, String> mapIds = new HashMap<>(16);
        HashMap<String, Long> mapClass = new HashMap<>(16);
        Set<Long> lockIDs = new HashSet<>();
        Set<Long> failedLockIDs = new HashSet<>();
        if (billids.size() == 0) {
            return lockIDs;
        }
        boolean isStrict = true;
        String netGroupId = "buildvoucherservice";
        if (AIEVENT.equals(entityKey)) {
            QFilter qfilter = new QFilter("id", "in", billids);
            try (DataSet set =
                QueryServiceHelper.queryDataSet("kd.fi.ai.dap.MutexRequireUtil", AIEVENT, "id,number,eventclass",
                    new QFilter[] {qfilter}, null)) {
                for (Row row : set) {
                    // The key is eventclass then number concatenated with no separator, e.g.
                    // eventclass "E1" and number "0005" give "E10005".
                    mapIds.put(row.getLong("id"), row.getString("eventclass") + row.getString("number"));
                    mapClass.put(row.getString("eventclass") + row.getString("number"), row.getLong("id"));
                }
            }
        }

        // 构建申请互斥锁的参数
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(billids.size());
        for (Long billid : billids) {
            Map<String, Object> requireParam = new HashMap<>(8);
            if (AIEVENT.equals(entityKey)) {
                requireParam.put(MUTEX_DATAOBJID, mapIds.get(billid));
            } else {
                requireParam.put(MUTEX_DATAOBJID, billid.toString());
            }
            requireParam.put(MUTEX_GROUPID, netGroupId);
            requireParam.put(MUTEX_ENTITYKEY, entityKey);
            requireParam.put(MUTEX_OPERATIONKEY, "generatevoucher");
            requireParam.put(MUTEX_ISSTRICT, isStrict);
            mutexRequireList.add(requireParam);
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
            long now = System.currentTimeMillis();
            Map<Long, String> userName = new HashMap<>(2);

            List<Long> failIDs = new ArrayList<>(8);
            for (Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                String objId = mutexItem.getKey();
                Boolean ret = mutexItem.getValue();
                // Keys are turned back into ids, through mapClass for ai_event and otherwise
                // parsed as a decimal Long.
                Long ID = 0L;
                if (AIEVENT.equals(entityKey)) {
                    ID = mapClass.get(objId);
                } else {
                    ID = Long.valueOf(objId);
                }
                if (ret) {
                    lockIDs.add(ID);
                } else {
                    failIDs.add(ID);
                }
            }

            // With no failures, the bill load and the report writing below are skipped.
            if (failIDs.isEmpty()) {
                return lockIDs;
            }
            // Only failed bills are loaded, with id and the bill number field that
            // getBillNoFormBill names, so each report can point at its bill.
            DynamicObject[] billDysColl = BusinessDataServiceHelper.load(entityKey,
                "id," + DapBuildVoucherCommonUtil.getBillNoFormBill(entityKey), new QFilter("id", "in", failIDs).toArray());
            Map<Long, DynamicObject> billDyos = new HashMap<>(failIDs.size());
            for (DynamicObject dy : billDysColl) {
                billDyos.put(dy.getLong("id"), dy);
            }
            Set<Long> toReleaseSet = new HashSet<>(8);
            // Each failure is reported, and those locked more than 60 minutes ago are collected
            // for forced release.
            for (Long failID : failIDs) {
                toReleaseSet.addAll(getFailedLockToReport(dataMutex, failID, netGroupId, entityKey, now, 60,
                    userName, billDyos, mapIds));
            }

            if (toReleaseSet.size() > 0) {
                // batchRelease rebuilds the same keys, including the ai_event mapping, so the
                // retry can take the freed locks.
                batchRelease(entityKey, toReleaseSet);
                mutexRequireList = new ArrayList<>(toReleaseSet.size());
                for (Long billid : toReleaseSet) {
                    Map<String, Object> requireParam = new HashMap<>(8);
                    if (AIEVENT.equals(entityKey)) {
                        requireParam.put(MUTEX_DATAOBJID, mapIds.get(billid));
                    } else {
                        requireParam.put(MUTEX_DATAOBJID, billid.toString());
                    }
                    requireParam.put(MUTEX_GROUPID, netGroupId);
                    requireParam.put(MUTEX_ENTITYKEY, entityKey);
                    requireParam.put(MUTEX_OPERATIONKEY, "generatevoucher");
                    requireParam.put(MUTEX_ISSTRICT, isStrict);
                    mutexRequireList.add(requireParam);
                }
                // Second and last attempt; ids that fail here are left out of the returned set.
                mutexResult = dataMutex.batchrequire(mutexRequireList);
                for (Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                    String objId = mutexItem.getKey();
                    Boolean ret = mutexItem.getValue();
                    Long ID = 0L;
                    if (AIEVENT.equals(entityKey)) {
                        ID = mapClass.get(objId);
                    } else {
                        ID = Long.valueOf(objId);
                    }
                    if (ret) {
                        lockIDs.add(ID);
                    } else {
                        failedLockIDs.add(ID);
                    }
                }
                if (!failedLockIDs.isEmpty()) {
                    // Writes a second report for ids still locked after the retry; the stale set
                    // returned is discarded, so there is no third attempt.
                    for (Long id : failedLockIDs) {
                        getFailedLockToReport(dataMutex, id, netGroupId, entityKey, now, 60, userName,
                            billDyos, mapIds);
                    }
                }
            }
        } catch (Exception e) {
            // Releases only what this call won, so an error leaves no locks from this batch held
            // before the KDException is thrown.
            batchRelease(entityKey, lockIDs);
            final ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                String.format(
                    ResManager.loadKDString("申请互斥锁出错;err:%s", "MutexRequireUtil_4", "fi-ai-mservice", new Object[0]),
                    e.getMessage()));
            throw new KDException(e, ec, new Object[0]);
        }

        return lockIDs;
    }

    /**
     * 将单据ID转为Long后申请互斥锁
     * @param billids
     */
    public static Set<Object> requireMutex(Set<Object> billids, String entityKey) {
        // Every element must print as a decimal long, or Long.valueOf throws NumberFormatException
        // before any lock is requested.
        Set<Long> bills = new HashSet<>(billids.size());
        for (Object o : billids) {
            bills.add(Long.valueOf(o.toString()));
        }
        // The Long ids that were locked are returned as a Set<Object>.
        return requireMutex(entityKey, bills).stream().collect(Collectors.toSet());
    }

    /**
     * 批量释放单据
     *
     * @param lockIDs 锁定的单据set
     */
    public static void batchRelease(String entityNumber, Set<Long> lockIDs) {
        // For ai_event the ids are queried again to rebuild the eventclass-plus-number keys used
        // when they were locked.
        HashMap<Long, String> mapIds = new HashMap<>(16);
        if (AIEVENT.equals(entityNumber)) {
            QFilter qfilter = new QFilter("id", "in", lockIDs);
            try (DataSet set =
                QueryServiceHelper.queryDataSet("kd.fi.ai.dap.MutexRequireUtil", AIEVENT, "id,number,eventclass",
                    new QFilter[] {qfilter}, null)) {
                for (Row row : set) {
                    mapIds.put(row.getLong("id"), row.getString("eventclass") + row.getString("number"));
                }
            }
        }
        String netGroupId = "buildvoucherservice";
        // An empty set releases nothing.
        if (!lockIDs.isEmpty()) {
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockIDs.size());
            for (Long lockID : lockIDs) {
                Map<String, Object> requireParam = new HashMap<>(8);
                if (AIEVENT.equals(entityNumber)) {
                    requireParam.put(MUTEX_DATAOBJID, mapIds.get(lockID));
                } else {
                    requireParam.put(MUTEX_DATAOBJID, lockID.toString());
                }

                requireParam.put(MUTEX_GROUPID, netGroupId);
                requireParam.put(MUTEX_ENTITYKEY, entityNumber);
                requireParam.put(MUTEX_OPERATIONKEY, "generatevoucher");
                mutexRequireList.add(requireParam);
            }

            try (DataMutex dataMutex = DataMutex.create()) {
                // Release failures are only logged at info level and do not throw; only an
                // IOException in this block is wrapped as a KDException.
                Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
                for (Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                    boolean releaseRet = releaseItem.getValue();
                    String objId = releaseItem.getKey();
                    if (!releaseRet) {
                        logger.info("释放数据对象[" + objId + "]互斥锁失败.");
                    }
                }
            } catch (IOException e) {
                throw new KDException(e,
                    new ErrorCode("MUTEX_REQUIRE_ERROR",
                        String.format(ResManager.loadKDString("释放数据对象互斥锁出错%s", "MutexRequireUtil_5",
                            "fi-ai-mservice", new Object[0]), e.getMessage())),
                    new Object[0]);
            }
        }
    }

    /**
     * 批量释放单据
     *
     * @param lockIDs 锁定的单据set
     */
    public static void batchReleaseForScheme(Set<Object> lockIDs, String entityNumber) {
        String netGroupId = "buildvoucherservice";
        // Ids are released by their toString value without any ai_event mapping, matching how
        // eventRequireMutex builds its keys.
        if (!lockIDs.isEmpty()) {
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockIDs.size());
            for (Object lockID : lockIDs) {
                Map<String, Object> requireParam = new HashMap<>(8);
                requireParam.put(MUTEX_DATAOBJID, lockID.toString());
                requireParam.put(MUTEX_GROUPID, netGroupId);
                requireParam.put(MUTEX_ENTITYKEY, entityNumber);
                requireParam.put(MUTEX_OPERATIONKEY, "generatevoucher");
                mutexRequireList.add(requireParam);
            }

            try (DataMutex dataMutex = DataMutex.create()) {
                Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
                for (Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                    boolean releaseRet = releaseItem.getValue();
                    String objId = releaseItem.getKey();
                    if (!releaseRet) {
                        logger.info("释放数据对象[" + objId + "]互斥锁失败.");
                    }
                }
            } catch (IOException e) {
                throw new KDException(e,
                    new ErrorCode("MUTEX_REQUIRE_ERROR",
                        String.format(ResManager.loadKDString("释放数据对象互斥锁出错%s", "MutexRequireUtil_5",
                            "fi-ai-mservice", new Object[0]), e.getMessage())),
                    new Object[0]);
            }
        }
    }

    private static String getName(Map<Long, String> userName, Long userid) {
        // computeIfAbsent stores the looked-up name, so repeated failures by one user hit bos_user
        // once; a missing user yields an empty string, which is cached too.
        return userName.computeIfAbsent(userid, uid -> {
            DynamicObject userObj = BusinessDataServiceHelper.loadSingle(uid, "bos_user");
            if (userObj != null) {
                return userObj.getString("name");
            } else {
                return "";
            }
        });
    }

    private static Set<Object> getFailedLockToWrite(DataMutex dataMutex, Object failID, String netGroupId,
        String entityKey, long now, int minute, Map<Long, String> userName) {
        Set<Object> toReleaseSet = new HashSet<>(8);
        // The lock is looked up by the id text in the same group and entity as the request; a null
        // result takes the else branch, whose message names no user or time.
        Map<String, String> lockInfo = dataMutex.getLockInfo(failID.toString(), netGroupId, entityKey);
        StringBuilder sb = new StringBuilder();
        if (lockInfo != null) {
            Long userid = Long.valueOf(lockInfo.get("userid"));
            String timeStr = lockInfo.get("lockedTime");
            long timeL = 0L;
            if (timeStr != null) {
                timeL = Long.parseLong(timeStr);
                // minute is in minutes and the times are in milliseconds: with 60 the limit is
                // 3,600,000 ms, so a lock taken 61 minutes ago (3,660,000 ms) is released while
                // one exactly 60 minutes old is kept.
                if (now - timeL > (minute * 60 * 1000)) {
                    // 锁定时长超过minute分钟（毫秒比较）则自动解锁
                    logger.info("修改单据锁定超过1小时，自动解锁，" + entityKey + "单据ID：" + failID);
                    toReleaseSet.add(failID);
                }
            }
            sb.append(
                ResManager.loadKDString("该对象被用户", "MutexVchTempleteUtil_02", "fi-ai-mservice", new Object[0]));
            String uName = getName(userName, userid);
            sb.append(uName);
            // timeL stays 0 when no lockedTime was given, and then the time phrase is left out.
            if (timeL != 0) {
                sb.append(
                    ResManager.loadKDString("在", "MutexVchTempleteUtil_03", "fi-ai-mservice", new Object[0]))
                    .append(timesdf.get().format(new Date(timeL)));
            }
            sb.append(
                ResManager.loadKDString("锁定", "MutexVchTempleteUtil_04", "fi-ai-mservice", new Object[0]));
        } else {
            sb.append(ResManager.loadKDString("该对象被用户锁定", "MutexVchTempleteUtil_05", "fi-ai-mservice",
                new Object[0]));
        }
        // The message only goes to the log; the caller gets back just the stale set, either empty
        // or holding failID.
        logger.info(sb.toString());
        return toReleaseSet;
    }

    private static Set<Long> getFailedLockToReport(DataMutex dataMutex, Long failID, String netGroupId,
        String entityKey, long now, int minute, Map<Long, String> userName, Map<Long, DynamicObject> billDyos,
        Map<Long, String> mapIds) {
        Set<Long> toReleaseSet = new HashSet<>(8);
        // ai_event locks are keyed by eventclass plus number, so the lock info is read under that key.
        Map<String, String> lockInfo =
            dataMutex.getLockInfo(mapIds.getOrDefault(failID, failID.toString()), netGroupId, entityKey);
        StringBuilder sb = new StringBuilder();
        if (lockInfo != null) {
            Long userid = Long.valueOf(lockInfo.get("userid"));
            String timeStr = lockInfo.get("lockedTime");
            long timeL = 0L;
            if (timeStr != null) {
                timeL = Long.parseLong(timeStr);
                // Same limit as the write variant: 60 minutes gives 3,600,000 ms, and only a
                // strictly greater age counts as stale.
                if (now - timeL > (minute * 60 * 1000)) {
                    // 锁定时长超过minute分钟（毫秒比较）则自动解锁
                    logger.info("修改单据锁定超过1小时，自动解锁，" + entityKey + "单据ID：" + failID);
                    toReleaseSet.add(failID);
                }
            }
            sb.append(
                ResManager.loadKDString("该对象被用户", "MutexVchTempleteUtil_02", "fi-ai-mservice", new Object[0]));
            String uName = getName(userName, userid);
            sb.append(uName);
            if (timeL != 0) {
                sb.append(
                    ResManager.loadKDString("在", "MutexVchTempleteUtil_03", "fi-ai-mservice", new Object[0]))
                    .append(timesdf.get().format(new Date(timeL)));
            }
            sb.append(
                ResManager.loadKDString("锁定", "MutexVchTempleteUtil_04", "fi-ai-mservice", new Object[0]));
        } else {
            sb.append(ResManager.loadKDString("该对象被用户锁定", "MutexVchTempleteUtil_05", "fi-ai-mservice",
                new Object[0]));
        }
        // Unlike the write variant, the message is saved as a report for the bill taken from
        // billDyos, once per call, so a bill that fails both attempts gets two reports.
        DapReportUtil.saveReport(entityKey, new DynamicObject[] {billDyos.get(failID)}, sb.toString(), "", "");
        return toReleaseSet;
    }
}
