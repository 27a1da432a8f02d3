/*
 * Carries one report as final fields, in constructor order. The numbers are boxed so a missing one
 * can be null; unboxing one into an int or double without a null check throws
 * NullPointerException. The forecast list is kept as passed.
 */
package app.tasks;

import java.util.List;

/** Current conditions and forecast periods from /api/weather; null numbers were missing. */
public final class WeatherReport {
    public final String city;
    public final String region;
    public final Integer temperature;
    public final String condition;
    public final Integer windSpeed;
    public final String windDirection;
    public final Integer humidity;
    /**
     * Pressure alone is a Double; the other numbers are whole.
     */
    public final Double pressure;
    public final Integer visibility;
    public final List<ForecastPeriod> forecast;

    public WeatherReport(String city, String region, Integer temperature, String condition, Integer windSpeed, String windDirection, Integer humidity, Double pressure, Integer visibility, List<ForecastPeriod> forecast) {
        this.city = city;
        this.region = region;
        this.temperature = temperature;
        this.condition = condition;
        this.windSpeed = windSpeed;
        this.windDirection = windDirection;
        this.humidity = humidity;
        this.pressure = pressure;
        this.visibility = visibility;
        this.forecast = forecast;
    }
}
