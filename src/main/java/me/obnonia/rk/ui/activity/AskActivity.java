/*
 * Feedback screen where the user types text, attaches up to five gallery photos and submits both.
 * Each picked image is copied to cache, compressed when larger than 1 MB and uploaded to OSS, and
 * the returned URL goes into urls. urls ends with an empty-string placeholder that the adapter
 * shows as the add slot, until five photos fill the list and the placeholder is dropped. When
 * AppConfig has no access key, OSS credentials are fetched into AppConfig before the first upload.
 * Submitting posts the text plus the non-empty URLs and closes the screen on success.
 */
package me.obnonia.rk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import id.zelory.compressor.Compressor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.obnonia.rk.R;
import me.obnonia.rk.adapter.AskPhotoAdapter;
import me.obnonia.rk.api.ApiCallback;
import me.obnonia.rk.api.HttpResponse;
import me.obnonia.rk.base.BaseActivity;
import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.bean.oldbeans.ErrorBean;
import me.obnonia.rk.bean.oldbeans.OssBean;
import me.obnonia.rk.util.FileUtils;
import me.obnonia.rk.util.OssUploadUtils;
import me.obnonia.rk.util.PermissionUtils;
import me.obnonia.rk.util.StringUtils;
import me.obnonia.rk.util.adapter.RecyclerViewAdapter;
import me.obnonia.rk.widget.SubmitButton;

public class AskActivity extends BaseActivity {

    @BindView(R.id.et_input)
    EditText etInput;
    @BindView(R.id.rv_photo)
    RecyclerView rvPhoto;
    @BindView(R.id.tv_summit)
    SubmitButton summitButton;
    /**
     * Shares the urls list, so every change to urls must be followed by notifyDataSetChanged.
     */
    private AskPhotoAdapter photoAdapter;

    /**
     * Request code for the gallery pick, checked again in onActivityResult.
     */
    public static final int TAKE_PHOTO = 11111;
    /**
     * Uploaded photo URLs in order, followed by the "" placeholder while fewer than five photos
     * are attached.
     */
    private List<String> urls = new ArrayList<>();
    private String[] permissions = new String[]{};

    public static void start(Context mContext) {
        Intent intent = new Intent(mContext, AskActivity.class);
        mContext.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ask;
    }

