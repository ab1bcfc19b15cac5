/*
 * Callback pair: text steps while a task runs, then one end call with a success flag and the
 * sender.
 */
package com.welnemex.framework.node.interfaces;

/**
 * Reports the steps of a long task and its end; on success the sender carries the task's result.
 */
public interface ProgressUpdateListener {
    void onProgressUpdated(String progress);

    void onTaskFinished(Object sender, boolean isSuccessful);
}
