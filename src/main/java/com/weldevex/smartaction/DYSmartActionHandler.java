/*
 * Shows overlay content on the current activity in response to dispatched events, and reports
 * loads, impressions and clicks back through the same dispatcher. A page view records the page id
 * and clears any overlay. A bridge message is drawn only when its screenId matches that page id.
 * Each overlay is either an HTML or image frame with an optional close button, or a native
 * template inflated by resource name. Both can sit over a dimming background layer. Weak
 * references to the frame and the background are the shared state. Close buttons, background taps,
 * duration timers and clearSmartActionViews all detach those views and reset the references.
 * Dev-mode preview updates reuse the same drawing and reporting path.
 */
package com.weldevex.smartaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYMobileBridgeMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSmartActionLoadedMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackSmartTypeMsg;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.mobilebridge.DYSmartActionDataHolder;
import com.weldevex.mobilebridge.DYWebViewClient;
import com.weldevex.ui.DYNotificationHandler;
import com.weldevex.ui.DYUIUtils;
import com.weldevex.ui.DYUiThreadExecutor;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class DYSmartActionHandler extends DYAbstractEventsDispatcher {

	/**
	 * Markup for a small round "×" badge. It is loaded into a transparent WebView that serves as
	 * the close button for HTML and image overlays, sized to mCloseButtonSize.
	 */
	private static final String BUTTON_HTML = "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"> <head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"></head>   <body><div style=\"position:absolute; top: 4%; right: 10%; border-radius: 50%; height: 20px; width: 20px; background: rgba(0,0,0, 0.3); text-align: center; padding: 0; margin: 0;\"><span style=\"color:white; font-size: 20px; position:relative; top: -2px; font-weight: 600;\">&times;</span></div></body> </html>";
	/**
	 * A single web client, bound to this handler, is given to every overlay WebView this class
	 * creates.
	 */
	private final DYWebViewClient mDYWebClient = new DYWebViewClient(this);
	/**
	 * Replaced on every resume and cleared when all activities are removed. showSmartAction draws
	 * nothing while it is null or its activity has been collected.
	 */
	private WeakReference<Activity> mActivityReference;
	/**
	 * Unique id from the last page view. It is null before the first page view and after all
	 * activities are removed, so no bridge message is shown in those windows.
	 */
	private String mPageName;
	/**
	 * Frame of the current HTML or image overlay. While it still refers to a live view, an html
	 * message without a subType is skipped rather than stacked.
	 */
	private WeakReference<FrameLayout> mFrameWebView;
	/**
	 * Screen size in pixels, measured on the first resume only. Every percent-to-pixel conversion
	 * in this class reads it.
	 */
	private Point mPoint;
	/**
	 * Side of the square close button, 10% of mPoint.x; for example a width of 1080 gives 108 px.
	 */
	private int mCloseButtonSize;
	/**
	 * Dimming layer behind a centered overlay. It is set only in setBackgroundAndGetParams and
	 * reset to null by whichever close path runs.
	 */
	private WeakReference<LinearLayout> mBackgroundLayout;

	@Override
	public String getName() {
		return "DYSmartActionHandler";
	}

	@Override
	public void onEvent(DYEventMsgHolder event) {
		// Only these four event types are handled; every other type falls to the empty default.
		switch (event.getEventType()) {
			case DY_SMART_ACTION: {
				handleSmartAction(event.getDYMobileBridgeMsg());
				break;
			}
			case DY_PAGE_VIEW_CALLED: {
				handlePageView(event.getDYPageViewEventMsg());
				break;
			}
			case DY_ACTIVITY_LIFE_CYCLE_CHANGED: {
				handleActivityChange(event.getDYActivityLifeCycleChangedMsg());
				break;
			}
			case DY_STATE_CHANGED: {
				handleStateChange(event.getDYStateChanged());
				break;
			}
			default: {
				break;
			}
		}
	}

	private void handleStateChange(DYStateChangedMsg dyStateChanged) {
		// Only dev-mode updates and disconnects matter here; other state changes are ignored.
		switch (dyStateChanged.getStateEnum()) {
			case DEV_MODE_UPDATED: {
				handleDevModeUpdated(dyStateChanged);
				break;
			}
			case DEV_MODE_DISCONNECTED: {
				handleDevModeDisconnected();
				break;
			}
			default: {
				break;
			}
		}
	}

	private void handleDevModeDisconnected() {
		clearSmartActionViews();
	}

	private void handleDevModeUpdated(DYStateChangedMsg dyStateChanged) {
		try {
			// Expects change data such as {"varToPreview": {"objectType": ..., "objectName": ...,
			// "variation": {...}}}. A missing key throws JSONException, which is caught and logged
			// below.
			JSONObject previewData = dyStateChanged.getChangeData().getJSONObject("varToPreview");
			String objectType = previewData.getString("objectType");
			if (objectType == null) {
				DYLogger.e(null, "Got preview update but objectType is null");
				return;
			}
			// Preview updates for any other object type are ignored without logging.
			if ("smartAction".equals(objectType)) {
				handleSmartActionPreview(previewData);
			}
		} catch (Throwable e) {
			DYLogger.e(e, "handleDevModeUpdated crashed");
		}
	}

	private void handleSmartActionPreview(JSONObject previewData) {
		// Clearing first makes a new preview replace the one already shown instead of stacking on
		// it.
		clearSmartActionViews();
		try {
			String objectName = previewData.getString("objectName");
			JSONObject variation = previewData.getJSONObject("variation");
			String renderType = variation.getString("renderType");
			// A renderType other than html or json matches no case, so nothing is drawn or
			// reported.
			switch (renderType) {
				case "html": {
					// Preview passes objectName where live messages pass smartTagId, so clicks on
					// a preview are tracked under the object name.
					showSmartAction(variation, objectName);
					break;
				}
				case "json": {
					handleJsonPreview(renderType, variation, objectName);
					break;
				}
			}
		} catch (Throwable e) {
			DYLogger.e(e, "faild to display preview");
		}


	}

	/**
	 * A JSON preview draws nothing. It only dispatches the loaded event, with the variation kept
	 * as a raw string under "variationData" and the type under "renderType". No impression is
	 * sent.
	 */
	private void handleJsonPreview(String renderType, JSONObject variation, String objectName) throws JSONException {
		JSONObject reportSmartActionLoadedData = new JSONObject();
		reportSmartActionLoadedData.put("renderType", renderType);
		reportSmartActionLoadedData.put("variationData", variation.getString("variation"));
		reportAction(reportSmartActionLoadedData, objectName);
	}

	/**
	 * Removal is posted to each view's own message queue, so it runs on the UI thread even when
	 * this is called from the dispatcher. Both fields are cleared at once, so isFrameWebViewNull
	 * reports no overlay before the posted removal runs.
	 */
	public void clearSmartActionViews() {

		if (mBackgroundLayout != null) {
			final LinearLayout linearLayout = mBackgroundLayout.get();
			if (linearLayout != null) {
				linearLayout.post(new DYRunnable("removeSaBackground") {
					@Override
					public void onRun() {
						// The parent is null when a close button or timer already detached the
						// view, so a repeated removal does nothing.
						ViewGroup parent = (ViewGroup) linearLayout.getParent();
						if (parent != null) {
							parent.removeView(linearLayout);
						}
					}
				});
			}
		}

		mBackgroundLayout = null;
		if (mFrameWebView != null) {
			final FrameLayout frameLayout = mFrameWebView.get();
			if (frameLayout != null) {
				frameLayout.post(new DYRunnable("removeSaWebView") {
					@Override
					public void onRun() {
						ViewGroup parent = (ViewGroup) frameLayout.getParent();
						if (parent != null) {
							parent.removeView(frameLayout);
						}
					}
				});
			}
		}
		mFrameWebView = null;
	}

	private void handleActivityChange(DYActivityLifeCycleChangedMsg activityMsg) {
		// Either the wrapper or the activity it refers to may be gone; in both cases the message
		// is ignored.
		if (activityMsg.getActivity() == null) {
			return;
		}
		Activity activity = activityMsg.getActivity().get();
		if (activity == null) {
			return;
		}

		switch (activityMsg.getState()) {
			case ACTIVITY_RESUMED: {
				handleActiveActivity(activity);
				break;
			}
			case ALL_ACTIVITIES_REMOVED: {
				// Forgetting the page and activity makes handleSmartAction drop later bridge
				// messages and showSmartAction return false until the next resume and page view.
				mPageName = null;
				mActivityReference = null;
				break;
			}
			default: {
				break;
			}
		}
	}

	private void handlePageView(DYPageViewEventMsg pageEvent) {
		// Every page view clears the screen, so an overlay from the previous page never carries
		// over.
		mPageName = pageEvent.getUniqueID();
		DYLogger.d("page view received page=", mPageName);
		clearSmartActionViews();
	}

	private void handleActiveActivity(Activity activity) {
		mActivityReference = new WeakReference<>(activity);
		// Measured once only; later resumes, including after rotation, reuse the same mPoint. If
		// measuring throws, mPoint goes back to null so the next resume tries again.
		if (mPoint == null) {
			try {
				mPoint = new Point();
				setScreenSize(activity);
				setCloseButtonSize();
			} catch (Throwable e) {
				mPoint = null;
			}
		}
	}

	private void handleSmartAction(DYMobileBridgeMsg bridgeMsg) {
		try {
			// The payload carries screenId, smartTagId, objectName and selectedVar, with
			// renderType, variation and varId. Any missing key throws and is both logged and sent
			// as an error log below.
			JSONObject bridge = new JSONObject(bridgeMsg.getJsonDataStr());
			String screenId = bridge.getString("screenId");
			// Messages aimed at another page, or arriving before the first page view, are logged
			// and dropped.
			if (mPageName != null && mPageName.equals(screenId)) {
				JSONObject selectedVar = bridge.getJSONObject("selectedVar");
				String renderType = selectedVar.getString("renderType");
				String smartTagId = bridge.getString("smartTagId");
				String objectName = bridge.getString("objectName");
				boolean shouldSendEvent = false;
				JSONObject reportSmartActionLoadedData = new JSONObject();
				reportSmartActionLoadedData.put("variationType", renderType);

				if (renderType.equalsIgnoreCase("html")) {
					// The variation is the literal text "null" with a varId other than -1. Nothing
					// is drawn, but load and impression are still reported; for example varId 12
					// reports, while varId -1 falls through to the next branches.
					if (selectedVar.getString("variation").equalsIgnoreCase("null") && selectedVar.getInt("varId") != -1) {
						shouldSendEvent = true;
					} else if (!selectedVar.has("subType") && !isFrameWebViewNull()) {
						shouldSendEvent = false;
					} else {
						// Here load and impression are reported only when showSmartAction actually
						// drew something.
						shouldSendEvent = showSmartAction(selectedVar, smartTagId);
					}
				} else if (renderType.equalsIgnoreCase("json")) {
					// JSON variations are never drawn by this class. They are only reported, so
					// listeners of the loaded event can use the data.
					shouldSendEvent = true;
				}

				// Any renderType other than html or json leaves shouldSendEvent false, so nothing
				// is reported.
				if (shouldSendEvent) {
					reportOverlayLoaded(reportSmartActionLoadedData, selectedVar, smartTagId, objectName, renderType);
				}
			} else {
				DYLogger.v("Not showing smart action, pages doesn't match screenId=", screenId, ", currentPage=", mPageName);
			}
		} catch (Throwable e) {
			DYLogger.e(e, "Failed to handle SmartAction");
			DYLogger.sendErrorLogMsg(e, "Failed to handle SmartAction");
		}
	}

	private void reportOverlayLoaded(JSONObject smartActionLoadedData, JSONObject selectedVariation, String smartTagId, String objectName, String renderType) {
		try {
			// For html the variation goes out as the raw string. For json it is parsed into an
			// object and omitted when it is "null". A parse failure is only logged, and the
			// impression and load are still sent with whatever was added.
			if (renderType.equalsIgnoreCase("html")) {
				smartActionLoadedData.put("variationData", selectedVariation.getString("variation"));
			} else {
				String variation = selectedVariation.getString("variation");
				if (variation != null && !variation.equalsIgnoreCase("null")) {
					smartActionLoadedData.put("variationData", new JSONObject(variation));
				}
			}
		} catch (JSONException e) {
			DYLogger.e(e);
		}

		// The impression event is dispatched before the loaded event.
		sendImpression(selectedVariation, smartTagId);
		reportAction(smartActionLoadedData, objectName);
	}

	private void reportAction(JSONObject smartActionLoadedData, String objectName) {
		// Wraps the data in a DY_SMART_ACTION_LOADED event keyed by objectName and hands it to the
		// shared dispatcher.
		mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_SMART_ACTION_LOADED, new DYSmartActionLoadedMsg(objectName, smartActionLoadedData)));
	}

	private boolean isFrameWebViewNull() {
		// True when no overlay was recorded or its view has been garbage collected.
		return mFrameWebView == null || mFrameWebView.get() == null;
	}

	private boolean showSmartAction(JSONObject selectedVar, String smartTagId) {
		if (mActivityReference == null) {
			DYLogger.d("ActivityWeakReference is null, cant show smart smart action");
			return false;
		}

		Activity activity = mActivityReference.get();
		if (activity == null) {
			DYLogger.d("Activity is null, cant show smart action");
			return false;
		}

		// When extractData fails nothing is drawn and false is returned, so the caller sends no
		// impression. Otherwise the data holder decides between a native template and the
		// HTML/image path.
		DYSmartActionDataHolder dataHolder = new DYSmartActionDataHolder(selectedVar);
		if (dataHolder.extractData()) {
			if (dataHolder.isNativeOverlay()) {
				loadNativeOverlay(activity, dataHolder, smartTagId);
			} else {
				loadHtmlOverlay(activity, dataHolder, smartTagId);
			}
			return true;
		} else {
			return false;
		}
	}

	private void loadHtmlOverlay(Activity activity, DYSmartActionDataHolder dataHolder, String smartTagId) {
		// Sizes are computed here, before posting to the UI thread. The frame uses the application
		// context, while its children are later created with the activity.
		Context context = activity.getApplicationContext();
		boolean isLandscape = isLandscape(activity);
		int outerHeight = dataHolder.getHeight();
		// With mPoint 1080x2340 in portrait, a height of 50 and a width of 90 give a frame of
		// 972x1170 px.
		int heightInPx = getHeightSizeFromPercent(outerHeight, isLandscape);
		int widthInPx = getWidthSizeFromPercent(dataHolder.getWidth(), isLandscape);
		// The height percent doubles as outerHeight, so a height of 100 pins the overlay to the
		// top whatever its position.
		int gravity = getGravityForSmartAction(dataHolder.getPosition(), outerHeight);
		FrameLayout overlayLayout = new FrameLayout(context);
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(widthInPx, heightInPx, gravity);

		// Recorded before posting so a following message already sees an overlay. The local
		// overlayLayout keeps the frame reachable until the runnable captures it through get().
		mFrameWebView = new WeakReference<>(overlayLayout);
		// Non-null params mean a new background layer was created and mBackgroundLayout now refers
		// to it.
		LinearLayout.LayoutParams backgroundLayoutParams = setBackgroundAndGetParams(dataHolder, activity, overlayLayout);
		LinearLayout linearLayout = null;
		if (backgroundLayoutParams != null) {
			linearLayout = mBackgroundLayout.get();
		}
		postSmartActionOnUiThread(dataHolder, activity, mFrameWebView.get(), frameLayoutParams, smartTagId, linearLayout, backgroundLayoutParams);
	}

	private void postSmartActionOnUiThread(final DYSmartActionDataHolder dataHolder, final Activity activity, final FrameLayout frameWebView,
	                                       final FrameLayout.LayoutParams frameLayoutParams, final String smartTagId, final LinearLayout backgroundLayout,
	                                       final LinearLayout.LayoutParams backgroundParams) {
		DYUiThreadExecutor.post(new DYRunnable("smartAction") {
			@Override
			public void onRun() {
				// The background is added first, so the overlay added afterwards sits above it in
				// the content view.
				if (backgroundLayout != null && backgroundParams != null) {
					activity.addContentView(backgroundLayout, backgroundParams);
				}

				// A bitmap in the data holder means an image overlay; otherwise the HTML is
				// loaded. The close button is added after the content so it is drawn on top.
				if (dataHolder.getImage() != null) {
					addImageViewToSmartAction(activity, frameWebView, frameLayoutParams, smartTagId, dataHolder);
				} else {
					addWebViewToSmartAction(dataHolder.getHtml(), activity, frameWebView, frameLayoutParams, smartTagId, dataHolder.getSelectedVar());
				}
				addCloseButtonToSmartAction(activity, frameWebView, dataHolder.getClosing());
				activity.addContentView(frameWebView, frameLayoutParams);
				// Duration is in milliseconds; the timer detaches both the overlay and its
				// background.
				scheduleDuration(dataHolder.getDuration(), frameWebView, backgroundLayout);
			}
		});
	}

	private void scheduleDuration(int duration, View firstView, View secondView) {
		// A zero or negative duration schedules nothing, so the overlay stays until it is closed
		// or cleared.
		if (duration > 0) {
			DYUiThreadExecutor.postDelayed(new RemoveViewsRunnable("smartActionRemove", firstView, secondView), duration);
		}
	}

	private void loadNativeOverlay(final Activity activity, final DYSmartActionDataHolder dataHolder, final String smartTagId) {
		final Context context = activity.getApplicationContext();
		final JSONObject data = dataHolder.getOverlayParams();
		// The layout id is looked up by name at run time. Inflation waits for the UI runnable
		// below.
		final int templateResId = DYNotificationHandler.getResourceID(dataHolder.getNativeLayoutName(), "layout", context);
		final LayoutInflater inflater = LayoutInflater.from(activity);
		DYUiThreadExecutor.post(new DYRunnable("nativeOverlay") {
			@Override
			public void onRun() {
				String nativeSubType = dataHolder.getNativeSubType();
				LinearLayout linearLayout = null;
				// The template's root must be a FrameLayout, or this cast throws inside the
				// runnable.
				final FrameLayout layout = (FrameLayout) inflater.inflate(templateResId, null);
				// Only the message overlay gets a background layer. Any other subtype is inflated
				// but never added, though its timer is still scheduled.
				switch (nativeSubType) {
					case "DYMessageOverlay": {
						linearLayout = setBackgroundLayout(dataHolder, activity, layout);
						loadMessageOverlay(layout, data, context, activity, dataHolder, smartTagId);
						break;
					}
					case "DYMessageBarOverlay": {
						loadMessageBarOverlay(layout, context, data, activity, dataHolder, smartTagId);
						break;
					}
				}
				// linearLayout stays null for the bar overlay; RemoveViewsRunnable skips null
				// views.
				scheduleDuration(dataHolder.getDuration(), layout, linearLayout);
			}
		});
	}

	private void loadMessageBarOverlay(FrameLayout layout, final Context context, JSONObject data, Activity activity, final DYSmartActionDataHolder dataHolder, final String smartTagId) {
		// The bar template must contain a view with the id name dy_tv_overlay_bar.
		final TextView overlayBarTextView = layout.findViewById(DYNotificationHandler.getResourceID("dy_tv_overlay_bar", "id", context));
		try {
			// Expects settings.background and title with size, content, color and link.
			// Color.parseColor throws on an unreadable color, and the catch below then leaves the
			// bar off screen.
			JSONObject settings = data.getJSONObject("settings");
			JSONObject title = data.getJSONObject("title");
			int fontSize = title.getInt("size");
			String content = title.getString("content");
			String color = title.getString("color");
			final String link = title.getString("link");
			overlayBarTextView.setText(content);
			// setTextSize without a unit treats the value as scaled pixels.
			overlayBarTextView.setTextSize(fontSize);
			overlayBarTextView.setTextColor(Color.parseColor(color));
			overlayBarTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// With a link, the tap opens it and then removes the text view's parent from
					// its own parent, which closes the bar when the text sits directly in the
					// template root. Without a link, the bar stays open.
					if (link != null && link.length() > 0) {
						Uri uri = Uri.parse(link);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(uri);
						view.getContext().startActivity(intent);
						ViewGroup parent = (ViewGroup) view.getParent();
						if (parent != null) {
							((ViewGroup) parent.getParent()).removeView(parent);
						}
					}
					// The click is tracked whether or not a link was opened. A null result from
					// logVariation means there is nothing to send.
					JSONObject logData = DYJSHandler.getInstance().logVariation(dataHolder.getSelectedVar(), "c");
					if (logData != null) {
						mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_ACTION, new DYTrackSmartTypeMsg(smartTagId, logData, "c", DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_ACTION)));

					}
				}
			});

			setCloseButton(context, layout, dataHolder);
			String background = settings.getString("background");
			layout.setBackgroundColor(Color.parseColor(background));
			// The bar is a fixed 10% of screen height at full width; for example 2340 px in
			// portrait gives 234 px.
			int heightInPx = getHeightSizeFromPercent(10, isLandscape(activity));
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightInPx);
			// MATCH_PARENT (-1) is passed as outerHeight, so the height-100 rule never applies and
			// only the position picks the gravity.
			layoutParams.gravity = getGravityForSmartAction(dataHolder.getPosition(), ViewGroup.LayoutParams.MATCH_PARENT);
			activity.addContentView(layout, layoutParams);
		} catch (Throwable e) {
			DYLogger.e(e, "loadMessageBarOverlay crashed");
		}
	}

	private void loadMessageOverlay(final FrameLayout layout, JSONObject data, final Context context, Activity activity, DYSmartActionDataHolder dataHolder, String smartTagId) {
		try {
			// Each template step throws on a missing key. That aborts the whole overlay before it
			// is added and sends an error log instead.
			FrameLayout.LayoutParams frameParams = setTemplateLayoutParams(dataHolder, data, layout, activity);
			// Being clickable keeps taps on the card from reaching the activity underneath.
			layout.setClickable(true);
			setCloseButton(context, layout, dataHolder);
			setTemplateTitle(data, layout, context, "title", "dy_overlay_title");
			setTemplateTitle(data, layout, context, "subtitle", "dy_overlay_subtitle");
			setTemplateImage(data, layout, context, dataHolder);
			setTemplateButton(data, layout, context, "button1", "dy_overlay_button1", dataHolder, smartTagId);
			setTemplateButton(data, layout, context, "button2", "dy_overlay_button2", dataHolder, smartTagId);

			// The background layer was already added in setBackgroundLayout, so the card lands
			// above it.
			activity.addContentView(layout, frameParams);
		} catch (Throwable e) {
			DYLogger.sendErrorLogMsg(e, "Error loading native MessageOverlay");
		}
	}

	/**
	 * Expects hidden, and when visible also content, color, background and link. A hidden button
	 * is set to GONE so the template reflows without it.
	 */
	private void setTemplateButton(JSONObject data, FrameLayout layout, Context context, String jsonKey, String buttonID, final DYSmartActionDataHolder dataHolder, final String smartTagId) throws Exception {
		JSONObject button = data.getJSONObject(jsonKey);
		Button buttonView = layout.findViewById(DYNotificationHandler.getResourceID(buttonID, "id", context));
		boolean buttonHidden = button.getBoolean("hidden");
		if (buttonHidden) {
			buttonView.setVisibility(View.GONE);
		} else {
			String buttonContent = button.getString("content");
			final String buttonColor = button.getString("color");
			String buttonBackground = button.getString("background");
			final String buttonLink = button.getString("link");
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (buttonLink != null && buttonLink.length() > 0) {
						Uri uri = Uri.parse(buttonLink);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(uri);
						view.getContext().startActivity(intent);
						// Closing climbs from the button through its parent to the grandparent,
						// which is removed from its own parent. This only closes the card when the
						// template nests the button two levels below the root. The background
						// layer is then removed and forgotten.
						ViewGroup parent = (ViewGroup) view.getParent();
						if (parent != null) {
							ViewGroup grandParent = (ViewGroup) parent.getParent();
							ViewGroup greatGrand = (ViewGroup) grandParent.getParent();
							greatGrand.removeView(grandParent);
							LinearLayout background = mBackgroundLayout != null ? mBackgroundLayout.get() : null;
							if (background != null && background.getParent() != null) {
								((ViewGroup) background.getParent()).removeView(background);
							}
							mBackgroundLayout = null;
						}
					}
					// Every tap is tracked as a click, including taps on buttons without a link,
					// which leave the overlay open.
					JSONObject logData = DYJSHandler.getInstance().logVariation(dataHolder.getSelectedVar(), "c");
					if (logData != null) {
						mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_ACTION, new DYTrackSmartTypeMsg(smartTagId, logData, "c", DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_ACTION)));
					}
				}
			});
			buttonView.setText(buttonContent);
			buttonView.setTextColor(Color.parseColor(buttonColor));
			int backgroundColor = Color.parseColor(buttonBackground);
			Drawable drawable = getRoundRect(backgroundColor);
			buttonView.setBackground(drawable);

		}
	}

	/**
	 * Rounded rectangle used as button background; the corner radius of 8 is in pixels.
	 */
	private Drawable getRoundRect(int backgroundColor) {
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setColor(backgroundColor);
		shape.setCornerRadius(8);
		return shape;
	}

	/**
	 * A hidden title or subtitle is set to GONE; otherwise the text and color are applied, and an
	 * invalid color throws to the caller.
	 */
	private void setTemplateTitle(JSONObject data, FrameLayout layout, Context context, String jsonKey, String titleID) throws Exception {
		JSONObject title = data.getJSONObject(jsonKey);
		boolean titleHidden = title.getBoolean("hidden");
		TextView titleTv = layout.findViewById(DYNotificationHandler.getResourceID(titleID, "id", context));
		if (titleHidden) {
			titleTv.setVisibility(View.GONE);
		} else {
			String titleContent = title.getString("content");
			String titleColor = title.getString("color");
			titleTv.setText(titleContent);
			titleTv.setTextColor(Color.parseColor(titleColor));
		}
	}

	private void setTemplateImage(JSONObject data, FrameLayout layout, Context context, DYSmartActionDataHolder dataHolder) throws Exception {
		JSONObject image = data.getJSONObject("image");
		ImageView imageView = layout.findViewById(DYNotificationHandler.getResourceID("dy_overlay_image", "id", context));
		boolean isImageHidden = image.getBoolean("hidden");
		if (isImageHidden) {
			imageView.setVisibility(View.GONE);
		} else {
			// cover maps to CENTER_CROP, contain to FIT_CENTER and auto to CENTER. Any other
			// placement keeps the template's own scale type.
			String imagePlacement = image.getString("placement");
			if (imagePlacement.equalsIgnoreCase("cover")) {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else if (imagePlacement.equalsIgnoreCase("contain")) {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else if (imagePlacement.equalsIgnoreCase("auto")) {
				imageView.setScaleType(ImageView.ScaleType.CENTER);
			}
			imageView.setImageBitmap(dataHolder.getImage());
		}
	}

	private void setCloseButton(Context context, FrameLayout layout, DYSmartActionDataHolder dataHolder) {
		// Closing codes 0 and 2 show a close icon, while other codes hide it. Codes 1 and 2 also
		// make a background tap close the overlay.
		int closing = dataHolder.getClosing();
		ImageView imageView = layout.findViewById(DYNotificationHandler.getResourceID("dy_overlay_close", "id", context));
		if (closing == 0 || closing == 2) {
			imageView.setImageBitmap(DYUIUtils.getInstance().getBitmapFromFile("com/weldevex/ui/close_overlay.png"));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Removes the close icon's parent, expected to be the template root, from its
					// container, then the background layer if it is still attached.
					ViewGroup parent = (ViewGroup) view.getParent();
					if (parent != null) {
						ViewGroup grandParent = (ViewGroup) parent.getParent();
						grandParent.removeView(parent);
					}

					if (mBackgroundLayout != null) {
						// A background that a duration timer already removed is gone or detached.
						LinearLayout linearLayout = mBackgroundLayout.get();
						ViewGroup backgroundViewGroup = linearLayout != null ? (ViewGroup) linearLayout.getParent() : null;
						if (backgroundViewGroup != null) {
							backgroundViewGroup.removeView(linearLayout);
						}
						mBackgroundLayout = null;
					}
				}
			});
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	private FrameLayout.LayoutParams setTemplateLayoutParams(DYSmartActionDataHolder dataHolder, JSONObject data, FrameLayout layout, Activity activity) throws Exception {
		FrameLayout.LayoutParams layoutParams;
		// Height depends on which parts are visible: image shown 65%, no image and both buttons
		// 35%, no image and one button hidden 27%, nothing but text 18%. For example 27% of 2340
		// px is 631 px. Full screen ignores these percents.
		String categoryBackground = data.getJSONObject("settings").getString("background");
		boolean fullScreen = data.getJSONObject("settings").getBoolean("fullScreen");
		boolean imageHidden = data.getJSONObject("image").getBoolean("hidden");
		boolean button1Hidden = data.getJSONObject("button1").getBoolean("hidden");
		boolean button2Hidden = data.getJSONObject("button2").getBoolean("hidden");
		int heightInPercent;
		// Full screen without an image pins the content wrapper to the top at its natural height
		// instead of letting it stretch.
		if (imageHidden && fullScreen) {
			heightInPercent = 65;
			LinearLayout wrapper = layout.findViewById(DYNotificationHandler.getResourceID("dy_overlay_linearwraper", "id", activity.getBaseContext()));
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			wrapper.setLayoutParams(params);

		} else if (fullScreen) {
			heightInPercent = 65;
		} else {
			if (imageHidden && button1Hidden && button2Hidden) {
				heightInPercent = 18;
			} else if (imageHidden && (button1Hidden || button2Hidden)) {
				heightInPercent = 27;
			} else if (imageHidden) {
				heightInPercent = 35;
			} else {
				heightInPercent = 65;
			}
		}
		if (!fullScreen) {
			int smartActionPosition = dataHolder.getPosition();
			boolean isLandscape = isLandscape(activity);
			int heightInPx = getHeightSizeFromPercent(heightInPercent, isLandscape);
			// Width is fixed at 80% of screen width, for example 864 px on a 1080 px wide portrait
			// screen.
			int widthInPx = getWidthSizeFromPercent(80, isLandscape);
			int gravity = getGravityForSmartAction(smartActionPosition, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams = new FrameLayout.LayoutParams(widthInPx, heightInPx);
			layoutParams.width = widthInPx;
			layoutParams.height = heightInPx;
			layoutParams.gravity = gravity;
			ImageView imageView = layout.findViewById(DYNotificationHandler.getResourceID("dy_overlay_image", "id", activity.getBaseContext()));
			// Gives the image zero height with weight 0.35, so inside its LinearLayout parent it
			// takes that share of the leftover space instead of its bitmap size.
			LinearLayout.LayoutParams linearLayoutHack = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.35F);
			imageView.setLayoutParams(linearLayoutHack);

		} else {
			layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		layout.setLayoutParams(layoutParams);
		if (categoryBackground != null) {
			layout.setBackgroundColor(Color.parseColor(categoryBackground));
		}
		return layoutParams;
	}

	private LinearLayout setBackgroundLayout(DYSmartActionDataHolder dataHolder, Activity activity, FrameLayout frameLayout) {
		LinearLayout linearLayout;
		// May create a new layer and point mBackgroundLayout at it. The layer is added here only
		// when params came back, meaning it was just created. This runs on the UI thread because
		// it is called from the native overlay runnable.
		LinearLayout.LayoutParams backgroundLayoutParams = setBackgroundAndGetParams(dataHolder, activity, frameLayout);
		if (mBackgroundLayout != null) {
			linearLayout = mBackgroundLayout.get();
		} else {
			linearLayout = null;
		}

		if (linearLayout != null && backgroundLayoutParams != null) {
			activity.addContentView(linearLayout, backgroundLayoutParams);
		}
		return linearLayout;
	}

	@SuppressLint("ClickableViewAccessibility")
	private LinearLayout.LayoutParams setBackgroundAndGetParams(DYSmartActionDataHolder dataHolder, final Activity activity, final FrameLayout frameLayout) {
		LinearLayout.LayoutParams linearLayoutParams = null;
		int smartActionPosition = dataHolder.getPosition();
		int backgroundColorInt = dataHolder.getBackground();

		// A layer is built only for centered overlays (position 0) with a background code other
		// than 2; code 0 gives black and code 1 white.
		if (smartActionPosition == 0 && backgroundColorInt != 2) {
			int backgroundColor = getBackgroundColor(backgroundColorInt);
			LinearLayout backgroundLayout = new LinearLayout(activity);
			linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			backgroundLayout.setBackgroundColor(backgroundColor);
			// Opacity becomes the layer's alpha; for example 0.5 lets half of the screen beneath
			// show through.
			backgroundLayout.setAlpha((float) dataHolder.getOpacity());
			int closing = dataHolder.getClosing();
			// keeps touches from reaching the layout below
			backgroundLayout.setClickable(true);
			// With closing 1 or 2, any touch on the layer hides both overlay and layer with GONE
			// rather than detaching them. Returning false hands the touch to the layer's own
			// handling, which as a clickable view still consumes it.
			if (closing == 1 || closing == 2) {
				backgroundLayout.setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if (frameLayout != null) {
							frameLayout.setVisibility(View.GONE);
						}
						view.setVisibility(View.GONE);
						mBackgroundLayout = null;
						// The overlay reference is dropped only if it still points at this layer's
						// frame, so a newer overlay stays tracked.
						if (mFrameWebView != null && mFrameWebView.get() == frameLayout) {
							mFrameWebView = null;
						}
						return false;
					}
				});
			}
			mBackgroundLayout = new WeakReference<>(backgroundLayout);
		}
		return linearLayoutParams;
	}

	/**
	 * Maps code 0 to black, 1 to white and every other value to transparent.
	 */
	private int getBackgroundColor(int backgroundColor) {
		switch (backgroundColor) {
			case 0: {
				backgroundColor = Color.BLACK;
				break;
			}
			case 1: {
				backgroundColor = Color.WHITE;
				break;
			}
			default: {
				backgroundColor = Color.TRANSPARENT;
			}
		}
		return backgroundColor;
	}

	/**
	 * outerHeight 100 always gives top-center. Otherwise position 0 is centered, 1 top-center, 2
	 * bottom-center, and any other value plain bottom with the default horizontal gravity.
	 */
	private int getGravityForSmartAction(int smartActionPosition, int outerHeight) {
		int gravity;
		if (outerHeight == 100) {
			return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		} else {
			switch (smartActionPosition) {
				case 0: {
					gravity = Gravity.CENTER;
					break;
				}
				case 1: {
					gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					break;
				}
				case 2: {
					gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					break;
				}
				default: {
					gravity = Gravity.BOTTOM;
				}
			}
		}

		return gravity;
	}

	private boolean isLandscape(Activity activity) {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * In landscape the height comes from mPoint.x, which was measured once. For example mPoint
	 * 1080x2340 at 50% gives 1170 px in portrait and 540 px in landscape.
	 */
	private int getHeightSizeFromPercent(double heightPercent, boolean isLandscape) {
		int height;
		if (isLandscape) {
			height = (int) (mPoint.x * (heightPercent / 100));
		} else {
			height = (int) (mPoint.y * (heightPercent / 100));
		}
		return height;
	}


	/**
	 * Width mirrors the height rule, using mPoint.y in landscape and mPoint.x in portrait,
	 * truncated to whole pixels.
	 */
	private int getWidthSizeFromPercent(double widthPercent, boolean isLandscape) {
		int width;
		if (isLandscape) {
			width = (int) (mPoint.y * (widthPercent / 100));
		} else {
			width = (int) (mPoint.x * (widthPercent / 100));
		}
		return width;
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi", "InlinedApi", "ClickableViewAccessibility"})
	private void addWebViewToSmartAction(final String html, final Activity activity, final FrameLayout frameWebView, FrameLayout.LayoutParams frameLayoutParams,
	                                     final String smartTagId, final JSONObject selectedVar) {

		WebView webView = new WebView(activity, null);

		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(mDYWebClient);
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// ACTION_MOVE is consumed, so the page cannot be scrolled or dragged. Each
				// ACTION_DOWN logs one click off the UI thread, and ACTION_UP calls performClick.
				// Returning false for those lets the WebView still handle the tap.
				if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				} else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					getExecutor().execute(new DYRunnable("smartActionClick") {
						@Override
						public void onRun() {
							JSONObject logData = DYJSHandler.getInstance().logVariation(selectedVar, "c");
							if (logData != null) {
								mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_ACTION, new DYTrackSmartTypeMsg(smartTagId, logData, "c", DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_ACTION)));
							}
						}
					});
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					view.performClick();
				}
				return false;
			}
		});

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		// JavaScript is enabled and mixed content runs in compatibility mode for the overlay HTML.
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		webView.getSettings().setJavaScriptEnabled(true);

		// The HTML string from the data holder is loaded directly. The frame's own pixel size and
		// gravity are reused, so the WebView fills the same box as its container.
		webView.loadDataWithBaseURL("https://a", html, "text/html", "utf-8", null);
		frameWebView.addView(webView, frameLayoutParams);
	}


	@SuppressLint({"RtlHardcoded", "ClickableViewAccessibility"})
	private void addCloseButtonToSmartAction(Activity activity, final FrameLayout viewGroup, int closing) {

		// Only closing codes 0 and 2 get a close button; other codes rely on the background layer
		// or the timer.
		if (closing == 0 || closing == 2) {
			WebView button = new WebView(activity);
			button.setBackgroundColor(Color.TRANSPARENT);
			button.loadDataWithBaseURL(null, BUTTON_HTML, "text/html", "utf-8", null);
			button.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Acting on ACTION_DOWN closes on the first touch. It removes the button's
					// parent, the overlay frame, from the content view and then removes and
					// forgets the background layer.
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						ViewGroup parent = (ViewGroup) view.getParent().getParent();
						if (parent != null) {
							parent.removeView((ViewGroup) view.getParent());
						}
						if (mBackgroundLayout != null) {
							LinearLayout linearLayout = mBackgroundLayout.get();
							if (linearLayout != null && linearLayout.getParent() != null) {
								ViewGroup backgroundViewGroup = (ViewGroup) linearLayout.getParent();
								backgroundViewGroup.removeView(linearLayout);
							}
						}
						mBackgroundLayout = null;
					}
					return false;
				}
			});

			// A square of mCloseButtonSize pinned to the frame's top-right corner.
			FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams(mCloseButtonSize, mCloseButtonSize, Gravity.RIGHT);
			viewGroup.addView(button, closeButtonLayoutParams);
		}
	}

	private void addImageViewToSmartAction(Activity activity, final FrameLayout frameWebView, FrameLayout.LayoutParams frameLayoutParams,
	                                       final String smartTagId, final DYSmartActionDataHolder dataHolder) {
		ImageView imageView = new ImageView(activity);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The link is read at tap time. An empty link opens nothing, so the image stays on
				// screen while the click is still tracked.
				String link = dataHolder.getImageLink();
				if (!DYStrUtils.isEmpty(link)) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					view.getContext().startActivity(browserIntent);
				}
				// Click tracking runs on the handler's executor rather than the UI thread.
				getExecutor().execute(new DYRunnable("smartActionClick") {
					@Override
					public void onRun() {
						JSONObject logData = DYJSHandler.getInstance().logVariation(dataHolder.getSelectedVar(), "c");
						if (logData != null) {
							mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_ACTION, new DYTrackSmartTypeMsg(smartTagId, logData, "c", DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_ACTION)));
						}
					}
				});
			}
		});
		imageView.setImageBitmap(dataHolder.getImage());
		// Uses the same pixel size and gravity as the outer frame so the image fills it.
		frameWebView.addView(imageView, frameLayoutParams);
	}

	private void setScreenSize(Activity activity) {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Fills mPoint in place through the deprecated Display.getSize, which the class-level
		// SuppressWarnings covers.
		display.getSize(mPoint);
	}

	private void setCloseButtonSize() {
		mCloseButtonSize = (int) (mPoint.x * 0.1);
	}

	/**
	 * Logs an "imp" event for the variation and dispatches it only when logVariation returns data.
	 */
	private void sendImpression(JSONObject selectedVar, String smartTagId) {
		JSONObject logData = DYJSHandler.getInstance().logVariation(selectedVar, "imp");
		if (logData != null) {
			mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_ACTION, new DYTrackSmartTypeMsg(smartTagId, logData, "imp", DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_ACTION)));
		}
	}

	/**
	 * Holds both views until the delayed run, then drops them so they can be collected. The second
	 * view, the background when there is one, is detached before the first. A null view or one
	 * already detached is skipped.
	 */
	private class RemoveViewsRunnable extends DYRunnable {
		private View firstView;
		private View secondView;

		RemoveViewsRunnable(String name, View firstView, View secondView) {
			super(name);
			this.firstView = firstView;
			this.secondView = secondView;
		}

		private void removeFromParent(View view) {
			if (view != null) {
				ViewGroup parent = (ViewGroup) view.getParent();
				if (parent != null) {
					parent.removeView(view);
				}
			}
		}

		@Override
		public void onRun() {
			removeFromParent(secondView);
			removeFromParent(firstView);
			firstView = null;
			secondView = null;
		}

	}


}
