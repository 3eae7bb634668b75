/*
 * Keeps threads by string key so callers can ask whether the thread under a key still runs; adding
 * under an existing key replaces it.
 */
package com.pelvevan.commons.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Data;

@Data
public class ThreadManager {
    private Map<String, Thread> threadMap=new HashMap<>();

    public boolean isThreadAlive(String key){
        // The map is null-checked because the Lombok setter allows replacing it.
        if(Objects.nonNull(threadMap) && Objects.nonNull(key)){
            Thread thread = threadMap.get(key);
            return Objects.nonNull(thread) && thread.isAlive();
        }
        return false;
    }

    public void addThread(String key,Thread thread){
        this.threadMap.put(key,thread);
    }
}
