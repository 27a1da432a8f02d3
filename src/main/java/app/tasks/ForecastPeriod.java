/*
 * Holds one period's values, set once by the constructor; its arguments start with temperature and
 * then name, unlike the class comment's order.
 */
package app.tasks;

/** One forecast period: its name, temperature in F, short summary and detailed text. */
public final class ForecastPeriod {
    public final int temperature;
    public final String name;
    public final String summary;
    public final String detail;

    public ForecastPeriod(int temperature, String name, String summary, String detail) {
        this.temperature = temperature;
        this.name = name;
        this.summary = summary;
        this.detail = detail;
    }
}
