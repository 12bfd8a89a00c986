/*
 * Loads personalized content for an id into an app's ImageView or WebView and reports impressions
 * and clicks as events. A load event asks DYJSHandler for the object's data, using request
 * properties from createReqProperties, and caches the resulting holder in mSmartObjectData. It
 * records an impression when HTML is present, renders the HTML or the fallback URL on the UI
 * thread, then dispatches a finish-loading event. Click handling and trackSmartObject only report
 * ids already in that cache. Dev-mode state events store or clear preview variations, which are
 * added to later requests and re-render cached views; the shared maps are guarded by
 * synchronized(this).
 */
package com.weldevex.smartobject;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dyjshandler.DYSmartObjDataHolder;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYLoadSmartObjectMsg;
import com.weldevex.eventsdispatcher.msgs.DYSmartObjFinishLoadingMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackSmartTypeMsg;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.ui.DYUIUtils;
import com.weldevex.ui.DYUiThreadExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYSmartObjectHandler extends DYAbstractEventsDispatcher {

    /**
     * Content exactly equal to this string is treated as having nothing to show, so
     * handleUiForSmartObject loads the fallback instead.
     */
    private final String mEmptyHTML = "<!DOCTYPE html>" + "<html>" + "<head>" + "<meta name=\"viewport\" "
            + "content=\"width=device-width, initial-scale=1\">" + "<style type=\"text/css\"></style>" + "</head>" + "<body style=\"margin: 0; padding: 0;\"></body>" + "</html>";

    /**
     * Latest holder per id; each fetch replaces the entry, and trackSmartObject ignores ids that
     * are not present here.
     */
    private HashMap<String, DYSmartObjDataHolder> mSmartObjectData;

    /**
     * Holder lists per placeholder id; getSmartObjectList reuses a stored list and rebinds its
     * views by position instead of creating new holders.
     */
    private HashMap<String, ArrayList<DYSmartObjDataHolder>> mSmartObjectDataLists;

    /**
     * Dev-mode preview variations keyed by id. The map is created on the first preview update and
     * reset to null on dev-mode disconnect, so readers must check for null.
     */
    private HashMap<String, JSONObject> mSmartObjectPreviewData;

    public DYSmartObjectHandler() {
        super();
        mSmartObjectData = new HashMap<>();
    }

    /**
     * Handles a tracked click event; opens the content link if there is one
     */
    private void clickOnSmartObject(DYEventMsgHolder eventMsgHolder) {
        // Only click events (type "c") act here. The holder's image link goes to
        // smartObjectClicked, which does nothing unless the view is an ImageView and the link is
        // non-empty.
        if (eventMsgHolder.getDYTrackSmartTypeMsg().getType().equals("c")) {
            DYSmartObjDataHolder so = eventMsgHolder.getDYTrackSmartTypeMsg().getSmartObjDataHolder();
            if (so != null) {
                smartObjectClicked(so, so.getImageLink());
            }
        }
    }

    private DYSmartObjDataHolder createDySmartObjDataHolder(String smartObjId, View view, String fallBackUrl, JSONObject so) {
        DYSmartObjDataHolder dySmartObjDataHolder = new DYSmartObjDataHolder(view);
        dySmartObjDataHolder.setFallbackURL(fallBackUrl);
        dySmartObjDataHolder.setSmartObjID(smartObjId);
        DYLogger.d("getSmartObject called: jsEngine is ready");
        if (so != null) {
            extractDataFromSo(so, dySmartObjDataHolder);
            DYLogger.d(DYStrUtils.buildStr("getSmartObject for ", smartObjId, ", returned=", dySmartObjDataHolder.getHTMLCode()));
        }
        // The holder must be cached before the impression call below, because trackSmartObject
        // returns early for ids not yet in mSmartObjectData.
        mSmartObjectData.put(smartObjId, dySmartObjDataHolder);

        // An impression is recorded only when there is HTML to show, so a fallback-only result is
        // not counted here.
        if (dySmartObjDataHolder.getHTMLCode() != null) {
            trackSmartObject(smartObjId, "imp");
        }
        return dySmartObjDataHolder;
    }

    /**
     * Builds the options sent with each content request: returnVar true, inline false, an empty
     * target, and previewVar when dev mode stored a non-empty variation for this id. The object is
     * created first, so the result is non-null even if a put fails; such errors are swallowed.
     */
    private JSONObject createReqProperties(String smartObjId) {
        JSONObject reqProperties = null;
        try {
            reqProperties = new JSONObject();
            reqProperties.put("returnVar", true);
            reqProperties.put("inline", false);
            reqProperties.put("target", "");

            if (mSmartObjectPreviewData != null) {
                JSONObject variation = mSmartObjectPreviewData.get(smartObjId);
                if (variation != null && variation.length() != 0) {
                    reqProperties.put("previewVar", variation);
                }
            }
        } catch (JSONException e) {
        }
        return reqProperties;
    }

    /**
     * Copies soProps into the holder only when it is present and non-empty, so a missing or empty
     * soProps leaves any earlier value in place. Errors are logged, not thrown.
     */
    private void extractDataFromSo(JSONObject so, DYSmartObjDataHolder dySmartObjDataHolder) {
        if (so != null) {
            try {
                JSONObject soProps = so.optJSONObject("soProps");
                if (soProps != null && soProps.length() > 0) {
                    dySmartObjDataHolder.setSoProps(soProps);
                }
            } catch (Throwable t) {
                DYLogger.e(t, DYStrUtils.buildStr("Failed to extract data from smart object err=", t.getMessage()));
            }
        }
    }

    /**
     * get the array of contents and update it into the smart objects list
     */
    private void extractDataFromSoList(JSONObject results, ArrayList<DYSmartObjDataHolder> dySmartObjDataHolderList) {
        // Pairs the i-th entry of multiSOProps with the i-th holder. A null result or a missing
        // array ends silently with no change. If the array is longer than the list, get(i) throws
        // and the remaining entries are dropped, while those already applied stay.
        try {
            JSONArray soPropsArray = results.getJSONArray("multiSOProps");
            for (int i = 0; i < soPropsArray.length(); i++) {
                DYSmartObjDataHolder dySmartObjDataHolder = dySmartObjDataHolderList.get(i);
                JSONObject so = soPropsArray.getJSONObject(i);
                extractDataFromSo(so, dySmartObjDataHolder);
            }
        } catch (Throwable e) {
            // there isn't JSONArray - ignore
        }
    }

    /**
     * gets data from smart object list
     */
    private ArrayList<String> getDataFromHolders(ArrayList<DYSmartObjDataHolder> holders) {
        // Yields one entry per holder, in the same order: its HTML, or its fallback URL when there
        // is no HTML, which may itself be null.
        ArrayList<String> contentList = new ArrayList<String>();
        for (DYSmartObjDataHolder data : holders) {
            if (data.getHTMLCode() != null) {
                contentList.add(data.getHTMLCode());
            } else {
                contentList.add(data.getFallbackURL());
            }
        }
        return contentList;
    }

    private DYSmartObjDataHolder getSmartObject(String smartObjId, View view, String fallbackUrl) {
        // The lock makes reading preview data and storing the new holder one step relative to
        // preview updates and tracking, which use the same monitor.
        synchronized (this) {
            JSONObject reqProperties = createReqProperties(smartObjId);
            JSONObject so = DYJSHandler.getInstance().getSmartObjectData(smartObjId, reqProperties);
            return createDySmartObjDataHolder(smartObjId, view, fallbackUrl, so);
        }
    }

    /**
     * gets list of smart object
     * load the data and create their data holders
     */
    private ArrayList<DYSmartObjDataHolder> getSmartObjectList(String placeHolderId, ArrayList<WeakReference<View>> viewList, ArrayList<String> fallbackURLList) {
        ArrayList<DYSmartObjDataHolder> holders;

        synchronized (this) {
            holders = mSmartObjectDataLists.get(placeHolderId);
            // A new list gets holders only for views still reachable through their weak
            // references. Cleared ones are skipped, so the list can be shorter than viewList,
            // while fallback URLs are still taken from the same position in fallbackURLList.
            if (holders == null) {
                holders = new ArrayList<>();
                for (int index = 0; index < viewList.size(); index++) {
                    View view = viewList.get(index).get();
                    // setWebViewSettings ignores null and non-WebView views, so it can run before
                    // the null check.
                    setWebViewSettings(view);
                    if (view != null) {
                        String fallbackUrl = fallbackURLList.get(index);
                        DYSmartObjDataHolder dySmartObjDataHolder = new DYSmartObjDataHolder(view);
                        dySmartObjDataHolder.setFallbackURL(fallbackUrl);
                        dySmartObjDataHolder.setSmartObjID(placeHolderId);
                        holders.add(dySmartObjDataHolder);
                    }
                }
            } else {
                // An existing list is rebound to the new views by position. viewList must have at
                // least as many entries as the stored list, and a cleared reference sets a null
                // view.
                for (int index = 0; index < holders.size(); index++) {
                    holders.get(index).setView(viewList.get(index).get());
                }
            }

            JSONObject reqProperties = createReqProperties(placeHolderId);
            JSONObject results = DYJSHandler.getInstance().getSmartObjectRes(placeHolderId, reqProperties);
            extractDataFromSoList(results, holders);
            mSmartObjectDataLists.put(placeHolderId, holders);
        }

        // load the loaded list and update the imp track
        for (DYSmartObjDataHolder dataHolder : holders) {
            if (dataHolder.getHTMLCode() != null) {
                // This impression goes straight to the dispatcher rather than through
                // trackSmartObject, so it skips the cache check and carries no variation set by
                // setSmartTypeData.
                mEventsDispatcher
                        .onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_OBJECT, new DYTrackSmartTypeMsg(placeHolderId, dataHolder, "imp", DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_OBJECT)));
                // track the impression only once for the whole list
                break;

            }
        }
        return holders;
    }

    /**
     * Looks up the cached holder under the lock, then asks DYJSHandler for the log payload outside
     * it; an uncached id passes null soProps. trackSmartObject calls this while holding the same
     * monitor, which Java allows to be re-entered.
     */
    private JSONObject getSmartObjectLogVariation(String smartObjId, String type) {
        DYSmartObjDataHolder dySmartObjDataHolder;
        synchronized (this) {
            dySmartObjDataHolder = mSmartObjectData.get(smartObjId);
        }
        // NOTE this is null safe
        JSONObject soProps = dySmartObjDataHolder != null ? dySmartObjDataHolder.getSoProps() : null;
        return DYJSHandler.getInstance().logVariation(soProps, type);
    }

    private void handleDevModeDisconnected(DYStateChangedMsg stateChangedMsg) {
        synchronized (this) {
            // Dropping the map means later requests go out without previewVar.
            mSmartObjectPreviewData = null;
        }
    }

    private void handleDevModeUpdate(DYStateChangedMsg stateChangedMsg) {
        JSONObject changeData = stateChangedMsg.getChangeData();
        try {
            // getJSONObject and getString throw when their keys are missing; that lands in the
            // catch below and is only logged. Object types other than "smartObject" are ignored.
            JSONObject varToPreview = changeData.getJSONObject("varToPreview");
            String objectType = varToPreview.getString("objectType");

            if (objectType == null) {
                DYLogger.e(null, "Got preview update but objectType is null");
                return;
            }
            switch (objectType) {
                case "smartObject":
                    smartObjectPreviewUpdate(varToPreview);
                    break;
            }
        } catch (Throwable t) {
            DYLogger.e(t, "handleDevModeUpdate crashed");
        }
    }

    @SuppressLint("NewApi")
    private void handleLoadSmartObject(DYLoadSmartObjectMsg dyLoadSmartObjectMsg) {
        String smartObjectId = dyLoadSmartObjectMsg.getSmartObjId();
        View view = dyLoadSmartObjectMsg.getView();
        String fallbackUrl = dyLoadSmartObjectMsg.getFallBack();

        setWebViewSettings(view);

        DYSmartObjDataHolder dySmartObjDataHolder = getSmartObject(smartObjectId, view, fallbackUrl);
        handleUiForSmartObject(dySmartObjDataHolder);
        // The finish message carries the HTML, or the fallback URL when no HTML came back. A
        // result equal to the literal below is sent as null, meaning no content.
        String finalHtmlCode = dySmartObjDataHolder.getHTMLCode() != null ? dySmartObjDataHolder.getHTMLCode() : dySmartObjDataHolder.getFallbackURL();
        if (finalHtmlCode != null && finalHtmlCode.equals("<!DOCTYPE html><html><head><style type=\\\"text/css\\\"></style></head><body></body></html>")) {
            finalHtmlCode = null;
        }

        // The finish event is sent whatever the rendering did, along with the completion handler
        // taken from the load message.
        DYSmartObjFinishLoadingMsg smartObjectLoadingMsg = new DYSmartObjFinishLoadingMsg(smartObjectId, finalHtmlCode, view, dyLoadSmartObjectMsg.getCompletionHandler());
        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_SMART_OBJECT_FINISH_LOADING, smartObjectLoadingMsg));
    }

    private void handleStateChange(DYStateChangedMsg stateChangedMsg) {
        // Only dev-mode updates and disconnects matter here; other state changes are ignored.
        switch (stateChangedMsg.getStateEnum()) {
            case DEV_MODE_UPDATED:
                handleDevModeUpdate(stateChangedMsg);
                break;
            case DEV_MODE_DISCONNECTED:
                handleDevModeDisconnected(stateChangedMsg);
                break;
            default:
                break;
        }
    }

    private void handleUiForSmartObject(DYSmartObjDataHolder dySmartObjDataHolder) {
        View view = dySmartObjDataHolder.getView();
        // Without a view nothing is rendered or made clickable.
        if (view == null) {
            DYLogger.d("handleUiForSmartObject - not loading content, view is null");
            return;
        }

        Bitmap bitmap = null;

        // Installs click handling with no link, so a click is tracked as "c" instead of opening a
        // URL.
        setClickOnView(dySmartObjDataHolder, null);

        boolean isEmptyHtml = dySmartObjDataHolder.getHTMLCode() != null ? dySmartObjDataHolder.getHTMLCode().equals(mEmptyHTML) : false;

        if (dySmartObjDataHolder.getHTMLCode() != null && !isEmptyHtml) {
            String htmlCode = dySmartObjDataHolder.getHTMLCode();
            // A bitmap is fetched only for an ImageView with an image URL; for a WebView the HTML
            // is loaded directly.
            if (dySmartObjDataHolder.getImageURL() != null && dySmartObjDataHolder.getView() instanceof ImageView) {
                bitmap = DYUIUtils.getBitmapFromImageURL(dySmartObjDataHolder.getImageURL());
            }

            // Example: for an ImageView whose image URL yields no bitmap, loadViewWithData returns
            // false, and loadFallback then tries the fallback URL as an image.
            if (!loadViewWithData(bitmap, htmlCode, dySmartObjDataHolder)) {

                loadFallback(dySmartObjDataHolder, bitmap);
            }
        } else {
            // No HTML, or HTML equal to mEmptyHTML, goes straight to the fallback.
            loadFallback(dySmartObjDataHolder, null);
        }
    }

    private void handleUiForSmartObjectList(ArrayList<DYSmartObjDataHolder> dySmartObjDataHolders) {
        if (dySmartObjDataHolders == null) {
            return;
        }

        for (DYSmartObjDataHolder dySmartObjDataHolder : dySmartObjDataHolders) {
            handleUiForSmartObject(dySmartObjDataHolder);
        }
    }

    private void loadFallback(final DYSmartObjDataHolder dySmartObjDataHolder, Bitmap bitmap) {
        // For an ImageView with a fallback URL, the bitmap is fetched from that URL here, before
        // posting, and replaces the one passed in; otherwise the passed bitmap is kept.
        final Bitmap finalBitmap = dySmartObjDataHolder.getFallbackURL() != null && dySmartObjDataHolder.getView() instanceof ImageView ? DYUIUtils.getBitmapFromImageURL(dySmartObjDataHolder.getFallbackURL()) : bitmap;
        DYUiThreadExecutor.post(new DYRunnable("handleLoadSmartObjectFallback") {
            @Override
            public void onRun() {
                // The view is read again when the task runs. An ImageView gets the bitmap, and a
                // WebView loads the fallback URL with a plain WebViewClient, which keeps
                // navigation inside the WebView. Any other view, or a missing bitmap or URL,
                // leaves the view unchanged.
                if (dySmartObjDataHolder.getView() != null) {
                    if (finalBitmap != null && dySmartObjDataHolder.getView() instanceof ImageView) {
                        ImageView imageView = (ImageView) dySmartObjDataHolder.getView();
                        imageView.setImageBitmap(finalBitmap);

                    } else if (dySmartObjDataHolder.getFallbackURL() != null && dySmartObjDataHolder.getView() instanceof WebView) {
                        WebView webView = (WebView) dySmartObjDataHolder.getView();
                        webView.setWebViewClient(new WebViewClient());
                        webView.loadUrl(dySmartObjDataHolder.getFallbackURL());
                    }

                }
            }
        });

    }

    /**
     * Puts the view on ui thread,
     * Returns true if it managed to set the bitmap or the html content
     * Return false if it needs to use fallback url
     */
    private boolean loadViewWithData(final Bitmap bitmap, final String htmlCode, final DYSmartObjDataHolder dySmartObjDataHolder) {
        // Returns true once a task is queued, either for a bitmap (fetched only for ImageViews) or
        // for a WebView target. Any other case, such as an ImageView without a bitmap or a plain
        // View, returns false so the caller uses the fallback.
        boolean run = false;

        View view = dySmartObjDataHolder.getView();

        if (view != null) {
            DYRunnable runnable = null;

            if (bitmap != null) {
                runnable = new DYRunnable("handleLoadSmartObject") {
                    @Override
                    public void onRun() {
                        ImageView imageView = (ImageView) dySmartObjDataHolder.getView();
                        imageView.setImageBitmap(bitmap);

                    }
                };
                run = true;
            }

            // Checked after the bitmap case, so for a WebView this task replaces the bitmap one.
            // The HTML is loaded with a fixed https base URL, which relative references resolve
            // against.
            if (dySmartObjDataHolder.getView() instanceof WebView) {
                runnable = new DYRunnable("handleLoadSmartObject") {
                    @Override
                    public void onRun() {
                        ((WebView) dySmartObjDataHolder.getView()).loadDataWithBaseURL("https://a", htmlCode, "text/html", "utf-8", null);
                    }
                };
                run = true;
            }
            if (runnable != null) {
                DYUiThreadExecutor.post(runnable);
            }
        }

        return run;
    }

    private void onClickMethod(String url, DYSmartObjDataHolder dyData) {
        // With a link, the click is only logged and possibly opened, not tracked; without one it
        // is tracked as "c". Normal rendering passes null, and previews pass the preview image
        // link.
        if (url != null) {
            smartObjectClicked(dyData, url);
        } else {
            trackSmartObject(dyData.getSmartObjID(), "c");
        }
    }

    private void setClickOnView(final DYSmartObjDataHolder dySmartObjDataHolder, final String url) {
        // A WebView gets a touch listener that detects taps itself; other views use a plain click
        // listener. Each call replaces the listener set before.
        if (dySmartObjDataHolder.getView() instanceof WebView) {
            dySmartObjDataHolder.getView().setOnTouchListener(new View.OnTouchListener() {

                // Maximum milliseconds between down and up for a tap.
                private final int tapTimeout = 200;

                // Maximum movement in dp before a gesture stops counting as a tap.
                private final int tapSlop = 15;

                private long downTime = 0;

                private float downX = 0;

                private float downY = 0;

                private boolean isPossibleTap = false;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Each down starts a new tap candidate at this position and time.
                                downTime = System.currentTimeMillis();
                                downX = event.getX();
                                downY = event.getY();
                                isPossibleTap = true;
                                break;
                            case MotionEvent.ACTION_UP:
                                // if this a real tap
                                if (System.currentTimeMillis() - downTime < tapTimeout && isPossibleTap) {
                                    // Fires only when the finger lifted within tapTimeout of the
                                    // down and never moved more than tapSlop. The up event still
                                    // returns false, so the WebView handles it too.
                                    webViewClicked(view, url, dySmartObjDataHolder);
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (isPossibleTap) {
                                    // Example: on a density 2.0 screen a 30 px move is 15 dp and
                                    // is still a tap, while 32 px is 16 dp and cancels it.
                                    float distance = calculateDistance(downX, downY, event.getX(), event.getY());
                                    if (distance > tapSlop) {
                                        isPossibleTap = false;
                                    }
                                }
                                // Returning true consumes move events, so the WebView itself does
                                // not receive them; down and up fall through to false.
                                return true;
                            default:
                                break;
                        }
                    } catch (Throwable t) {
                        DYLogger.e(t, "DYSmartObjectHandler.setOnTouchListener.onTouch crashed");
                    }
                    return false;
                }

                // The Euclidean pixel distance divided by the display density gives dp. On any
                // error it returns 0, which keeps the tap possible.
                private float calculateDistance(float x1, float y1, float x2, float y2) {
                    double qx = x1 - x2;
                    double qy = y1 - y2;
                    double distance = qx * qx + qy * qy;
                    try {
                        distance = Math.sqrt(distance);
                        DisplayMetrics metrics = dySmartObjDataHolder.getView().getContext().getResources().getDisplayMetrics();
                        // convert to dp
                        distance = distance / metrics.density;
                    } catch (Throwable t) {
                        DYLogger.e(t, "DYSmartObjectHandler.setOnTouchListener.distance crashed");
                        return 0;
                    }
                    return (float) distance;
                }

            });
        } else {
            dySmartObjDataHolder.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickMethod(url, dySmartObjDataHolder);
                }
            });
        }
    }

    private void setWebViewSettings(final View view) {
        // Posts a change that lets the WebView's page load mixed-content resources; null and
        // non-WebView views are ignored.
        if (view != null && view instanceof WebView) {
            DYUiThreadExecutor.post(new DYRunnable("handleLoadSmartObject") {
                @Override
                @SuppressLint("NewApi")
                public void onRun() {
                    ((WebView) view).getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }
            });
        }
    }

    /**
     * on smart object clicked, logs the click
     * if the view is an image and a link is given, the link will be opened
     */
    private void smartObjectClicked(final DYSmartObjDataHolder dySmartObjDataHolder, final String link) {
        DYLogger.developer("Dynamic content click id:", dySmartObjDataHolder.getSmartObjID(), " ,link: ", link);
        // The click is always logged, but a link is opened only from an ImageView with a non-empty
        // link.
        if (!(dySmartObjDataHolder.getView() instanceof ImageView) || TextUtils.isEmpty(link)) {
            return;
        }
        DYUiThreadExecutor.post(new DYRunnable("SOImageLinkRunnable") {
            @Override
            public void onRun() {
                // The ACTION_VIEW intent is started from the view's own context on the UI thread.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                dySmartObjDataHolder.getView().getContext().startActivity(browserIntent);
            }
        });
    }

    private void smartObjectPreviewUpdate(JSONObject variationToPreview) {
        try {
            // getString throws if objectName is missing, and the catch below logs it.
            final String smartObjectId = variationToPreview.getString("objectName");
            if (smartObjectId == null) {
                return;
            }
            final JSONObject variation = variationToPreview.getJSONObject("variation");
            final DYSmartObjDataHolder dySmartObjDataHolder;
            // The variation is stored before the request below, so createReqProperties adds it as
            // previewVar. If no holder is cached for the id, the variation is still kept for the
            // next load and nothing is redrawn.
            synchronized (this) {
                if (mSmartObjectPreviewData == null) {
                    mSmartObjectPreviewData = new HashMap<>();
                }
                mSmartObjectPreviewData.put(smartObjectId, variation);
                dySmartObjDataHolder = mSmartObjectData.get(smartObjectId);
            }

            if (dySmartObjDataHolder == null) {
                return;
            }

            final View view = dySmartObjDataHolder.getView();

            String previewData = null;
            JSONObject reqProperties = createReqProperties(dySmartObjDataHolder.getSmartObjID());
            if (reqProperties != null) {
                JSONObject results = DYJSHandler.getInstance().getSmartObjectRes(dySmartObjDataHolder.getSmartObjID(), reqProperties);
                // A result without soProps throws and is caught below, so nothing is redrawn.
                previewData = dySmartObjDataHolder.getPreviewData(results.getJSONObject("soProps"));
            }

            DYRunnable makePreviewRunnable = null;
            if (previewData != null) {
                final String html = previewData;
                // The same preview string serves as HTML for a WebView and as an image URL for an
                // ImageView; the bitmap is fetched before posting.
                final Bitmap bitmap = DYUIUtils.getBitmapFromImageURL(previewData);
                makePreviewRunnable = new DYRunnable("handleDevModeUpdate") {
                    @Override
                    public void onRun() {
                        if (view != null) {
                            if (view instanceof ImageView) {
                                ImageView imageView = (ImageView) view;
                                imageView.setImageBitmap(bitmap);
                            } else if (view instanceof WebView) {
                                WebView webView = (WebView) view;
                                webView.loadDataWithBaseURL("https://a", html, "text/html", "utf-8", null);
                            }
                            // Clicks on the previewed view are rebound to the variation's image
                            // link, so they go to smartObjectClicked instead of being tracked.
                            setClickOnView(dySmartObjDataHolder, dySmartObjDataHolder.getPreviewImageLink(variation));
                        }
                    }
                };
            }

            if (makePreviewRunnable != null) {
                DYUiThreadExecutor.post(makePreviewRunnable);
            }
        } catch (final JSONException e) {
            DYLogger.e(e, "JSON Error setting variation for smart object preview");
        } catch (final Throwable t) {
            DYLogger.e(t, "Error setting variation for smart object preview");
        }
    }

    private void webViewClicked(View view, String link, final DYSmartObjDataHolder dySmartObjDataHolder) {
        // Routes the tap to onClickMethod, then performClick runs any click listener on the view
        // and its accessibility handling.
        this.onClickMethod(link, dySmartObjDataHolder);
        view.performClick();
    }

    /**
     * Returns the raw params and selected variation of a smart object
     */
    public JSONObject getRawSmartObjectData(String smartObjectId) {
        // Fetches fresh data and caches a holder with no view and no fallback, replacing any
        // cached holder for the id and recording an impression when HTML is present. Only params
        // and selectedVar from soProps are copied. With no data the result is an empty object, and
        // a JSON error returns whatever was copied before it.
        JSONObject object = new JSONObject();
        synchronized (this) {
            JSONObject reqProperties = createReqProperties(smartObjectId);
            JSONObject so = DYJSHandler.getInstance().getSmartObjectData(smartObjectId, reqProperties);
            createDySmartObjDataHolder(smartObjectId, null, null, so);

            if (so != null && so.has("soProps")) {
                try {
                    if (so.getJSONObject("soProps").has("params")) {
                        object.put("params", so.getJSONObject("soProps").get("params"));
                    }
                    if (so.getJSONObject("soProps").has("selectedVar")) {
                        object.put("selectedVar", so.getJSONObject("soProps").get("selectedVar"));
                    }
                } catch (JSONException je) {
                }
            }
        }
        return object;
    }

    @Override
    public String getName() {
        return "DYSmartObjectHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder eventMsgHolder) {
        // Dispatches by event type; types other than these three are ignored.
        switch (eventMsgHolder.getEventType()) {
            case DY_LOAD_SMART_OBJECT:
                handleLoadSmartObject(eventMsgHolder.getDYLoadSmartObjject());
                break;
            case DY_TRACK_SMART_OBJECT:
                clickOnSmartObject(eventMsgHolder);
                break;
            case DY_STATE_CHANGED:
                handleStateChange(eventMsgHolder.getDYStateChanged());
                break;
            default:
                break;
        }
    }

    public synchronized void trackSmartObject(String smartObjectId, String type) {
        DYLogger.d("trackSmartObject, type: ", type);

        // Only ids cached by a fetch are reported, so tracking before a load, or with a null id,
        // does nothing.
        if (smartObjectId == null || !mSmartObjectData.containsKey(smartObjectId)) {
            return;
        }

        JSONObject variation = getSmartObjectLogVariation(smartObjectId, type);
        DYTrackSmartTypeMsg trackSmartTypeMsg = new DYTrackSmartTypeMsg(smartObjectId, mSmartObjectData.get(smartObjectId), type, DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_OBJECT);
        // The logged variation payload for this type travels with the message.
        trackSmartTypeMsg.setSmartTypeData(variation);

        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_OBJECT, trackSmartTypeMsg));
    }
}
