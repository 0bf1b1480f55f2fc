/*
 * Stand-in for the web-app core (not available here): only the members this app calls.
 */
package io.dcloud;

public class RInformation {
    /** The app's splash drawable, looked up by name when the core starts. */
    public static int DRAWABLE_SPLASH;
}
