/*
 * Carries the extra pages as final fields set by one constructor in field order. The lists are
 * stored as passed, not copied, so the promise that they are never null rests on whoever builds
 * the object, and later changes to a passed list show through here.
 */
package app.tasks;

import java.util.List;

/**
 * Extra weather pages from /api/weather/extra: the radar station label and image URLs, nearby
 * cities, alerts and the forecast briefing. The lists are never null.
 */
public final class WeatherInfo {
    public final String radarLabel;
    public final String loopUrl;
    public final String stillUrl;
    public final List<CityWeather> cities;
    public final List<StringTriple> alerts;
    public final String briefTitle;
    public final String briefText;

    public WeatherInfo(String radarLabel, String loopUrl, String stillUrl, List<CityWeather> cities, List<StringTriple> alerts, String briefTitle, String briefText) {
        this.radarLabel = radarLabel;
        this.loopUrl = loopUrl;
        this.stillUrl = stillUrl;
        this.cities = cities;
        this.alerts = alerts;
        this.briefTitle = briefTitle;
        this.briefText = briefText;
    }
}
