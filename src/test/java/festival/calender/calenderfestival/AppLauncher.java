package festival.calender.calenderfestival;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here, as start.sh does: no test, and not run by the
 * test command. It does the host's part and no more: creates MainActivity, runs the main looper
 * while the app's background work goes on until the home screen shows its first image (at most a
 * minute), draws the window as a device's frame loop would, prints what the screen shows whenever
 * it changes, and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Retrofit hands its callbacks to the main thread, as on a device, only where java.vm.name is
     * Dalvik, which it reads once. Robolectric's JVM is not, so the name is lent while Retrofit's
     * Platform loads. TestSupport does the same for the tests.
     */
    static void useMainThreadCallbacks() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppLauncher.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    @Test
    public void launch() throws Exception {
        useMainThreadCallbacks();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        String shown = "";
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end && !homeImageLoaded(activity)) {
            String now = describe(activity);
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
            root.draw(new Canvas(screen));
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(describe(activity) + "\nPicture of the screen: target/screen.png");
    }

    private static boolean homeImageLoaded(MainActivity activity) {
        ViewPager viewPager = activity.findViewById(R.id.view_pager);
        View page = viewPager == null ? null : viewPager.findViewWithTag("" + viewPager.getCurrentItem());
        return page != null && ((SubsamplingScaleImageView) page.findViewById(R.id.iv_image)).isImageLoaded();
    }

    private static String describe(MainActivity activity) {
        if (activity.findViewById(R.id.ll_download).getVisibility() == View.VISIBLE) {
            return "Download screen: " + text(activity, R.id.tv_title) + " | " + text(activity, R.id.tv_desc)
                    + " | " + (activity.findViewById(R.id.bt_start_download).getVisibility() == View.VISIBLE
                    ? "[Retry]" : text(activity, R.id.tv_progress) + " | bar "
                    + ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress() + "%");
        }
        ViewPager viewPager = activity.findViewById(R.id.view_pager);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return "Home screen: loading";
        }
        Spinner spinner = activity.findViewById(R.id.sp_month);
        return "Home screen: page " + (viewPager.getCurrentItem() + 1) + " of " + viewPager.getAdapter().getCount()
                + " | month " + spinner.getSelectedItem() + " | bottom bar "
                + (activity.findViewById(R.id.rl_bottom).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " | image " + (homeImageLoaded(activity) ? "loaded" : "loading");
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
