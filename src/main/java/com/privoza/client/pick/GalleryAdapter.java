/*
 * Adapts the gallery's image list to grid cells, putting a fixed camera icon at position 0 when
 * showCamera is on and loading each image cell asynchronously through the image loader. The
 * activity calls setShowCamera before setItems, and calls setThumbnails whenever its thumbnail map
 * is ready. getView then prefers a local thumbnail file over the content URI.
 */
package com.privoza.client.pick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.privoza.client.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryAdapter extends BaseAdapter {

    /**
     * With the camera cell on, index 0 holds null and images start at index 1, so getCount is one
     * more than the number of images, e.g. 5 images give 6 cells.
     */
    private ArrayList<GalleryItem> items = new ArrayList<>();
    private HashMap<Integer, String> thumbnailPaths;
    private boolean showCamera = true;

    private LayoutInflater inflater;
    private Context context;

    ImageLoader imageLoader;

    public GalleryAdapter(Context context, ImageLoader imageLoader) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.imageLoader = imageLoader;
    }

    public GalleryItem getGalleryItem(int position) {
        return items.get(position);
    }

    public void setItems(ArrayList<GalleryItem> list) {
        try {
            items.clear();
            if (showCamera) {
                // placeholder for the camera cell
                items.add(null);
            }
            // Any exception here, such as a null list, is only logged, and the refresh below still
            // runs, showing whatever was added.
            items.addAll(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.notifyDataSetChanged();
    }

    public void setThumbnails(HashMap<Integer, String> thumbnails) {
        // The map is stored by reference and no refresh is requested, so it affects only cells
        // bound after this call.
        this.thumbnailPaths = thumbnails;
    }

    public void setShowCamera(boolean visible) {
        showCamera = visible;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getGalleryItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the camera cell and 1 an image cell. With two types declared, recycled views
        // are only reused for cells of the same kind, which lets the camera branch return
        // convertView unchanged.
        return (showCamera && position == 0) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0) {
            if (convertView == null) {
                ImageView view = (ImageView) inflater.inflate(R.layout.gallery_image_view, null);
                view.setImageResource(R.drawable.ic_pick_from_camera);
                view.setScaleType(ImageView.ScaleType.CENTER);
                convertView = view;
            }
            return convertView;
        } else {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gallery_item, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.imgQueue);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.imageView.setTag(position);
            try {
                final GalleryItem item = getGalleryItem(position);
                String url = item.uri;
                if (thumbnailPaths != null) {
                    String path = thumbnailPaths.get(item.id);
                    if (path != null) {
                        url = "file://" + path;
                    }
                }
                final ViewHolder holderRef = holder;
                ImageLoader.getInstance().displayImage(url, holder.imageView,
                        new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                // Shows a placeholder while loading, so a recycled cell does not
                                // keep displaying the previous image.
                                holderRef.imageView.setImageResource(R.drawable.icon_pic);
                                super.onLoadingStarted(imageUri, view);
                            }
                        }
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    public class ViewHolder {
        ImageView imageView;
    }
}
