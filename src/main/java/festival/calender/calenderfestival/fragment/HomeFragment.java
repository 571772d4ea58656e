/*
 * Shows the content of one category as pages in a ViewPager, with a month spinner, back and next
 * buttons and step zoom controls. onCreateView runs init, which reads the category from the
 * arguments, wires the views and then starts DataFromDB. That task loads the category's content
 * list off the main thread and, when it finishes, installs an ImagePagerAdapter. The spinner, the
 * pager and the buttons keep each other's position in step, and each move resets the zoom. Zoom
 * limits come from the first page image that reports loading, and zoom() animates the image on the
 * page whose tag equals the current item.
 */
package festival.calender.calenderfestival.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import festival.calender.calenderfestival.AppApplication;
import festival.calender.calenderfestival.R;
import festival.calender.calenderfestival.adapter.ImagePagerAdapter;
import festival.calender.calenderfestival.model.CategoriesData;
import festival.calender.calenderfestival.model.ContentData;
import festival.calender.calenderfestival.util.AppConstant;
import festival.calender.calenderfestival.util.DbHelper;
import festival.calender.calenderfestival.util.EncryptHandler;
import festival.calender.calenderfestival.util.SupportUtil;

import java.util.List;
import java.util.concurrent.Callable;

public class HomeFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, ViewPager.OnPageChangeListener,
        ImagePagerAdapter.OnImageLoad{
    private Activity activity;
    private View view;
    private DbHelper dbHelper;
    /**
     * Read from the arguments under the key data; initViews, createEncrypt and zoom use it without
     * a null check, so the arguments must carry it.
     */
    private CategoriesData categoriesData;
    private List<ContentData> contentDataList;
    private ViewPager viewPager;
    private Spinner spinner;
    private ArrayAdapter<CharSequence> adapter;
    private PagerAdapter pagerAdapter;
    /**
     * scale is the zoom target and avgScale is one step, a fifth of the range between minScale and
     * maxScale.
     */
    private float scale, minScale, maxScale, avgScale;
    private SeekBar sbZoom;
    /**
     * Seek bar progress that follows the zoom buttons, moved by 20 per step.
     */
    private int zoomState = 0;
    /**
     * Set once the first loaded page image has supplied the zoom range; later pages reuse that
     * range.
     */
    private boolean isObjectInit = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.frag_home, container, false);
        activity = getActivity();
        init();
        return view;
    }

    /**
     * initDataArgs must run first because initViews reads the category type, and initZoomState
     * needs the seek bar that initViews finds.
     */
    private void init(){
        initDataArgs();
        initViews();
        initZoomState();
        initSpinner();
        new DataFromDB().execute();
    }

    class DataFromDB extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Without arguments dbHelper stays null, so the list stays null and onPostExecute
            // takes the no-data branch.
            if (dbHelper != null) {
                dbHelper.callDBFunction(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        contentDataList = dbHelper.getContentDataList(categoriesData.getId());
                        return null;
                    }
                });
                // Runs after the list query returns, so the entries it receives are the ones just
                // loaded.
                createEncrypt();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread, so the adapter is set there; a null or empty list installs
            // no adapter.
            if (contentDataList!=null && contentDataList.size()>0){
                showData();
            }else{
                showNoData();
            }
        }
    }

    /**
     * Moves the pager and the spinner to the same index and starts the new page at its lowest zoom
     * step.
     */
    private void handleTransition(int pos){
        viewPager.setCurrentItem(pos);
        spinner.setSelection(pos);
        initZoomState();
    }

    private void initDataArgs(){
        if (getArguments()!=null){
            categoriesData = (CategoriesData) getArguments().getSerializable("data");
            dbHelper = AppApplication.getInstance().getDBObject();
        }
    }

    /**
     * Only image categories pass their list to EncryptHandler; article lists are left as loaded.
     */
    private void createEncrypt(){
        if (categoriesData.getItemType()==AppConstant.ContentType.IMAGE){
            EncryptHandler.initEncryption(contentDataList);
        }
    }

    private void initSpinner(){
        spinner = view.findViewById(R.id.sp_month);
        adapter = ArrayAdapter.createFromResource(activity,
                R.array.month_names, R.layout.spinner_month);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    private void initViews(){
        viewPager = view.findViewById(R.id.view_pager);
        view.findViewById(R.id.bt_minus).setOnClickListener(this);
        view.findViewById(R.id.bt_plus).setOnClickListener(this);
        view.findViewById(R.id.ll_back).setOnClickListener(this);
        view.findViewById(R.id.ll_next).setOnClickListener(this);
        sbZoom = view.findViewById(R.id.sb_zoom);
        sbZoom.setEnabled(false);
        viewPager.addOnPageChangeListener(this);

        // An article category hides the bottom bar with the zoom and page controls.
        if (categoriesData.getItemType()==AppConstant.ContentType.ARTICLE){
            view.findViewById(R.id.rl_bottom).setVisibility(View.GONE);
        }
    }

    private void showNoData(){
    }

    private void showData(){
        pagerAdapter = new ImagePagerAdapter(contentDataList, activity, this);
        viewPager.setAdapter(pagerAdapter);
    }

    private void initZoomState(){
        zoomState = 0;
        // Before any page image has loaded, minScale still holds 0.0f, so scale starts at zero
        // until initZoomObject sets the range.
        scale = minScale;
        sbZoom.setProgress(zoomState);
    }

    private void initZoomObject(SubsamplingScaleImageView imageView){
        minScale = imageView.getMinScale();
        maxScale = imageView.getMaxScale();
        // If the image reports a minimum above its maximum, the minimum is replaced by
        // AppConstant.MIN_SCALE_DEFAULT before the step size is worked out.
        if (minScale>maxScale){
            minScale = AppConstant.MIN_SCALE_DEFAULT;
        }
        // Zoom range is split into five steps
        avgScale = (maxScale - minScale) / 5.0f;
        scale = minScale;
    }

    @Override
    public void OnImageLoad(SubsamplingScaleImageView imageView) {
        if (!isObjectInit){
            isObjectInit = true;
            initZoomObject(imageView);
        }
    }

    @Override
    public void onClick(View view) {
        int item = viewPager.getCurrentItem();
        switch (view.getId()){
            case R.id.bt_plus:
                // With minScale 1 and maxScale 6, avgScale is 1. Five presses raise scale from 1
                // to 6 and zoomState from 0 to 100. The next press finds scale not below maxScale,
                // pins it there and shows a toast.
                if (scale<maxScale){
                    scale += avgScale;
                    zoomState += 20;
                    zoom();
                }else{
                    scale = maxScale;
                    zoom();
                    SupportUtil.showToastCentre(activity, "Cannot zoom more....");
                }
                break;
            case R.id.bt_minus:
                // Mirror of bt_plus: one step down per press until scale reaches minScale, after
                // which it is pinned there and a toast is shown.
                if (scale>minScale){
                    scale -= avgScale;
                    zoomState -= 20;
                    zoom();
                }else{
                    scale = minScale;
                    zoom();
                    SupportUtil.showToastCentre(activity, "Cannot zoom more....");
                }
                break;
            case R.id.ll_back:
                // Index 0 is the first page, so back stops there.
                if (item>0){
                    item--;
                    handleTransition(item);
                }else{
                    SupportUtil.showToastCentre(activity, "This is first Page.");
                }
                break;
            case R.id.ll_next:
                // contentDataList.size() - 1 is the last page index. For 12 pages, next stops at
                // index 11. While the list is not loaded, or a category has none, there is no next.
                if (contentDataList!=null && item<(contentDataList.size()-1)){
                    item++;
                    handleTransition(item);
                }else{
                    SupportUtil.showToastCentre(activity, "This is last Page.");
                }
                break;
        }
    }

    private void zoom(){
        if (categoriesData.getItemType()==AppConstant.ContentType.IMAGE){
            // Finds the current page by the string tag ImagePagerAdapter set from its position; if
            // no attached page carries that tag, nothing zooms.
            View convertView = viewPager.findViewWithTag(""+viewPager.getCurrentItem());
            if (convertView!=null){
                SubsamplingScaleImageView imageView = convertView.findViewById(R.id.iv_image);
                try{
                    // Exceptions from moving the seek bar or starting the animation are caught and
                    // printed, so a failed zoom leaves the fragment running.
                    sbZoom.setProgress(zoomState);
                    // Eases toward the target scale, and touch cannot interrupt the animation.
                    imageView.animateScale(scale).withEasing(SubsamplingScaleImageView.EASE_OUT_QUAD)
                            .withInterruptible(false).start();
                }catch (Exception e){e.printStackTrace();}
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The spinner position is used directly as the pager index, so spinner entry i shows page
        // i.
        viewPager.setCurrentItem(i);
        initZoomState();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Keeps the spinner in step when the user swipes the pager.
        spinner.setSelection(i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
