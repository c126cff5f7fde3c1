/*
 * Collects a key code typed by the user, stores it on the registration context passed in through
 * the fragment arguments, and hands that context to the owner verification step through the parent
 * activity's move. The send button is enabled only while the field holds text. It is re-checked
 * after every edit and once right after the views are set up. The parent activity reference is set
 * in onAttach, which the platform calls before onCreateView uses it for the title and subtitle.
 * The soft keyboard is hidden whenever the field loses focus.
 */
package me.quavovio.smartlock.activity.setup.owner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.constants.SmartLockRegistrationContext;

public class InputSecurityCodeFragment extends AbstractBaseFragment {
    RegisterOwnerActivity parent;
    /**
     * Read from the arguments in onCreate; the same instance later gets the key code and is
     * forwarded under the same key.
     */
    SmartLockRegistrationContext mSmartLock;
    Button mBtnSendKeyCode;
    EditText mEditTextKeyCode;

    public static InputSecurityCodeFragment newInstance(Bundle bundle) {
        InputSecurityCodeFragment f = new InputSecurityCodeFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null) {
            mSmartLock = bundle.getParcelable(RegisterOwnerActivity.EXTRA_SMARTLOCK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent.setTitle(getString(R.string.string_40));
        parent.setSubTitle(getString(R.string.string_314));

        View rootView = inflater.inflate(R.layout.fragment_d4_2, container, false);

        // キーコードを設定して本人確認画面へ遷移する
        mBtnSendKeyCode = (Button) rootView.findViewById(R.id.button_d4_2_d7);
        mBtnSendKeyCode.setOnClickListener(v -> {
            // The field is assigned further down, but this lambda only runs on a click after
            // onCreateView has returned, so it is set by then.
            String keyCode = mEditTextKeyCode.getText().toString();
            mSmartLock.setKeyCode(keyCode);
            Bundle bundle = new Bundle();
            bundle.putParcelable(RegisterOwnerActivity.EXTRA_SMARTLOCK, mSmartLock);
            parent.move(RegisterOwnerActivity.class, RegisterOwnerActivity.FRAGMENT_VERIFYOWNER, bundle);
        });

        // キーコード
        mEditTextKeyCode = (EditText) rootView.findViewById(R.id.editText_d4_2);
        mEditTextKeyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                checkSendKeyCodeButtonEnabled();
            }
        });
        // The watcher only fires on later edits, so this sets the starting state; an empty field
        // starts with the button disabled.
        checkSendKeyCodeButtonEnabled();
        mEditTextKeyCode.setOnFocusChangeListener((v, hasFocus) -> {
            // フォーカスがなくなったらキーボードを消す
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Hosting this fragment in any activity other than RegisterOwnerActivity throws
        // ClassCastException here.
        parent = (RegisterOwnerActivity) activity;
    }

    /**
     * TextUtils.isEmpty only rejects a zero-length string, so text such as a single space still
     * enables the button.
     */
    private void checkSendKeyCodeButtonEnabled() {
        if(TextUtils.isEmpty(mEditTextKeyCode.getText().toString())) {
            mBtnSendKeyCode.setEnabled(false);
        } else {
            mBtnSendKeyCode.setEnabled(true);
        }
    }

}
