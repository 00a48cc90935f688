/*
 * Shows a three-page swipeable introduction and, once the user taps the button on the last page,
 * marks the first launch as done and moves on. initViewPager builds the three image pages and a
 * page listener that shows the button only on the final page, and initEvent wires that button to
 * onClick. onClick writes false under WelcomeActivity.IS_FIRST_IN into the preference file of the
 * same name. It then opens MainActivity when isSameICCID holds and LoginActivity otherwise,
 * finishing this screen in both cases. The page list is shared by the listener and MyPagerAdapter.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.SharePreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends OneKissBaseActivity implements View.OnClickListener {

    private Activity activity;
    // 引导页图片
    private ImageView ivPage1;
    private ImageView ivPage2;
    private ImageView ivPage3;

    private Button btnViewPager;
    private ViewPager mViewPager;
    /**
     * Holds the page views in display order; both the adapter and the page listener read its size,
     * so the last index marks the final page.
     */
    private List<View> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        activity = this;
        initViewPager();
        initEvent();
    }

    private void initViewPager() {
        btnViewPager = (Button) findViewById(R.id.btn_viewPager);

        list = new ArrayList<View>();

        ivPage1 = new ImageView(this);
        ivPage2 = new ImageView(this);
        ivPage3 = new ImageView(this);
        ivPage1.setBackgroundResource(R.drawable.iv_page1);
        ivPage2.setBackgroundResource(R.drawable.iv_page2);
        ivPage3.setBackgroundResource(R.drawable.iv_page3);
        list.add(ivPage1);
        list.add(ivPage2);
        list.add(ivPage3);

        mViewPager = (ViewPager) findViewById(R.id.mViewPager);
        mViewPager.setAdapter(new MyPagerAdapter());
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // With three pages only position 2 shows the enter button, and swiping back to 0
                // or 1 hides it again with GONE so it takes no space.
                if (position == list.size() - 1) {

                    btnViewPager.setVisibility(View.VISIBLE);
                } else {

                    btnViewPager.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    private void initEvent() {
        btnViewPager.setOnClickListener(this);
    }

    // 当前手机是否与保存过的ICCID相同
    private boolean isSameICCID() {
        // Returns true when no SIM number was saved yet or the saved one equals the current card's
        // ICCID; for example saved A and current A gives true, while saved A and current B gives
        // false and sends the user to log in again.
        String iccid = PhoneHelper.instance(activity).getICCID();
        String simNo = SharePreferenceManager.instance().getSIMNo(this);
        if (StringUtils.isEmptyNull(simNo) || simNo.equals(iccid)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_viewPager:
            // The flag is cleared before navigating so the next launch can skip this guide; commit
            // writes synchronously before the next activity starts.
            SharedPreferences mSharedPreferences = getSharedPreferences(
                    WelcomeActivity.IS_FIRST_IN, MODE_PRIVATE);
            SharedPreferences.Editor edit = mSharedPreferences.edit();// 获取编辑器
            edit.putBoolean(WelcomeActivity.IS_FIRST_IN, false);
            edit.commit();
            if (isSameICCID()) {
                startActivity(new Intent(GuideActivity.this, MainActivity.class));
            } else {
                startActivity(new Intent(GuideActivity.this, LoginActivity.class));
            }
            // Finishing removes the guide from the back stack, so Back from the next screen does
            // not return here.
            activity.finish();
            break;
        }
    }

    @Override
    public Activity getCurrentActivity() {
        return activity;
    }

    /**
     * 
     * <p>
     * description：自己实现一个PagerAdapter适配器
     * </p>
     * 
     */
    class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {

            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each page reuses the prebuilt view from list and returns that view as its key, which
            // is why isViewFromObject compares by identity and destroyItem removes the same view
            // by position.
            container.addView(list.get(position));
            return list.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(list.get(position));
        }

    }

}
