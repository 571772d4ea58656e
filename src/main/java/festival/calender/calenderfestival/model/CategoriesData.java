/*
 * Describes one category as Gson reads it from JSON, with its nested contents and an item type
 * that decides how its content is shown. It implements Serializable so a whole instance can be
 * placed in a fragment's arguments. HomeFragment reads it back under the key data, uses its id to
 * query content from the database and uses its item type to choose image or article handling. The
 * accessors only store and return values.
 */
package festival.calender.calenderfestival.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CategoriesData implements Serializable{

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("parent_id")
    @Expose
    private Integer parentId;
    @SerializedName("app_id")
    @Expose
    private Integer appId;
    @SerializedName("ranking")
    @Expose
    private Integer ranking;
    /**
     * Object-typed fields take any JSON value, so their runtime type depends on the payload.
     */
    @SerializedName("image")
    @Expose
    private Object image;
    @SerializedName("is_app_leaf_category")
    @Expose
    private Integer isAppLeafCategory;
    /**
     * Parsed along with the category; HomeFragment does not read this list and loads the
     * category's content from the database by id instead.
     */
    @SerializedName("contents")
    @Expose
    private List<ContentData> contentDataList;
    @SerializedName("content_ids")
    @Expose
    private Object contentIds;
    @SerializedName("content_cats_ids")
    @Expose
    private Object contentCatsIds;

    /**
     * Compared against AppConstant.ContentType values: IMAGE enables the image pages, the
     * encryption step and zoom, while ARTICLE hides the bottom controls.
     */
    @SerializedName("item_type")
    @Expose
    private Integer itemType;

    public Integer getAppId() {
        return appId;
    }

    public Object getContentCatsIds() {
        return contentCatsIds;
    }

    public List<ContentData> getContentDataList() {
        return contentDataList;
    }

    public Object getContentIds() {
        return contentIds;
    }

    public Integer getId() {
        return id;
    }

    public Object getImage() {
        return image;
    }

    public Integer getIsAppLeafCategory() {
        return isAppLeafCategory;
    }

    public Integer getItemType() {
        return itemType;
    }

    public Integer getParentId() {
        return parentId;
    }

    public Integer getRanking() {
        return ranking;
    }

    public String getTitle() {
        return title;
    }

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public void setContentCatsIds(Object contentCatsIds) {
        this.contentCatsIds = contentCatsIds;
    }

    public void setContentDataList(List<ContentData> contentDataList) {
        this.contentDataList = contentDataList;
    }

    public void setContentIds(Object contentIds) {
        this.contentIds = contentIds;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setImage(Object image) {
        this.image = image;
    }

    public void setIsAppLeafCategory(Integer isAppLeafCategory) {
        this.isAppLeafCategory = isAppLeafCategory;
    }

    public void setItemType(Integer itemType) {
        this.itemType = itemType;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public void setRanking(Integer ranking) {
        this.ranking = ranking;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