    @Override
    protected void initData() {
        summitButton.initLinked(etInput);
        initToolBar("留言反馈", true);
        // Seeds the placeholder so an empty list still shows one add slot.
        urls.add("");
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
        // Row-direction flexbox lets the thumbnails flow across the row and wrap.
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        rvPhoto.setLayoutManager(flexboxLayoutManager);
        photoAdapter = new AskPhotoAdapter(rvPhoto, urls, R.layout.item_ask_photo);
        rvPhoto.setAdapter(photoAdapter);
        photoAdapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only a click on the last item opens the picker, and only while it is the
                // placeholder; five photos leave none.
                if (position == urls.size() - 1 && "".equals(urls.get(position))) {
                    permissionRequest();
                }
            }
        });
        photoAdapter.setAskListener(new AskPhotoAdapter.AskListener() {
            @Override
            public void removeItem(int position) {
                // Example: with five photos there is no placeholder, so removing one leaves four
                // URLs and the check below re-adds "".
                urls.remove(position);
                if (!urls.contains("")) {
                    urls.add("");
                }
                photoAdapter.notifyDataSetChanged();
            }

        });
    }

    /**
     * Picks a single image from external media; the result returns to onActivityResult under
     * TAKE_PHOTO.
     */
    private void setPhotoLibrary() {
        Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
        openAlbumIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(openAlbumIntent, TAKE_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // PermissionUtils gets the result first, then the base activity.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void permissionRequest() {
        setPhotoLibrary();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled pick or a result without a URI is ignored, with no message.
        if (requestCode == TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    // Copying to cache gives a plain File that the size check, compressor and
                    // uploader can read; null means the copy failed.
                    File file = FileUtils.copyUriToCache(this, data.getData());
                    if (file != null) {
                        getOssRequest(file);
                    } else {
                        showToast("图片读取失败");
                    }
                }
            }
        }
    }

    private void getOssRequest(File file) {
        // A blank key means no credentials yet; the progress dialog shown here is later hidden by
        // the upload callbacks or by the error handlers below.
        if (StringUtils.isBlank(AppConfig.ACCESS_KEY_ID)) {
            showProgressDialog();
            addSubscription(apiStores().getOssContent(), new ApiCallback<HttpResponse>(this) {

                @Override
                public void onSuccess(String json) {
                    // The success callback gets raw JSON, so it is parsed into OssBean here.
                    Type type = new TypeToken<OssBean>() {
                    }.getType();
                    OssBean ossBean = new Gson().fromJson(json, type);
                    // Stored in AppConfig statics, so later uploads skip this fetch while the key
                    // stays non-blank.
                    AppConfig.ACCESS_KEY_ID = ossBean.getAccessKeyId();
                    AppConfig.ACCESS_KEY_SECRET = ossBean.getAccessKeySecret();
                    AppConfig.TOKEN = ossBean.getToken();
                    if (file != null) {
                        sendPic(file);
                    } else {
                        hideProgressDialog();
                    }
                }

                @Override
                public void onBusinessError(String code, ErrorBean errorBean, String message) {
                    super.onBusinessError(code, errorBean, message);
                    hideProgressDialog();
                }

                @Override
                public void onError(Throwable error) {
                    super.onError(error);
                    hideProgressDialog();
                }
            });

        } else {
            if (file != null) {
                sendPic(file);
            }
        }
    }

    private void sendPic(File file) {
        if (file == null) {
            hideProgressDialog();
            return;
        }
        // Bytes are read only to measure the file size.
        byte[] fileByte = FileUtils.getByteFile(file);
        if (fileByte != null && fileByte.length > 0) {
            // Example: 2,621,440 bytes / 1024 / 1024 = 2.5 so it is compressed; exactly 1,048,576
            // bytes gives 1.0 and is uploaded as is.
            double fileOrFilesSize = (double) fileByte.length / 1024 / 1024;
            if (fileOrFilesSize > 1) {
                new Compressor(this)
                        .setQuality(80)//设置质量为80
                        .compressToFileAsFlowable(file)//使用RxJava,并传入当前需要压缩的图片
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<File>() {
                                       @Override
                                       public void accept(File file) {
                                           // The compressed file arrives on the main thread, so
                                           // sendOss and its list updates run there.
                                           sendOss(file);
                                       }
                                   },
                                //异常的处理
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        throwable.printStackTrace();
                                        hideProgressDialog();
                                    }
                                });
            } else {
                sendOss(file);
            }
        } else {
            // Unreadable or empty content still goes to upload with the original file.
            sendOss(file);
        }
    }

    private void sendOss(File file) {
        OssUploadUtils ossUtils = new OssUploadUtils(this);
        ossUtils.setUrlListener(new OssUploadUtils.UrlListener() {
            @Override
            public void success(String url) {
                hideProgressDialog();
                // Inserting at size - 1 keeps the placeholder last: ["a", ""] becomes ["a", "b",
                // ""].
                urls.add(urls.size() - 1, url);
                // Size 6 means five URLs plus the placeholder, so the placeholder is dropped to
                // stop further picks.
                if (urls.size() == 6) {
                    urls.remove(urls.size() - 1);
                }
                photoAdapter.notifyDataSetChanged();
            }

            @Override
            public void fail() {
                hideProgressDialog();
                showToast("图片上传失败");
            }
        });
        // The uploader works from the file path and reports through the listener above.
        ossUtils.sendData(file.getAbsolutePath());
    }

    @OnClick({R.id.tv_summit})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_summit:
                submitRequest(etInput.getText().toString());
                break;
        }
    }

    private void submitRequest(String content) {
        Map<String, Object> map = new HashMap<>();
        map.put("content", content);
        // A size above 1 means at least one photo, whether the placeholder is still present or was
        // dropped at five; with no photos, picUrl is left out.
        if (urls.size() > 1) {
            List<String> data = new ArrayList<>();
            // skip the empty "add photo" placeholder, which is absent once the limit is reached
            for (int i = 0; i < urls.size(); i++) {
                if (!urls.get(i).isEmpty()) {
                    data.add(urls.get(i));
                }
            }
            map.put("picUrl", data);
        }
        showProgressDialog();
        // On success the screen closes; a business error shows the server message and keeps the
        // screen open for another try.
        addSubscription(apiStores().opinionFeedback(map), new ApiCallback<HttpResponse>(this) {
            @Override
            public void onSuccess(String result) {
                hideProgressDialog();
                showToast("提交成功");
                finish();
            }

            @Override
            public void onBusinessError(String code, ErrorBean errorBean, String message) {
                super.onBusinessError(code, errorBean, message);
                hideProgressDialog();
                showToast(message);
            }


        });
    }
}
