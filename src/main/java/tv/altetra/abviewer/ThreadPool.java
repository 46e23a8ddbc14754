/*
 * Runs each submitted Job on a background executor and hands back a Worker, which is at once the
 * job's Runnable, its Future and the JobContext the job polls for cancellation. submit queues the
 * Worker. A pool thread then runs the job, stores the result under the Worker's lock, wakes any
 * thread blocked in get or waitDone, and then calls the listener on that same pool thread.
 * Cancelling only sets a flag: a job not yet started is skipped with a null result, and a running
 * job stops only if it checks isCancelled itself.
 */
package tv.altetra.abviewer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs jobs on background threads and tells a listener when each one is done.
 */
public class ThreadPool {
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 8;
    private static final int KEEP_ALIVE_TIME = 10; // 10 seconds

    public interface Job<T> {
        public T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();
    }

    private final ThreadPoolExecutor mExecutor;

    public ThreadPool() {
        // With an unbounded queue the executor keeps to its four core threads, and further jobs
        // wait in the queue.
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new PriorityThreadFactory("thread-pool",
                        android.os.Process.THREAD_PRIORITY_BACKGROUND));
    }

    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> w = new Worker<T>(job, listener);
        mExecutor.execute(w);
        return w;
    }

    private static class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private volatile boolean mIsCancelled;
        private boolean mIsDone;
        private T mResult;

        public Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        // This is called by a thread in the thread pool.
        public void run() {
            T result = null;
            if (!mIsCancelled) {
                try {
                    result = mJob.run(this);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            synchronized (this) {
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            // Runs after mIsDone is set, so a get called from the listener returns at once.
            if (mListener != null) {
                mListener.onFutureDone(this);
            }
        }

        public void cancel() {
            mIsCancelled = true;
        }

        public boolean isCancelled() {
            return mIsCancelled;
        }

        public synchronized boolean isDone() {
            return mIsDone;
        }

        public synchronized T get() {
            waitDone();
            return mResult;
        }

        public synchronized void waitDone() {
            while (!mIsDone) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    // An interrupt ends the wait early, so get may return null before the job is
                    // done.
                    return;
                }
            }
        }
    }
}
