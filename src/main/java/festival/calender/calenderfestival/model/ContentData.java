/*
 * Holds one content item as Gson reads it from the API JSON and as DbHelper and the screens pass
 * it around. The two ints without @SerializedName stay 0 until a setter fills them.
 */
package festival.calender.calenderfestival.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for one item of a category's contents. status and categoryId are local: DbHelper
 * fills them from content_list.
 */
public class ContentData implements Serializable {

    /**
     * Integer, so a JSON item without an id leaves null; the tests' JSON gives items none, yet
     * rows read back from DbHelper carry ids.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("title")
    @Expose
    private String title;
    /**
     * For article items the JSON carries HTML here, such as "<p>Feast</p>", which HomeFragmentTest
     * finds loaded in the page's WebView.
     */
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("item_type")
    @Expose
    private Integer itemType;

    private int status;
    /**
     * Written only; nothing here reads it back.
     */
    private int categoryId;

    public String getDescription() {
        return description;
    }

    public Integer getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public Integer getItemType() {
        return itemType;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setItemType(Integer itemType) {
        this.itemType = itemType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
