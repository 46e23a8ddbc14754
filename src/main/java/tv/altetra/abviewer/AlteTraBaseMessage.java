/*
 * Wraps one android.os.Message and its target Messenger as a thread-pool job: running it sends the
 * message, prints a RemoteException instead of throwing it, and always returns 1.
 */
package tv.altetra.abviewer;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class AlteTraBaseMessage implements ThreadPool.Job<Integer> {

	private Messenger mSender;
	private Message mMessage;

	public AlteTraBaseMessage(Messenger messenger, Message message) {
		mSender = messenger;
		mMessage = message;
	}

	/**
	 * Leaves the sender null; the dispatcher fills in its current messenger before running the
	 * job.
	 */
	public AlteTraBaseMessage(Message message) {
		mMessage = message;
	}

	public void setSender(Messenger mSender) {
		this.mSender = mSender;
	}

	public Messenger getSender() {
		return mSender;
	}

	@Override
	public Integer run(ThreadPool.JobContext jc) {

		try {
			mSender.send(mMessage);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return 1;
	}
}
