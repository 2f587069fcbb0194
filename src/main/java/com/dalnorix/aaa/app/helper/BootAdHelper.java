/*
 * Refreshes the locally cached boot advertisement. startDealBootView first wipes both private
 * cache directories and the persisted "cache_boot_ad_info" node. It then asks the data service for
 * the boot ad position, and then for that position's ad content. Image entries are downloaded and
 * re-encoded as PNG. Video entries are first authorized through a play-auth query and, when the
 * reply's code is "0", streamed to disk under their video id. Each finished download appends a
 * native_path child under the matching image_list or video_list of cacheBootAdNode, which pool
 * threads share under its own lock, and the whole node is persisted again after every download
 * attempt.
 */
package com.dalnorix.aaa.app.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.dalnorix.aaa.app.App;
import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 开机广告辅助类
 */

public class BootAdHelper {

    private static final String TAG = BootAdHelper.class.getSimpleName();

    private XulDataService mXulDataService;         // 数据获取服务
    /**
     * Taken from the ad_pos reply's ad_pos_id; when it is null or empty, no ad content is
     * requested and no cache node is built.
     */
    private String adPosId;                         // 广告位ID     MXAPI拿回来的数据
    /**
     * alive_time from the same reply, copied into the cache node as show_time.
     */
    private String bootViewShowTime;                // 开机界面展示时间 MXAPI拿回来的数据
    /**
     * Its children are show_time, ad_position_id, ad_content_id and the image_list/video_list
     * containers that download threads fill and then persist.
     */
    private XulDataNode cacheBootAdNode;            // 缓存开机广告配置信息节点   程序自已存储的数据

    /**
     * Static, so every instance shares them and each constructor reassigns them; the path ends
     * with a separator.
     */
    private static String bootImgAdCacheDir;        // 开机图片广告缓存目录
    private static String bootVideoAdCacheDir;      // 开机视频广告缓存目录

    /**
     * Runs each download; the Thread objects handed to it only serve as Runnables, so their run
     * methods execute on pool workers.
     */
    private ExecutorService pool;

    /**
     * The directories are resolved here, so the paths are set before startDealBootView clears
     * them.
     */
    public BootAdHelper(XulDataService dataService) {
        mXulDataService = dataService;
        pool=Executors.newCachedThreadPool();
        initBootAdCacheDir();
    }

    /**
     * 初始化配置广告缓存目录
     */
    private void initBootAdCacheDir() {
        // getDir creates the directory in the app's private data area if it is absent; toString
        // yields its path.
        bootImgAdCacheDir = App.getAppContext().getDir("bootImgAd", Context.MODE_PRIVATE).toString() + File.separator;
        bootVideoAdCacheDir = App.getAppContext().getDir("bootVideoAd", Context.MODE_PRIVATE).toString() + File.separator;
        XulLog.i(TAG, "bootVideoAdCacheDir: " + bootVideoAdCacheDir + ",bootImgAdCacheDir: " + bootImgAdCacheDir);
    }

    /**
     * The clearing runs first and synchronously, so files from an earlier run are gone before any
     * download of this run writes into the same directories.
     */
    public void startDealBootView() {
        //清除所有开机广告缓存文件以及缓存数据，保证有广告时使用最新的广告资源
        clearCacheAllBootAd();
        //请求获取开机广告位信息
        getBootAdPos();
    }

    /**
     * 获取开机广告位ID
     */
    private void getBootAdPos() {
        // Queries the app-start ad event for the set-top-box agent; the reply is read for an
        // ad_pos child holding ad_pos_id and alive_time.
        mXulDataService.query(TestProvider.DP_EVENT_AD).where(TestProvider.DP_EVENT_TYPE).is(TestProvider.DP_APP_START_EVENT_AD).
                where(TestProvider.DP_USER_AGENT).is(TestProvider.DP_STB_AGENT).
                exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (data != null) {
                            XulDataNode adPosNode = data.getChildNode("ad_pos");
                            if (adPosNode != null) {
                                adPosId = adPosNode.getChildNodeValue("ad_pos_id");
                                bootViewShowTime = adPosNode.getChildNodeValue("alive_time");

                                XulLog.i(TAG, "get boot ad  adPos: " + adPosId + ", bootViewShowTime: " + bootViewShowTime);

                                // A missing or empty position id ends the chain here, with no
                                // content query and no cache node.
                                if (!TextUtils.isEmpty(adPosId)) {
                                    //通过adPos Id 获取开机广告信息
                                    getBootAdInfoByAdPos(adPosId);
                                    //创建一个缓存开机广告信息节点
                                    cacheBootAdNode = XulDataNode.obtainDataNode("cache_boot_ad_info");
                                    cacheBootAdNode.appendChild("show_time", bootViewShowTime);
                                    cacheBootAdNode.appendChild("ad_position_id", adPosId);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int i) {
                        XulLog.e(TAG, "get boot ad position id error!");
                        super.onError(clause, i);
                    }
                });
    }

