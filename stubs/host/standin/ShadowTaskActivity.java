/*
 * Part of Android's activity handling for AppDriver: a Robolectric shadow of Activity (Robolectric's
 * own) that remembers finishAffinity(), so that AppDriver also closes the activities below, as
 * Android does for the task. robolectric.properties names it.
 */
package standin;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowTaskActivity extends ShadowActivity {

    private boolean mAffinityFinished;

    @Implementation
    @Override
    protected void finishAffinity() {
        mAffinityFinished = true;
        super.finishAffinity();
    }

    public boolean isAffinityFinished() {
        return mAffinityFinished;
    }
}
