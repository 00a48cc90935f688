/*
 * Lists unread messages in a pull-to-refresh list: system messages fetched from the server, stored
 * through SystemMsgDao and shown ten at a time, plus electronic-ticket messages. View creation
 * resets paging and calls getUnReadSystemMsgList. Its success, error and cache-fallback paths end
 * in loadMoreSystemMsgs, which reads every stored message back from the DAO and gives the current
 * ten-item slice to the adapter. Then getUnReciveTicketMsgList loads ticket messages into the same
 * adapter. currentPage, the adapter and the pull mode are shared state: pulling down resets to
 * page 1 and refetches, and pulling up shows the next slice after a short delay. Tapping a bill
 * message that has a payment order id opens its bill detail.
 */
package com.pelberex.onekiss.message.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.BaseFragment;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.BillDetailActivity;
import com.pelberex.onekiss.adapter.UnReadMessageAdapter;
import com.pelberex.onekiss.bean.NoReciveTicketMsg;
import com.pelberex.onekiss.bean.SystemMsg;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.dao.SystemMsgDao;
import com.pelberex.onekiss.net.CacheDataHelper;
import com.pelberex.onekiss.net.CacheDataResultListener;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentMessageMSG extends BaseFragment implements
        AdapterView.OnItemClickListener {

    private Activity activity;
    private TextView tvNoData;
    private PullToRefreshListView refreshListView;

    private List<SystemMsg> sysMsgList = new ArrayList<SystemMsg>();
    private List<NoReciveTicketMsg> ticketMsgList = new ArrayList<NoReciveTicketMsg>();

    /**
     * The next page of stored system messages to display. It starts at 1, loadMoreSystemMsgs
     * advances it after each slice that is not the last, and onCreateView and pull-down reset it.
     */
    private int currentPage = 1;// 当前页码，每页10条

    private UnReadMessageAdapter adapter;

    /**
     * Set from the latest ticket response and passed to the adapter together with the ticket list.
     */
    private boolean hasTicketMsg = false;// 标记是否有未接电子票消息

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = getActivity();

        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_messagelog, null);
        tvNoData = (TextView) view.findViewById(R.id.myText);
        refreshListView = (PullToRefreshListView) view.
                findViewById(R.id.mListView);
        refreshListView.setEmptyView(tvNoData);

        // BOTH allows pull-down refresh and pull-up load-more. loadMoreSystemMsgs narrows this to
        // PULL_FROM_START once the last slice is shown, or when there are ten or fewer messages.
        // Pull-down restores BOTH.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshListView.setOnRefreshListener(myRefreshListener2);
        refreshListView.setOnItemClickListener(this);//设置ListView的item点击事件
        // 提示词更改
        ILoadingLayout startLabels = refreshListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新...");
        startLabels.setRefreshingLabel("正在载入...");
        startLabels.setReleaseLabel("放开刷新...");
        ILoadingLayout endLabels = refreshListView.getLoadingLayoutProxy(
                false, true);
        endLabels.setPullLabel("上拉刷新...");
        endLabels.setRefreshingLabel("正在载入...");
        endLabels.setReleaseLabel("放开刷新...");
        // Reset on every view creation, so a recreated view starts from the first slice. Dropping
        // the adapter makes loadMoreSystemMsgs or loadUnReciveTicketMsgList create a fresh one and
        // attach it to the new list view.
        hasTicketMsg = false;
        currentPage = 1;
        if (adapter != null) {
            adapter = null;
        }
        getUnReadSystemMsgList();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 添加对应的数据
     */
    private void loadMoreSystemMsgs() {

        // The whole stored set is read again on each call and sliced in memory, so each slice
        // reflects what the DAO holds now, including messages just added by
        // loadUnReadSystemMsgList. If the DAO returns null or an empty list, nothing is loaded, no
        // adapter is created and the refresh indicator is not completed here.
        SystemMsgDao dao = new SystemMsgDao(activity);
        sysMsgList = dao.getAllSystemMsgs();
        if (sysMsgList != null && sysMsgList.size() > 0) {
            System.out.println("系统消息总数：" + sysMsgList.size());
            int counts = 0;
            List<SystemMsg> systemMsgs;
            // counts is the number of ten-item pages, rounded up. For example, 23 messages give 23
            // / 10 + 1 = 3 pages, while 20 messages give exactly 2.
            if (sysMsgList.size() % 10 == 0) {
                counts = sysMsgList.size() / 10;
            } else {
                counts = sysMsgList.size() / 10 + 1;
            }
            if (sysMsgList.size() <= 10) {
                refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            // The final page runs to the end of the list instead of to currentPage * 10. With 23
            // messages, page 3 is subList(20, 23), while pages 1 and 2 are subList(0, 10) and
            // subList(10, 20).
            if (currentPage == counts) {
                systemMsgs = sysMsgList.subList((currentPage - 1) * 10, sysMsgList.size());
            } else {

                systemMsgs = sysMsgList.subList((currentPage - 1) * 10, currentPage * 10);
            }
            if (adapter == null) {
                adapter = new UnReadMessageAdapter(activity);
                refreshListView.setAdapter(adapter);
            }
            // The adapter receives currentPage along with the slice, before the page counter moves
            // on.
            adapter.loadSystemMsgList(systemMsgs, currentPage);
            // On the last page the refresh is finished and pull-up is disabled. Otherwise
            // currentPage is advanced so the next pull-up loads the following slice, and the
            // pending refresh is completed elsewhere, by FinishRefresh or by the ticket load.
            if (currentPage == counts) {
                refreshListView.onRefreshComplete();
                refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                currentPage++;
            }
        }
    }

    /**
     * 获取系统消息
     */
    private void getUnReadSystemMsgList() {

        final String url = ServiceUrlConstant.UNREAD_NEWS;
        String userId = SharePreferenceManager.instance().getUserId(activity);
        String token = SharePreferenceManager.instance().getToken(activity);
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("token", token);
        // pageNo and pageCount send the current page and a page size of ten. The reply is stored
        // in the DAO and then sliced locally by loadMoreSystemMsgs.
        params.put("pageNo", String.valueOf(currentPage));
        params.put("pageCount", "10");// 每页数量
        // The cache key combines the endpoint with the user id, so each user has a separate cached
        // reply.
        final String cacheUrl = url + "_" + userId;
        VolleyNetworkHelper.doPostResultString(activity, url, params,
                "正在获取数据，请稍等...", new VolleyNetworkHelper.PostResponseCallBack() {

                    @Override
                    public void SuccResponse(String res) {
                        loadUnReadSystemMsgList(cacheUrl, res, false);
                    }

                    @Override
                    public void LogoutResponse() {
                        // 请求了消息，但是是没有登录
                    }

                    @Override
                    public void ErrorResponse(String code, String message) {
                        // On a server error the messages already stored are still shown, and the
                        // ticket request still runs.
                        loadMoreSystemMsgs();
                        getUnReciveTicketMsgList();
                    }

                    @Override
                    public void NetErrorResponse() {
                        // On network failure, the last saved reply for this user is read back and
                        // sent through the same path with isFromCache true. This way it is not
                        // written again to the DAO or to the cache.
                        CacheDataHelper.getInstance(activity)
                                .getJSONCache(cacheUrl,
                                        CacheDataHelper.ConfigCacheModel.CONFIG_CACHE_MODEL_LONG,
                                        new CacheDataResultListener() {

                                            @Override
                                            public void backCacheDataResult(
                                                    String result) {
                                                loadUnReadSystemMsgList(
                                                        cacheUrl, result, true);
                                            }
                                        });
                    }
                }, true);
    }

    private void loadUnReadSystemMsgList(String cacheUrl, String res,
                                         boolean isFromCache) {
        // Only a non-empty, freshly fetched reply is written to the DAO and cache. An empty or
        // cached reply still goes on to show stored messages and fetch ticket messages, so those
        // two steps run in every case.
        List<SystemMsg> lists = JSON.parseArray(res, SystemMsg.class);
        if (lists != null && lists.size() > 0) {
            if (!isFromCache) {
                SystemMsgDao dao = new SystemMsgDao(activity);
                dao.addAllSystemMsgs(lists);
                CacheDataHelper.getInstance(activity).saveJSONCache(res,
                        cacheUrl);
            }
        }
        loadMoreSystemMsgs();
        getUnReciveTicketMsgList();
    }

    /**
     * 获取电子票消息
     */
    private void getUnReciveTicketMsgList() {

        final String url = ServiceUrlConstant.USREAD_ETICKET;
        String userId = SharePreferenceManager.instance().getUserId(activity);
        String token = SharePreferenceManager.instance().getToken(activity);
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("token", token);
        final String cacheUrl = url + "_" + userId;
        // No wait message is passed for this second request. On a server error it only completes
        // the refresh indicator.
        VolleyNetworkHelper.doPostResultString(activity, url, params, null,
                new VolleyNetworkHelper.PostResponseCallBack() {

                    @Override
                    public void SuccResponse(String res) {
                        loadUnReciveTicketMsgList(cacheUrl, res, false);
                    }

                    @Override
                    public void LogoutResponse() {
                        // 请求了消息，但是是没有登录
                    }

                    @Override
                    public void ErrorResponse(String code, String message) {
                        refreshListView.onRefreshComplete();
                    }

                    @Override
                    public void NetErrorResponse() {// 如果请求失败从缓存中读取
                        CacheDataHelper.getInstance(activity)
                                .getJSONCache(cacheUrl, CacheDataHelper.ConfigCacheModel.CONFIG_CACHE_MODEL_LONG,
                                        new CacheDataResultListener() {

                                            @Override
                                            public void backCacheDataResult(
                                                    String result) {
                                                loadUnReciveTicketMsgList(url,
                                                        result, true);
                                            }
                                        });
                    }
                }, false);
    }

    private void loadUnReciveTicketMsgList(String cacheUrl, String res,
                                           boolean isFromCache) {
        // A null or empty response only ends the refresh. A non-empty one creates the adapter if
        // none exists yet, because loadMoreSystemMsgs creates none when no system messages are
        // stored.
        if (!StringUtils.isEmptyNull(res)) {
            if (adapter == null) {
                adapter = new UnReadMessageAdapter(activity);
                refreshListView.setAdapter(adapter);
            }
            ticketMsgList = JSON.parseArray(res, NoReciveTicketMsg.class);
            if (ticketMsgList != null && ticketMsgList.size() > 0) {
                hasTicketMsg = true;
                if (!isFromCache) {
                    CacheDataHelper.getInstance(activity).saveJSONCache(res,
                            cacheUrl);
                }
            } else {
                hasTicketMsg = false;
                // The empty-view text changes only when there are neither ticket messages nor
                // stored system messages.
                if (sysMsgList == null || sysMsgList.size() <= 0) {
                    tvNoData.setText("暂无系统消息");
                }

            }
            // The adapter gets the list even when it is empty or null, together with the flag, so
            // a response without ticket messages also updates it.
            adapter.loadTicketMsgList(ticketMsgList, hasTicketMsg);
            refreshListView.onRefreshComplete();
        } else {
            refreshListView.onRefreshComplete();
        }
    }

    /**
     * Waits 500 ms on a background thread, then on the UI thread shows the next stored slice and
     * ends the pull-up animation. Load-more makes no network request.
     */
    private class FinishRefresh extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // 重新获取数据
            loadMoreSystemMsgs();
            refreshListView.onRefreshComplete();
        }

    }

    // 上拉下拉监听
    private PullToRefreshBase.OnRefreshListener2<ListView> myRefreshListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // 下拉刷新
            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            // Pull-down restarts from page 1 and refetches from the server, which leads back into
            // loadMoreSystemMsgs and the ticket request.
            currentPage = 1;
            getUnReadSystemMsgList();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // 上拉加载更多
            new FinishRefresh().execute();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the adapter the list view itself reports, not from the field, so
        // position is resolved against what the view actually holds. Entries that are not
        // SystemMsg are ignored.
        Adapter adapter = parent.getAdapter();
        Object item = adapter.getItem(position);
        if (item instanceof SystemMsg) {
            SystemMsg systemMsg = (SystemMsg) item;
            //是账单消息，点击弹转到账单详情页面
            if (systemMsg.getNEWS_SYS_TYPE() == 4) {
                // A bill message without a payment order id shows a toast instead of opening the
                // detail screen.
                if (!StringUtils.isEmptyNull(systemMsg.getPAYMENT_ORDER_ID())) {
                    Intent intent = new Intent(activity, BillDetailActivity.class);
                    intent.putExtra("paymentOrderId", systemMsg.getPAYMENT_ORDER_ID());
                    activity.startActivity(intent);
                } else {
                    ToastUtils.showToast(activity, activity.getString(R.string.bill_id_empty), Toast.LENGTH_LONG);
                }
            }
        }
    }
}