    /**
     * 通过广告位Id查询开机广告信息
     *
     * @param adPos 广告位ID
     */
    private void getBootAdInfoByAdPos(String adPos) {
        // The reply root carries an id attribute plus optional video_list and image_list children.
        mXulDataService.query(TestProvider.DP_GET_AD_INFO).where(TestProvider.DK_AD_POS_ID).is(adPos).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                if (data != null) {
                    XulDataNode videoNode = data.getChildNode("video_list");   //视频广告
                    XulDataNode imgNode = data.getChildNode("image_list");     //图片广告
                    String adId = data.getAttributeValue("id");
                    // The content id is recorded even when neither list comes back.
                    cacheBootAdNode.appendChild("ad_content_id", adId);

                    if (videoNode != null) {
                        // The empty container must exist before any video download finishes, since
                        // those threads look it up by name and append to it.
                        cacheBootAdNode.appendChild("video_list");
                        parserBootVideoAd(videoNode);
                    }

                    if (imgNode != null) {
                        String action = imgNode.getAttributeValue("action");
                        String interval = imgNode.getAttributeValue("interval");

                        XulLog.i(TAG, "getBootAdInfoByAdPos action： " + action + ", interval：" + interval);

                        // The image container likewise exists before downloads start, and keeps
                        // the reply's action and interval attributes.
                        XulDataNode imgList = cacheBootAdNode.appendChild("image_list");
                        imgList.setAttribute("action", action).setAttribute("interval", interval);
                        parserBootImgAd(imgNode);
                    }
                }
            }

