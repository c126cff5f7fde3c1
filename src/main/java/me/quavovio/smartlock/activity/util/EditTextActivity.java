/*
 * Lets the user edit one text value and returns it to the calling activity. The caller passes
 * through the intent a string-resource title, an optional type key that picks a length limit and
 * keyboard style, and the starting value. OK returns the edited text under INTENT_KEY_RESULT with
 * RESULT_OK, and Cancel returns RESULT_CANCELED with no data. The activity also listens to the
 * field as a TextWatcher, so the OK button is disabled and shown in the default text color while
 * the field is empty.
 */
package me.quavovio.smartlock.activity.util;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseActivity;

public class EditTextActivity extends AbstractBaseActivity implements TextWatcher
{
    public static final String INTENT_KEY_TITLE = "TITLE";
    public static final String INTENT_KEY_TYPE = "TYPE";
    public static final String INTENT_KEY_VALUE = "VALUE";
    public static final String INTENT_KEY_RESULT = "RESULT";

    public static final String KEY_BUNDLE_QB_WIFI_SSID = "QB_WIFI_SSID";
    public static final String KEY_BUNDLE_QB_WIFI_PASSWORD = "QB_WIFI_PASSWORD";

    private EditText mEditText;
    private TextView mOkButtonTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_edit_text);

        // The title extra must be a string resource ID, not text, because it is passed to
        // setText(int).
        final int keyTitle = this.getIntent().getIntExtra(INTENT_KEY_TITLE, 0);
        ((TextView)this.findViewById(R.id.title)).setText(keyTitle);

        mEditText = (EditText)this.findViewById(R.id.edit_text);

        // 入力制限
        final String type = this.getIntent().getStringExtra(INTENT_KEY_TYPE);
        // A missing type, or any value other than the two Wi-Fi keys, leaves the field with the
        // filters and input type from the layout.
        if (type != null)
        {
            switch (type)
            {
                case KEY_BUNDLE_QB_WIFI_SSID:
                    // The SSID is capped at 32 characters, and the visible-password variation
                    // shows plain text without suggestions or autocorrection.
                    mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    break;
                case KEY_BUNDLE_QB_WIFI_PASSWORD:
                    // 63 characters is the longest WPA passphrase, and the password variation
                    // masks what is typed.
                    mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(63) });
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
            }
        }

        // setText runs before the watcher is added, so afterTextChanged does not fire for the
        // starting value. The OK button keeps its layout state until the first edit.
        mEditText.setText(this.getIntent().getStringExtra(INTENT_KEY_VALUE));
        mEditText.addTextChangedListener(this);

        mOkButtonTextView = (TextView)this.findViewById(R.id.ok_button);
        mOkButtonTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Intent data = new Intent();
                // The text is read when OK is clicked, so it includes every edit made up to then.
                data.putExtra(INTENT_KEY_RESULT, mEditText.getText().toString());
                EditTextActivity.this.setResult(RESULT_OK, data);
                EditTextActivity.this.finish();
            }
        });

        this.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                EditTextActivity.this.setResult(RESULT_CANCELED);
                EditTextActivity.this.finish();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* ignore */ }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { /* ignore */ }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Only a truly empty field disables OK; text made only of spaces still enables it.
        if (mEditText.getText().toString().equals(""))
        {
            mOkButtonTextView.setEnabled(false);
            mOkButtonTextView.setTextColor(this.getResources().getColor(R.color.common_text_color_default));
        }
        else
        {
            mOkButtonTextView.setEnabled(true);
            mOkButtonTextView.setTextColor(this.getResources().getColor(R.color.common_action_color));
        }
    }
}
