/*
 * Process-wide static holder for the application context, plus helpers for toasts and log lines.
 * setContext must run before getContext or ShowToastMessage is used.
 */
package priribex.library;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class Utility {
    private static final String TAG = "Utility";
    private static Context context = null;

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }
    public static Context getContext() {
        return context;
    }

    public static void ShowToastMessage(String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void Print(String message) {
        Log.d(TAG, message);
    }
    public static void Print(Exception ex, boolean printStackTrace, String tag) {
        // Passing the exception as the throwable makes Log append its stack trace, while null logs
        // only its text.
        Log.e(tag, String.valueOf(ex), printStackTrace ? ex : null);
    }
}
