package com.calsanix.reader.myid.services;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A HandlerThread that runs the callback on its own looper. The first run comes one interval after
 * the looper starts, and later runs follow at the same interval.
 */
public class PollingThread extends HandlerThread {

    private static final String TAG = "MyID_PollingThread";

    public static final int DEFAULT_POLLING_PERIOD_MS = 1000;

    public interface OnPollingExecute {
        void onExecute();
    }

    private Handler mHandler = null;
    private long mIntervalPeriodMillis = 0l;
    private OnPollingExecute mOnPollingExecute = null;
    private final int mPriority;
    
    private final ReentrantLock mLock = new ReentrantLock();

    final private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!Thread.currentThread().isInterrupted()) {
                // A tick that finds the lock held, for example through lock(), is skipped with a
                // warning rather than waiting. It is still rescheduled.
                if (mLock.tryLock()) {
                    try {
                        if (mOnPollingExecute != null) {
                            mOnPollingExecute.onExecute();
                        }
                    } finally {
                        mLock.unlock();
                    }
                } else {
                    Log.w(TAG, "Polling Thread is locked");
                }
            }

            // The next tick is scheduled after this one finishes, so the period is measured from
            // the end of each run.
            if (!Thread.currentThread().isInterrupted()) {
                mHandler.postDelayed(this, mIntervalPeriodMillis);
            }
        }
    };

    private PollingThread(String name) {
        this(name, Process.THREAD_PRIORITY_DEFAULT);
    }

    private PollingThread(String name, int priority) {
        this(name, DEFAULT_POLLING_PERIOD_MS, priority, null);
    }

    public PollingThread(OnPollingExecute onPollingExecute) {
        this(TAG, onPollingExecute);
    }

    public PollingThread(long intervalPeriodMillis, OnPollingExecute onPollingExecute) {
        this(TAG, intervalPeriodMillis, onPollingExecute);
    }

    public PollingThread(String name, OnPollingExecute onPollingExecute) {
        this(name, DEFAULT_POLLING_PERIOD_MS, Process.THREAD_PRIORITY_DEFAULT, onPollingExecute);
    }

    public PollingThread(String name, long intervalPeriodMillis, OnPollingExecute onPollingExecute) {
        this(name, intervalPeriodMillis, Process.THREAD_PRIORITY_DEFAULT, onPollingExecute);
    }

    public PollingThread(String name, long intervalPeriodMillis, int priority, OnPollingExecute onPollingExecute) {
        // Creates a new thread with a specified name and priority.
        super(name, priority);

        this.mOnPollingExecute = onPollingExecute;
        this.mIntervalPeriodMillis = intervalPeriodMillis;
        this.mPriority = priority;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();

        mHandler = new Handler(getLooper());
        mHandler.postDelayed(runnable, mIntervalPeriodMillis);
    }

    /**
     * Stop running current task.
     */
    @Override
    public void interrupt() {
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
        super.interrupt();
    }

    /**
     * Cancel the stop task signal, the polling thread will keep running.
     */
    public void cancelInterrupt() {
        // Does nothing before the looper is prepared. Otherwise it posts an immediate tick, which
        // clears the flag that interrupt() set on this thread and then reschedules itself.
        if (mHandler == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Thread.interrupted();
                runnable.run();
            }
        });
    }

    public void startPolling() {
        start();
    }

    public boolean quitPolling() {
        return stopThread();
    }

    /**
     * Pause the ticks without stopping the thread; resumePolling starts them again.
     */
    public void haltPolling() {
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    public void resumePolling() {
        cancelInterrupt();
    }

    /**
     * A thread runs only once: a new, unstarted PollingThread with this one's name, interval,
     * priority and callback, to poll again after quitPolling.
     */
    public PollingThread renew() {
        return new PollingThread(getName(), mIntervalPeriodMillis, mPriority, mOnPollingExecute);
    }

    /**
     * Stop and return true on successful
     */
    public boolean stopThread() {
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
        // quitSafely, available from API 18, still delivers messages already due. Older releases
        // drop everything pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return quitSafely();
        } else {
            return quit();
        }
    }

    /**
     * This is a ReentrantLock, so unlock must be called on the same thread that called lock.
     */
    public void lock() {
        mLock.lock();
    }

    public void unlock() {
        mLock.unlock();
    }

}
