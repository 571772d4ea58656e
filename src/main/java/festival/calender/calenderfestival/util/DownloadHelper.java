/*
 * Drives the first-run offline download screen. It fetches all app data, stores it through
 * DbHelper, then downloads each image row's file one at a time while updating a progress bar and a
 * percentage text. Progress survives restarts through two preference flags, DATA and
 * IMAGE_DOWNLOAD, and the per-row status column, so start can resume where it stopped. Control
 * runs from start through downloadData, downloadImages, handleContentDownload and
 * startImageDownload to DownloadImageFileTask, whose onPostExecute chains to the next index. Any
 * network or save failure switches to the no-internet view, whose button calls start again;
 * finishing calls OnDownloadComplete.
 */
package festival.calender.calenderfestival.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import festival.calender.calenderfestival.AppApplication;
import festival.calender.calenderfestival.R;
import festival.calender.calenderfestival.model.AppData;
import festival.calender.calenderfestival.model.ContentData;
import festival.calender.calenderfestival.network.ApiEndpointInterface;
import festival.calender.calenderfestival.network.RetrofitServiceGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.ResponseBody;

public class DownloadHelper implements View.OnClickListener {

    String TAG = "DownloadHelper";
    private View view;
    private Context context;
    private OnDownloadComplete onDownloadComplete;
    /**
     * Image rows from the last handleContentDownload; the positions passed to the download task
     * index into this list.
     */
    List<ContentData> list;
    /**
     * Size of list, used both to stop the chain and as the denominator of the overall percentage.
     */
    int lengthContentData;
    private ProgressBar progressBar;
    private DownloadImageFileTask downloadImageFileTask;
    private TextView tvTitle, tvDesc, txtProgressPercent;
    private Button btStartDownload;
    private ImageView ivTitle;
    private DbHelper dbHelper;


    /**
     * Building the helper starts downloading at once, so the view must already contain the ids
     * that initViews looks up.
     */
    public DownloadHelper(Context context, View view, OnDownloadComplete onDownloadComplete) {
        this.context = context;
        this.view = view;
        this.onDownloadComplete = onDownloadComplete;
        dbHelper = AppApplication.getInstance().getDBObject();
        init();
    }

    /**
     * The file name is the row's description; a name that resolves outside the download folder, or
     * a path error, leaves nothing deleted.
     */
    private void deleteImage(ContentData contentData) {
        File file = new File(SupportUtil.getFilePath(), contentData.getDescription());
        try {
            if (!isInsideDownloadFolder(file)) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (file.exists()) {
            file.delete();
        }

    }

    /**
     * Compares canonical paths so .. segments and symlinks are resolved first; the trailing
     * separator stops a sibling folder from matching. Example: with base /d/img the prefix is
     * /d/img/, so /d/img/a.png passes, but /d/img2/a.png and /d/img/../a.png fail.
     */
    private static boolean isInsideDownloadFolder(File file) throws IOException {
        String base = new File(SupportUtil.getFilePath()).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Three cases from the flags: if the data is not yet stored it is fetched; if the data is
     * stored but the images are unfinished, the images resume; if both are done, completion is
     * reported at once.
     */
    private void downloadData() {
        if (!SharedPrefUtil.getBoolean(AppConstant.DATA)) {
            ApiEndpointInterface downloadService = RetrofitServiceGenerator.getClient(context).create(ApiEndpointInterface.class);
            Call<AppData> call = downloadService.getAppData(context.getPackageName());
            call.enqueue(new Callback<AppData>() {
                @Override
                public void onResponse(Call<AppData> call, Response<AppData> response) {
                    // insertData is false only when an exception escapes insertAppData; a single
                    // row that fails to insert is skipped inside DbHelper and still counts as
                    // stored.
                    if (response.isSuccessful() && response.body() != null && insertData(response.body())) {
                        // Set only after insertData has stored the data, so stopping earlier or a
                        // failed insert refetches on the next start.
                        SharedPrefUtil.setBoolean(AppConstant.DATA, true);
                        downloadImages();
                    } else {
                        handleApiFailure();
                    }
                }

                @Override
                public void onFailure(Call<AppData> call, Throwable t) {
                    handleApiFailure();
                }
            });
        } else {
            if (!SharedPrefUtil.getBoolean(AppConstant.IMAGE_DOWNLOAD)) {
                downloadImages();
            } else {
                if (onDownloadComplete != null) {
                    onDownloadComplete.onDownloadComplete();
                }
            }
        }


    }

    /**
     * Runs on the calling thread, which is the main thread when reached from a Retrofit callback;
     * an empty or null image list starts nothing and never calls OnDownloadComplete.
     */
    private void downloadImages() {
        dbHelper.callDBFunction(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                List<ContentData> contentDataList = dbHelper.getContentDataImageList();
                if (contentDataList != null && contentDataList.size() > 0) {
                    handleContentDownload(contentDataList);
                }
                return null;
            }
        });
    }

