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
     * Has no synchronization; reads and writes from different threads are not coordinated.
     */
    class ResultHolder {
        private Object value;

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    /**
     * Notify listener when the task is completed
     *
     * @param success true when the task is successful
     */
    void onComplete(boolean success);
}
