/*
 * Holds one city's values, fixed once by the constructor, whose arguments run in field order:
 * name, temperature, condition, high, low.
 */
package app.tasks;

/** Conditions in a nearby city, temperatures in F. */
public final class CityWeather {
    public final String name;
    public final int temperature;
    public final String condition;
    public final int high;
    public final int low;

    public CityWeather(String name, int temperature, String condition, int high, int low) {
        this.name = name;
        this.temperature = temperature;
        this.condition = condition;
        this.high = high;
        this.low = low;
    }
}
