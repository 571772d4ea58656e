/*
 * Stores a Gson-parsed AppData fixture through DbHelper under Robolectric and reads it back,
 * running each database step inside callDBFunction. One test expects items to come back in JSON
 * order, both per category and from the image-only query. The other expects an insert that fails
 * partway to report false and to leave no image rows, while a later read still succeeds.
 */
package festival.calender.calenderfestival.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import festival.calender.calenderfestival.AppApplication;
import festival.calender.calenderfestival.TestSupport;
import festival.calender.calenderfestival.model.AppData;
import festival.calender.calenderfestival.model.ContentData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    /**
     * Two categories: id 5 holds two image items (item_type 11), and id 6 holds one item of type
     * 10 whose HTML description must come back verbatim.
     */
    private static final String APP_DATA = "{\"categories\":["
            + "{\"id\":5,\"item_type\":11,\"contents\":[{\"title\":\"May\",\"item_type\":11,\"image\":\"may.png\"},"
            + "{\"title\":\"April\",\"item_type\":11,\"image\":\"april.png\"}]},"
            + "{\"id\":6,\"item_type\":10,\"contents\":[{\"title\":\"Fair\",\"item_type\":10,\"description\":\"<p>Fair</p>\"}]}]}";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void storedAppDataReadsBackInOrder() {
        AppData appData = new Gson().fromJson(APP_DATA, AppData.class);
        DbHelper dbHelper = AppApplication.getInstance().getDBObject();
        List<List<ContentData>> read = new ArrayList<>();
        // The lambdas return null and gather their results in read, since they can only change
        // effectively final locals.
        dbHelper.callDBFunction(() -> {
            dbHelper.insertAppData(appData);
            return null;
        });
        dbHelper.callDBFunction(() -> {
            read.add(dbHelper.getContentDataList(5));
            read.add(dbHelper.getContentDataImageList());
            read.add(dbHelper.getContentDataList(6));
            return null;
        });

        // Category 5's list and the image-only list must match: the type-10 Fair item is left out,
        // and each image's file name is read back through getDescription.
        for (List<ContentData> images : read.subList(0, 2)) {
            assertEquals(2, images.size());
            assertEquals("May", images.get(0).getTitle());
            assertEquals("may.png", images.get(0).getDescription());
            assertEquals("april.png", images.get(1).getDescription());
            assertEquals(AppConstant.ContentType.IMAGE, (int) images.get(1).getItemType());
        }
        assertEquals(1, read.get(2).size());
        assertEquals("<p>Fair</p>", read.get(2).get(0).getDescription());
    }

    @Test
    public void aFailureHalfwayRollsBackAndIsReported() {
        // Replacing the closing "]}]}" appends a third category with no id after the two valid
        // ones, and the insert is expected to fail on it.
        AppData appData = new Gson().fromJson(APP_DATA.replace("]}]}",
                "]},{\"item_type\":11,\"contents\":[{\"title\":\"June\",\"item_type\":11,\"image\":\"june.png\"}]}]}"), AppData.class);
        DbHelper dbHelper = AppApplication.getInstance().getDBObject();
        assertFalse(dbHelper.callDBFunction(() -> {
            dbHelper.insertAppData(appData);
            return null;
        }));
        List<List<ContentData>> read = new ArrayList<>();
        assertTrue(dbHelper.callDBFunction(() -> {
            read.add(dbHelper.getContentDataImageList());
            return null;
        }));
        // The image query gives null here rather than an empty list, which shows that the rollback
        // also removed May and April from category 5.
        assertNull(read.get(0));
    }
}
