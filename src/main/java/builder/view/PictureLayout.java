/*
 * A grid of pictures that works in two modes. In upload mode the grid ends with an add entry that
 * offers gallery or camera, and a tap on a picture opens it alone in a zoom view. In view mode a
 * tap opens a pager over the grid's http URLs. Entries are strings: http URLs are loaded as given,
 * other paths are wrapped as file URIs, and the UPLOAD_ICON marker draws the add button. The
 * adapter and the layout share the same mPictures list, so each mutator ends with
 * notifyDataSetChanged.
 */
package builder.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import builder.ui.base.ImagePagerActivity;
import builder.ui.common.ImageZoomActivity;
import builder.utils.ImageLoadOptions;

import com.lorrabex.BuildConstants;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

import pic.choose.imageloader.MyAdapter;
import pic.choose.imageloader.PictureMultiChooseActivity;

public class PictureLayout extends LinearLayout {
    /**
     * Request code for the gallery picker. The result goes to the hosting Activity's
     * onActivityResult, which can pass the chosen paths to addImageFromGallery.
     */
    public static final int REQUEST_CODE_SELECT_PICTURE = 1;

    /**
     * Marker entry that the adapter draws as the add-picture button instead of loading it as an
     * image.
     */
    private static final String UPLOAD_ICON = "";
    private ArrayList<String> mPictures = new ArrayList<String>();
    private PictureAdapter mAdapter;
    private GridView gv_picture;
    private Context mContext;
    private boolean isUpload;

    public PictureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.layout_picture, this);
        mContext = context;

        gv_picture = (GridView) findViewById(R.id.gridview);

        mAdapter = new PictureAdapter(context, mPictures);
        gv_picture.setAdapter(mAdapter);

        // Clears the picker's shared static selection, so a new layout does not start with
        // pictures chosen for an earlier one.
        MyAdapter.mSelectedImage.clear(); // 相册选中的图片数清空
    }

    /**
     * Removes every entry, including the add marker. After this, calling setUpload(true) again
     * puts the add button back.
     */
    public void clear() {
        mPictures.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 设置上传模式，上传模式下列表末尾显示添加图片按钮
     *
     * @param context
     * @param isUpload 上传模式还是下载模式
     */
    public void setUpload(Context context, boolean isUpload) {
        this.isUpload = isUpload;

        // The marker is appended at the end. The add methods insert at index 0, so new pictures go
        // before the button.
        if (this.isUpload)
            mPictures.add(UPLOAD_ICON);

        mAdapter.notifyDataSetChanged();
    }

    public void addPhoto(String photoPath) {
        mPictures.add(0, photoPath);
        mAdapter.notifyDataSetChanged();
    }

    public void addImageFromGallery(List<String> filePaths) {
        // Inserts the whole batch at the front in its given order. For example, [a, b] added to
        // [c, marker] gives [a, b, c, marker].
        mPictures.addAll(0, filePaths);
        mAdapter.notifyDataSetChanged();
    }

    public ArrayList<String> getPictures() {
        return mPictures;
    }

    /**
     * Each picture is inserted at index 0, which reverses the input. For example, [a, b] added to
     * [marker] gives [b, a, marker].
     */
    public void setPictures(List<String> pictures) {
        for (String pic : pictures) {
            mPictures.add(0, pic);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * True once any entry is neither an http URL nor the add marker, meaning it is a local file
     * path.
     */
    public boolean hasLocalPicture() {
        boolean hasLocalPicture = false;
        for (int i = 0, size = mPictures.size(); i < size; ++i) {
            if (!mPictures.get(i).startsWith("http://") && !mPictures.get(i).equals(UPLOAD_ICON)) {
                hasLocalPicture = true;
                break;
            }
        }

        return hasLocalPicture;
    }

    class PictureAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Entry count captured when the adapter is built. It is not updated when the list changes
         * afterwards.
         */
        private int pictureSize;
        private ArrayList<String> pictures;

        public int getSize() {
            return pictureSize;
        }

        public PictureAdapter(Context context, ArrayList<String> pictures) {
            mInflater = LayoutInflater.from(context);
            pictureSize = pictures.size();
            this.pictures = pictures;
        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so each bind
            // sets up its own image and click listener.
            View inflate = mInflater.inflate(R.layout.image_grid_item, parent, false);
            final ImageView image_grid_item = (ImageView) inflate.findViewById(R.id.iv_image);

            final String item = pictures.get(position);
            if (UPLOAD_ICON.equals(item)) {
                image_grid_item.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_picture));
            } else if (item.startsWith("http://")) {
                ImageLoader.getInstance().displayImage(item, image_grid_item, ImageLoadOptions.getOptions());
            } else {
                // Local paths get the file scheme prefix so the image loader reads them from disk.
                ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(item), image_grid_item, ImageLoadOptions.getOptions());
            }

            inflate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UPLOAD_ICON.equals(item)) {
                        selectUploadWay();
                    } else {
                        if (!isUpload) {
                            // The array keeps one slot per grid entry so the tapped position still
                            // lines up. Slots for local paths and the add marker stay null.
                            String[] urlArray = new String[pictures.size()];
                            for (int i = 0; i < pictures.size(); ++i) {
                                if (pictures.get(i).startsWith("http://")) {
                                    urlArray[i] = pictures.get(i);
                                }
                            }

                            imageBrower(position, urlArray);
                        } else {
                            showImage(item);
                        }
                    }
                }
            });

            return inflate;
        }
    }

    /**
     * Opens a single picture in the zoom screen, wrapping a local path into a file URI first, as
     * the grid does.
     */
    private void showImage(String imgPath) {
        if (!imgPath.startsWith("http://"))
            imgPath = ImageDownloader.Scheme.FILE.wrap(imgPath);

        Intent intent = new Intent(mContext, ImageZoomActivity.class);
        intent.putExtra("url", imgPath);
        mContext.startActivity(intent);
    }

    /**
     * 打开图片查看器
     *
     * @param position
     * @param urls
     */
    private void imageBrower(int position, String[] urls) {
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        mContext.startActivity(intent);
    }

    /**
     * Item 0 opens the gallery picker and item 1 takes a photo.
     */
    private void selectUploadWay() {
        final String[] uploadWays = new String[]{"相册", "拍照"};
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setItems(uploadWays, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            chooseFromGallery();
                        } else if (which == 1) {
                            takePhoto();
                        }
                    }
                }).create();
        dialog.show();
    }

    private void chooseFromGallery() {
        MyAdapter.mSelectedImage.clear(); // 相册选中的图片数清空

        Intent intent = new Intent(mContext, PictureMultiChooseActivity.class);
        ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_SELECT_PICTURE);
    }

    /**
     * This only sends a broadcast with the capture action. The layout itself starts no camera and
     * gets no result from this call.
     */
    private void takePhoto() {
        Intent intent = new Intent();
        intent.setAction(BuildConstants.ACTION_IMAGE_CAPTURE);
        mContext.sendBroadcast(intent);
    }
}
