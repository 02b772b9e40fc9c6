/*
 * Shows the documents of one category, fetched from Bmob by the category id passed in the intent,
 * and downloads a tapped document to external storage before opening it. onCreate builds the list
 * and the loading box, then runs one query whose results are appended to mDocumentList, which the
 * inner adapter reads for every row. Tapping a row calls downloadFile, which allows one download
 * at a time through the mIsDownloading flag and opens the file from the completion callback. The
 * same flag stops onResume from clearing the download folder while a file is still being written.
 */
package com.solsalio.kl;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import buider.bean.project.Document;

import builder.ui.base.BaseActivity;
import builder.utils.FileUtils;
import builder.utils.FilesOpen;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.dynamicbox.DynamicBox;

public class DocumentListActivity extends BaseActivity {

    /**
     * Shared with DocumentAdapter, which reads its size and items directly; it is filled only by
     * the query's success callback.
     */
    private ArrayList<Document> mDocumentList = new ArrayList<Document>();
    private DocumentAdapter mAdapter;
    private ListView listview;
    private String mCategoryId;
    private DynamicBox box;//正在加载框

    /**
     * Set just before a request is queued and cleared in both the complete and failed callbacks,
     * so it also gates the folder cleanup in onResume.
     */
    private boolean mIsDownloading = false;//标记是否有文件正在下载。
    private ThinDownloadManager mDownloadManager = new ThinDownloadManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_list);
        // initView must run before init, because init sets the adapter on listview and
        // queryDocumentList shows the loading box; in the other order both would still be null.
        initView();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume the download folder is emptied on a background thread, so files opened
        // earlier are removed when the user returns here. A download still running keeps it.
        if (mIsDownloading) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                String sdPath = getSDPath();
                if (sdPath != null) {
                    FileUtils.deleteFile(new File(sdPath + "/mb/builder/file"));
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // The manager is created per activity, so it is released together with it.
        mDownloadManager.release();
        super.onDestroy();
    }

    private void initView() {
        listview = (ListView) findViewById(R.id.listview);

        // The box draws its loading and empty views in place of the list; the custom view is
        // registered under the tag EmptyView, and queryDocumentList shows it by that same name.
        box = new DynamicBox(this, findViewById(R.id.listview));
        View emptyCollectionView = LayoutInflater.from(this).inflate(R.layout.view_empty, null);
        box.addCustomView(emptyCollectionView, "EmptyView");
    }

    private void init() {
        setTitleWithoutDoneButton("文档");
        // The launching intent's CategoryId extra becomes the docCategory filter of the query.
        mCategoryId = getIntent().getStringExtra("CategoryId");
        mAdapter = new DocumentAdapter(this);
        listview.setAdapter(mAdapter);
        queryDocumentList();
    }

    private void queryDocumentList() {
        // 创建查询对象
        box.showLoadingLayout();
        BmobQuery<Document> query = new BmobQuery<>();
        query.addWhereEqualTo("docCategory", mCategoryId); // 设置查询条件
        query.findObjects(this, new FindListener<Document>() {

            @Override
            public void onSuccess(List<Document> object) {
                // Results are appended rather than replacing the list, which holds here because
                // the query runs only once, from init.
                mDocumentList.addAll(object);
                mAdapter.notifyDataSetChanged();
                box.hideAll();
                // An empty result shows the EmptyView registered in initView instead of a blank
                // list.
                if (object.size() == 0) {
                    box.showCustomView("EmptyView");
                } else {
                    box.hideAll();
                }
            }

            @Override
            public void onError(int code, String msg) {
                // On failure the loader is hidden and the list stays as it was.
                box.hideAll();
                ShowToast("获取文档失败");
            }
        });
    }

    //下载文件，完成后打开。
    private void downloadFile(final Document doc) {
        // Only one download at a time: a tap while another is running shows a toast and starts
        // nothing.
        if (mIsDownloading) {
            ShowToast("有文件正在加载中...");
        } else {//没有文件正在下载
            String sdPath = getSDPath();
            if (sdPath == null) {
                ShowToast("SD卡状态异常");
            } else {
                ShowToast("开始预加载文件...");
                final File dir = new File(sdPath + "/mb/builder/file");
                if (!dir.exists())
                    dir.mkdirs();
                // The document name is joined onto the folder path, so it is checked first; a name
                // such as ../x resolves outside the folder and is refused before the flag is set.
                if (!isInsideDir(dir, new File(dir.getAbsolutePath() + "/" + doc.name))) {
                    ShowToast("文件加载失败");
                    return;
                }
                // Set only after every check has passed, so an early return never leaves the flag
                // stuck true.
                mIsDownloading = true;
                Uri downloadUri = Uri.parse(doc.url);
                // onDownloadComplete rebuilds this same path from dir and the name to open the
                // finished file.
                Uri destinationUri = Uri.parse(dir.getAbsolutePath() + "/" + doc.name);
                DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                        .addCustomHeader("Auth-Token", "YOUR_AUTH_TOKEN")
                        .setRetryPolicy(new DefaultRetryPolicy())
                        .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
                        .setDownloadListener(new DownloadStatusListener() {
                            @Override
                            public void onDownloadComplete(int id) {
                                ShowToast("文件预读完成");
                                mIsDownloading = false;
                                FilesOpen.open(getApplicationContext(), dir.getAbsolutePath() + "/" + doc.name);
                            }

                            @Override
                            public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                                mIsDownloading = false;
                                ShowToast("文件加载失败");
                            }

                            @Override
                            public void onProgress(int id, long totalBytes, long downlaodedBytes, int progress) {
                            }
                        });
                mDownloadManager.add(downloadRequest);
            }
        }

    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test. The separator is appended so a sibling folder does not pass: for dir
     * /sd/mb/builder/file, /sd/mb/builder/file2/a gives false, while /sd/mb/builder/file/a gives
     * true. Any IOException while resolving a path counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 获取SD卡的path，SD卡不可用时返回null
     */
    private String getSDPath() {
        File sdDir = null;
        // Only the MEDIA_MOUNTED state counts as usable; any other state yields null, so
        // downloadFile shows a toast and onResume skips the cleanup.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        return sdDir == null ? null : sdDir.toString();
    }


    class DocumentAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DocumentAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return mDocumentList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDocumentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions in mDocumentList.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only
            // when convertView is null; otherwise the cached holder is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_document, parent, false);
                holder = new ViewHolder();
                holder.iv_type = (ImageView) convertView.findViewById(R.id.iv_type);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Document document = mDocumentList.get(position);
            holder.tv_name.setText(document.name);

            // The icon is chosen from the extension of the document name; the checks use equals,
            // so case matters and, for example, PDF falls through to ic_other.
            String ext = FileUtils.getFileExt(document.name);
            if (ext.equals("doc") || ext.equals("docx")) {
                holder.iv_type.setImageDrawable(getResources().getDrawable(R.drawable.ic_doc));
            } else if (ext.equals("jpg") || ext.equals("jpeg")) {
                holder.iv_type.setImageDrawable(getResources().getDrawable(R.drawable.ic_jpg));
            } else if (ext.equals("png")) {
                holder.iv_type.setImageDrawable(getResources().getDrawable(R.drawable.icon_png));
            } else if (ext.equals("xls") || ext.equals("xlsx")) {
                holder.iv_type.setImageDrawable(getResources().getDrawable(R.drawable.ic_xls));
            } else if (ext.equals("txt")) {
                holder.iv_type.setImageDrawable(getResources().getDrawable(R.drawable.ic_txt));
            } else if (ext.equals("rar")) {
                holder.iv_type.setImageDrawable(getResources().getDrawable(R.drawable.ic_rar));
            } else if (ext.equals("zip")) {
                holder.iv_type.setImageDrawable(getResources().getDrawable(R.drawable.ic_zip));
            } else if (ext.equals("apk")) {
                holder.iv_type.setImageDrawable(getResources().getDrawable(R.drawable.ic_apk));
            } else if (ext.equals("ppt") || ext.equals("pptx")) {
                holder.iv_type.setImageDrawable(getResources().getDrawable(R.drawable.icon_ppt));
            } else if (ext.equals("pdf")) {
                holder.iv_type.setImageDrawable(getResources().getDrawable(R.drawable.ic_pdf));
            } else {
                holder.iv_type.setImageDrawable(getResources().getDrawable(R.drawable.ic_other));
            }

            // The listener is set again on every bind, so a recycled row downloads the document it
            // now shows, not the one it was first created for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadFile(document);
                }
            });
            return convertView;
        }
    }

    /**
     * Caches a row's two views so getView does not look them up on every bind.
     */
    static class ViewHolder {
        TextView tv_name;
        ImageView iv_type;
    }
}
