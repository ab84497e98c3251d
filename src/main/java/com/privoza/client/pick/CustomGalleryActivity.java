/*
 * Shows the device's external MediaStore images in a grid whose first cell opens the camera, and
 * returns the choice to the caller as an activity result. onCreate reads the intent action, which
 * picks single or multiple choice. setupGallery then wires a GalleryAdapter and starts two
 * background loads, one for the image list and one for an image-id-to-thumbnail map, and each is
 * handed to the adapter on the main thread. A tap on an image returns its content URI under
 * "single_path", and a camera shot returns the file path under "temp_file".
 */
package com.privoza.client.pick;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.privoza.client.R;
import com.privoza.client.ui.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class CustomGalleryActivity extends BaseActivity {

    private ImageLoader imageLoader;
    /**
     * Written on a worker thread by loadThumbnails and given to the adapter by reference only
     * after that task ends; keys are MediaStore image ids.
     */
    private HashMap<Integer, String> thumbnailPaths = new HashMap<>();

    String action;

    Handler handler;
    GridView gridView;
    GalleryAdapter adapter;

    ImageView noMediaView;
    View okButton;

    /**
     * Target of the pending capture. It is saved and restored with the instance state, so the
     * result can still be returned if the activity is recreated while the camera is open.
     */
    private File tempFile;

    private void setupGallery() {
        handler = new Handler();
        gridView = (GridView) findViewById(R.id.gridGallery);
        gridView.setFastScrollEnabled(false);
        adapter = new GalleryAdapter(getApplicationContext(), imageLoader);
        PauseOnScrollListener scrollListener = new PauseOnScrollListener(imageLoader, true, true);
        gridView.setOnScrollListener(scrollListener);
        // In multiple-pick mode no click listener is set, so there the camera cell does not open
        // the camera.
        if (action.equalsIgnoreCase("luminous.ACTION_MULTIPLE_PICK")) {
            gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        } else if (action.equalsIgnoreCase("luminous.ACTION_PICK")) {
            gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            gridView.setOnItemClickListener(itemClickListener);
        }
        gridView.setAdapter(adapter);
        noMediaView = (ImageView) findViewById(R.id.imgNoMedia);
        okButton = findViewById(R.id.btn_ok);
        // This must be set before the image list arrives, since setItems reads it to put the
        // camera placeholder at position 0.
        adapter.setShowCamera(true);

        // Both tasks run on the thread pool, so either may finish first; cells bound before
        // setThumbnails runs use the content URI.
        new AsyncTask<Void, Void, ArrayList<GalleryItem>>() {
            protected ArrayList<GalleryItem> doInBackground(Void... params) {
                return loadImages();
            }

            @Override
            protected void onPostExecute(ArrayList<GalleryItem> list) {
                adapter.setItems(list);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                loadThumbnails();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                adapter.setThumbnails(thumbnailPaths);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the first cell opens the camera
            if (position == 0) {
                launchCamera();
            } else {
                // Position 0 is the placeholder, so image positions index the adapter list
                // directly, e.g. position 1 is the first image.
                GalleryItem item = adapter.getGalleryItem(position);
                Intent data = new Intent().putExtra("single_path", item.uri);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    };

    private void launchCamera() {
        // No capture starts when app-specific external storage is unavailable.
        File path = getExternalFilesDir(null);
        if (path == null)
            return;
        tempFile = new File(path, System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        try {
            // Request code 100 is what onActivityResult matches to return tempFile.
            startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException e) {
            // no activity support capture image.
        }
    }

    private ArrayList<GalleryItem> loadImages() {
        ArrayList<GalleryItem> list = new ArrayList<>();
        try {
            String[] projection = new String[]{
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID
            };
            // Rows are sorted by _ID ascending and then reversed below, so the highest id comes
            // first, e.g. ids 3, 7, 9 become 9, 7, 3.
            Cursor cur = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Images.Media._ID);
            if ((cur != null) && (cur.getCount() > 0)) {
                while (cur.moveToNext()) {
                    GalleryItem info = new GalleryItem();
                    info.path = cur.getString(0);
                    int id = cur.getInt(1);
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                    info.uri = uri.toString();
                    info.id = id;
                    list.add(info);
                }
            }
        } catch (Exception e) {
            // Failures are only logged. Rows read so far are kept, and an empty list leaves just
            // the camera cell.
            e.printStackTrace();
        }
        Collections.reverse(list);
        return list;
    }

    private void loadThumbnails() {
        try {
            String[] projection = {
                    MediaStore.Images.Thumbnails._ID,
                    MediaStore.Images.Thumbnails.IMAGE_ID,
                    MediaStore.Images.Thumbnails.DATA
            };
            // Rows are keyed by IMAGE_ID so the adapter can match them to GalleryItem.id; when an
            // image has several thumbnail rows, the last one read wins.
            Cursor cursor = managedQuery(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Images.Thumbnails.IMAGE_ID);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(1);
                    String path = cursor.getString(2);
                    thumbnailPaths.put(id, path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves the grid open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    Intent intent = new Intent().putExtra("temp_file", tempFile.getPath());
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String savedTempFile = savedInstanceState != null ? savedInstanceState.getString("temp_file") : null;
        if (savedTempFile != null)
            tempFile = new File(savedTempFile);
        setContentView(R.layout.gallery);
        setTitle("选择图片");
        setHomeUpEnabled(true);
        action = getIntent().getAction();
        // Without an action no choice mode can be chosen, so the picker closes before any view is
        // wired.
        if (action == null) {
            finish();
            return;
        }
        // Assigned before setupGallery, which hands it to the adapter and the scroll listener.
        imageLoader = ImageLoader.getInstance();
        setupGallery();
        // okButton is looked up in setupGallery, so this call must follow it.
        okButton.setEnabled(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tempFile != null)
            outState.putString("temp_file", tempFile.getPath());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageLoader = null;
        if (gridView != null)
            gridView.setOnScrollListener(null);
        gridView = null;
    }
}
