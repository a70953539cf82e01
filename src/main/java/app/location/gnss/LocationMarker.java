/*
 * Empty marker interface; it declares no methods or constants.
 */
package app.location.gnss;

public interface LocationMarker {}
