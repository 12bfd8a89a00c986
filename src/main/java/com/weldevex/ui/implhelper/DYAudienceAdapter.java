/*
 * Lists the audience names returned for the current user. The constructor stores the button weakly
 * and sends the request at once. The reply is parsed on the main handler as a JSON array of names
 * that replaces the adapter's contents. The notifyDataSetChanged override then writes the count
 * onto the button and refreshes the list.
 */
package com.weldevex.ui.implhelper;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyapi.R;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.userdata.DYUserDataHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DYAudienceAdapter extends DYImplBaseAdapter {

	DYAudienceAdapter(Context context, DYImplHelperNetwork dyImplHelperNetwork, Button viewToUpdate) {
		super(context, R.layout.dy_audience_adapter_row, new ArrayList<String>(), dyImplHelperNetwork);

        mViewToUpdate = new WeakReference<>(viewToUpdate);

        // The request starts as soon as the adapter is built, so its rows fill in when the reply
        // arrives.
        getAudiences();
	}

	/**
	 * Sends the current user data as JSON with the audience call type.
	 */
	void getAudiences () {
		JSONObject userDataAsJSON = DYUserDataHandler.getInnerUserData().toJson();

		mNetworkHelper.getData(userDataAsJSON, DY_CALL_TYPE.AUDIENCE_CALL, new DYStringParamHandler() {

			@Override
			public void onEnd(final String data) {
                mMainHandler.post(new DYRunnable("DYAudienceAdapter") {

                    @Override
                    public void onRun() {
                        try {
                            // Notify-on-change is off while clearing and adding, so the list is
                            // refreshed once at the end and not after each add.
                            setNotifyOnChange(false);
                            clear();
                            JSONArray jsonArray = new JSONArray(data);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                add(jsonArray.getString(i));
                            }
                            notifyDataSetChanged();
                        } catch (Exception ignored) {
                            // Shows what was cleared or added before the failure.
                            notifyDataSetChanged();
                        }
                    }
                });
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// convertView is ignored, so a new row is inflated on every call.
		View rowView = inflater.inflate(R.layout.dy_audience_adapter_row, parent, false);

		String group = (String) getItem(position);

		TextView audienceGroupTV = rowView.findViewById(R.id.audience_name);
		audienceGroupTV.setText(group);
		audienceGroupTV.setTextColor(Color.WHITE);

		return rowView;
	}

    @Override
    public void notifyDataSetChanged() {
        // The label and refresh are posted to the main handler. The base notify is called directly
        // so this override does not post itself again.
        mMainHandler.post(new DYRunnable("notifyDataSetChanged") {

            @Override
            public void onRun() {
                if (mViewToUpdate != null && mViewToUpdate.get() != null) {
                    mViewToUpdate.get().setText("Audiences (" + getCount() + ")");
                }

                DYAudienceAdapter.super.notifyDataSetChanged();
            }
        });

    }
}
