/*
 * Keeps location-based overlay images in per-user storage and builds pager views from them.
 * parseGeoFilterInfo turns a JSON array into GeoFilter records and starts downloads for images not
 * yet on disk. It then saves the records asynchronously, deletes images that are no longer listed
 * and raises filterUpdated. addGeoFilterViews later reads the saved records and creates a
 * full-screen view for each image that is present and decodable, placed by its nine-grid position.
 * The static flag is shared with FilterView, which rebuilds its overlay views only while the flag
 * is set.
 */
package com.talvavia.fun.module.camerascribble.ScribbleFilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.FileObjectUtil;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.NewDownloadUtil;
import com.talvavia.fun.utils.ScreenUtil;

import java.io.File;
import java.util.ArrayList;

public class GeoFilterHelper {

    private static final String TAG = "FeoFilterManager";

    /**
     * FilterView clears this flag once it has rebuilt its overlay views, and parseGeoFilterInfo
     * sets it again.
     */
    public static boolean filterUpdated = true; //默认第一次加载需要强制刷新

    /**
     * Name of the saved record list, read by addGeoFilterViews and written by parseGeoFilterInfo.
     */
    private static final String FILTER_FILE = "geofilter.list";

    /**
     * Marks a file as a filter image, both when naming downloads and when scanning for stale ones.
     */
    private static final String FILTER_PIC_PREFIX = "geofilter_";

    /**
     * 添加地理位置滤镜view，需要设置好各个view的属性
     */
    public static void addGeoFilterViews(Context context, ArrayList<View> views) {

        // A missing record file yields null and means no overlay views; the stored object is cast
        // as the list that parseGeoFilterInfo writes.
        Object arrayListObj = FileObjectUtil.readObject(context, FILTER_FILE);
        ArrayList<GeoFilter> tmpList;
        if (arrayListObj == null) {
            tmpList = new ArrayList<>();
        } else {
            tmpList = (ArrayList<GeoFilter>) arrayListObj;
        }
        for (GeoFilter filter : tmpList) {
            String filterPicPath = getFilterFilePath(context, filter);
            File file = new File(filterPicPath);
            // Images still downloading or never fetched are skipped, so a filter appears only once
            // its file exists; a file that does not decode is deleted and skipped.
            if (file.exists()) { //存在 就使用图标
                Bitmap bitmap = BitmapUtil.safeDecodeBitmapFromFile(filterPicPath);
                if( bitmap==null ){
                    FileUtil.safeDeleteFile(file);
                    continue;
                }
                View view = getFilterView(context, filter,bitmap);
                views.add(view);
            }
        }
    }

    /**
     * Wraps the overlay in a full-screen RelativeLayout, the type FilterView uses to recognize
     * overlay pages.
     */
    private static View getFilterView(Context context, GeoFilter filter, Bitmap bitmap) {
        int width = ScreenUtil.getScreenWidth(context);
        int height = ScreenUtil.getScreenHeight(context);
        RelativeLayout mUnitView = new RelativeLayout(context);
        mUnitView.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        ImageView iv=new ImageView(context);          //创建ImageView对象
        mUnitView.addView(iv);           //添加到容器中
        iv.setDrawingCacheEnabled(true);
        iv.setImageBitmap(bitmap);               //装载入内存

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // The image is shown at half its pixel size passed through ScreenUtil.dip2px, e.g. a
        // 300x200 bitmap is sized dip2px(150) by dip2px(100).
        bitmapWidth = ScreenUtil.dip2px(context, bitmapWidth / 2);
        bitmapHeight = ScreenUtil.dip2px(context, bitmapHeight / 2);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bitmapWidth, bitmapHeight);

