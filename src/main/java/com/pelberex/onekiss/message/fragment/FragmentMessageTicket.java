/*
 * Shows the user's services of serviceType 1 in a list, and keeps the last successful reply cached
 * per user as a fallback. getUserServiceList posts the userId and token. A success, or the cached
 * JSON after a network failure, goes through loadUserServiceList. That method parses the array,
 * hands it to the adapter with the isFromCache flag and saves fresh replies to the cache.
 * onItemClick reads the tapped entry from userList by position, so userList must hold the same
 * list the adapter shows.
 */
package com.pelberex.onekiss.message.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.BaseFragment;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.MessageDetailActivity;
import com.pelberex.onekiss.adapter.CardAndTicketAdapter;
import com.pelberex.onekiss.bean.UserOpenServiceBean;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.CacheDataHelper;
import com.pelberex.onekiss.net.CacheDataResultListener;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 已开通电子票列表
 */
public class FragmentMessageTicket extends BaseFragment implements AdapterView.OnItemClickListener {

    private Activity activity;
    private ListView mListView;
    private TextView tvNoData;
    private List<UserOpenServiceBean> userList = new ArrayList<UserOpenServiceBean>();
    private CardAndTicketAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = getActivity();

        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_message, null);

        tvNoData = (TextView) view.findViewById(R.id.myText);
        mListView = (ListView) view.findViewById(R.id.mListView);
        mListView.setEmptyView(tvNoData);
        // The adapter starts on the empty userList, so the empty-view text shows until
        // loadUserServiceList delivers entries.
        adapter = new CardAndTicketAdapter(activity, userList);

        mListView = (ListView) view.findViewById(R.id.mListView);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        getUserServiceList();
        return view;
    }

    private void getUserServiceList() {

        final String url = ServiceUrlConstant.USER_SERVICE_URL;
        String userId = SharePreferenceManager.instance().getUserId(activity);
        String token = SharePreferenceManager.instance().getToken(activity);
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("token", token);
        params.put("serviceType", "1");
        // Keying the cache by endpoint and user id gives each user a separate cached reply.
        final String cacheUrl = url + "_" + userId;
        VolleyNetworkHelper.doPostResultString(activity, url, params,
                "正在获取数据，请稍等...",
                new VolleyNetworkHelper.PostResponseCallBack() {

                    @Override
                    public void SuccResponse(String res) {
                        loadUserServiceList(cacheUrl, res, false);
                    }

                    @Override
                    public void LogoutResponse() {
                        // 请求信息，但是没有登录
                    }

                    @Override
                    public void ErrorResponse(String code,
                                              String message) {
                        // A server error only changes the empty-view text; the list keeps whatever
                        // it already shows.
                        tvNoData.setText("加载失败，请重试");
                    }

                    @Override
                    public void NetErrorResponse() {
                        // On network failure the cached reply is read and passed through
                        // loadUserServiceList with isFromCache true, which skips saving it again.
                        CacheDataHelper
                                .getInstance(activity)
                                .getJSONCache(
                                        cacheUrl,
                                        CacheDataHelper.ConfigCacheModel.CONFIG_CACHE_MODEL_LONG,
                                        new CacheDataResultListener() {

                                            @Override
                                            public void backCacheDataResult(
                                                    String result) {
                                                loadUserServiceList(cacheUrl,
                                                        result, true);
                                            }
                                        });
                    }
                }, true);
    }

    private void loadUserServiceList(String cacheUrl, String res,
                                     boolean isFromCache) {
        // A null or empty response, including an empty cache result, shows the failure text and a
        // toast. A non-empty response that parses to no entries changes nothing on screen,
        // although userList is still replaced.
        if (!StringUtils.isEmptyNull(res)) {
            userList = JSON.parseArray(res, UserOpenServiceBean.class);
            if (userList != null && userList.size() > 0) {
                // Only fresh replies with at least one entry are saved, so an empty success never
                // overwrites a cached list.
                adapter.reloadUserService(userList, isFromCache);

                if (!isFromCache) {
                    CacheDataHelper.getInstance(activity).saveJSONCache(res,
                            cacheUrl);
                }
            }
        } else {
            tvNoData.setText("加载失败，请重试");
            ToastUtils.showToast(activity,
                    activity.getString(R.string.contact_error_update),
                    Toast.LENGTH_LONG);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        Intent intent = new Intent(activity, MessageDetailActivity.class);
        // position indexes userList, which is the list last handed to the adapter.
        UserOpenServiceBean userServiceItem = userList.get(position);
        intent.putExtra("service_name", userServiceItem.getSERVICE_NAME());
        intent.putExtra("service_id", userServiceItem.getSERVICE_ID());
        intent.putExtra("card_aid", userServiceItem.getCARD_AID());
        startActivity(intent);
    }
}
