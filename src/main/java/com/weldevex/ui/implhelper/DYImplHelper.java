package com.weldevex.ui.implhelper;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.weldevex.dyapi.R;
import com.weldevex.userdata.DYUserDataHandler;

/**
 * The implementation helper, shown over an activity: one list with two tabs, the activity log
 * (the user's events as the server validated them; a tap opens a row's details) and the user's
 * audiences.
 */
public class DYImplHelper {
    /**
     * Adds the helper over the activity, unless it is already there. Call on the main thread.
     */
    public static void show(Activity activity) {
        if (activity.findViewById(R.id.dy_impl_visible_tab) != null)
            return;

        View helper = LayoutInflater.from(activity).inflate(R.layout.dy_impl_helper, null);
        activity.addContentView(helper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final ListView list = helper.findViewById(R.id.dy_impl_list);
        Button activityLogButton = helper.findViewById(R.id.dy_activity_log_button);
        Button audiencesButton = helper.findViewById(R.id.dy_audiences_button);

        DYImplHelperNetwork network = new DYImplHelperNetwork(activity);
        final DYActivityLogAdapter activityLogAdapter = new DYActivityLogAdapter(activity, network, activityLogButton);
        final DYAudienceAdapter audienceAdapter = new DYAudienceAdapter(activity, network, audiencesButton);

        activityLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list.setAdapter(activityLogAdapter);
                list.setOnItemClickListener(activityLogAdapter);
            }
        });
        audiencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list.setAdapter(audienceAdapter);
                list.setOnItemClickListener(null);
            }
        });

        activityLogButton.performClick();
        activityLogAdapter.validateEvents(DYUserDataHandler.getInnerUserData().toJson());
    }
}
