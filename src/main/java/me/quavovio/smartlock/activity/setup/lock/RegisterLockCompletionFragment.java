/*
 * Finishes the lock-registration flow when Done is tapped. A relocation just closes the task. A
 * registration that is not enabled saves first-launch progress A1 and goes home. An enabled
 * registration runs three chained server calls: onFinishedFirstRegister creates a key group on the
 * server, registerEKeyGroupInfo fetches that group and inserts it into the EKeyGroups provider
 * table, and registerEkeyInfo registers this device's e-key and guest secret, inserts the member
 * row and goes home. Each step starts the next only from its success callback, and every failure
 * clears mRegistering and shows a toast so Done can be tapped again.
 */
package me.quavovio.smartlock.activity.setup.lock;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.SmartLockApp;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.home.HomeActivity;
import me.quavovio.smartlock.constants.SmartLockRegistrationContext;
import me.quavovio.smartlock.dialog.util.CustomProgressDialog;
import me.quavovio.smartlock.lib.du.DuCommunicator;
import me.quavovio.smartlock.lib.ru.EKeyTermOfValidity;
import me.quavovio.smartlock.provider.SmartLockContract;
import me.quavovio.smartlock.utils.AppUtil;

import org.json.JSONObject;

/**
 * 登録完了画面
 *
 */
public class RegisterLockCompletionFragment extends AbstractBaseFragment {

    /**
     * Set in onAttach, which runs before onCreateView uses it; a host that is not a
     * RegisterLockActivity makes the cast throw.
     */
    RegisterLockActivity parent;

    Handler handle = new Handler();
    int timerCount = 0;
    DuCommunicator duComm;

    /**
     * Read from the fragment arguments under the smartlock extra key; the Done handler and
     * registerEkeyInfo read its flags, lock ID, e-key and guest secret.
     */
    SmartLockRegistrationContext mSmartLock;
    CustomProgressDialog mCustomDialog;
    /**
     * Becomes true on the Done tap that starts registration and stays true until a step fails, so
     * repeated taps while requests are in flight start nothing; on success it stays set while the
     * task is finished.
     */
    boolean mRegistering = false;

