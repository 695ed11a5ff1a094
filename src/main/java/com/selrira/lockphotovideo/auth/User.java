package com.selrira.lockphotovideo.auth;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

/**
 * The cloud account record kept at users/<uid>: bytes used and bytes allowed.
 */
public class User {

    public long usedStorage;
    public long totalStorage;

    /**
     * Firebase needs this no-argument constructor to build instances when reading records.
     */
    public User() {
    }

    public User(long usedStorage, long totalStorage) {
        this.usedStorage = usedStorage;
        this.totalStorage = totalStorage;
    }

    public long getUsedStorage() {
        return usedStorage;
    }

    public long getTotalStorage() {
        return totalStorage;
    }

    public void updateUsedStorage(long usedStorage) {
        this.usedStorage = usedStorage;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("usedStorage", usedStorage);
        result.put("totalStorage", totalStorage);
        return result;
    }
}
