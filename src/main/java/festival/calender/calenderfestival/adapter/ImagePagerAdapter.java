/*
 * Builds the pages of a ViewPager from a list of ContentData, where each page is either a zoomable
 * image or an HTML article. instantiateItem inflates one page layout, checks the item type, and
 * shows the image view or the WebView card while hiding the other. Image items name a file under
 * SupportUtil.getFilePath(), which is handed to SubsamplingScaleImageView as a FileProvider
 * content Uri. When that image finishes loading, the OnImageLoad callback receives the view so the
 * host can read its scale limits.
 */
package festival.calender.calenderfestival.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import festival.calender.calenderfestival.R;
import festival.calender.calenderfestival.model.ContentData;
import festival.calender.calenderfestival.util.AppConstant;
import festival.calender.calenderfestival.util.SupportUtil;

import java.io.File;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    private List<ContentData> homeImageData;
    private LayoutInflater inflater;
    private Context context;
    private OnImageLoad onImageLoad;

    /**
     * Implemented by the host to learn when a page image has finished loading; the view it
     * receives already carries the scale limits set in loadImage.
     */
    public interface OnImageLoad {
        void OnImageLoad(SubsamplingScaleImageView view);
    }

    public ImagePagerAdapter(List<ContentData> homeImageData, Context context, OnImageLoad onImageLoad) {
        this.homeImageData = homeImageData;
        this.context = context;
        this.onImageLoad = onImageLoad;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Resolves a file name against SupportUtil.getFilePath() and turns it into a content Uri
     * through the FileProvider registered under this authority; getUriForFile throws if no
     * provider with that authority and a matching path is declared.
     */
    private Uri getImageUri(String imageName){
        File imagePath = new File (SupportUtil.getFilePath(), imageName);
        return FileProvider.getUriForFile(context, "latest.bengali.calendar.provider", imagePath);
    }

    private void loadImage(final SubsamplingScaleImageView imageView, int position) {
        // For image items the description holds the image file name, not text.
        imageView.setImage(ImageSource.uri(getImageUri(homeImageData.get(position).getDescription())));
        imageView.setMaxScale(AppConstant.MAX_SCALE_DEFAULT);
        imageView.setMinScale(AppConstant.MIN_SCALE_DEFAULT);
        imageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {

            }

            @Override
            public void onImageLoaded() {
                // Fires for every page whose image finishes loading, so the host is called once
                // per loaded page rather than once in total.
                if (imageView!=null && onImageLoad!=null){
                    onImageLoad.OnImageLoad(imageView);
                }
            }

            @Override
            public void onPreviewLoadError(Exception e) {

            }

            @Override
            public void onImageLoadError(Exception e) {

            }

            @Override
            public void onTileLoadError(Exception e) {

            }

            @Override
            public void onPreviewReleased() {

            }
        });
    }

    private void loadWebView(WebView webView, int position){
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
        // Article items carry HTML in the description; it is rendered from the string with a fixed
        // base URL that relative links in the HTML resolve against.
        webView.loadDataWithBaseURL("http://localhost", homeImageData.get(position).
                getDescription(), "text/html", "UTF-8", null);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object is the page view itself, so removing it from the container detaches the
        // page.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return homeImageData.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.adapter_image, null, false);

        if (homeImageData.get(position).getItemType()==AppConstant.ContentType.IMAGE){
            loadImage(view.findViewById(R.id.iv_image), position);
            view.findViewById(R.id.iv_image).setVisibility(View.VISIBLE);
            view.findViewById(R.id.cv_pager).setVisibility(View.GONE);
        }else{
            view.findViewById(R.id.iv_image).setVisibility(View.GONE);
            view.findViewById(R.id.cv_pager).setVisibility(View.VISIBLE);
            loadWebView(view.findViewById(R.id.webView), position);
        }

        // Tagged with its position so the page view can be found later
        view.setTag(""+position);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key object, so an identity comparison is
        // enough here.
        return (view==object);
    }
}
