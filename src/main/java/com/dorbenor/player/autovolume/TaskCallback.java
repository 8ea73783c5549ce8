package com.dorbenor.player.autovolume;

public interface TaskCallback {
    default void onProgressUpdate() {
    }

    /**
     * An interface field is static, so every callback shares this one holder.
     */
    ResultHolder holder = new ResultHolder();

    default Object getResult() {
        return holder.getValue();
    }

    default void setResult(Object o) {
        holder.setValue(o);
    }

    /**
     * Keeps one value for each thread: a task sets its result and reads it on the same thread, so
     * tasks on other threads do not see or replace it.
     */
    class ResultHolder {
        private final ThreadLocal<Object> value = new ThreadLocal<>();

        public Object getValue() {
            return value.get();
        }

        public void setValue(Object value) {
            this.value.set(value);
        }
    }

    /**
     * Notify listener when the task is completed
     *
     * @param success true when the task is successful
     */
    void onComplete(boolean success);
}
