/*
 * Holds NONE, a public static string set to "0" that any code may reassign.
 */
package app.constants;

public class Constants {
    public static String NONE = "0";
}
