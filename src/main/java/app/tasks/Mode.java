/*
 * Display states of the guide view; key handling acts only in GUIDE.
 */
package app.tasks;

public enum Mode {
    HIDDEN,
    BANNER,
    GUIDE
}
