/*
 * Holds one app record that Gson reads from JSON, with a plain getter and setter for each field.
 * Each @SerializedName gives the JSON key its field maps to. @Expose marks the field for Gson
 * instances built to include only exposed fields. The categories array is read into CategoriesData
 * objects, which carry their own nested content lists.
 */
package festival.calender.calenderfestival.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppData {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("package_id")
    @Expose
    private String packageId;
    @SerializedName("image_path")
    @Expose
    private String imagePath;
    /**
     * Versions are kept as strings exactly as the JSON gives them; nothing here compares them.
     */
    @SerializedName("min_version")
    @Expose
    private String minVersion;
    @SerializedName("current_version")
    @Expose
    private String currentVersion;
    /**
     * Typed as Object, so Gson accepts whatever JSON value appears under this key, and callers
     * must check its runtime type before use.
     */
    @SerializedName("not_supported_version")
    @Expose
    private Object notSupportedVersion;
    @SerializedName("new_features")
    @Expose
    private String newFeatures;
    /**
     * Gson leaves this null when the key is absent, so callers must check it before iterating.
     */
    @SerializedName("categories")
    @Expose
    private List<CategoriesData> categoriesDataList;

    public List<CategoriesData> getCategoriesDataList() {
        return categoriesDataList;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public Integer getId() {
        return id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public String getNewFeatures() {
        return newFeatures;
    }

    public Object getNotSupportedVersion() {
        return notSupportedVersion;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getTitle() {
        return title;
    }

    public void setCategoriesDataList(List<CategoriesData> categoriesDataList) {
        this.categoriesDataList = categoriesDataList;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    public void setNewFeatures(String newFeatures) {
        this.newFeatures = newFeatures;
    }

    public void setNotSupportedVersion(Object notSupportedVersion) {
        this.notSupportedVersion = notSupportedVersion;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
