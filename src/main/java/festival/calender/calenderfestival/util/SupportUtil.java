/*
 * Static helpers for the image folder path, a network check, a centred short toast and a string
 * read from the app's resources.
 */
package festival.calender.calenderfestival.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

import festival.calender.calenderfestival.AppApplication;
import festival.calender.calenderfestival.R;

import java.io.File;

public class SupportUtil {

    /**
     * The image folder inside the app's files folder, the one the FileProvider shares.
     */
    public static String getFilePath() {
        // Built anew on each call from AppApplication, so it needs the Application created first;
        // EncryptHandler puts its encrypted folder beside this one.
        return new File(AppApplication.getInstance().getFilesDir(), AppConstant.DOWNLOAD_DIRECTORY).getPath();
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no network the active info is null, which gives false; MainActivityTest sets null
        // to start offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showToastCentre(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // HomeFragmentTest checks this centre gravity on every toast it expects.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The Authorization value of API requests.
     */
    public static String getSecurityCode(Context context) {
        return context.getString(R.string.security_code);
    }
}
