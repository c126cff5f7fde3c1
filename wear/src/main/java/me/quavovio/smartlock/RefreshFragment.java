package me.quavovio.smartlock;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * Second watch page: asks the handheld for the eKey list again and turns the pager back to the
 * main page, where the answer shows.
 */
public class RefreshFragment extends Fragment {
    private ImageButton mRefreshButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_refresh, container, false);

        mRefreshButton = (ImageButton) rootView.findViewById(R.id.refresh_button);
        // The fragment must be hosted by MainActivity, since both casts fail in any other
        // activity.
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // eKeyリストを再要求して、メインページに戻る
                ((MainActivity)getActivity()).getEKeyList();
                ((MainActivity)getActivity()).getViewPager().setCurrentItem(0);
            }
        });

        return rootView;
    }
}
