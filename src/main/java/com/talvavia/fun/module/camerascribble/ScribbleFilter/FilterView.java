/*
 * Hosts a paging strip of filters over a captured photo or live preview. Page 0 is a blank view;
 * in photo mode three placeholder pages for effect filters follow, and then location-based overlay
 * views. Paging state is read as the current item modulo the page count, and the pager starts at a
 * multiple of that count so it opens on the blank page. Effect images are not inside the pages but
 * in a separate layer, whose margins onPageScrolled shifts to track the drag. updateOnImage waits
 * for EffectFilterHelper's callback before rebuilding the pages, while updateOnVideo rebuilds them
 * at once and without effect pages.
 */
package com.talvavia.fun.module.camerascribble.ScribbleFilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.module.camerascribble.ScribbleView;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.Date;

public class FilterView extends RelativeLayout {
    private final String TAG = "FilterView";                 //类名标签
    private int screenWidth;                    //屏幕宽度
    private int screenHeight;                    //屏幕高度
    private Context mContext;

    private FilterPager mFilterPager;        //FilterPageView视图
    private FilterAdapter mFilterAdapter;    //FiterPager适配器
    /**
     * Current pages in pager order, rebuilt from scratch by clearViews followed by the add
     * methods.
     */
    private ArrayList<View> views= new ArrayList<>();                //FilterPageView视图列表
    /**
     * Overlay views saved from the previous page list and reused when GeoFilterHelper reports no
     * new data.
     */
    private ArrayList<View> tmpGeoFilterViews= new ArrayList<>();    //geo滤镜view的缓存列表

    /**
     * Four images: the original photo at 0 and the three effect results at 1 to 3, matching pager
     * positions 0 to 3 in photo mode.
     */
    private ImageView[] imageViews;                //特效滤镜ImageView对象数组

    private LinearLayout mEffectFilterLay;        //存放特效滤镜的父属性Lay

    private Bitmap takeBitmap;      //拍摄图片原图
    private Bitmap[] mEffectBitmaps;  //特效处理之后的图片数组

    private EffectFilterHelper mEffectFilterHelper;      //特效滤镜管理器

    /**
     * Stops onPageScrolled from moving the effect layer while the page list is being rebuilt or
     * has no effect pages.
     */
    private boolean pageChangeListenerEnabled          //特效滤镜图片更换监听器可用
            =false;

    /**
     * Cleared once the effect layer's images are first built; later photos only swap bitmaps into
     * the existing ImageViews.
     */
    private boolean firstInitEffectFilter =true;   //第一次加载特效滤镜，视为初始化特效滤镜

    /**涂鸦View*/
    private ScribbleView mScribbleView;

