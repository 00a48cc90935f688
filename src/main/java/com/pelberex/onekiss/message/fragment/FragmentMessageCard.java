/*
 * Shows the current user's services of serviceType 2 in a list, and opens a detail screen for the
 * one tapped. onCreateView builds the list with an adapter over an empty list. It then posts the
 * userId and token, read from shared preferences, to the user-service endpoint. A successful JSON
 * array replaces userList and is pushed into the adapter. onItemClick later reads that same
 * userList by position, so the field and the adapter's contents must stay in the same order.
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

import com.alibaba.fastjson.JSON;
import com.pelberex.onekiss.BaseFragment;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.MessageDetailActivity;
import com.pelberex.onekiss.adapter.CardAndTicketAdapter;
import com.pelberex.onekiss.bean.UserOpenServiceBean;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.util.SharePreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户卡列表
 */
public class FragmentMessageCard extends BaseFragment implements
        AdapterView.OnItemClickListener {

    private Activity activity;

    private ListView mListView;

    private List<UserOpenServiceBean> userList = new ArrayList<UserOpenServiceBean>();
    private CardAndTicketAdapter adapter;

    /**
     * The adapter is created over the empty userList before the request is sent, so the empty-view
     * text shows until a non-empty result arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_message, null);
        activity = getActivity();
        mListView = (ListView) view.findViewById(R.id.mListView);
        TextView tv = (TextView) view.findViewById(R.id.myText);
        mListView.setEmptyView(tv);
        adapter = new CardAndTicketAdapter(activity, userList);
        mListView = (ListView) view.findViewById(R.id.mListView);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        // The request starts on every view creation and uses no cache. The logout, error and
        // network-failure callbacks leave the list as it is.
        getUserServiceList();
        return view;
    }

    private void getUserServiceList() {
        String userId = SharePreferenceManager.instance().getUserId(activity);
        String token = SharePreferenceManager.instance().getToken(activity);
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("token", token);
        params.put("serviceType", "2");

        VolleyNetworkHelper.doPostResultString(activity, ServiceUrlConstant.USER_SERVICE_URL,
                params, "正在加载，请稍等", new VolleyNetworkHelper.PostResponseCallBack() {

                    @Override
                    public void SuccResponse(String res) {

                        // parseArray turns the whole response into a new list. reloadUserService
                        // is called only when that list holds at least one entry. It gets false as
                        // its second argument, the same flag the ticket fragment passes for data
                        // that did not come from the cache.
                        userList = JSON.parseArray(res, UserOpenServiceBean.class);
                        if (userList != null && userList.size() > 0) {
                            adapter.reloadUserService(userList, false);
                        }
                    }

                    @Override
                    public void LogoutResponse() {
                    }

                    @Override
                    public void ErrorResponse(String code, String message) {
                    }

                    @Override
                    public void NetErrorResponse() {
                    }
                }, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // position indexes userList directly. The service_name, service_id and card_aid extras are
        // what MessageDetailActivity receives.
        Intent intent = new Intent(activity, MessageDetailActivity.class);
        UserOpenServiceBean userServiceItem = userList.get(position);
        intent.putExtra("service_name", userServiceItem.getSERVICE_NAME());
        intent.putExtra("service_id", userServiceItem.getSERVICE_ID());
        intent.putExtra("card_aid", userServiceItem.getCARD_AID());
        startActivity(intent);
    }
}