    /**
     * Stores args as the fragment arguments so onCreate can read the registration context from
     * them.
     */
    public static RegisterLockCompletionFragment newInstance(Bundle args){
        RegisterLockCompletionFragment instance = new RegisterLockCompletionFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null){
            mSmartLock = bundle.getParcelable("me.quavovio.smartlock.intent.extra.smartlock");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent.setTitle(getString(R.string.string_69));
        parent.setSubTitle(null);

        //戻るボタンを非表示に変更
        parent.hideBackButton();

        View view = inflater.inflate(R.layout.fragment_c10, container, false);
        duComm = ((SmartLockApp)parent.getApplication()).getDuCommunicator();


        //Doneボタン
        Button doneBtn = (Button) view.findViewById(R.id.button_c10_a1);

        //Doneボタンがクリックされた場合の動作を定義
        doneBtn.setOnClickListener(v -> {

            // Relocation is checked first, so a relocated lock closes the task with no server call
            // even when registration is enabled.
            if(mSmartLock.isRelocation()){
                parent.finishAffinity();
            }else if(mSmartLock.isRegisterEnabled()){
                if(mRegistering) return;
                mRegistering = true;
                onFinishedFirstRegister();
            }else{
                // Progress code A1 is saved on both ways home: here, and after a successful member
                // insert in registerEkeyInfo.
                AppUtil.saveFirstLaunchProgress(parent,"A1");

                //アプリ側のHomeActivityに遷移させる処理を記述
                Intent intent = new Intent(parent,HomeActivity.class);
                //HomeActivity以上のActivityが生成されている場合に破棄されるよう定義
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                // Runs after startActivity, so HomeActivity is already launched when this activity
                // and those below it in the task are finished.
                parent.finishAffinity();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parent = (RegisterLockActivity)activity;
    }

    /**
     * First of three chained server steps; it sends the lock ID, a fixed group name, no
     * description, ALWAYS validity and fixed flag values, and hands the new group ID to
     * registerEKeyGroupInfo only on a success response.
     */
    private void onFinishedFirstRegister(){

        //作成するオーナーキーの有効期限を設定
        EKeyTermOfValidity validity = EKeyTermOfValidity.ALWAYS;

        duComm.registerEkeyGroup(mSmartLock.getSmartLockID(),
                "オーナーキー",
                null,
                validity,
                true,
                true,
                true,
                1,
                (response,resp)->{
                    //サーバー接続失敗の場合
                    if(!resp){
                        // Cleared before the toast so the next Done tap retries the whole chain
                        // from this first step.
                        mRegistering = false;
                        Toast.makeText(parent,"サーバー接続エラー",Toast.LENGTH_LONG).show();
                    }else{
                        //取得したステータスコードの確認
                        String statusCode = response.optString("status_code");
                        // The null fallback makes a missing ekey_group_id fail the check below
                        // instead of passing an empty string on.
                        String ekeyGroupId = response.optString("ekey_group_id",null);

                        //ステータスコードが0('0'は成功),かつekeyGroupIdが存在する場合成功
                        if(statusCode.equals("0") && ekeyGroupId != null){

                            //登録したキーグループIDの情報を取得して登録
                            registerEKeyGroupInfo(ekeyGroupId);

                        }else{
                            //失敗の場合
                            mRegistering = false;
                            // status_code is compared as a string here, so a numeric 0 reads as
                            // "0"; when the field is absent, optString gives an empty string and
                            // the toast ends with just the separator.
                            Toast.makeText(parent,"サーバー接続エラー: " + statusCode, Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    /**
     * Second step: fetches the group just created, copies its fields into one EKeyGroups row, then
     * calls registerEkeyInfo; the insert comes before that call, so a failure in the last step
     * leaves this row in place.
     */
    void registerEKeyGroupInfo(String ekeyGroupId){

        //サーバーから登録したキーグループIDの情報を取得
        duComm.getEkeyGroupInfo(ekeyGroupId,(response,resp)->{
            if(!resp){
                mRegistering = false;
                Toast.makeText(parent, "サーバー接続エラー", Toast.LENGTH_LONG).show();
            }else{

                // Here status_code is read as an int with fallback -1, so a missing code fails the
                // check and the toast shows -1.
                int statusCode = response.optInt("status_code",-1);
                if(statusCode == 0){

                    //EkeyGroup情報を取得
                    String lockID = response.optString("lock_id");
                    String accountID = response.optString("account_id");
                    String eKeyGroupName = response.optString("ekey_group_name");
                    //説明文を取得
                    String description = response.isNull("description") ? null : response.optString("description");
                    //有効期限(BASE64文字列を取得)
                    String tov = !response.isNull("term_of_validity") ? response.optString("term_of_validity") : null;

                    // The validity text is Base64 with no line wrapping; malformed text makes
                    // decode throw IllegalArgumentException inside this callback.
                    byte[] validity = tov != null ? Base64.decode(tov, Base64.NO_WRAP) : null;
                    // optInt without a fallback gives 0 for missing or non-numeric fields, so
                    // these flags and the status and type default to 0.
                    int guestNotification = response.optInt("guest_lock_notification");
                    int offlinePermission = response.optInt("offline_permission");
                    int autoApproval = response.optInt("auto_approval");
                    String ekeyGroupUrlCode = response.optString("ekey_group_url_code");
                    int ekeyGroupStatus = response.optInt("status");
                    int ekeyGroupType = response.optInt("ekey_group_type");

                    // Keys are provider column names; the group ID comes from the caller's
                    // argument, not from the response.
                    ContentValues values = new ContentValues();
                    values.put("EKeyGroupID",ekeyGroupId);
                    values.put("SmartLockID", lockID);
                    values.put("OwnerAccountID", accountID);
                    values.put("EKeyGroupName", eKeyGroupName);
                    values.put("Description", description);
                    values.put("TermOfValidity", validity);
                    values.put("GuestLockNotification", guestNotification);
                    values.put("OfflinePermission", offlinePermission);
                    values.put("AutoApproval", autoApproval);
                    values.put("UrlCode", ekeyGroupUrlCode);
                    values.put("EKeyGroupStatus", ekeyGroupStatus);
                    values.put("EKeyGroupType", ekeyGroupType);

                    //DBへデータの挿入
                    parent.getContentResolver().insert(SmartLockContract.EKeyGroups.CONTENT_URI, values);

                    //EKeyGroupメンバーにデータを追加
                    registerEkeyInfo(ekeyGroupId);
                }else{
                    mRegistering = false;
                    Toast.makeText(parent, "サーバー接続エラー: " + statusCode, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    //EkeyGroupメンバーにデータを追加
    private void registerEkeyInfo(String ekeyGroupId){

        // getEncoded gives the byte form of the e-key and guest secret that are sent together with
        // this device's ID.
        byte[] ekey = mSmartLock.getEKey().getEncoded();
        byte[] guestSecret = mSmartLock.getGuestSecret().getEncoded();

        duComm.registerEkeyInfo(ekeyGroupId,duComm.getDeviceID(),ekey,guestSecret,(response,resp)->{
            //サーバー接続エラーの場合
            if(!resp){
                mRegistering = false;
                Toast.makeText(parent, "サーバー接続エラー", Toast.LENGTH_LONG).show();
            }else{

                int statusCode = response.optInt("status_code",-1);
                // Success needs both code 0 and an ekey_db_id; with code 0 and no ID, the failure
                // branch runs and the toast shows 0.
                String ekeyDbId = response.optString("ekey_db_id",null);

                //登録成功の場合
                if(statusCode == 0 && ekeyDbId != null){

                    ContentValues values = new ContentValues();
                    values.put("EKeyDBID",ekeyDbId);
                    values.put("EKeyGroupID", ekeyGroupId);
                    values.put("GuestDeviceID", duComm.getDeviceID().toString());
                    // The member row is stored with status 1 and links to the group row through
                    // EKeyGroupID; the device ID and e-key ID are stored as their toString text.
                    values.put("EKeyStatus", 1);
                    values.put("EKeyID", mSmartLock.getEKey().getEKeyID().toString());

                    //有効なEkeyを登録
                    parent.getContentResolver().insert(SmartLockContract.EKeyGroupMembers.CONTENT_URI,values);

                    //初回起動の進捗を保存してHomeActivityへ遷移させる
                    AppUtil.saveFirstLaunchProgress(parent, "A1");

                    //アプリ側のHomeActivityに遷移させる処理を記述
                    Intent intent = new Intent(parent,HomeActivity.class);
                    //HomeActivity以上のActivityが生成されている場合に破棄されるよう定義
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                    parent.finishAffinity();

                }else{
                    //失敗した場合
                    mRegistering = false;
                    Toast.makeText(parent, "サーバー接続エラー: " + statusCode, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
