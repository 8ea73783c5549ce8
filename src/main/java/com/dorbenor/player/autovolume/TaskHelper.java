/*
 * Gives static access to the result holder declared on TaskCallback. The task argument does not
 * pick a slot, because every callback shares one holder whose value is kept per thread.
 */
package com.dorbenor.player.autovolume;

public abstract class TaskHelper {
    public static Object getResult(TaskCallback task) {
        return task.holder.getValue();
    }

    public static void setResult(TaskCallback task, Object result) {
        task.holder.setValue(result);
    }

    public static void ensureInitialized() {
        // Just to register and initialize TaskCallback holder
        TaskCallback.ResultHolder holder = TaskCallback.holder;
    }

    public static void reportProgress(TaskCallback taskCallback) {
    }
}
