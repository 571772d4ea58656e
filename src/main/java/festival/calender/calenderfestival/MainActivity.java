/*
 * Gives the download panel to DownloadHelper as soon as the layout is set. When that helper calls
 * back, it hides the panel and puts a HomeFragment for the first home subcategory, as image
 * content, into fl_container.
 */
package festival.calender.calenderfestival;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import festival.calender.calenderfestival.fragment.HomeFragment;
import festival.calender.calenderfestival.model.CategoriesData;
import festival.calender.calenderfestival.util.AppConstant;
import festival.calender.calenderfestival.util.DownloadHelper;

/**
 * Shows the download screen that DownloadHelper drives, then the home category in HomeFragment.
 */
public class MainActivity extends FragmentActivity implements DownloadHelper.OnDownloadComplete {

    private View downloadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        downloadView = findViewById(R.id.ll_download);
        // The helper is not kept; passing this activity as its listener is what brings the later
        // call to onDownloadComplete.
        new DownloadHelper(this, downloadView, this);
    }

    @Override
    public void onDownloadComplete() {
        downloadView.setVisibility(View.GONE);
        CategoriesData categoriesData = new CategoriesData();
        // Only the first id in home_sub_cat_ids is shown; an empty array would throw here.
        categoriesData.setId(getResources().getIntArray(R.array.home_sub_cat_ids)[0]);
        categoriesData.setItemType(AppConstant.ContentType.IMAGE);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", categoriesData);
        HomeFragment homeFragment = new HomeFragment();
        homeFragment.setArguments(bundle);
        // commitAllowingStateLoss does not throw if the callback lands after the activity has
        // saved its state.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_container, homeFragment)
                .commitAllowingStateLoss();
    }
}
