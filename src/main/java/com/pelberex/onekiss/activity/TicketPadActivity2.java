/*
 * Shows the user's ticket pack in a grid and lets them pick one ticket type to buy more of or to
 * refund. Without a stored token it first opens login for a result; otherwise it posts the user id
 * and token to fetch the pack. A successful fetch replaces the list, collects the items with
 * ETICKET_TYPE 1 and sorts them, then reads a balance from the SIM card on a background task. That
 * balance is split into per-item ticket counts before the grid is redrawn. The selection lives in
 * selectedTicket and goes to the adapter on every redraw, and returns from the login and refund
 * screens come back through onActivityResult.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.adapter.TicketPadAdapter;
import com.pelberex.onekiss.bean.TicketItem;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketPadActivity2 extends OneKissBaseActivity implements
        View.OnClickListener {
    public static final int REQUEST_CODE_REFUND = 1;
    private static final int REQUEST_CODE_LOGIN = 2;
    TitleBuilder titleBuilder;
    private GridView mGridView;
    private LinearLayout layoutBtn;
    private Button btnBuyTicket, btnRefund;
    private TicketPadAdapter adapter;
    /**
     * Starts empty and is handed to the adapter at setup; a fetch later swaps in a new list
     * object, which is passed to the adapter again through checkedList.
     */
    private List<TicketItem> list = new ArrayList<TicketItem>();
    /**
     * Compared by reference, so tapping the item that is already selected clears the selection.
     */
    private TicketItem selectedTicket;

    private List<TicketItem> eTicketItems;
    private Activity activity;
    /**
     * Balance read from the SIM as a hex number; getTicketItem spends it down during refreshList,
     * so after a refresh it holds only what was left over.
     */
    private int eticketMoney = 0;
    /**
     * Holds the CARD_AID of the last ETICKET_TYPE 1 item in list order, and stays empty until
     * getETicketItems finds one.
     */
    private String eTicketAID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticketpag);
        activity = this;
        initTitleBar();
        initView(getWindow().getDecorView());
        initEvent();
        initListView();
        // Without a token the pack cannot be fetched, so login runs first and onActivityResult
        // starts the fetch once login returns RESULT_OK.
        String token = SharePreferenceManager.instance().getToken(this);
        if (StringUtils.isEmptyNull(token)) {
            // The launching intent is reused, so its extras go along to the login screen, together
            // with is_skip set to true.
            Intent intent = getIntent();
            intent.setClass(this, LoginActivity.class);
            intent.putExtra("is_skip", true);
            startActivityForResult(intent, REQUEST_CODE_LOGIN);
        } else {
            getTicketList();
        }
        ApplicationController.getInstance().addCurrentActivity(this);
    }

    private void initTitleBar() {
        titleBuilder = new TitleBuilder(this)
                .setLeftImage(R.drawable.iv_back)
                .setTitleText(getString(R.string.ticketPad))
                .setLeftOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
    }

    public void initView(View view) {
        mGridView = (GridView) view.findViewById(R.id.mGridView);
        // The text view stays visible while the adapter has no items, such as before the first
        // fetch or after a fetch that returns nothing.
        mGridView.setEmptyView(view.findViewById(R.id.myText));
        layoutBtn = (LinearLayout) view.findViewById(R.id.id_ticketPageBtn);
        // The buy and refund buttons stay hidden until a ticket is selected.
        layoutBtn.setVisibility(View.GONE);
        btnBuyTicket = (Button) view.findViewById(R.id.buyTicket);
        btnRefund = (Button) view.findViewById(R.id.refund);

    }

    /**
     * 事件
     */
    private void initEvent() {
        btnBuyTicket.setOnClickListener(this);
        btnRefund.setOnClickListener(this);
    }

    private void initListView() {
        adapter = new TicketPadAdapter(activity, list);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                TicketItem info = list.get(position);
                // Tapping item A selects it and shows the buttons; tapping A again clears the
                // selection and hides them; tapping B while A is selected moves the selection to
                // B.
                if (selectedTicket != null && selectedTicket == info)
                    selectedTicket = null;
                else
                    selectedTicket = info;
                adapter.checkedList(list, selectedTicket);
                if (selectedTicket != null)
                    layoutBtn.setVisibility(View.VISIBLE);
                else
                    layoutBtn.setVisibility(View.GONE);
            }
        });
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buyTicket:
                if (selectedTicket != null) {
                    Intent intent = new Intent(activity,
                            ServiceETicketActivity.class);
                    // Only the service id identifies the ticket type; the name is sent empty.
                    intent.putExtra("service_id", selectedTicket.getSERVICE_ID());
                    intent.putExtra("service_name", "");
                    startActivity(intent);
                }
                break;
            case R.id.refund:

                if (selectedTicket != null) {
                    // ETICKET_NUM is filled from the SIM balance only for e-ticket items, so a
                    // refund needs at least one ticket counted there.
                    if (selectedTicket.getETICKET_NUM() > 0) {
                        // The activity's own intent is changed in place and sent, so any launch
                        // extras go to the refund screen along with the service id.
                        Intent intent = activity.getIntent();
                        intent.setClass(activity, RefundTicketActivity.class);
                        intent.putExtra("service_id", selectedTicket.getSERVICE_ID());
                        startActivityForResult(intent, REQUEST_CODE_REFUND);
                    } else {
                        ToastUtils.showToast(activity, "没有可退的票", Toast.LENGTH_SHORT);
                    }
                } else {
                    ToastUtils.showToast(activity, "请选择您要退的电子票类型",
                            Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getTicketList() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", SharePreferenceManager.instance().getUserId(activity));
        params.put("token", SharePreferenceManager.instance().getToken(activity));
        // The error and network-failure callbacks do nothing, so after a failed call the grid
        // keeps whatever it showed before.
        VolleyNetworkHelper.doPostResultString(activity, ServiceUrlConstant.ETICKET_PACK_URL,
                params, "获取票包数据中", new VolleyNetworkHelper.PostResponseCallBack() {
                    @Override
                    public void SuccResponse(String resString) {
                        // Only a non-empty result replaces the field, goes to the adapter and
                        // starts the SIM balance read, so the field always matches the grid.
                        List<TicketItem> parsed = JSON.parseArray(resString, TicketItem.class);

                        if (parsed != null && parsed.size() > 0) {
                            list = parsed;
                            adapter.checkedList(list, selectedTicket);
                            reloadETicketData();
                        }
                    }

                    @Override
                    public void ErrorResponse(String errorcode, String errommsg) {
                    }

                    @Override
                    public void NetErrorResponse() {
                    }
                });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login and refund use separate request codes. Any return from refund reloads the pack,
        // as the refund screen sets no result. A login result other than RESULT_OK, including a
        // cancelled login, finishes this screen.
        if (requestCode == REQUEST_CODE_REFUND) {
            getTicketList();
        } else if (requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
            getTicketList();
        } else if (requestCode == REQUEST_CODE_LOGIN) {
            finish();
        }
    }

    public Activity getCurrentActivity() {
        return activity;
    }

    private void getETicketMoney(final String AID) {
        // The card command runs off the main thread, and the result is applied in onPostExecute on
        // the main thread, where the fields and adapter are touched.
        final AsyncTask<Void, Void, String> getTransactionInfoTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params1) {
                String moneyString = "";
                try {
                    System.out.println("--AID---->" + AID);
                    // If the command throws IOException, moneyString stays empty and onPostExecute
                    // leaves the counts unchanged.
                    moneyString = SIMCardUtil.getInstance().sendApduCommand(AID, "805c000204");
                } catch (IOException e) {
                }
                return moneyString;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The channel is closed after every attempt, whether the read worked or not.
                SIMCardUtil.getInstance().closeChannel();
                if (!result.equals("")) {
                    // The reply is read as base 16; for example "01F4" gives 500, which
                    // getTicketItem then shares out across the sorted items.
                    eticketMoney = Integer.parseInt(result, 16);
                    refreshList();
                }
            }
        };

        getTransactionInfoTask.execute();
    }

    /**
     * The sort must run first, because building the e-ticket list sets eTicketAID, which the card
     * read needs.
     */
    private void reloadETicketData() {
        eTicketsSort();
        getETicketMoney(eTicketAID);
    }

    private void refreshList() {
        // The walk goes in sorted order, so items earlier in the sort take their share of the
        // balance first. Each item is written back at its position in list, and indexOf finds it
        // there because eTicketItems holds the same objects.
        for (TicketItem info : eTicketItems) {
            int index = list.indexOf(info);
            if (index >= 0) {
                info = getTicketItem(info);
                list.set(index, info);
            }
        }
        adapter.checkedList(list, selectedTicket);
    }

    private void eTicketsSort() {
        eTicketItems = getETicketItems();
        Collections.sort(eTicketItems);
    }

    private TicketItem getTicketItem(TicketItem info) {
        // The remaining balance is shared out greedily. For example, balance 500 with prices 200
        // then 100 gives 2 tickets and leaves 100, then 1 ticket and leaves 0. Once the balance
        // reaches 0, later items get an ETICKET_NUM of 0.
        if (eticketMoney > 0) {
            int num = eticketMoney / info.getPRICE().intValue();
            info.setETICKET_NUM(num);
            eticketMoney = eticketMoney - num * info.getPRICE().intValue();
        } else {
            info.setETICKET_NUM(0);
        }

        return info;
    }

    /**
     * Only items with ETICKET_TYPE 1 count as e-tickets; if several qualify, each one overwrites
     * eTicketAID, so the last one's card AID is used.
     */
    private List<TicketItem> getETicketItems() {
        List<TicketItem> items = new ArrayList<TicketItem>();
        for (TicketItem item : list) {
            //自定义等于电子票类型的值
            if (item.getETICKET_TYPE() == 1) {
                eTicketAID = item.getCARD_AID();
                items.add(item);
            }
        }

        return items;
    }
    
}
