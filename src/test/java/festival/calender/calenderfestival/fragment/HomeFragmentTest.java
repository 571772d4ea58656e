/*
 * Tests HomeFragment on its own. setUp stores two categories through DbHelper and writes three 300
 * by 400 PNGs into the image folder. show wraps a category in the same "data" bundle MainActivity
 * builds, attaches the fragment to a bare FragmentActivity and waits until its database load has
 * reached the screen. The tests then check the pages of each content type, the month spinner and
 * pager moving together, the back and next limits, the zoom steps, the bottom bar and the
 * encrypted copies. Native graphics mode makes Robolectric decode and draw the PNGs for real, so
 * isImageLoaded can turn true.
 */
package festival.calender.calenderfestival.fragment;

import static festival.calender.calenderfestival.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;

import festival.calender.calenderfestival.AppApplication;
import festival.calender.calenderfestival.R;
import festival.calender.calenderfestival.TestSupport;
import festival.calender.calenderfestival.model.AppData;
import festival.calender.calenderfestival.model.CategoriesData;
import festival.calender.calenderfestival.util.AppConstant;
import festival.calender.calenderfestival.util.DbHelper;
import festival.calender.calenderfestival.util.SupportUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The home screen: HomeFragment in a FragmentActivity, on rows and image files that the test writes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeFragmentTest {

    /**
     * Same names as the image fields in APP_DATA, so each image item finds its file.
     */
    private static final String[] IMAGES = {"january.png", "february.png", "march.png"};
    /**
     * No image_path: the files come from setUp, not a server. Category 101 has three image items
     * and 102 two articles; 103, used for the empty case, has no rows.
     */
    private static final String APP_DATA = "{\"categories\":["
            + "{\"id\":101,\"item_type\":11,\"contents\":[{\"title\":\"January\",\"item_type\":11,\"image\":\"january.png\"},"
            + "{\"title\":\"February\",\"item_type\":11,\"image\":\"february.png\"},"
            + "{\"title\":\"March\",\"item_type\":11,\"image\":\"march.png\"}]},"
            + "{\"id\":102,\"item_type\":10,\"contents\":[{\"title\":\"Fair\",\"item_type\":10,\"description\":\"<p>Fair</p>\"},"
            + "{\"title\":\"Feast\",\"item_type\":10,\"description\":\"<p>Feast</p>\"}]}]}";

    /**
     * Set by show, which builds a new activity on every call.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears DbHelper and FileProvider caches so the rows and files below go to this test's
        // Application.
        TestSupport.reset();
        DbHelper dbHelper = AppApplication.getInstance().getDBObject();
        dbHelper.callDBFunction(() -> {
            dbHelper.insertAppData(new Gson().fromJson(APP_DATA, AppData.class));
            return null;
        });
        File folder = new File(SupportUtil.getFilePath());
        folder.mkdirs();
        for (String image : IMAGES) {
            Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
            // Each file is one opaque colour taken from its name's hash, with the top byte forced
            // to 0xFF.
            bitmap.eraseColor(0xFF000000 | image.hashCode());
            try (FileOutputStream out = new FileOutputStream(new File(folder, image))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private ViewPager show(int categoryId, int itemType) throws InterruptedException {
        CategoriesData categoriesData = new CategoriesData();
        categoriesData.setId(categoryId);
        categoriesData.setItemType(itemType);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", categoriesData);
        HomeFragment homeFragment = new HomeFragment();
        homeFragment.setArguments(bundle);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its database task is queued before the
        // marker task below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, homeFragment).commitNow();
        // HomeFragment's DataFromDB runs on AsyncTask's serial executor, so a task queued behind it
        // runs once the query is done; its onPostExecute then waits on the main looper.
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        // Fails the test if the query has not finished within 10 seconds.
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.view_pager);
    }

    /** Draws the window, as a device's frame loop does, until the condition holds. */
    private void drawUntil(BooleanSupplier condition) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        // One bitmap the size of the window is drawn into again on each turn of the looper.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            root.draw(new Canvas(bitmap));
            return condition.getAsBoolean();
        });
    }

    private SubsamplingScaleImageView currentImage(ViewPager viewPager) {
        // Pages carry their position as a string tag, so "0" is the first page; a page not yet
        // built would give null here.
        return viewPager.findViewWithTag("" + viewPager.getCurrentItem()).findViewById(R.id.iv_image);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idle runs the work the click posted, such as a page change or a toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertCentredToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void imagePagesShowTheirFileAndArticlePagesTheirHtml() throws Exception {
        ViewPager images = show(101, AppConstant.ContentType.IMAGE);
        // Three pages, one for each image item of category 101.
        assertEquals(3, images.getAdapter().getCount());
        SubsamplingScaleImageView imageView = currentImage(images);
        assertEquals(View.VISIBLE, imageView.getVisibility());
        drawUntil(imageView::isImageLoaded);
        // The source width is that of the 300-pixel-wide bitmap from setUp.
        assertEquals(300, imageView.getSWidth());

        ViewPager articles = show(102, AppConstant.ContentType.ARTICLE);
        // Tag "1" is the second article, Feast, built ahead of time as the neighbour of the shown
        // page.
        View page = articles.findViewWithTag("1");
        assertEquals(View.GONE, page.findViewById(R.id.iv_image).getVisibility());
        WebView webView = page.findViewById(R.id.webView);
        assertEquals("<p>Feast</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void monthSpinnerAndPagerStayInStep() throws Exception {
        ViewPager viewPager = show(101, AppConstant.ContentType.IMAGE);
        Spinner spinner = activity.findViewById(R.id.sp_month);
        // Position 2 is March; the pager follows once the looper runs the spinner's listener.
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, viewPager.getCurrentItem());

        viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Going the other way, the spinner shows the title of the pager's page.
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals("February", spinner.getSelectedItem().toString());
    }

    @Test
    public void backAndNextMoveOnePageAndToastAtTheEnds() throws Exception {
        ViewPager viewPager = show(101, AppConstant.ContentType.IMAGE);
        click(R.id.ll_back);
        // Back on the first page stays put and only shows this toast.
        assertCentredToast("This is first Page.");
        click(R.id.ll_next);
        assertEquals(1, viewPager.getCurrentItem());
        // Two more presses: the first reaches page 2, the last page, and the second stays there
        // with the toast.
        click(R.id.ll_next);
        click(R.id.ll_next);
        assertEquals(2, viewPager.getCurrentItem());
        assertCentredToast("This is last Page.");
        click(R.id.ll_back);
        assertEquals(1, viewPager.getCurrentItem());
    }

    @Test
    public void zoomStepsAFifthOfTheRangeUpToItsLimit() throws Exception {
        ViewPager viewPager = show(101, AppConstant.ContentType.IMAGE);
        SubsamplingScaleImageView imageView = currentImage(viewPager);
        drawUntil(imageView::isImageLoaded);
        SeekBar seekBar = activity.findViewById(R.id.sb_zoom);
        float min = imageView.getMinScale();
        float max = imageView.getMaxScale();

        click(R.id.bt_plus);
        // Each press of plus adds 20 to the seek bar, out of 100; at 20 the scale lies a fifth of
        // the way from the minimum to the maximum.
        assertEquals(20, seekBar.getProgress());
        // With min 1 and max 3, for example, this waits for a scale of 1 + 2 / 5 = 1.4.
        drawUntil(() -> Math.abs(imageView.getScale() - (min + (max - min) / 5)) < 0.001f);
        for (int press = 2; press <= 5; press++) {
            click(R.id.bt_plus);
            assertEquals(press * 20, seekBar.getProgress());
        }
        // Cleared so the check below sees only the toast of the sixth press.
        ShadowToast.reset();
        click(R.id.bt_plus);
        assertCentredToast("Cannot zoom more....");
        // Five presses reached 100, the top, and a sixth leaves it there.
        assertEquals(100, seekBar.getProgress());
        click(R.id.bt_minus);
        assertEquals(80, seekBar.getProgress());

        viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Changing page puts the seek bar back to 0, where a press of minus can only toast.
        assertEquals(0, seekBar.getProgress());
        click(R.id.bt_minus);
        assertCentredToast("Cannot zoom more....");
    }

    @Test
    public void articleCategoryHidesTheBottomBarAndAnEmptyOneShowsNoPages() throws Exception {
        show(102, AppConstant.ContentType.ARTICLE);
        // The article type hides the bottom bar.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_bottom).getVisibility());

        ViewPager empty = show(103, AppConstant.ContentType.IMAGE);
        // Category 103 has no rows, so the pager gets no adapter, yet the bottom bar stays for the
        // image type and next still answers with the last-page toast.
        assertNull(empty.getAdapter());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bottom).getVisibility());
        click(R.id.ll_next);
        assertCentredToast("This is last Page.");
    }

    @Test
    public void imageCategoryGetsEncryptedCopies() throws Exception {
        show(101, AppConstant.ContentType.IMAGE);
        File encrypted = new File(new File(SupportUtil.getFilePath()).getParentFile(), AppConstant.DOWNLOAD_DIRECTORY_ENCRYPT);
        // The copies appear only later, so the test waits until each has some bytes.
        waitFor(() -> Arrays.stream(IMAGES).allMatch(image -> new File(encrypted, image).length() > 0));
        for (String image : IMAGES) {
            byte[] plain = Files.readAllBytes(new File(SupportUtil.getFilePath(), image).toPath());
            byte[] copy = Files.readAllBytes(new File(encrypted, image).toPath());
            // Longer because of the 16-byte IV and the padding: n plain bytes become 16 + 16 × (n
            // / 16 + 1) bytes, with integer division.
            assertTrue(copy.length > plain.length);
            // Bytes 1 to 3 of a PNG file are the letters PNG from its signature; ISO-8859-1 maps
            // each byte to one character, so this searches the copy byte for byte.
            assertFalse(new String(copy, "ISO-8859-1").contains(new String(plain, 1, 3, "ISO-8859-1")));
        }
    }
}
