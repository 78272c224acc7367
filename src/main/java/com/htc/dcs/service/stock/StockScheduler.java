/*
 * Runs stock fetch requests one at a time on its own thread. addTask appends a Task with a unique
 * id and wakes the thread. The run loop takes tasks from the front of the queue, asks the
 * StockServiceImpl for data outside the lock, and passes the result to the task's callback.
 * removeTask cancels a queued task or detaches the callback of the running one, and exit ends the
 * loop. The queue, current task and id counter are guarded by the scheduler object itself, which
 * is also the monitor the worker waits on.
 */
package com.htc.dcs.service.stock;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

public class StockScheduler extends Thread {
    private ArrayList<Task> mTaskQueue = new ArrayList<Task>();
    private Task mCurrentTask = null;
    private long mPreviousTid = 0;

    /**
     * The lock is the thread object itself, so any other code synchronizing on this scheduler
     * shares this monitor.
     */
    private Object mLock = this;
    /**
     * Cleared by exit; the loop tests it only between tasks, so a task already running finishes
     * first.
     */
    private boolean mRun = true;
    private StockServiceImpl mStockComponent = null;

    private static final String TAG = "StockScheduler";
    private static final boolean LOG = true;

    public StockScheduler(StockServiceImpl stockComponent) {
        mStockComponent = stockComponent;
    }

    @Override
    public void run() {
        while (this.mRun) {

            // Cleared on every pass, so removeTask no longer matches a task that has already been
            // handled.
            this.mCurrentTask = null;

            synchronized (mLock) {
                if (mTaskQueue.size() == 0) {
                    try {
                        // Waits until addTask or exit calls notify; the continue then rechecks
                        // both the run flag and the queue, which also covers spurious wakeups.
                        mLock.wait();
                    } catch (InterruptedException e) {
                        if (LOG) {
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    // wake from sleep
                    continue;
                }

                // process task
                this.mCurrentTask = this.mTaskQueue.remove(0);
            }

            Task task = this.mCurrentTask;
            if (task != null) {
                doTask(task);
            }
        }
    }

    public long addTask(String serviceCode, int period, int cache, int format,
            Bundle[] param, StockServiceCallback callback) {
        if (LOG) {
            Log.d(TAG, "addtask()");
        }
        synchronized (mLock) {
            // Ids come from the clock but stay strictly increasing: if two tasks both arrive at
            // time 1000, the second gets 1001, and a clock that moves back still gives the
            // previous id plus 1.
            long tid = System.currentTimeMillis();
            tid = (tid > this.mPreviousTid) ? tid : this.mPreviousTid + 1;
            this.mPreviousTid = tid;

            Task task =
                    new Task(tid, serviceCode, period, cache, format, param,
                            callback);

            this.mTaskQueue.add(task);
            // Wakes the single worker if it is waiting on an empty queue.
            mLock.notify();
            return tid;
        }
    }

    public boolean removeTask(long tid) {
        synchronized (mLock) {
            // A running task cannot be stopped; clearing its callback means doTask skips delivery
            // only if it has not yet reached the callback check, yet true is returned either way.
            if (mCurrentTask != null && mCurrentTask.tid == tid) {
                mCurrentTask.callback = null;
                mCurrentTask = null;
                return true;
            } else {
                for (Task task : mTaskQueue) {
                    if (task.tid == tid) {
                        // Removing inside the for-each would break further iteration, but the
                        // method returns immediately afterwards.
                        mTaskQueue.remove(task);
                        return true;
                    }
                }
            }
            // Returns false when the id is neither running nor queued, for example when the task
            // has already finished.
            return false;
        }
    }

    /**
     * Ends the loop once any current task completes and detaches the service; the notify wakes a
     * waiting worker so it sees the cleared flag and stops.
     */
    public void exit() {
        if (LOG) {
            Log.d(TAG, "exit()");
        }

        synchronized (mLock) {
            this.mRun = false;
            this.mCurrentTask = null;
            this.mStockComponent = null;
            mLock.notify();
        }
    }

    private void doTask(Task task) {
        try {
            Bundle[] result = null;
            if (LOG) {
                Log.d(TAG, "doTask " + task.tid);
            }
            // The field is read once into a local because exit may clear it at any time; after
            // exit the result stays null, and a callback that is still set receives null.
            StockServiceImpl stockComponent = this.mStockComponent;
            if (stockComponent != null) {
                result =
                    stockComponent.fetchData(task.cache, task.param,
                            task.format);
            }

            if (task.callback != null) {
                task.callback.receiveDCSResult(task.serviceCode, result);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds one request's arguments as received from scheduleService, identified by the
     * scheduler-assigned tid.
     */
    static class Task {
        long tid;
        String serviceCode;
        int period;
        int cache;
        int format;
        Bundle[] param;
        StockServiceCallback callback;

        public Task(long tid, String serviceCode, int period, int cache,
                int format, Bundle[] param, StockServiceCallback callback) {
            this.tid = tid;
            this.serviceCode = serviceCode;
            this.period = period;
            this.cache = cache;
            this.format = format;
            this.param = param;
            this.callback = callback;
        }

    }

}
