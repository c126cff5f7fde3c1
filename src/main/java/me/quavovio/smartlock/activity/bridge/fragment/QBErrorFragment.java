/*
 * Shows an error page whose picture and texts are chosen by an integer code. newInstance stores
 * the code in the fragment arguments, and onCreate reads it into mErrorCode. onCreateView then
 * inflates the layout and fills the image and two texts for the matching code. It also sets a
 * fixed toolbar title with no subtitle.
 */
package me.quavovio.smartlock.activity.bridge.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;

public class QBErrorFragment extends AbstractBaseFragment {

    /**
     * These are the codes newInstance is meant to receive; each selects its own drawable, title
     * string and description string in onCreateView.
     */
    public static final int ERROR_CODE_CAN_NOT_ACCESS_QB = 1;
    public static final int ERROR_CODE_CAN_NOT_ACCESS_RU = 2;

    /**
     * エラーコード
     */
    private int mErrorCode;

    /**
     * key of bundle
     */
    private static final String KEY_BUNDLE_ERROR_CODE = "error_code";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        // Without arguments or without the key, mErrorCode keeps its default 0, which matches no
        // case below.
        if (getArguments() != null && getArguments().containsKey(KEY_BUNDLE_ERROR_CODE)) {
            mErrorCode = getArguments().getInt(KEY_BUNDLE_ERROR_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_qb_error, container, false);

        ImageView errorDescriptionImageView = (ImageView) v.findViewById(R.id.qb_error_error_description_imageview);
        TextView errorTitleTextView = (TextView) v.findViewById(R.id.qb_error_error_title_textview);
        TextView errorDescriptionTextView = (TextView) v.findViewById(R.id.qb_error_error_description_textview);

        // A code outside 1 and 2, such as 0, skips both branches, and the image and texts keep
        // whatever the layout defines.
        switch (mErrorCode) {
            case ERROR_CODE_CAN_NOT_ACCESS_QB:
                errorDescriptionImageView.setVisibility(View.VISIBLE);
                errorDescriptionImageView.setImageResource(R.drawable.connection_error);
                errorTitleTextView.setText(R.string.string_qb_74);
                errorDescriptionTextView.setText(R.string.string_qb_75);
                break;
            case ERROR_CODE_CAN_NOT_ACCESS_RU:
                errorDescriptionImageView.setVisibility(View.VISIBLE);
                errorDescriptionImageView.setImageResource(R.drawable.ru_error);
                errorTitleTextView.setText(R.string.string_qb_77);
                errorDescriptionTextView.setText(R.string.string_qb_78);
                break;
        }

        // The title is set after the switch, so it is the same for every code, and the subtitle is
        // cleared with null.
        setToolbarTitle(R.string.string_qb_73);
        setToolbarSubTitle(null);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_common_progress, menu);
    }

    /**
     * {@link QBErrorFragment}のインスタンス生成
     *
     * @return {@link QBErrorFragment}
     */
    public static QBErrorFragment newInstance(int errorCode) {

        QBErrorFragment fragment = new QBErrorFragment();

        Bundle argument = new Bundle();
        // Keeping the code in the arguments bundle lets a recreated fragment read it again in
        // onCreate.
        argument.putInt(KEY_BUNDLE_ERROR_CODE, errorCode);
        fragment.setArguments(argument);

        return fragment;
    }
}
