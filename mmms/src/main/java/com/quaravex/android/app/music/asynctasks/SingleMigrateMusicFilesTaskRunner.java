/*
 * Keeps at most one MigrateMusicFilesTask running and passes its callbacks on to every registered
 * listener. The runner itself is the task's listener. It clears task after forwarding the finish
 * or cancel callback, which makes isReady true and lets executeNewTask start another run.
 */
package com.quaravex.android.app.music.asynctasks;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

public class SingleMigrateMusicFilesTaskRunner implements MigrateMusicFilesTask.MigrateMusicFilesListener {
    private static SingleMigrateMusicFilesTaskRunner instance;

    private List<MigrateMusicFilesTask.MigrateMusicFilesListener> listeners;
    private MigrateMusicFilesTask task;

    private SingleMigrateMusicFilesTaskRunner() {
        listeners = new LinkedList<>();
    }

    /**
     * Lazily created on the first call; the same instance then serves every later caller.
     */
    public static SingleMigrateMusicFilesTaskRunner getInstance() {
        if (instance == null) {
            instance = new SingleMigrateMusicFilesTaskRunner();
        }

        return instance;
    }

    public boolean isReady() {
        return task == null;
    }

    /**
     * There is no duplicate check: a listener added twice gets each callback twice, and
     * unregisterListener removes one entry per call.
     */
    public void registerListener(MigrateMusicFilesTask.MigrateMusicFilesListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(MigrateMusicFilesTask.MigrateMusicFilesListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns false and starts nothing while a previous task has neither finished nor been
     * cancelled.
     */
    public boolean executeNewTask(Context context, MigrateMusicFileRequest... requests) {
        if (task != null) {
            return false;
        }

        task = new MigrateMusicFilesTask(context, this);
        task.execute(requests);
        return true;
    }

    public boolean cancelRunningTask(boolean interruptsIfRunning) {
        // Returns false when no task exists, otherwise the result of AsyncTask.cancel; the later
        // onMigrationCanceled callback is what clears task.
        return (task == null) ? false : task.cancel(interruptsIfRunning);
    }

    @Override
    public void onProgressUpdate(int progress) {
        for (MigrateMusicFilesTask.MigrateMusicFilesListener listener : listeners) {
            listener.onProgressUpdate(progress);
        }
    }

    @Override
    public void onMigrationCanceled() {
        for (MigrateMusicFilesTask.MigrateMusicFilesListener listener : listeners) {
            listener.onMigrationCanceled();
        }
        task = null;
    }

    @Override
    public void onMigrationFinished(Integer failedFilesCount) {
        for (MigrateMusicFilesTask.MigrateMusicFilesListener listener : listeners) {
            listener.onMigrationFinished(failedFilesCount);
        }
        task = null;
    }
}
