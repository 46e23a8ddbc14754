/*
 * Shows a result page for one account after setDate has supplied the account, a camera status
 * string, a share flag and a back-behaviour flag. onCreateView shows the account's small icon and
 * room name, swaps the big image and message when the share flag is false, and relabels the main
 * button when the status is "Offline". The main button asks MainActivity for Wi-Fi setup or live
 * video, and the edit button swaps in EditeAccountFragment. The four values are saved in the
 * instance state and restored in onCreate, with the account looked up again through dBtool by its
 * account string.
 */
package tv.altetra.abviewer.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.bean.Account;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;
import tv.altetra.utils.Util;

public class HandEditeAccountFragment extends ManagerBaseFragment
{
    private static final Log LOG = Log.getLog();

    private Button hand_btn;

    private ImageButton hand_custom_small_icon;

    private TextView hand_custom_room_name;

    private TextView hand_Text;

    private ImageView hand_custom_big_icon;

    private ImageButton hand_custom_edit;

    private FragmentManager ftm;

    private Account mAccount;

    private String mCameraStatus;

    /**
     * Boxed Boolean, so it must be set before onCreateView or onSaveInstanceState unbox it, or a
     * null here throws.
     */
    private Boolean mAcountTypeShare;

    private boolean mReturnPrevious;

    public HandEditeAccountFragment(){};

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page that the system re-creates gets back what setDate gave it.
        if (savedInstanceState != null) {
            setDate(dBtool.getAccountInfoByAccount(savedInstanceState.getString("account")),
                    savedInstanceState.getString("cameraStatus"),
                    savedInstanceState.getBoolean("accountTypeShare"),
                    savedInstanceState.getBoolean("returnPrevious"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the account string is kept, not the whole Account, and onCreate rebuilds the
        // Account from it, so mAccount must be non-null when the page is saved.
        outState.putString("account", mAccount.getM_Account());
        outState.putString("cameraStatus", mCameraStatus);
        outState.putBoolean("accountTypeShare", mAcountTypeShare);
        outState.putBoolean("returnPrevious", mReturnPrevious);
    }

    /**
     * Only stores the values; call it before the view is created, since onCreateView reads every
     * one of them without null checks.
     */
    public void setDate(Account user,String CameraStatus,boolean AccountTypeShare,boolean mReturnPrevious)
    {
        this.mAccount = user;
        this.mCameraStatus = CameraStatus;
        this.mAcountTypeShare = AccountTypeShare;
        this.mReturnPrevious = mReturnPrevious;

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.handlogin_ok, null);
        ftm = getFragmentManager();
        hand_btn = (Button)v.findViewById(R.id.hand_btn);
        hand_custom_small_icon = (ImageButton)v.findViewById(R.id.hand_custom_small_icon);
        hand_custom_edit = (ImageButton)v.findViewById(R.id.hand_custom_edit);
        hand_custom_room_name = (TextView)v.findViewById(R.id.hand_custom_room_name);
        hand_Text = (TextView)v.findViewById(R.id.hand_Text);
        hand_custom_big_icon = (ImageView)v.findViewById(R.id.hand_custom_big_icon);
        hand_custom_small_icon.setBackgroundDrawable(Util.byte2Drawable(mAccount.getSmall_Icon(), getResources()));
        hand_custom_room_name.setText(mAccount.getRoomName());
        if(!mAcountTypeShare){
            hand_custom_big_icon.setImageResource(R.drawable.login_ok);
            hand_Text.setText(R.string.login_alertdialog_add_ok);
        }
        // The match is exact and case-sensitive: "Offline" relabels the button, while "offline" or
        // any other value keeps the layout's label and later starts live video.
        if(mCameraStatus.equals("Offline")){
            hand_btn.setText(R.string.syncwifi_alertdialog_title);
        }
        hand_custom_edit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                FragmentTransaction tt = ftm.beginTransaction();
                EditeAccountFragment fragment = (EditeAccountFragment)ftm.findFragmentByTag("editeAccountFragmentTag");
                EditeAccountFragment editeAccount = new EditeAccountFragment(mAccount);
                // Putting the swap on the back stack lets Back return from the edit page to this
                // one.
                tt.addToBackStack(null);
                tt.replace(R.id.contermap, editeAccount, "editeAccountFragmentTag").commit();

            }
        });
        hand_btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                MainActivity ma = (MainActivity)getActivity();
                // Repeats the test made at view creation, so the button's label and its action
                // stay paired.
                if(mCameraStatus.equals("Offline")){
                    ma.startWifi();
                }else{
                    ma.startLiveVideo();
                }


            }
        });
        return v;

    }

    @Override
    public boolean onBack()
    {
        // True keeps the base class's back handling; false asks MainActivity for fragment 0 and
        // returns true to report the key as handled.
        if (mReturnPrevious)
        {
            return super.onBack();
        }
        else
        {
            MainActivity main = (MainActivity)getActivity();
            main.startFragment(0);
        }
        return true;
    }
}
