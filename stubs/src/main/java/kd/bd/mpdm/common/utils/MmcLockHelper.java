// 替代其他应用（mpdm）的同名帮助类，用于在此运行本项目。
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;

public class MmcLockHelper {

    /** 每个键建一把锁；第二个参数在此不起作用。 */
    public static Map<String, DLock> createDLocks(Set<String> keys, boolean flag) {
        Map<String, DLock> locks = new HashMap<>(keys.size());
        for (String key : keys) {
            locks.put(key, DLock.create(key));
        }
        return locks;
    }

    /** 逐把尝试加锁，返回加锁成功的。 */
    public static Map<String, DLock> tryDLocks(Map<String, DLock> locks, long timeout) {
        Map<String, DLock> success = new HashMap<>(locks.size());
        locks.forEach((key, lock) -> {
            if (lock.tryLock(timeout)) {
                success.put(key, lock);
            }
        });
        return success;
    }

    /** 释放全部锁。 */
    public static void unDLocks(List<DLock> locks) {
        for (DLock lock : locks) {
            lock.unlock();
        }
    }
}
