/*
 * Keeps the created Application in a static field, so code with no Context at hand, such as
 * SharedPrefUtil and SupportUtil, can reach it and the DbHelper.
 */
package festival.calender.calenderfestival;

import android.app.Application;

import festival.calender.calenderfestival.util.DbHelper;

public class AppApplication extends Application {

    private static AppApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppApplication getInstance() {
        return instance;
    }

    public DbHelper getDBObject() {
        return DbHelper.getInstance(this);
    }
}
