// Stand-in for an unidentified R8-renamed SDK class (b.a.b.a.a.a.a): two global switches.
package b.a.b.a.a.a;

public class a_2 {
    private static boolean first, second;

    public static void a(boolean on) {
        first = on;
    }

    public static void b(boolean on) {
        second = on;
    }
}