        // Positions 1 to 9 map to row (n-1)/3 and column (n-1)%3; e.g. 6 gives 5, row 1 and column
        // 2, vertically centered on the right. A value of 0 gives -1, which Java's truncating
        // division puts in row 0, and its remainder of -1 falls through to the right.
        int nine_grid = filter.getNineGridPosition()-1;
        //数值下限是1.所以要-1来计算
        if( nine_grid/3 == 0 ) { //ALIGN_PARENT_TOP
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }else if( nine_grid/3 == 1 ) {  //CENTER_VERTICAL
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        }else { //ALIGN_PARENT_BOTTOM
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        if(nine_grid%3 == 0 ) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }else if(nine_grid%3 == 1 ) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }else{
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        //底部留出50dp边距
        params.setMargins(0,0,0,ScreenUtil.dip2px(context,50));
        iv.setLayoutParams(params);
        return mUnitView;
    }

    /**
     * 解析收到的滤镜信息
     */
    public static void parseGeoFilterInfo(Context mContext, JsonArray jsonFilterArray) {

        // Starts as every filter image on disk; entries still named in the JSON are removed, and
        // whatever remains is deleted at the end.
        ArrayList<String> filterFiles = getLocalFilterFiles(mContext);
        ArrayList<GeoFilter> filterList = new ArrayList<>();
        // Paths already seen in this array, so duplicate URLs trigger at most one download.
        ArrayList<String> handledPaths = new ArrayList<>();

        for (int i = 0; i < jsonFilterArray.size(); i++) {

            JsonObject obj = jsonFilterArray.get(i).getAsJsonObject();
            GeoFilter filter = new GeoFilter();
            // If a key is missing, obj.get returns null and the call on it throws, which ends the
            // parse before anything is saved.
            filter.setId(obj.get("filter_id").getAsInt());
            filter.setName(obj.get("name").getAsString());
            filter.setUrl(obj.get("url").getAsString());
            filter.setNineGridPosition(obj.get("nine_grid_position").getAsInt());
            filter.setCreateTime(obj.get("create_timestamp").getAsLong()*1000);
            filterList.add(filter);

            String filterPicPath = getFilterFilePath(mContext, filter);
            // e.g. with geofilter_a.png and geofilter_b.png on disk and JSON naming only a.png, a
            // is kept, while b stays in filterFiles and is deleted below.
            if (filterFiles.contains(filterPicPath)) { //本地已经存在，移除并且不做处理
                filterFiles.remove(filterPicPath);
            } else if (!handledPaths.contains(filterPicPath)) {
                LogUtil.i(TAG, "get filter -->" + filter.getUrl());
                //本地不存在，就下载
               NewDownloadUtil.asyncDownloadFile(filter.getUrl(), filterPicPath, null);
            }
            handledPaths.add(filterPicPath);
        }

        //本地文件记录更新
        FileObjectUtil.writeObjectAsync(mContext, FILTER_FILE, filterList);
        //过滤器数据有更新
        filterUpdated = true;
        //删除不需要的filter缓存文件
        for (String filterFile : filterFiles) {
            File file = new File(filterFile);
            try {
                FileUtil.deleteFile(file);
            }catch (Exception e){
                LogUtil.e("Error", LogUtil.getExceptionString(e));
            }
        }
    }

    /**
     * 获取本地的滤镜文件
     */
    private static ArrayList<String> getLocalFilterFiles(Context context) {
        ArrayList<String> ret = new ArrayList<>();

        // Scans only the current user's directory; a missing directory makes listFiles return
        // null, which gives an empty list.
        String dirPath = context.getFilesDir() + "/" + AccountManager.getInstance().getCurrentLoginUser().getUid() + "/";
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if( files!=null ) {
            for (File f : files) {

                if (f.getName().startsWith(FILTER_PIC_PREFIX)) {
                    ret.add(f.getAbsolutePath());
                }
            }
        }
        return ret;
    }

    private static String getFilterFilePath(Context context, GeoFilter filter) {
        String url = filter.getUrl();
        // The image name is the URL's last path segment, e.g. a URL ending in /img/sun.png becomes
        // filesDir/uid/geofilter_sun.png, so URLs with the same last segment share one file.
        String name = url.substring(url.lastIndexOf("/") + 1);
        int uid = AccountManager.getInstance().getCurrentLoginUser().getUid();
        // Built the same way as the directory scanned in getLocalFilterFiles, so these strings
        // compare equal to its absolute paths.
        return context.getFilesDir() + "/" + uid + "/" + FILTER_PIC_PREFIX + name;
    }
}