    /**
     * Offers the retry button, which resumes from the stored flags and image statuses.
     */
    private void handleApiFailure() {
        setViewsForNoInternet();
    }

    /**
     * Starts only the first row that needs work and then stops; later rows follow through
     * onPostExecute. Example: statuses [2, 1, 0] skip index 0, then delete and restart index 1;
     * statuses [2, 2] start nothing and report no completion.
     */
    private void handleContentDownload(List<ContentData> contentDataList) {
        list = contentDataList;
        lengthContentData = list.size();
        Log.d(TAG, "lengthContentData " + lengthContentData);
        for (int index = 0; index < lengthContentData; index++) {
            if (list.get(index) != null) {
                if (list.get(index).getStatus() == AppConstant.IMAGE_STATUS.DOWNLOAD_START) {
                    // a partly downloaded image is removed and fetched again
                    deleteImage(list.get(index));
                } else if (list.get(index).getStatus() != AppConstant.IMAGE_STATUS.DEFAULT) {
                    continue;
                } else {
                    // Marked before the request, so a download cut off later is recognised as
                    // DOWNLOAD_START on the next run.
                    updateStatus(list.get(index).getId(), AppConstant.IMAGE_STATUS.DOWNLOAD_START);
                }
                startImageDownload(index);
                break;
            }
        }
    }

    private void init() {
        initViews();
        start();
    }

    private void initViews() {
        progressBar = view.findViewById(R.id.progressBar);
        tvTitle = view.findViewById(R.id.tv_title);
        tvDesc = view.findViewById(R.id.tv_desc);
        txtProgressPercent = view.findViewById(R.id.tv_progress);
        btStartDownload = view.findViewById(R.id.bt_start_download);
        btStartDownload.setOnClickListener(this);
        ivTitle = view.findViewById(R.id.iv_title);
    }

