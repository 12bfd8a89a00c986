/*
 * Shows a log of events in a list and opens a sliding detail panel when a row is tapped.
 * validateEvents sends its arguments through the network helper and parses the reply as a JSON
 * array. It keeps the rows that getShow allows and passes them to updateListView, which appends
 * them on the main handler. The notifyDataSetChanged override then sorts rows newest first, writes
 * the count onto the weakly held button and refreshes the list. getView builds every row, sizing
 * it from the parent's height and its number of validation errors; onItemClick reuses it in
 * expanded mode for the panel's header.
 */
package com.weldevex.ui.implhelper;

import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyapi.R;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.ui.DYUIUtils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYActivityLogAdapter extends DYImplBaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * Set to true by getView whenever it builds a row that is not verified; nothing in this class
     * sets it back to false, so it covers every row drawn so far.
     */
    private boolean mErrorFound = false;

    /**
     * The adapter starts empty and holds the button weakly, so the count label is written only
     * while that button still exists.
     */
    DYActivityLogAdapter(Context context, DYImplHelperNetwork dyImplHelperNetwork, Button viewToUpdate) {
        super(context, R.layout.dy_activity_log_row, new ArrayList<>(), dyImplHelperNetwork);
        mViewToUpdate = new WeakReference<>(viewToUpdate);
    }

    /**
     * x is an absolute horizontal position reached over 500 ms; endAction, when given, runs once
     * the slide finishes, which the back button uses to remove the panel only after it is off
     * screen.
     */
    private void animateExpandedView(final LinearLayout expandedView, int x, final Runnable endAction) {
        expandedView.animate().x(x);
        expandedView.animate().setDuration(500);
        if (endAction != null)
            expandedView.animate().withEndAction(endAction);
        expandedView.animate().start();
    }

    /**
     * The whole batch is built before updateListView is called, so an element that is not a JSON
     * object throws and none of the reply is added.
     */
    private void processValidateEventsCall(JSONArray data) throws JSONException {
        JSONObject eventJSON;

        ArrayList<DYRowData> events = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            eventJSON = data.getJSONObject(i);
            DYRowData currentItem = new DYRowData(eventJSON);
            if (currentItem.getShow()) {
                events.add(currentItem);
            }
        }

        updateListView(events);
    }

    /**
     * Returns a new list in the adapter's current order, which is newest first after a sort.
     */
    ArrayList<DYRowData> getAllItems() {
        ArrayList<DYRowData> allItems = new ArrayList<>();

        for (int i = 0; i < getCount(); i++){
            DYRowData rowData = (DYRowData) getItem(i);
            allItems.add(rowData);
        }

        return allItems;
    }

    boolean getErrorFound() {
        return mErrorFound;
    }

    /**
     * Returns the first "Page View Event" row in adapter order, so after the newest-first sort it
     * is the most recent one; returns null when there is none.
     */
    DYRowData getLatestPV() {
        for (int i = 0; i < getCount(); i++) {
            DYRowData rowData = (DYRowData) getItem(i);
            if (rowData != null && rowData.getType().equals("Page View Event")){
                return rowData;
            }
        }
        return null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so a fresh row is inflated on every call.
        return getView(position, parent, false);
    }

    @Override
    public void notifyDataSetChanged() {
        // The work is posted to the main handler because it changes views. Notify-on-change is
        // switched off first so that the sort does not send another notification back into this
        // override.
        mMainHandler.post(new DYRunnable("DYActivityLogAdapter") {

            @Override
            public void onRun() {
                setNotifyOnChange(false);
                sort(new Comparator<DYRowData>() {
                    @Override
                    public int compare(DYRowData lhs, DYRowData rhs) {
                        // Comparing rhs to lhs gives descending order: a row with timestamp "2000"
                        // comes before one with "1000". Long.valueOf throws on a timestamp that is
                        // not a number.
                        return Long.valueOf(rhs.getTimeStamp()).compareTo(Long.valueOf(lhs.getTimeStamp()));
                    }
                });

                if (mViewToUpdate != null && mViewToUpdate.get() != null) {
                    mViewToUpdate.get().setText("ACTIVITY LOG (" + getCount() + ")");
                }

                // Calls the base notify directly so this override is not posted again.
                DYActivityLogAdapter.super.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The row's data comes from the tag that getView set on the tapped view.
        final DYRowData row = (DYRowData)view.getTag();
        final LinearLayout tabLayout = view.getRootView().findViewById(R.id.dy_impl_visible_tab);

        // Add the expanded view + register listeners for it
        final LinearLayout expanded = (LinearLayout) inflater.inflate(R.layout.dy_expanded_event_layout, tabLayout, false);
        ImageView backButton = expanded.findViewById(R.id.dy_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateExpandedView(expanded, tabLayout.getWidth(), new DYRunnable("animateExpandedView") {
                    @Override
                    public void onRun() {
                        tabLayout.removeView(expanded);
                    }
                });
            }
        });

        // The panel starts just past the right edge, at the tab's width, and slides to x = 0; the
        // back button slides it back to that width.
        expanded.setX(tabLayout.getWidth());
        tabLayout.addView(expanded);
        animateExpandedView(expanded, 0 , null);

        // Using viewTreeObserver to make sure the expanded view is laid out
        final LinearLayout topPart = expanded.findViewById(R.id.dy_top_part_expanded);
        // The row builder sizes rows from the parent's height, which is 0 before layout, so
        // building waits until topPart has been laid out.
        topPart.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the header and description are added only once, not on every
                // later layout pass.
                topPart.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The expanded row is built with topPart as its parent and inserted above the
                // panel's other children.
                View collapsedRowView = getView(position, topPart, true);
                LinearLayout expandedLayout = expanded.findViewById(R.id.dy_expanded_layout);
                expandedLayout.addView(collapsedRowView, 0);

                TextView description = expanded.findViewById(R.id.dy_expanded_description_text_view);
                try {
                    JSONObject descriptionJSON = null;
                    // Page views show the unique ID, the context only when ctx is non-empty, and
                    // "Valid", which is true only when the row has no validation-errors array.
                    // Recommendation events show a copy of the original event, made by reparsing
                    // its text so that removing keys leaves the original untouched. Any other type
                    // shows its event props, and a null value gives empty text.
                    switch (row.getType()) {
                        case "Page View Event":
                            descriptionJSON = new JSONObject();
                            descriptionJSON.putOpt("Unique ID", row.getOriginalEvent().optString("eventName"));
                            JSONObject ctxJSON = row.getOriginalEvent().optJSONObject("ctx");
                            if (ctxJSON != null && ctxJSON.length() > 0) {
                                descriptionJSON.putOpt("Context Type", ctxJSON.optString("type"));
                                descriptionJSON.putOpt("Context Data", ctxJSON.optJSONArray("data"));
                            }
                            descriptionJSON.putOpt("Valid", row.getValidationErrors() == null);
                            break;
                        case "SDK Init State":
                            descriptionJSON = new JSONObject();
                            descriptionJSON.putOpt("Description", row.getOriginalEvent().optString("stateDescription"));
                            break;
                        case "Recommendation Request":
                        case "Recommendation Response":
                            descriptionJSON = new JSONObject(row.getOriginalEvent().toString());
                            descriptionJSON.remove("timestamp");
                            descriptionJSON.remove("eventName");
                            break;
                        default:
                            descriptionJSON = row.getEventProps();
                            break;                    }
                    description.setMovementMethod(new ScrollingMovementMethod());
                    // toString(2) indents nested JSON by two spaces per level.
                    description.setText((descriptionJSON != null) ? descriptionJSON.toString(2) : "");
                    DYUIUtils.getInstance().addCopyActionToViews(description);
                } catch (JSONException e) {
                    // no need to log the error
                }
            }
        });
    }

    /**
     * A null list is ignored. Items are appended to the existing rows, not used to replace them.
     */
    void updateListView(ArrayList<DYRowData> items) {
        if (items != null) {
            mMainHandler.post(new DYRunnable("updateListView") {
                @Override
                public void onRun() {
                    addAll(items);
                    notifyDataSetChanged();
                }
            });
        }
    }

    void validateEvents(JSONObject args) {
        // Any failure, from bad JSON to a row that cannot be parsed, is logged as a warning and
        // leaves the list unchanged.
        mNetworkHelper.getData(args, DY_CALL_TYPE.VALIDATE_EVENTS_CALL, new DYStringParamHandler() {
            @Override
            public void onEnd(String obj) {
                try {
                    JSONArray jsonArray = new JSONArray(obj);
                    processValidateEventsCall(jsonArray);
                } catch (Exception e) {
                    DYLogger.w("validateEvents crashed: " + e.toString());
                }
            }
        });
    }

    /**
     * Builds a row in one of two modes. In collapsed mode the parent is the list, so the inflated
     * layout params are AbsListView ones; in expanded mode the parent is topPart, so they are
     * LinearLayout ones. Each mode casts the params to match.
     */
    private View getView(final int position, ViewGroup parent, boolean expanded) {
        DYRowData rowData = (DYRowData) getItem(position);
        DYLogger.d("getting item: " + position + ", name: " + (rowData != null ? rowData.getName() : "null"));

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rowView = inflater.inflate(R.layout.dy_activity_log_row, parent, false);

        int extraHeight = 0;
        TextView eventName = rowView.findViewById(R.id.event_name);
        eventName.setText((rowData != null) ? rowData.getName() : "");

        TextView eventType = rowView.findViewById(R.id.event_type);
        if(rowData != null) {
            eventType.setText(rowData.getType());
        }

        TextView timestampTV = rowView.findViewById(R.id.timestamp);
        // The timestamp string is read as epoch milliseconds and shown as 24-hour hours and
        // minutes in the device locale.
        DateFormat dateformat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        if(rowData != null) {
            timestampTV.setText(dateformat.format(new Date(Long.parseLong(rowData.getTimeStamp()))));
        }

        ImageView verifiedImage = rowView.findViewById(R.id.verifiedImage);
        verifiedImage.setImageDrawable(mContext.getDrawable(rowData.getIsVerified() ? R.drawable.verified : R.drawable.error));

        if (!rowData.getIsVerified()){
            mErrorFound = true;
        }

        // Add error validation
        JSONArray validationErrors = rowData.getValidationErrors();
        // Every height below is a fraction of the parent's current height.
        int totalHeight = parent.getHeight();
        // Add validation error text view (dynamic)
        if (validationErrors != null && validationErrors.length() > 0 ) {
            LinearLayout eventsErrorsList = rowView.findViewById(R.id.dy_errors_layout_list);
            if (eventsErrorsList != null) {
                // The error list's weight equals its number of errors.
                LinearLayout.LayoutParams errorsListParams =
                        new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        validationErrors.length() * 1.0f);
                eventsErrorsList.setLayoutParams(errorsListParams);
                StringBuilder stringBuilder = new StringBuilder();

                for (int i = 0; i < validationErrors.length(); i++) {
                    stringBuilder.append(validationErrors.optString(i));
                    stringBuilder.append("\n");

                    // The compound assignment truncates each step to an int. With a parent 1000 px
                    // tall and 2 errors, extraHeight becomes 150 + 150 = 300.
                    extraHeight += totalHeight * 0.15;
                }
                // All errors go into one text view, one per line, followed by a spacer of weight
                // 0.05.
                TextView errorTextView = new TextView(mContext);
                errorTextView.setTextColor(Color.parseColor("#ED6161"));
                errorTextView.setTextSize(12.0f);
                LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1);
                errorTextView.setLayoutParams(errorParams);
                errorTextView.setText(stringBuilder.toString());
                if (expanded){
                    // The copy action is added only in the detail panel.
                    DYUIUtils.getInstance().addCopyActionToViews(errorTextView);
                }

                eventsErrorsList.addView(errorTextView);

                View spaceView = new View(mContext);
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        0.05f);
                spaceView.setLayoutParams(viewParams);
                eventsErrorsList.addView(spaceView);
            }
        }

        // Tag the row view with its data
        rowView.setTag(rowData);

        // Set the height of the view
        if (!expanded) {
            AbsListView.LayoutParams bottomPartParams = (AbsListView.LayoutParams) rowView.getLayoutParams();
            // The collapsed height is 30% of the parent plus the error extra: 1000 px with 2
            // errors gives 300 + 300 = 600.
            bottomPartParams.height =(int) (totalHeight * 0.3 + extraHeight);
            rowView.setLayoutParams(bottomPartParams);
        } else {
            DYUIUtils.getInstance().addCopyActionToViews(eventName);
            DYUIUtils.getInstance().addCopyActionToViews(eventType);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowView.getLayoutParams();
            // The expanded height is 10% of the parent plus half the extra: 1000 px with 2 errors
            // gives 100 + 150 = 250. Weight 0 keeps that height fixed inside topPart.
            params.height =(int) (totalHeight * 0.1 + (extraHeight/2));
            params.weight = 0;
            rowView.setLayoutParams(params);
            // The status and arrow icons are hidden but still take their space, so the text keeps
            // its position.
            rowView.findViewById(R.id.dy_verified_image).setVisibility(View.INVISIBLE);
            rowView.findViewById(R.id.dy_right_arrow_image).setVisibility(View.INVISIBLE);
            eventName.setTextSize(16.0f);
        }

        return rowView;
    }
}
