/*
 * The last page of the welcome pager. It has two buttons. One opens a fixed web page through
 * whatever app handles ACTION_VIEW. The other saves first-launch progress, opens AuthActivity on
 * the QueenPageConst.B2 fragment, and closes this activity's task stack.
 */
package me.quavovio.smartlock.activity.welcome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import me.quavovio.smartlock.R;
import me.quavovio.smartlock.activity.AbstractBaseFragment;
import me.quavovio.smartlock.activity.NormalActivity;
import me.quavovio.smartlock.activity.auth.AuthActivity;
import me.quavovio.smartlock.constants.QueenPageConst;
import me.quavovio.smartlock.utils.AppUtil;

public class WelcomeLastPageFragment extends AbstractBaseFragment {

    private Button mAdditionalButton;
    private Button mUseAppButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_last_page, container, false);
        mAdditionalButton = (Button) view.findViewById(R.id.welcome_last_page_additional_button);
        mUseAppButton = (Button) view.findViewById(R.id.welcome_last_page_use_app_button);

        // The intent is implicit, so Android picks the app that handles it; if no installed app
        // can view the address, startActivity throws ActivityNotFoundException.
        mAdditionalButton.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://vendor.example/smartlock?utm_source=app&utm_medium=link")));
        });

        mUseAppButton.setOnClickListener(v -> {
            // The progress marker "B2" is stored through AppUtil before AuthActivity starts and
            // before finishAffinity below closes the welcome activities.
            AppUtil.saveFirstLaunchProgress(getActivity(), "B2");
            startActivity(new Intent(getActivity(), AuthActivity.class)
                    .putExtra(NormalActivity.EXTRA_FRAGMENT_ID, QueenPageConst.B2));

            //AuthActivity 에서 WelcomeLastPageFragment 로 돌아오지 않도록, 현재 activity 와 activity-stack 상의 activity들을 모두 종료한다.
            getActivity().finishAffinity();
        });

        return view;
    }

    /**
     * No arguments are set because the page needs none, so a copy the framework recreates with the
     * no-arg constructor looks the same.
     */
    public static WelcomeLastPageFragment newInstance() {
        WelcomeLastPageFragment fragment = new WelcomeLastPageFragment();
        return fragment;
    }
}