    public FilterView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * The helper is created here so its output bitmaps exist before the first photo arrives.
     */
    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.scribble_filter_view, this);
        screenWidth = ScreenUtil.getScreenWidth(mContext);
        screenHeight = ScreenUtil.getScreenHeight(mContext);
        mEffectFilterLay = (LinearLayout) findViewById(R.id.camera_effect_filter);
        mFilterPager = (FilterPager) findViewById(R.id.camera_filter_pager);
        mFilterAdapter = new FilterAdapter(views);
        mFilterPager.setAdapter(mFilterAdapter);
        //特效滤管理器加载
        mEffectFilterHelper = new EffectFilterHelper(mContext);

    }

    /**绑定涂鸦View*/
    public void setViews(ScribbleView scribbleView) {
        mScribbleView = scribbleView;
    }

    /**
     * Video mode has no effect pages, so the pager holds the blank page followed by overlay views,
     * and pageChangeListenerEnabled stays false.
     */
    public void updateOnVideo() {
        clearViews();
        addFirstView();
        addGeoFilterViews();
        updateFilterView();
    }

    /**
     * 拍照模式下更新滤镜
     */
    public void updateOnImage(Bitmap takeBitmap) {
        // Kept for the original-photo image and as the result of getImageBitmap before any pages
        // exist.
        this.takeBitmap = takeBitmap;
        // Pages are cleared immediately but only rebuilt in the callback, so the pager stays empty
        // while the filters render.
        clearViews();
        EffectFilterHelper.ProcessCallback callback = new EffectFilterHelper.ProcessCallback() {
            @Override
            public void onSuccess(Bitmap[] bitmaps) {
                // The helper reuses one array, so this field points at bitmaps that a later job
                // draws over.
                mEffectBitmaps = bitmaps;
                addFirstView();
                addEffectFilterViews();
                addGeoFilterViews();
                updateFilterView();
            }
        };

        //异步处理特效滤镜图片
        mEffectFilterHelper.getBitmaps(mContext, takeBitmap, (new Date()).getTime(), callback);
    }

    /**
     * Hides the effect layer and disables paging until the next rebuild.
     */
    private void clearViews() {
        pageChangeListenerEnabled = false;
        mEffectFilterLay.setVisibility(INVISIBLE);

        if( !views.isEmpty() )  //页面列表尚未填充时保留原有geo缓存
            tmpGeoFilterViews.clear();
        // Overlay pages are recognized by type, since GeoFilterHelper wraps each one in a
        // RelativeLayout and the other pages are plain Views.
        for( View v : views ) {
            if( v instanceof RelativeLayout )  //RelativeLayout是geo滤镜的外层父view
                tmpGeoFilterViews.add(v);
        }

        mFilterPager.removeAllViews();
        mFilterPager.setNeedSlide(false);
        views.clear();
        mFilterPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * 第一张view永远是空图片
     */
    private void addFirstView() {
        views.add(new View(mContext));
    }

    /**
     * Fresh overlay views are built once after each GeoFilterHelper data update, and the flag is
     * reset; otherwise the cached views are added back.
     */
    private void addGeoFilterViews() {
        if (GeoFilterHelper.filterUpdated) {
            GeoFilterHelper.filterUpdated = false;
            GeoFilterHelper.addGeoFilterViews(mContext, views);
        } else {
            views.addAll(tmpGeoFilterViews);
        }
    }

    /**
     * 依次添加 特效滤镜view，并给它们添加图片
     */
    private void addEffectFilterViews() {

        // Plain placeholder pages only reserve pager positions 1 to 3; the visible effect images
        // live in mEffectFilterLay.
        for (int i = 0; i < EffectFilterHelper.EFFECT_PAGE_NUM; ++i) {
            views.add(new View(mContext));
        }
        if(firstInitEffectFilter) {
            //初始化特效滤镜
            firstInitEffectFilter =false;
            initEffectFilter();
        }else {
            //更换图片(只有initEffectFilter()会改变imageViews的值)
            imageViews[0].setImageBitmap(takeBitmap);
            // imageViews[i + 1] shows mEffectBitmaps[i], because slot 0 holds the original photo.
            for (int i = 0; i < EffectFilterHelper.EFFECT_PAGE_NUM; ++i)
                imageViews[i + 1].setImageBitmap(mEffectBitmaps[i]);
        }

        //显示特效滤镜层
        pageChangeListenerEnabled = true;
        mEffectFilterLay.setVisibility(VISIBLE);
    }

    /**
     * 初始化加载特效滤镜
     */
    private void initEffectFilter() {
        //在mEffectFilterLay中添加特效滤镜图片
        int imageNum = EffectFilterHelper.EFFECT_PAGE_NUM + 1;
        // Each image gets its own screen-sized container, so onPageScrolled can shift containers
        // and images separately; the page listener is set only here and so is attached once.
        imageViews = new ImageView[imageNum];
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        mEffectFilterLay.removeAllViews();
        for (int i = 0; i < imageNum; ++i) {

            //新建包裹filterImageView的容器LinearLayout
            LinearLayout childLayout = new LinearLayout(mContext);
            mEffectFilterLay.addView(childLayout);
            childLayout.setLayoutParams(ll);

            //特效滤镜图片
            ImageView view = new ImageView(mContext);
            if (i != 0) //第一位是原图，所以特效图片从第二位开始
                view.setImageBitmap(mEffectBitmaps[i - 1]);
            else
                view.setImageBitmap(takeBitmap);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            childLayout.addView(view);
            view.setLayoutParams(ll);
            imageViews[i] = view; //保存图片，为后续处理做准备
        }
        mFilterPager.setOnPageChangeListener(new FilterPageChangeListener());
    }

    private void updateFilterView() {
        LogUtil.d(TAG, "updateFilterView views.size=" + views.size());

        mFilterPager.setAdapter(new FilterAdapter(views));
        mFilterPager.getAdapter().notifyDataSetChanged();
        mFilterPager.setNeedSlide(true);
        // Starts at a multiple of the page count so the current item modulo the count is 0, the
        // blank page; e.g. 5 pages give item 50000, and 50000 % 5 = 0.
        mFilterPager.setCurrentItem(views.size() * 10000, false);

        //延迟重新布局特效滤镜层
        mEffectFilterLay.postDelayed(new Runnable() {
            @Override
            public void run() {
                mEffectFilterLay.requestLayout();
            }
        }, 30);
    }

    /**
     * clearViews also switches paging off and updateFilterView switches it back on, so a later
     * rebuild overrides this setting.
     */
    public void setEventsEnabled(boolean enabled) {
        mFilterPager.setNeedSlide(enabled);
    }

    /**
     * 当前图片是否被使用了滤镜
     */
    public boolean hasFilter() { //0是空白页
        // Without pages nothing is selected, so no filter counts as applied.
        if (views.size() == 0) {
            return false;
        }
        // e.g. 8 pages at item 80003 give page 3, a filter; item 80000 gives page 0, the blank
        // page.
        return mFilterPager.getCurrentItem() % views.size() != 0;
    }
    /**
     * 获取当前view的 视频bitmap
     */
    public Bitmap getVideoBitmap() {
        if (views.size() == 0) {
            return null;
        }
        //获取当前view
        int viewPosition = mFilterPager.getCurrentItem() % views.size();
        Bitmap bitmap;
        if (viewPosition == 0) { //0是空白页
            bitmap = null;
        } else {
            View view;
            try {
                view = views.get(viewPosition);
                view.setDrawingCacheEnabled(true);
                bitmap = view.getDrawingCache(); //Caused by: java.lang.IllegalArgumentException: width and height must be > 0
            } catch (Exception e) {
                LogUtil.e(TAG, LogUtil.getExceptionString(e));
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * 合成当前filter view，获取需要上传的 图片bitmap
     */
    public Bitmap getImageBitmap() {
        Bitmap bitmap;

        if( views.size()==0 ) {  //摄像头初始化后直接拍照，没有等filterview初始化完毕
            bitmap = takeBitmap;
        } else {
            // In photo mode positions 1 to 3 are effect pages and map to mEffectBitmaps[position -
            // 1]; higher positions are overlay views captured from their drawing cache, e.g.
            // position 4 is the first overlay.
            int filterIndex = mFilterPager.getCurrentItem() % views.size();
            if (filterIndex == 0) { //0是空白页
                bitmap = null;
            } else if (filterIndex < EffectFilterHelper.EFFECT_PAGE_NUM+1) { //合成特效滤镜bitmap
                bitmap = mEffectBitmaps[filterIndex-1];
            } else { //合成geo滤镜bitmap（合成filterview上）

                View view;
                try {
                    view = views.get(filterIndex);
                    view.setDrawingCacheEnabled(true);
                    bitmap = view.getDrawingCache(); //Caused by: java.lang.IllegalArgumentException: width and height must be > 0
                } catch (Exception e) {
                    LogUtil.e(TAG, LogUtil.getExceptionString(e));
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }

    /**
     * Moves the effect layer in step with the pager so the effect image under the current page
     * follows the drag; the three parameter objects are reused on every scroll callback.
     */
    class FilterPageChangeListener implements ViewPager.OnPageChangeListener {
        private LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(
                screenWidth, screenHeight); //layout中view的容器属性
        private LinearLayout.LayoutParams innerLftParams = new LinearLayout.LayoutParams(
                screenWidth, screenHeight); //layout中左侧view的属性
        private LinearLayout.LayoutParams innerRhtParams = new LinearLayout.LayoutParams(
                screenWidth, screenHeight); //layout中右侧view的属性

        public FilterPageChangeListener() {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int offset) {

            /*position:当前滑动显示的页面
            * positionOffset:当前页面位移的百分比
            * offset:当前页面位移的像素数*/

            LogUtil.i(TAG, "onPageScrolled: " + position + "," + positionOffset + "," + offset);
            LogUtil.d(TAG, "views size --> " + views.size());

            if (!pageChangeListenerEnabled) { //不可加载 view层特效滤镜
                LogUtil.i(TAG, "! pageChangeListenerEnabled ");
                return;
            } else if( views.size()==0 ) { //防止0作为除数报错
                LogUtil.w(TAG, "views.size() == 0");
                return;
            }

            //修改容器偏移层 mEffectFilterLay
            int btLeftIndex = position % views.size();  //当前页面的左边界索引
            if (btLeftIndex != 0 ) //不是空白滤镜，则通知涂鸦View
                mScribbleView.onFilterUsed();

            // Shifting the first container left by whole screens plus the drag offset brings
            // container btLeftIndex into view; e.g. width 1080, page 2 and offset 300 give a left
            // margin of -2460.
            outerParams.setMargins(-offset - screenWidth * btLeftIndex, 0, 0, 0);

            if( mEffectFilterLay.getChildAt(0)==null ){
                LogUtil.e(TAG, "child at 0 is null");
            } else {

                mEffectFilterLay.getChildAt(0).setLayoutParams(outerParams);

                //修改左侧view偏移层 innerLftParams
                if (btLeftIndex < EffectFilterHelper.EFFECT_PAGE_NUM + 1) {
                    // The left page's image is pushed right by the same offset, which cancels its
                    // container's move, so it stays at the screen's left edge while the container
                    // slides.
                    innerLftParams.setMargins(offset, 0, 0, 0);
                    imageViews[btLeftIndex].setLayoutParams(innerLftParams);
                }

                //修改右侧view偏移层 innerRhtParams
                if (btLeftIndex + 1 < EffectFilterHelper.EFFECT_PAGE_NUM + 1) {
                    // With width 1080 and offset 300, the right container starts at 780 and its
                    // image at 780 + (300 - 1080) = 0, so both images cover the same spot and each
                    // container edge reveals its own part.
                    innerRhtParams.setMargins(offset - screenWidth, 0, 0, 0);
                    imageViews[btLeftIndex + 1].setLayoutParams(innerRhtParams);
                }
            }

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

    public FilterPager getPager() {
        return mFilterPager;
    }

}
