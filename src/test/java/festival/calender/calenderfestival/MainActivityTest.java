/*
 * Runs MainActivity under Robolectric against the shared MockWebServer. Its dispatcher records
 * every request path, answers the data API as apiStatus says, and answers any other path with
 * generated bytes for the named image. Each test first sets one piece of state, such as stored
 * rows and files, prefs, the network or the server's answer. It then turns the main looper through
 * waitFor until home or the retry button appears, and checks the requests made, the prefs flags,
 * the saved files and the image rows' statuses.
 */
package festival.calender.calenderfestival;

import static festival.calender.calenderfestival.TestSupport.SERVER;
import static festival.calender.calenderfestival.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import festival.calender.calenderfestival.fragment.HomeFragment;
import festival.calender.calenderfestival.model.AppData;
import festival.calender.calenderfestival.model.ContentData;
import festival.calender.calenderfestival.util.AppConstant;
import festival.calender.calenderfestival.util.DbHelper;
import festival.calender.calenderfestival.util.SharedPrefUtil;
import festival.calender.calenderfestival.util.SupportUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/** The start: download, resume, offline and refused starts, against MockWebServer standing in for the API. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Appended on the server's thread and read on the test's, hence a thread-safe list; it keeps
     * the order in which requests came.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Written by the server thread, so volatile lets the test see the last data API request.
     */
    private volatile RecordedRequest apiRequest;
    /**
     * 200 serves appData, 0 drops the connection after the request, and any other value is sent
     * back as that HTTP code with no body.
     */
    private volatile int apiStatus = 200;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity starts, so none reuses a DbHelper or FileProvider root from the
        // previous test.
        TestSupport.reset();
        SERVER.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getPath());
                // startsWith, since the path also carries the package_id query.
                if (request.getPath().startsWith("/api/calenders/v1/get-all-data")) {
                    apiRequest = request;
                    if (apiStatus == 0) {
                        return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                    }
                    return apiStatus == 200 ? new MockResponse().setBody(appData()) : new MockResponse().setResponseCode(apiStatus);
                }
                // Any other path is taken as an image: "/files/january.png" gives the name
                // "january.png".
                String name = request.getPath().substring("/files/".length());
                return new MockResponse().setBody(new Buffer().write(image(name)));
            }
        });
    }

    private static String appData() {
        // image_path points back at this server, so image downloads reach the dispatcher; category
        // 101 has two image items, 102 one article, and no item has an id.
        return "{\"image_path\":\"" + SERVER.url("/files/") + "\",\"categories\":["
                + "{\"id\":101,\"item_type\":11,\"contents\":[{\"title\":\"January\",\"item_type\":11,\"image\":\"january.png\"},"
                + "{\"title\":\"February\",\"item_type\":11,\"image\":\"february.png\"}]},"
                + "{\"id\":102,\"item_type\":10,\"contents\":[{\"title\":\"New Year\",\"item_type\":10,\"description\":\"<p>New Year</p>\"}]}]}";
    }

    /** 10 KiB, so that a file is saved in several chunks. */
    private static byte[] image(String name) {
        // For "january.png" each unit "image january.png " is 11 + 7 = 18 characters, repeated
        // 10240 / 18 = 568 times, so 10224 bytes.
        return ("image " + name + " ").repeat(10 * 1024 / (name.length() + 7)).getBytes(StandardCharsets.UTF_8);
    }

    private static List<ContentData> imageRows() {
        DbHelper dbHelper = AppApplication.getInstance().getDBObject();
        AtomicReference<List<ContentData>> rows = new AtomicReference<>();
        // Reading rows right after the call relies on callDBFunction having run the callable
        // before it returns.
        dbHelper.callDBFunction(() -> {
            rows.set(dbHelper.getContentDataImageList());
            return null;
        });
        return rows.get();
    }

    private static ViewPager homePager(MainActivity activity) {
        // Null until fl_container holds a HomeFragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof HomeFragment
                ? activity.findViewById(R.id.view_pager) : null;
    }

    private static void waitForHome(MainActivity activity) throws InterruptedException {
        // Waiting for an adapter, not just the pager, waits until the category's rows are on
        // screen.
        waitFor(() -> homePager(activity) != null && homePager(activity).getAdapter() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_download).getVisibility());
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    private static byte[] savedFile(String name) throws Exception {
        return Files.readAllBytes(new File(SupportUtil.getFilePath(), name).toPath());
    }

    @Test
    public void firstStartFetchesDataAndImagesThenShowsHome() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checked before any waiting: the download screen shows this title as soon as setup
        // returns.
        assertEquals("Downloading data", title(activity));

        waitForHome(activity);
        // Two pages, one for each image item of category 101.
        assertEquals(2, homePager(activity).getAdapter().getCount());
        assertEquals("/api/calenders/v1/get-all-data?package_id=festival.calender.calenderfestival", apiRequest.getPath());
        assertEquals(activity.getString(R.string.security_code), apiRequest.getHeader("Authorization"));
        assertTrue(SharedPrefUtil.getBoolean(AppConstant.DATA));
        assertTrue(SharedPrefUtil.getBoolean(AppConstant.IMAGE_DOWNLOAD));
        // Equal bytes show that the chunks of each 10 KiB file were written whole and in order.
        assertArrayEquals(image("january.png"), savedFile("january.png"));
        assertArrayEquals(image("february.png"), savedFile("february.png"));
        for (ContentData row : imageRows()) {
            assertEquals(AppConstant.IMAGE_STATUS.DOWNLOAD_COMPLETE, row.getStatus());
        }
    }

    @Test
    public void laterStartResumesAPartialImageOrOpensHomeAtOnce() throws Exception {
        // Seeds the state that an earlier run left mid-download: data stored and flagged, January
        // complete on disk, February marked started with a 3-byte partial file, and the image flag
        // unset.
        DbHelper dbHelper = AppApplication.getInstance().getDBObject();
        dbHelper.callDBFunction(() -> {
            dbHelper.insertAppData(new Gson().fromJson(appData(), AppData.class));
            return null;
        });
        List<ContentData> rows = imageRows();
        dbHelper.callDBFunction(() -> {
            dbHelper.updateImageStatus(rows.get(0).getId(), AppConstant.IMAGE_STATUS.DOWNLOAD_COMPLETE);
            dbHelper.updateImageStatus(rows.get(1).getId(), AppConstant.IMAGE_STATUS.DOWNLOAD_START);
            return null;
        });
        new File(SupportUtil.getFilePath()).mkdirs();
        Files.write(new File(SupportUtil.getFilePath(), "january.png").toPath(), image("january.png"));
        Files.write(new File(SupportUtil.getFilePath(), "february.png").toPath(), new byte[]{1, 2, 3});
        // The image URL prefix is set by hand, since this start makes no API call, as the requests
        // check below shows.
        SharedPrefUtil.setString(AppConstant.SERVER_IMAGE_URL_PRE, SERVER.url("/files/").toString());
        SharedPrefUtil.setBoolean(AppConstant.DATA, true);

        waitForHome(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Only February is fetched: there is no API call, and the completed January is not fetched
        // again.
        assertEquals(List.of("/files/february.png"), requests);
        // The 3 stray bytes end up replaced by the full file.
        assertArrayEquals(image("february.png"), savedFile("february.png"));
        assertTrue(SharedPrefUtil.getBoolean(AppConstant.IMAGE_DOWNLOAD));

        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With both flags set, a new start has HomeFragment in place straight after setup, without
        // any further request.
        assertTrue(later.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof HomeFragment);
        assertEquals(1, requests.size());
    }

    @Test
    public void offlineStartShowsNoInternetAndRetryDownloads() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes SupportUtil.isConnected false, so the start stops at the No
        // internet screen.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("No internet", title(activity));
        View retry = activity.findViewById(R.id.bt_start_download);
        assertEquals(View.VISIBLE, retry.getVisibility());

        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The title changes at the click itself, before the looper runs.
        retry.performClick();
        assertEquals("Downloading data", title(activity));
        waitForHome(activity);
    }

    @Test
    public void refusedOrDroppedApiStoresNothingOffersRetryAndNextStartFetchesAgain() throws Exception {
        // A 401 reply; the checks below show that nothing was stored and that no second try was
        // made on its own.
        apiStatus = 401;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View retry = activity.findViewById(R.id.bt_start_download);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertFalse(SharedPrefUtil.getBoolean(AppConstant.DATA));
        assertNull(imageRows());
        assertEquals(1, requests.size());

        // 0 makes the server drop the connection, a failure with no HTTP reply at all.
        apiStatus = 0;
        retry.performClick();
        // The button hides as soon as a new try starts and shows again when it fails.
        assertEquals(View.GONE, retry.getVisibility());
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertFalse(SharedPrefUtil.getBoolean(AppConstant.DATA));

        apiStatus = 200;
        requests.clear();
        waitForHome(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Three requests, the data API and two images, show that the failed tries left nothing
        // that skips the download.
        assertEquals(3, requests.size());
    }

    @Test
    public void imageThatIsNotSavedStaysUnfinishedAndRetryFetchesIt() throws Exception {
        // A folder in place of february.png makes saving that file fail.
        File blocked = new File(SupportUtil.getFilePath(), "february.png");
        assertTrue(blocked.mkdirs());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View retry = activity.findViewById(R.id.bt_start_download);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // Index 1 is the February row, which stays short of complete.
        assertNotEquals(AppConstant.IMAGE_STATUS.DOWNLOAD_COMPLETE, imageRows().get(1).getStatus());
        assertFalse(SharedPrefUtil.getBoolean(AppConstant.IMAGE_DOWNLOAD));

        // With the folder gone, the retry can save the file, and home then shows.
        assertTrue(blocked.delete());
        retry.performClick();
        waitForHome(activity);
        assertArrayEquals(image("february.png"), savedFile("february.png"));
    }
}
