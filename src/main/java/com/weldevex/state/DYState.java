/*
 * Mutable state shared across threads: consent, init outcome and recommendation holders keyed by
 * widget id. Volatile fields and a concurrent map let threads read and write without a lock.
 */
package com.weldevex.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DYState implements DYStateItf
{
    private volatile DYOptConsent mOptConsent = DYOptConsent.OPT_IN;
    private volatile DYInitState mInitState;
    /**
     * ConcurrentHashMap rejects null keys and values, so setRecommendationWidget throws on either.
     */
    private final Map<String, DYRecommendationHolder> mWidgets = new ConcurrentHashMap<>();

    @Override
    public DYOptConsent getOptConsent()
    {
        return mOptConsent;
    }

    public void setOptConsent(DYOptConsent optConsent)
    {
        mOptConsent = optConsent;
    }

    public DYInitState getInitState()
    {
        return mInitState;
    }

    public void setInitState(DYInitState initState)
    {
        mInitState = initState;
    }

    @Override
    public DYRecommendationHolder getRecommendationWidget(String widgetId)
    {
        // Checks for null itself because the map would throw on a null key.
        return widgetId == null ? null : mWidgets.get(widgetId);
    }

    public void setRecommendationWidget(String widgetId, DYRecommendationHolder holder)
    {
        mWidgets.put(widgetId, holder);
    }
}
