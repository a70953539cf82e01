/*
 * Host services: class loading, string matching, version info, process name and the two time
 * values the caches read.
 */
package app.env;

public interface HostEnvironment {
    ClassLoader loadClass(String filePath, String cacheDirPath, String nativeLibPath, ClassLoader parentLoader);

    long getTimestamp();

    boolean matches(String str, String str2);

    String getVersion();
    int getCode();

    ClassLoader getClassLoader();

    long getStartTime();

    String getProcessName();
}
