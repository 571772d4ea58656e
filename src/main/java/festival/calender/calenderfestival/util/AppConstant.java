/*
 * Shared preference keys, image download states and content type numbers, which are stored in the
 * database type column.
 */
package festival.calender.calenderfestival.util;

public interface AppConstant {
    public static String DOWNLOAD_DIRECTORY = "CALENDAR";
    public static String DOWNLOAD_DIRECTORY_ENCRYPT = "CALENDAR_encrypt";
    public static final String IMAGE_DOWNLOAD = "image_download";

    public static final String CATEGORY = "Category";
    public static final String TITLE = "Title";
    public static final String CLICK_ITEM_ARTICLE = "_Click_Article";

    public static final float MAX_SCALE_DEFAULT = 2.5f;
    public static final float MIN_SCALE_DEFAULT = 0.7290168f;

    public static final String SERVER_IMAGE_URL_PRE = "server_image_url_pre";
    public static final String DATA = "data";
    public static final String IMAGE = "image";

    /**
     * Per-row download state kept in content_list.status: DEFAULT rows wait, DOWNLOAD_START rows
     * were begun and are fetched again, and DOWNLOAD_COMPLETE rows are skipped.
     */
    public interface IMAGE_STATUS {
        int DEFAULT = 0;
        int DOWNLOAD_START = 1;
        int DOWNLOAD_COMPLETE = 2;
    }

    public interface ContentType {
        int ARTICLE = 10;
        int IMAGE = 11;
    }
}
