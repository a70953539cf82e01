/*
 * Callback receiving a verified ephemeris file's path and version string.
 */
package app.ephemeris;

public interface EphemerisListener
{
    void onEphemerisReady(String path, String version);
}
