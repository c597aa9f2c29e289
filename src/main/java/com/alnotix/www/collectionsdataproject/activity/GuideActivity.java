/*
 * Shows a four-page image introduction in a ViewPager, with a row of grey dots and a red dot that
 * slides along the row as the pages scroll. initGuides builds one ImageView and one dot per
 * drawable. A one-time global layout listener then measures the spacing between dots, which
 * PageListener uses to place the red dot. The start button appears only on the last page; pressing
 * it stores the start_main flag in SharedPrefs, opens MainActivity and finishes this screen.
 */
package com.alnotix.www.collectionsdataproject.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.base.BaseActivity;

import androidx.annotation.NonNull;

import app.collection.data.core.util.DensityUtils;
import app.collection.SharedPrefs;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity {

    public static final String TAG = GuideActivity.class.getSimpleName();
    private ArrayList<ImageView> guideImages;
    private LinearLayout pointGroup;
    private ViewPager viewPager;
    private ImageView redPoint;
    private Button startButton;
    /**
     * Stays 0 until LayoutListener runs, so any scroll before the first layout leaves the red dot
     * at the left edge.
     */
    private int dotSpacing; //相邻两个小圆点之间的距离
    private int dotSize; //小圆点的大小

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
        redPoint = (ImageView) findViewById(R.id.iv_red_point);
        startButton = (Button) findViewById(R.id.btn_start_main);
        pointGroup = (LinearLayout) findViewById(R.id.ll_point_group);
        initGuides();
    }

    private void initGuides() {
        int[] guideImageArray = new int[]{R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3, R.drawable.guide_4};
        //在onCreate方法中不能获取视图宽和高，因为绘制在onCreat和onResume方法调用期间不会进行。
        //除非在获取视图宽和高之前能够保证视图已经绘制完成。
        //以编程方式向LinearLayout中添加点控件，试图将之转化为像素格式的大小。而非固定的10px;
        dotSize = DensityUtils.dp2px(this, 10);

        guideImages = new ArrayList<>();
        for (int i = 0; i < guideImageArray.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(guideImageArray[i]);
            guideImages.add(imageView);
            //以编程方式向LinearLayout中添加点布局。
            ImageView pointView = new ImageView(this);
            pointView.setBackgroundResource(R.drawable.point_normal);
            //根据dp与px之间的转换关系。
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
            if (i != 0) {  //保证第一个点是紧贴在ViewPager的左边缘。而不是距离左边缘也有与小圆点之间的距离
                params.leftMargin = dotSize;  // 设置点间距
            }
            pointView.setLayoutParams(params);//设置小圆点布局管理，而不是ViewPager布局管理
            pointGroup.addView(pointView);
        }
        //GuideActivity中设置适配器。
        viewPager.setAdapter(new GuidePagerAdapter());
        //监听viewTree中视图的绘制结束。
        redPoint.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener());

        viewPager.addOnPageChangeListener(new PageListener());
        startButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                SharedPrefs.putBoolean(GuideActivity.this,"start_main",true);
                Intent intent = new Intent(GuideActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Removes itself on the first layout pass, so the spacing is measured once, after the dots
     * have real positions. It needs at least two dots, and four are always added here.
     */
    private class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener{

        @Override
        public void onGlobalLayout() {
            //注册监听之后再注销掉该监听器。
            redPoint.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            //计算出移动点的距离=两个相邻圆点之间的距离。
            dotSpacing = pointGroup.getChildAt(1).getLeft() - pointGroup.getChildAt(0).getLeft();
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener{
        //ViewPager滑动时调整红点图标。
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            //布局参数中包含了当前控件的左上角坐标。
            int marginLeft = (int) (position*dotSpacing+positionOffset*dotSpacing);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)redPoint.getLayoutParams();
            layoutParams.leftMargin = marginLeft;
            //修改完成布局参数将其设置回该视图上。
            redPoint.setLayoutParams(layoutParams);
        }
        //ViewPager滑动到每一页时的操作。
        @Override
        public void onPageSelected(int position) {
            // With the four drawables, this is true only at index 3.
            if (position==guideImages.size()-1){ //指定index=3时可以显示startButton.
                startButton.setVisibility(View.VISIBLE);
            }else{
                startButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Pages reuse the ImageViews built in initGuides instead of creating new ones. destroyItem
     * must remove a view from the container before instantiateItem can add it again, because a
     * view can have only one parent. isViewFromObject compares identity because the key returned
     * for each page is the view itself.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        //ViewPager中页的数量
        @Override
        public int getCount() {
            return guideImages.size();
        }

        //判断对象是否生成界面
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return (view == object);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View)object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = guideImages.get(position);

            container.addView(imageView);
            return imageView;
        }
    }
}
