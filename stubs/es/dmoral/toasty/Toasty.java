// Stand-in for Toasty (es.dmoral.toasty): normal and error toasts.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {
    public static Toast normal(Context context, CharSequence message) { return Toast.makeText(context, message, Toast.LENGTH_SHORT); }

    public static Toast normal(Context context, int message) { return normal(context, context.getString(message)); }

    /**
     * Plain long toast, whereas Toasty's error toast is short by default and styled red with an
     * icon.
     */
    public static Toast error(Context context, CharSequence message) { return Toast.makeText(context, message, Toast.LENGTH_LONG); }

    public static Toast error(Context context, int message) { return error(context, context.getString(message)); }
}
