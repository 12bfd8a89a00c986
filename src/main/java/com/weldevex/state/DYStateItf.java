/*
 * Read side of the state: the consent and one cached widget by id.
 */
package com.weldevex.state;

public interface DYStateItf
{
    DYOptConsent getOptConsent();

    DYRecommendationHolder getRecommendationWidget(String widgetId);
}
