/*
 * Queues messages and sends them one at a time on the application's thread pool. Each message
 * becomes an AlteTraBaseMessage job: startCurrentJob submits the head of the queue, and a
 * QueuedFutureListener clears the slot and starts the next job when that one finishes. Nothing is
 * submitted until setMessenger supplies a default messenger, nor while paused or after destroy.
 * mQueue doubles as the lock for the queue, the current job and the pause state.
 */
package tv.altetra.abviewer;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;

import tv.altetra.utils.Log;

/**
 * Internal Messages processor
 */
public class AlteTraMessageDispatcher {

    private static final Log LOG = Log.getLog();

    public static final int DEFAULT_CACHE_SIZE = 50;

    private final MainApplication mApplication;
    private final ThreadPool mThreadPool;
    private final Handler mMainHandler;

    /**
     * Pending work in FIFO order; also the monitor that every state-changing method synchronizes
     * on.
     */
    private final ArrayList<WorkItem> mQueue = new ArrayList<WorkItem>();
    private boolean mDone;

    private Messenger mMessager;

    /**
     * The item and future of the single job in flight; both are null when idle, and a non-null
     * mCurrentItem blocks any further start.
     */
    private WorkItem mCurrentItem;

    private Future<Integer> mCurrentFuture;

    private int mPauseCount;

    public AlteTraMessageDispatcher(MainApplication application, int size) {
    	 mApplication = application;
         mThreadPool = mApplication.getThreadPool();

         mMainHandler = new Handler(mApplication
                 .getApplicationContext().getMainLooper());
    }

    public AlteTraMessageDispatcher(MainApplication application) {
        this(application, DEFAULT_CACHE_SIZE);
    }
    
    public void setMessenger(Messenger messenger) {
    	mMessager = messenger;

        synchronized (mQueue) {
            if (!mQueue.isEmpty())
                startCurrentJob();
        }

    }
    
    /**
     * Appends to the tail and tries to start; if a job is already running, the item waits until
     * that job's listener fires.
     */
    public void sendMessage(Messenger messenger, Message message) {
        synchronized (mQueue) {
            mQueue.add(new WorkItem(new AlteTraBaseMessage(messenger, message)));
            startCurrentJob();
        }    	
    }

    /**
     * Drops everything pending and cancels the running job before queuing this message, so it is
     * the next one sent.
     */
    public void sendMessageImmediate(Messenger messenger, Message message) {

    	clearQueue();
    	sendMessage(messenger, message);

    }

    private void cancelCurrentJob() {
        if (mCurrentFuture != null) {
            mCurrentFuture.cancel();
            mCurrentItem = null;
            mCurrentFuture = null;
        }
    }

    /**
     * Caller must hold mQueue. Returns at once while a job runs, after destroy or while paused;
     * otherwise it pops from the head until one job is submitted or no messenger is set.
     */
    private void startCurrentJob() {
        if (mCurrentItem != null || mDone || mPauseCount > 0)
            return;

        while(!mQueue.isEmpty() && mCurrentItem==null && mMessager != null) {
        	try {
				WorkItem item = mQueue.remove(0);
				QueuedFutureListener listener = new QueuedFutureListener(item);

				// messages queued without a sender go to the current messenger
				if(item.mMessage.getSender()==null) {
					item.mMessage.setSender(mMessager);
				}

				ThreadPool.Job<Integer> job = item.mMessage;
				if (job != null) {
					mCurrentItem = item;
					mCurrentFuture = mThreadPool.submit(job, listener);
				}

        	}
			catch(Throwable e) {}
        }
    }

    /**
     * Runs when a submitted job finishes; the identity check ignores futures that were cancelled
     * or replaced, so only the current job's completion frees the slot and starts the next item.
     */
    private class QueuedFutureListener implements FutureListener<Integer> {

        private final WorkItem mWorkItem;

        QueuedFutureListener(WorkItem item) {
            mWorkItem = item;
        }

        @Override
        public void onFutureDone(Future<Integer> future) {
            synchronized (mQueue) {
            	if (mCurrentFuture == future) {
            		mCurrentFuture = null;
            		mCurrentItem = null;

                    startCurrentJob();
                }
            }
        }

    }

    /**
     * Linear scan by reference identity, not equals; caller holds mQueue; returns -1 when the
     * message is not queued.
     */
    private int findItem(AlteTraBaseMessage msg) {
    	   int n = mQueue.size();
           for (int i = 0; i < n; i++) {
               if (mQueue.get(i).mMessage == msg)
                   return i;
           }
           return -1;
    }

    /**
     * Removes a queued message, or cancels it and starts the next one if it is the message
     * running; returns false when it is in neither place.
     */
    public boolean clear(AlteTraBaseMessage item) {
    	boolean removed = false;
        synchronized (mQueue) {
        	int index = findItem(item);
        	if(index>=0) {
        		mQueue.remove(index);
        		removed = true;
        	}
        	else if(mCurrentItem!=null && mCurrentItem.mMessage==item) {
        		cancelCurrentJob();
        		startCurrentJob();
        		removed = true;
        	}
        }
        
        return removed;
    }

    public void clearQueue() {
        synchronized (mQueue) {
            mQueue.clear();
            cancelCurrentJob();
        }
    }

    /**
     * Sets the count to 1 rather than incrementing it, so a single resume undoes any number of
     * pauses; a job already running is not cancelled.
     */
    public void pause() {
        synchronized (mQueue) {
            mPauseCount = 1;
        }
    }

    public void resume() {
        synchronized (mQueue) {
            mPauseCount = 0;
            if (mPauseCount <= 0)
                startCurrentJob();
        }
    }

    /**
     * Once mDone is set, startCurrentJob never submits again, so the dispatcher cannot be
     * restarted.
     */
    public void destroy() {
        synchronized (mQueue) {
            mDone = true;
            cancelCurrentJob();
            clearQueue();
        }
    }

    private static class WorkItem {

    	final AlteTraBaseMessage mMessage;

        WorkItem(AlteTraBaseMessage message) {
        	
        	mMessage = message;

            
        }
    }

}
