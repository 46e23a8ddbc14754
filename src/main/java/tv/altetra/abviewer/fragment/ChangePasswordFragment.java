/*
 * Lets the user change the account password and waits for the result. Save checks the entered
 * fields against the cached password, sends a "change_password" action on the "settings" channel,
 * shows a progress dialog and schedules a 15 second timeout message on the handler. The result
 * comes back as a ChangePasswdEvent: result 0 reports failure, result 1 stores the new password in
 * the account database and the cache and then calls startManager, and any other value is ignored.
 * Both result branches cancel the pending timeout. The DBTool is opened in onStart and closed in
 * onStop.
 */
package tv.altetra.abviewer.fragment;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.Cache;
import tv.altetra.abviewer.database.DBTool;
import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.bean.Account;
import tv.altetra.event.ChangePasswdEvent;
import tv.altetra.rinch.R;
import tv.altetra.xmpp.JID;

public class ChangePasswordFragment extends SettingBaseFragment {

	private static final tv.altetra.utils.Log LOG = tv.altetra.utils.Log.getLog();
	private FragmentManager fragmentManager;
	private EditText pwd, npwd, npwda;
	private Button ok_btn , cancel_btn;
	private Cache mCache;
	private String new_password;
	private ProgressDialog progressDialog;
	private DBTool dbTool;
	/**
	 * Serves as the timeout message code; it is both posted and removed as 0.
	 */
	private final int REQUEST_TIMEOUT = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setActionTitle(getResources().getString(R.string.settingsactivity_changepassword));
		fragmentManager = getFragmentManager();
		View v = inflater.inflate(R.layout.changepassword, null);
		ok_btn = (Button) v.findViewById(R.id.ok_btn);
		cancel_btn = (Button) v.findViewById(R.id.cancel_btn);
		pwd = (EditText) v.findViewById(R.id.oldpassword);
		npwd = (EditText) v.findViewById(R.id.newpassword);
		npwda = (EditText) v.findViewById(R.id.newpasswordagain);
		mCache = getCache();
		
		ok_btn.setOnClickListener(mSave);
		cancel_btn.setOnClickListener(mCancel);
		return v;
	}
	
    @Override
	public void onResume() {
		super.onResume();
        pwd.setText("");
        npwd.setText("");
		npwda.setText("");
    }

	@Override
	public void onStart() {
		super.onStart();
		if (dbTool == null) {
			dbTool = new DBTool(getActivity());
		}
	}

	/**
	 * Passes the event's result code to updateViewChangePasswd.
	 */
	public void onEventMainThread(ChangePasswdEvent event) {
		int result = event.getResult();
		updateViewChangePasswd(result);
	}
	
	private void updateViewChangePasswd(int result) {
		// Result 0 means the change failed, so the dialog and timeout are cleared and a failure
		// toast is shown.
		if (result == 0) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			handler.removeMessages(0);
			Toast.makeText(getActivity(), R.string.changepsd_modify_fail, Toast.LENGTH_SHORT).show();
		} else if (result == 1){
			if (progressDialog != null) {
				progressDialog.dismiss();   		
			}
			handler.removeMessages(0);
			// On success the new password is saved to the stored account, the cached password and
			// the last password, so that later checks compare against it. It relies on
			// new_password still holding the value from the last save click.
			Account mAccount = mApp.getAccount();
			mAccount.setM_Password(new_password);
			dbTool.insertOrUpdate(mAccount);

			mCache.setPassword(new_password);
			mCache.setLastPassword(new_password);
			
			Toast.makeText(getActivity(), R.string.changepsd_dialogmessage4, Toast.LENGTH_SHORT).show();
			MainActivity main = (MainActivity)getActivity();
			main.startManager();
		}
	}

	@Override
	public void onStop() {
		// Cancels a pending timeout so the handler does not run once the fragment has stopped.
		handler.removeMessages(0);
		if (dbTool != null) {
			dbTool.close();
			dbTool = null;
		}
		super.onStop();
	}

	private OnClickListener mSave = new OnClickListener() {
		@Override
		public void onClick(View v) {
			JID jid = mApp.getJid();
			String password = pwd.getText().toString();
			new_password = npwd.getText().toString();
			String new_password_again = npwda.getText().toString();
			hideSoftKeyboard();
			// Nothing is sent and no timeout is set when validation fails; checkPassword has
			// already shown the reason.
			if (checkPassword(password, new_password, new_password_again)) {
				Bundle b = new Bundle();
				b.putString("user", jid.toBareJID());
				b.putString("password", password);
				b.putString("new_password", new_password);
				String msgbody = BcpMessage.buildActionMessage("change_password", b);
				doSendChat(msgbody, "settings");
				progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.changepsd_request));
				progressDialog.setCancelable(true);
				// If no result event arrives within 15 seconds, the handler closes the dialog and
				// shows a timeout toast.
				handler.sendEmptyMessageDelayed(REQUEST_TIMEOUT, 15 * 1000);
			}
		}
	};

	private OnClickListener mCancel = new OnClickListener() {

		@Override
		public void onClick(View v) {
			fragmentManager.popBackStack();
		}
	};

	/**
	 * Checks run in a fixed order, and only the first failure is reported: no cached password,
	 * empty old password, empty new password or one containing a space, old password different
	 * from the cached one, then new password and its repeat not matching. An empty repeat fails at
	 * the last step.
	 */
	private boolean checkPassword(String password, String new_password, String new_password_again) {
		boolean retval = false;
		String saved_password = mCache.getPassword();
		if (saved_password == null || "".equals(saved_password)) {
			LOG.e("Failed to get saved password");
			Toast.makeText(getActivity(), R.string.changepsd_dialogmessage5, Toast.LENGTH_SHORT).show();
		} else {
			if (password == null || "".equals(password)) {
				LOG.e("password is null");
				Toast.makeText(getActivity(), R.string.changepsd_dialogmessage1, Toast.LENGTH_SHORT).show();
			} else {
				if (new_password == null || "".equals(new_password) || new_password.contains(" ")) {
					LOG.e("new_password is null");
					Toast.makeText(getActivity(), R.string.changepsd_dialogmessage6, Toast.LENGTH_SHORT).show();
				} else {
					if (!password.equals(saved_password)) {
						LOG.e("password is mismatch");
						Toast.makeText(getActivity(), R.string.changepsd_dialogmessage2, Toast.LENGTH_SHORT).show();
					} else if (!new_password.equals(new_password_again)) {
						LOG.e("new password is mismatch");
						Toast.makeText(getActivity(), R.string.changepsd_dialogmessage3, Toast.LENGTH_SHORT).show();
					} else {
						retval = true;
					}
				}
			}
		}
		return retval;
	}
	/**
	 * Closes the progress dialog for any message it handles, but shows a toast only for
	 * REQUEST_TIMEOUT.
	 */
	Handler handler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			switch(msg.what) {
			case REQUEST_TIMEOUT:
				Toast.makeText(getActivity().getApplicationContext(), R.string.changepsd_request_timeout, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		};
	};
}