            @Override
            public void onError(XulDataService.Clause clause, int code) {
                XulLog.e(TAG, "get boot ad info error !");
                super.onError(clause, code);
            }
        });
    }

    /**
     * 处理获取回来的开机图片广告信息
     *
     * @param node 开机图片广告数据节点
     */
    private void parserBootImgAd(XulDataNode node) {
        if (node == null) {
            return;
        }
        // Walks the sibling chain; each child's url attribute names one image, and a child without
        // a url is skipped.
        XulDataNode child = node.getFirstChild();
        String imgUrl = null;
        while (child != null) {
            imgUrl = child.getAttributeValue("url");
            XulLog.i(TAG,"parserBootImgAd imgUrl: " + imgUrl);
            child = child.getNext();

            // The last path segment becomes the local file name; a url ending in /a/b/ad1.jpg
            // gives ad1.jpg.
            String fileName = getFileNameByUrl(imgUrl);
            if (!TextUtils.isEmpty(imgUrl)) {
                //下载广告图片缓存到应用缓存目录
                downloadBootImgAdByUrl(imgUrl, fileName);
            }
        }
    }

    /**
     * 处理获取的开机视频广告信息
     *
     * @param node 开机视频广告数据节点
     */
    private void parserBootVideoAd(XulDataNode node) {
        if (node == null) {
            return;
        }
        XulDataNode child = node.getFirstChild();
        String videoId = null;
        String videoType = null;
        // Each child names one video by video_id and video_type; entries without an id are
        // skipped, and each of the others gets its own auth query.
        while (child != null) {
            videoId = child.getAttributeValue("video_id");
            videoType = child.getAttributeValue("video_type");

            XulLog.i(TAG, "parserBootVideoAd videoId: " + videoId + ", videoType: " + videoType);
            child = child.getNext();

            if (!TextUtils.isEmpty(videoId)) {
                authVideoAd(videoId, videoType);
            }
        }
    }

    /**
     * videoId is final because the callback later uses it as the cached video's file name.
     */
    private void authVideoAd(final String videoId, String videoType) {
        //如果为空则默认为vod类型
        if (TextUtils.isEmpty(videoType) || "0".equals(videoType)) {
            videoType = "vod";
        }
        XulLog.i(TAG, "authVideoAd videoId: " + videoId + ", videoType: " + videoType);

        DataModelUtils.MediaId mediaId = new DataModelUtils.MediaId(videoId, videoType, "");
        mXulDataService.query(TestProvider.DP_MEDIA_PLAY_AUTH).where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_APPLY_PLAY)
                .where(TestProvider.DK_MEDIA_ID).is(mediaId.toString())
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                        if (data != null) {
                            dealAuthResult(videoId, data);
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int i) {
                        XulLog.e(TAG, "video ad authentication error");
                        super.onError(clause, i);
                    }
                });
    }

    /**
     * 处理鉴权返回的结果
     *
     * @param videoId 视频广告ID
     * @param data    鉴权返回数据节点
     */
    private void dealAuthResult(final String videoId, XulDataNode data) {
        // The code child gives the auth state; anything other than "0", including a missing code,
        // is a failure that only logs the info child as the reason.
        String sate = null;
        String reason = null;
        if (data != null && data.getChildNode("code") != null) {
            sate = data.getChildNode("code").getValue();
        }

        if ("0".equals(sate)) {
            if (data != null && data.getChildNode("url") != null) {
                // This url is the download source, while the video id, not the url, names the
                // local file.
                String videoUrl = data.getChildNode("url").getValue();
                XulLog.i(TAG, "dealAuthResult videoUrl =" + videoUrl);
                if (!TextUtils.isEmpty(videoUrl)) {
                    //下载视频广告
                    downloadBootVideoAdByUrl(videoUrl, videoId);
                }
            }
        } else {
            //认证失败
            if (data != null && data.getChildNode("info") != null) {
                reason = data.getChildNode("info").getValue();
            }
            XulLog.i(TAG, "video ad authentication failure. sate: " + sate + ", reason : " + reason);
        }
    }

    /**
     * 根据输入的网络获取文件名称
     *
     * @param url 网络url地址
     * @return 文件名
     */
    private String getFileNameByUrl(String url) {
        // Splits on '/' and keeps the last piece, and a null url gives null; since split drops
        // trailing empty strings, a url ending in "/" yields the segment before that slash.
        String[] str = null;
        String fileName = null;
        if (url != null) {
            str = url.split("/");
            if (str != null && str.length > 0) {
                fileName = str[str.length - 1];
            }
        }
        return fileName;
    }



    /**
     * 下载开机图片广告
     *
     * @param bootAdUrl 广告url地址
     * @param fileName  保存在本地文件名称
     */
    private void downloadBootImgAdByUrl(final String bootAdUrl, final String fileName) {
        // On a pool thread the image is fetched, decoded and written as PNG to a "_temp" file,
        // then renamed to the final name, so a partly written file never carries the final name.
        XulLog.i(TAG, "downloadBootImgAdByUrl bootAdUrl: " + bootAdUrl + " ,fileName: " + fileName);
        Thread downLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {

                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    URL url = new URL(bootAdUrl);
                    is = (InputStream) url.getContent();
                    // The decoded Drawable is cast to BitmapDrawable; any exception outside the
                    // named ones falls into the generic catch and is ignored.
                    Drawable d = Drawable.createFromStream(is, url.getFile());
                    if (d != null) {
                        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                        File tempFile = new File(bootImgAdCacheDir, fileName + "_temp");
                        fos = new FileOutputStream(tempFile);
                        // PNG is lossless, so the quality value 90 does not affect the output.
                        boolean isOk = bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        if (isOk) {
                            File file = new File(bootImgAdCacheDir, fileName);
                            // An older file of the same name is removed first, since File.renameTo
                            // does not promise to replace an existing target.
                            if (file.exists()) {
                                file.delete();
                            }
                            tempFile.renameTo(file);
                            tempFile.delete();
                            //保存到开机广告缓存信息节点
                            synchronized (cacheBootAdNode) {
                                XulDataNode imageList = cacheBootAdNode.getChildNode("image_list");
                                imageList.appendChild("image").setAttribute("native_path", file.getAbsolutePath());
                            }
                        }
                        // Releases the bitmap's pixels once written, whether or not compression
                        // succeeded.
                        bitmap.recycle();
                    }

                } catch (MalformedURLException e) {
                    XulLog.w(TAG, "downloadBootImgAdByUrl err: image url format err, url is: " + bootAdUrl, e);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    XulLog.w(TAG, "downloadBootImgAdByUrl err: failed to download image, url is: " + bootAdUrl, e);
                } catch (Exception e) {
                    //其它异常忽略
                } finally {
                    // Persisted in finally, so after each attempt, failed or not, the stored node
                    // holds every image and video appended so far.
                    saveBootAdInfo(cacheBootAdNode);

                    try {
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                XulLog.i(TAG, "downloadBootImgAdByUrl success, bootAdUrl: " + bootAdUrl);
            }
        });
        pool.execute(downLoadThread);
    }

    /**
     * 下载开机视频广告
     *
     * @param bootAdUrl 广告url地址
     * @param fileName  保存在本地文件名称
     */
    private void downloadBootVideoAdByUrl(final String bootAdUrl, final String fileName) {
        // fileName is the video id here; the response bytes are copied unchanged into
        // bootVideoAdCacheDir.
        XulLog.d(TAG, "downloadBootVideoAdByUrl bootAdUrl: " + bootAdUrl + " ,fileName: " + fileName);
        Thread downLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {

                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    URL url = new URL(bootAdUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    is = conn.getInputStream();

                    File file = new File(bootVideoAdCacheDir, fileName);

                    // getContentLength returns -1 when the server sends no length, so in that case
                    // an existing file never matches and is deleted.
                    if (file.exists()) {
                        long fileSize = file.length();
                        long serverFileSize = conn.getContentLength();
                        if (serverFileSize != fileSize) {
                            file.delete();
                        }
                    }
                    file.createNewFile();

                    fos = new FileOutputStream(file);
                    // Copies 1024 bytes at a time until read returns -1 at end of stream.
                    byte[] buffer = new byte[1024];
                    int length = -1;
                    while ((length = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, length);
                    }
                    fos.flush();
                    //保存到开机广告缓存信息节点
                    synchronized (cacheBootAdNode) {
                        XulDataNode videoList = cacheBootAdNode.getChildNode("video_list");
                        videoList.appendChild("video").setAttribute("native_path", file.getAbsolutePath());
                    }

                    XulLog.d(TAG, "downloadBootVideoAdByUrl OK bootAdUrl: " + bootAdUrl);

                } catch (IOException e) {
                    XulLog.w(TAG, "downloadBootVideoAdByUrl err: failed to download video video url is: " + bootAdUrl, e);
                } finally {
                    // Persisted after every attempt, success or failure.
                    saveBootAdInfo(cacheBootAdNode);
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        });
        pool.execute(downLoadThread);
    }

    /**
     * 清除所有开机广告缓存资源
     */
    private void clearCacheAllBootAd() {
        // listFiles returns null when the path is not a readable directory, hence the null checks;
        // only direct children are deleted.
        File imgAdFile = new File(bootImgAdCacheDir);
        File videoAdFile = new File(bootVideoAdCacheDir);

        File[] imgAds = imgAdFile.listFiles();
        File[] videoAds = videoAdFile.listFiles();

        if (imgAds != null) {
            for (File ad : imgAds) {
                XulLog.i(TAG, "clearCacheAllBootAd delete file name: " + ad.getName());
                ad.delete();
            }
        }

        if (videoAds != null) {
            for (File ad : videoAds) {
                XulLog.i(TAG, "clearCacheAllBootAd delete file name: " + ad.getName());
                ad.delete();
            }
        }
        //清除广告持久化缓存信息
        ProviderCacheManager.removePersistentCache("cache_boot_ad_info");
    }

    /**
     * Replaces the stored copy under "cache_boot_ad_info", the key clearCacheAllBootAd removes;
     * holding the node's lock keeps download threads from appending while it is written.
     */
    private void saveBootAdInfo(XulDataNode cacheNode) {
        XulLog.i(TAG, "save boot ad info to native");
        //保存开机广告缓存信息
        synchronized (cacheNode) {
            ProviderCacheManager.removePersistentCache("cache_boot_ad_info");
            ProviderCacheManager.persistentXulDataNode("cache_boot_ad_info", cacheNode);
        }
    }

}
