package com.pelberex.onekiss;

import android.support.v4.app.Fragment;

/**
 * 本工程 Fragment 的基类
 */
public class BaseFragment extends Fragment {
}