    /**
     * The URL prefix is stored before the rows, because startImageDownload joins it with each
     * row's description. Returns false when the rows could not be stored.
     */
    private boolean insertData(final AppData appData) {
        SharedPrefUtil.setString(AppConstant.SERVER_IMAGE_URL_PRE, appData.getImagePath());
        // The whole insert runs in one transaction, so an escaping exception rolls back every
        // category and content row.
        return dbHelper.callDBFunction(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                dbHelper.insertAppData(appData);
                return null;
            }
        });
    }

    /**
     * mkdir creates only the last folder level. The body is copied in 4 KiB chunks, reporting
     * cumulative bytes. Success then reports (100, 100) so the bar reaches 100% and returns true.
     * An IOException reports (-1, -1). Errors from close() fall to the outer catch. Failures
     * return false.
     */
    private boolean saveToDisk(ResponseBody body, String imageName) {
        try {
            File destinationFilePath = new File(SupportUtil.getFilePath());
            if (!destinationFilePath.exists()) {
                destinationFilePath.mkdir();
            }

            InputStream is = null;
            OutputStream os = null;
            File file = new File(SupportUtil.getFilePath(), imageName);
            try {
                // Rejects names that resolve outside the folder before anything is written; the
                // thrown IOException takes the same path as a failed read and reports (-1, -1).
                if (!isInsideDownloadFolder(file)) {
                    throw new IOException("Invalid image name: " + imageName);
                }
                is = body.byteStream();
                os = new FileOutputStream(file);
                byte[] byteArray = new byte[4 * 1024];
                // contentLength is -1 when the server sends no length; per-chunk progress then
                // leaves the bar unchanged.
                long fileSize = body.contentLength();
                int fileSizeDownloaded = 0;
                int bytesRead = -1;
                while ((bytesRead = is.read(byteArray)) != -1) {
                    os.write(byteArray, 0, bytesRead);
                    fileSizeDownloaded += bytesRead;
                    // Called on the AsyncTask worker thread, so it must go through publishProgress
                    // to reach the views.
                    downloadImageFileTask.doProgress(new Pair<>(fileSizeDownloaded, fileSize));
                }
                os.flush();
                downloadImageFileTask.doProgress(new Pair<>(100, 100L));
                return true;

            } catch (IOException e) {
                e.printStackTrace();
                downloadImageFileTask.doProgress(new Pair<>(-1, -1L));

            } finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void setViewsForDownload() {
        ivTitle.setImageResource(R.mipmap.ic_launcher);
        tvTitle.setText("Downloading data");
        tvDesc.setText("Data is downloaded to use in offline mode.");
        txtProgressPercent.setText("Fetching data");
        txtProgressPercent.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        btStartDownload.setVisibility(View.GONE);
    }

    /**
     * Also serves as the retry state: the button it shows calls onClick, which runs start again.
     */
    private void setViewsForNoInternet() {
        txtProgressPercent.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        btStartDownload.setVisibility(View.VISIBLE);
        ivTitle.setImageResource(R.mipmap.ic_launcher);
        tvTitle.setText("No internet");
        tvDesc.setText("Please connect to internet to download data.");
    }

    /**
     * When offline at start, the retry view is shown and no request is made.
     */
    private void start() {
        if (SupportUtil.isConnected(context)) {
            setViewsForDownload();
            downloadData();
        } else {
            setViewsForNoInternet();
        }
    }

    private void startImageDownload(final int position) {
        Log.d(TAG, "startImageDownload " + position);
        ApiEndpointInterface downloadService = RetrofitServiceGenerator.getClient(context).create(ApiEndpointInterface.class);
        Call<ResponseBody> call = downloadService.downloadImage(SharedPrefUtil.getString(AppConstant.SERVER_IMAGE_URL_PRE) + list.get(position).getDescription());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(TAG, "startImageDownload onResponse" + position);
                if (response.isSuccessful() && response.body() != null) {
                    // The field is set before execute because saveToDisk reports progress through
                    // it from the worker thread.
                    downloadImageFileTask = new DownloadImageFileTask(position);
                    downloadImageFileTask.execute(response.body());
                } else {
                    handleApiFailure();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleApiFailure();
            }
        });
    }

    /**
     * Each update runs in its own transaction through callDBFunction; when reached from
     * downloadImages, it runs nested inside that one.
     */
    private void updateStatus(int id, int status) {
        dbHelper.callDBFunction(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                dbHelper.updateImageStatus(id, status);
                return null;
            }
        });
    }

    @Override
    public void onClick(View view) {
        start();
    }

    /**
     * Saves one response body off the main thread; position is the index into list and gives the
     * file name, the row id and the next step.
     */
    private class DownloadImageFileTask extends AsyncTask<ResponseBody, Pair<Integer, Long>, Boolean> {

        private int position;

        public DownloadImageFileTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(ResponseBody... params) {
            return saveToDisk(params[0], list.get(position).getDescription());
        }

        public void doProgress(Pair<Integer, Long> progressDetails) {
            publishProgress(progressDetails);
        }


        //update the UI thread with progress status
        @Override
        protected void onProgressUpdate(Pair<Integer, Long>... progressDetails) {
            // Example: 2048 of 8192 bytes gives (2048 / 8192) * 100 = 25, and the final (100, 100)
            // gives 100; the error pair (-1, -1) skips this and only shows the toast.
            if (progressDetails[0].second > 0) {
                double currentProgress = progressDetails[0].first;
                double totalProgress = progressDetails[0].second;
                int progress = (int) ((currentProgress / totalProgress) * 100);
                progressBar.setProgress(progress);
            }

            if (progressDetails[0].first == -1) {
                SupportUtil.showToastCentre(context, "Download failed");
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            // A file that was not saved is not marked DOWNLOAD_COMPLETE, so a retry or later start
            // fetches it again.
            if (!saved) {
                handleApiFailure();
                return;
            }
            updateStatus(list.get(position).getId(),
                    AppConstant.IMAGE_STATUS.DOWNLOAD_COMPLETE);

            // Example: with 4 rows, finishing position 0 shows 25% and position 3 shows 100%;
            // integer division rounds down, so 3 rows show 33, 66 and 100.
            txtProgressPercent.setText("Progress " + ((position + 1) * 100 / lengthContentData) + "%");

            // IMAGE_DOWNLOAD is set only when a listener exists; with no listener the flag stays
            // unset, and a later start goes back through handleContentDownload.
            if (position < lengthContentData - 1) {
                startImageDownload(position + 1);
            } else {
                if (onDownloadComplete != null) {
                    SharedPrefUtil.setBoolean(AppConstant.IMAGE_DOWNLOAD, true);
                    onDownloadComplete.onDownloadComplete();
                }
            }
        }
    }


    /**
     * Called once the last image is saved, or straight from downloadData when both flags are
     * already set.
     */
    public interface OnDownloadComplete {
        void onDownloadComplete();
    }
}
