/*
 * Shows one virtual card service, lets the user open or close it, and starts a recharge for a
 * chosen amount. On create, a stored token chooses the request: logged-in users get the recharge
 * details (CardInfo, with discount rate and price list) and others get the plain VCard details;
 * both feed fillData. The flag isCloseService is shared by every open, close and card-check path
 * and drives the title bar's right text and the recharge button's visibility. A recharge flows
 * from a grid pick into ePayBeans, then the button, a SIM number read on a background thread,
 * submitOrder and EPayActivity, whose OK result reloads the details. A stored unfinished
 * transaction is resumed before any new recharge.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.SharePersistent;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.Eticket.BuyTicket;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.adapter.RechargeAdapter;
import com.pelberex.onekiss.bean.CardInfo;
import com.pelberex.onekiss.bean.EPayBean;
import com.pelberex.onekiss.bean.GoodsInfo;
import com.pelberex.onekiss.bean.SubmitOrderRequest;
import com.pelberex.onekiss.bean.SubmitOrderResponse;
import com.pelberex.onekiss.bean.VCard;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.serviceProcessing.CheckServicePersonalCallBack;
import com.pelberex.onekiss.serviceProcessing.ServiceProcessing;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.DensityUtil;
import com.pelberex.onekiss.util.MathExtend;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.ProgressDialogUtils;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.view.custom.SFProgrssDialog;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值界面
 */
public class ServiceVCardRechargeActivity extends OneKissBaseActivity implements OnClickListener, OnItemClickListener {
    /**
     * Built in initTitleBar; the network callbacks that call fillData use it, so it must exist
     * before either detail request returns.
     */
    TitleBuilder titleBuilder;
    ImageView iv_bracelet, iv_mobile;
    private GridView mGridView;
    /**
     * Amounts in whole yuan from the comma-free '#' list; onItemClick multiplies an entry by 100
     * to get fen. Starts empty and is replaced, and may become null, in fillRechargeData.
     */
    private List<Integer> moneys = new ArrayList<Integer>();
    private RechargeAdapter rechargeAdapter;
    private Intent intent;
    private String title;
    private int service_id;
    private Activity activity;
    private LinearLayout ll_cardDetail;
    /**
     * Recharge entries passed both to submitOrder and, as a parcelable list extra, to
     * EPayActivity; fillETicketBeans replaces an equal entry instead of adding a duplicate.
     */
    private ArrayList<EPayBean> ePayBeans = new ArrayList<EPayBean>();
    private Button btn_toRechange;
    private ImageView ivServiceLogo;//logo
    private TextView tvServiceExplain;//说明
    private TextView tvServiceName;//名称

    private TextView tvBalanceMoney;//余额
    private TextView tvCardID;//卡号
    private TextView tvDiscountRate;//折扣率

    /**
     * Set when the user picks an allowed device in alertDialog's chooser; reset to false each time
     * the dialog opens.
     */
    private boolean isChecked;

    private VCard vcard;
    /**
     * Logged-in service details; null until getCardServiceRechargeDetail succeeds, and read by the
     * open, close, balance, SIM and order paths.
     */
    private CardInfo vcardLogin;
    /**
     * Request code for EPayActivity; onActivityResult treats an OK result like a login and reloads
     * the details so the new balance shows.
     */
    private static final int REQUEST_CODE_BUYTICKET = 0x1001;
    private final String GET_SIM_NO = "获取信息中";
    private final String GET_SIM_NO_FAIL = "获取信息失败";
    /**
     * True while the service counts as not opened, so the right title button offers "open"; false
     * makes it offer "close" and shows the recharge button.
     */
    private boolean isCloseService = true;
    /**
     * Public message for the refund progress dialog, also used from the static refund method.
     */
    public static final String dialogMsg = "请求退款中";
    /**
     * Holds the dialog from showDialog so dismissDialog can hide the same instance.
     */
    private SFProgrssDialog m_customProgrssDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_vcardrecharge);
        activity = this;
        // initView must run before initTitleBar because it reads the service name from the intent
        // into title, which the title bar shows first.
        initView();
        initEvent();
        initTitleBar();
        // The token alone decides which detail request runs; an empty or null token means not
        // logged in.
        String token = SharePreferenceManager.instance().getToken(this);
        if (!StringUtils.isEmptyNull(token)) {
            //已登录获取折扣优惠信息
            getCardServiceRechargeDetail();
        } else {
            //未登录
            getCardServiceDetail();
        }
        // Registers this screen with the application's activity tracking.
        ApplicationController.getInstance().addCurrentActivity(this);
    }

    @Override
    public void initView() {
        intent = getIntent();
        title = intent.getStringExtra("service_name");
        // -1 when the caller sent no service id; it is still sent to the server as "-1".
        service_id = intent.getIntExtra("service_id", -1);
        ivServiceLogo = (ImageView) findViewById(R.id.iv_service_logo);
        tvServiceExplain = (TextView) findViewById(R.id.tv_service_explain);
        tvServiceName = (TextView) findViewById(R.id.tv_service_name);

        iv_bracelet = (ImageView) findViewById(R.id.iv_bracelet);
        iv_mobile = (ImageView) findViewById(R.id.iv_mobile);

        mGridView = (GridView) findViewById(R.id.eCardGridView);

        ll_cardDetail = (LinearLayout) findViewById(R.id.ll_cardDetail);
        tvDiscountRate = (TextView) findViewById(R.id.tvDiscountRate);
        tvBalanceMoney = (TextView) findViewById(R.id.tvBalanceMoney);
        tvCardID = (TextView) findViewById(R.id.tvCardID);
        // Placeholder balance and card number until fillData or a card balance read replaces them.
        tvBalanceMoney.setText("0.00元");
        tvCardID.setText("0000000000000000");
        btn_toRechange = (Button) findViewById(R.id.btn_toRecharge);
        btn_toRechange.setOnClickListener(this);
        // The adapter starts on the empty list, so the grid shows nothing until fillRechargeData
        // reloads it with the server's amounts.
        rechargeAdapter = new RechargeAdapter(this, moneys);
        mGridView.setAdapter(rechargeAdapter);

        mGridView.setNumColumns(moneys.size());
        mGridView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mGridView.setOnItemClickListener(this);
    }

    /**
     * Used by both detail paths: fillRechargeData passes its CardInfo here, so both result types
     * fill the same header, title and device icons.
     */
    private void fillData(VCard vcard) {
        title = vcard.getSERVICE_NAME();
        titleBuilder.setTitleText(title);
        // IF_OPEN 1 means the server reports the service open. Outside the demo build this branch
        // leaves the title text and button untouched; checkHasCapPageTask sets them after checking
        // the card itself.
        if (vcard.getIF_OPEN() == 1) {//开通
            isCloseService = false;
            if (ApplicationController.isDemoVersion) {//演示版本
                //允许关闭服务
                titleBuilder.setRightText(getString(R.string.text_close_service));
                btn_toRechange.setVisibility(View.VISIBLE);
            }
            tvCardID.setText(vcard.getVCARD_NO());
        } else {
            // A closed service hides the recharge button and offers "open" in the title bar in
            // every build.
            isCloseService = true;
            titleBuilder.setRightText(getString(R.string.text_open_service));
            btn_toRechange.setVisibility(View.GONE);
        }
        // Loads the logo over the network, with the same placeholder drawable used while loading
        // and on error.
        VolleyNetworkHelper.loadImageByVolley(this, vcard.getSERVICE_LOGO(), ivServiceLogo, R.drawable.square, R.drawable.square);
        tvServiceName.setText(vcard.getSERVICE_NAME());
        tvServiceExplain.setText(vcard.getSERVICE_EXPLAIN());
        String service_eqm_type = vcard.getSERVICE_EQM_TYPE();
        if (!StringUtils.isEmptyNull(service_eqm_type)) {
            // SERVICE_EQM_TYPE is a '#'-separated list of integers. Both icons start hidden and
            // each token shows its own: "1#4" shows both mobile and bracelet. A non-numeric token
            // makes parseInt throw.
            iv_mobile.setVisibility(View.GONE);
            iv_bracelet.setVisibility(View.GONE);
            for (String eqmType : service_eqm_type.split("#")) {
                int type = Integer.parseInt(eqmType);
                showEqmType(type);
            }
        }
    }

    /**
     * Types 1–3 all show the phone icon and 4 the bracelet. Any other value shows nothing.
     */
    private void showEqmType(int type) {
        //1-手机apk。2-手机近端；3-手机双模；4-安全手环
        switch (type) {
            case 1:
                iv_mobile.setVisibility(View.VISIBLE);
                break;
            case 2:
                iv_mobile.setVisibility(View.VISIBLE);
                break;
            case 3:
                iv_mobile.setVisibility(View.VISIBLE);
                break;
            case 4:
                iv_bracelet.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Marks the picked cell so the adapter can highlight it.
        if (rechargeAdapter != null) {
            rechargeAdapter.setSelected(position);
        }
        if (moneys != null && moneys.size() > 0) {
            // Adds or replaces one entry with count 1. Example: amount 50 and rate "9.5" give a
            // true price of 5000 fen and a discounted "47.50", which becomes 4750 fen.
            fillETicketBeans(0, 1, moneys.get(position) * 100, MathExtend.multiplyToInt(getDiscountMoney(String.valueOf(moneys.get(position)), vcardLogin.getDISCOUNT_RATE()), "100"), title,
                    service_id);
        }
    }

    /**
     * 优惠折扣计算
     *
     * @param price         原价
     * @param discount_rate 折扣率
     * @return 折后金额
     */
    private String getDiscountMoney(String price, String discount_rate) {

        // The rate is out of 10, so it is divided by 10 first. Example: price "50", rate "8" gives
        // 50 × 0.8 = "40", formatted as "40.00".
        String money = MathExtend.multiply(price, MathExtend.divide(discount_rate, "10"));
        return getMoney(money);
    }

    private String getMoney(String money) {
        // An empty product string gives "0.00"; otherwise the value is rounded to two decimals by
        // the pattern, e.g. "47.5" becomes "47.50".
        if (money.length() > 0) {
            double f = Double.parseDouble(money);
            DecimalFormat df = new DecimalFormat("#0.00");
            return df.format(f);
        } else {
            return "0.00";
        }
    }

    private void fillETicketBeans(int eticket_id, int eticket_num,
                                  long truePrice, int discountPrice, String serviceName,
                                  int service_id) {
        // Constructor order is id, name, discounted price, true price, count, service id; the long
        // true price is narrowed to int.
        EPayBean ePayBean = new EPayBean(eticket_id, serviceName, discountPrice,
                (int) truePrice, eticket_num, service_id);
        // indexOf relies on EPayBean's equality, so whether a new pick replaces an old entry or is
        // appended depends on how that class compares entries.
        int pos = ePayBeans.indexOf(ePayBean);
        if (pos >= 0) {// 已经有了
            ePayBeans.set(pos, ePayBean);
        } else {
            ePayBeans.add(ePayBean);
        }
    }

    // 是否有充值的条目
    private boolean isHasTickets() {
        // True when at least one entry has a positive count. onItemClick always stores count 1, so
        // any grid pick makes this true.
        boolean isHas = false;
        if (ePayBeans != null && ePayBeans.size() > 0) {
            for (EPayBean ePayBean : ePayBeans) {
                if (ePayBean.getETICKET_NUM() > 0) {
                    isHas = true;
                }
            }
        }
        return isHas;
    }

    private void fillRechargeData(CardInfo vcardLogin) {
        fillData(vcardLogin);
        ll_cardDetail.setVisibility(View.VISIBLE);

        // The rate string must parse as a float or this throws. It is shown only strictly between
        // 0 and 10, so "10" (no discount) and "0" show no label, while "8.5" shows "8.5折".
        float rate = Float.parseFloat(vcardLogin.getDISCOUNT_RATE());
        if (rate > 0 && rate < 10) {
            tvDiscountRate.setText(vcardLogin.getDISCOUNT_RATE() + "折");
        }
        // A null price string gives a null list, which skips the reload and leaves the grid on its
        // old list.
        moneys = getMoneyList(vcardLogin.getRCARD_PRICE());
        if (moneys != null && moneys.size() > 0) {
            rechargeAdapter.reloadRechargeList(moneys);
            // More than four amounts wrap into three columns (six amounts make two rows of three);
            // up to four stay in one row.
            if (moneys.size() > 4) {
                mGridView.setNumColumns(3);
            } else {
                mGridView.setNumColumns(moneys.size());
            }
        }
    }

    /**
     * 获取充值金额列表
     *
     * @param RCardPrice 以#分隔的金额
     * @return 金额列表，参数为null时返回null
     */
    private List<Integer> getMoneyList(String RCardPrice) {

        // Example: "10#20#50" gives [10, 20, 50]; any token that is not an integer makes parseInt
        // throw.
        List<Integer> lists = new ArrayList<Integer>();
        if (RCardPrice != null) {
            String[] arrs = RCardPrice.split("#");
            for (int i = 0; i < arrs.length; i++) {
                lists.add(Integer.parseInt(arrs[i]));
            }
            return lists;
        }
        return null;
    }

    /**
     * 设置标题栏
     */
    private void initTitleBar() {
        // The right text starts as "open service"; fillData, the card check and the open and close
        // callbacks change it later to match isCloseService.
        titleBuilder = new TitleBuilder(this).setLeftImage(R.drawable.iv_back)
                .setTitleText(title).setRightText(getString(R.string.text_open_service))
                .setLeftOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).setRightOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String token = SharePreferenceManager.instance().getToken(ServiceVCardRechargeActivity.this);
                        // 未登录
                        if (StringUtils.isEmptyNull(token)) {
                            Intent intent = getIntent();
                            intent.setClass(ServiceVCardRechargeActivity.this, LoginActivity.class);
                            intent.putExtra("is_skip", true);
                            startActivityForResult(intent, 1);

                        } else {// 已登录
                            if (vcardLogin == null) {
                                ToastUtils.showToast(ServiceVCardRechargeActivity.this,
                                        "虚拟卡服务详情数据为空", Toast.LENGTH_SHORT);
                                return;
                            }
                            // When the service is open, the tap asks to close it. Outside the demo
                            // build the card balance is read with isShowDialog true, and only a
                            // balance of 0 goes on to cancelServices.
                            if (!isCloseService) {
                                //点击关闭服务
                                MyDialog.showMsgDialog(ServiceVCardRechargeActivity.this, "温馨提示", "关闭服务后您将不能进行后续操作，确定要关闭吗？", true, true, new MyDialog.DialogBtnCallBack() {
                                    @Override
                                    public void confirmCallBack() {
                                        if (ApplicationController.isDemoVersion) {
                                            cancelServices();
                                        } else {
                                            getETicketMoney(vcardLogin.getCARD_AID() + "", tvBalanceMoney,true);
                                        }
                                    }

                                    @Override
                                    public void cancelCallBack() {

                                    }
                                });
                            } else {
                                //开通服务
                                //是否实名认证
                                if (vcardLogin.getAUTH_USER_USE() == 1) {//使用了实名认证
                                    //是否认证
                                    // AUTH_TYPE 2-认证待审核，3-认证已通过
                                    if (vcardLogin.getAUTH_TYPE() == 3) {//已认证，可以开通
                                        openETicketService();
                                    } else if (vcardLogin.getAUTH_TYPE() == 2) {
                                        //待审核
                                        MyDialog.showHintDialog(ServiceVCardRechargeActivity.this,
                                                "此实名认证用户正在审核中，审核通过后方能开通服务。",
                                                null, "确定", false, new MyDialog.DialogBtnCallBack() {
                                                    @Override
                                                    public void confirmCallBack() {

                                                    }

                                                    @Override
                                                    public void cancelCallBack() {

                                                    }
                                                });


                                    } else {//未认证，跳转到实名认证界面
                                        MyDialog.showHintDialog(ServiceVCardRechargeActivity.this,
                                                "使用该服务需要实名认证！",
                                                "取消", "去认证", true, new MyDialog.DialogBtnCallBack() {
                                                    @Override
                                                    public void confirmCallBack() {
                                                        Intent intent = getIntent();
                                                        intent.setClass(ServiceVCardRechargeActivity.this, AuthCenterActivity.class);
                                                        intent.putExtra("is_skip", true);
                                                        // Request code 2 makes onActivityResult mark the
                                                        // local auth state as pending review after a
                                                        // successful verification.
                                                        startActivityForResult(intent, 2);
                                                    }

                                                    @Override
                                                    public void cancelCallBack() {

                                                    }
                                                });

                                    }

                                } else {//未使用实名认证
                                    openETicketService();
                                }

                            }
                        }
                    }
                });
    }

    private void initEvent() {
    }

    /**
     * 获取卡服务详情（未登录）
     */
    private void getCardServiceDetail() {
        // The plain detail request sends the user id and token only when a user id is stored.
        Map<String, String> params = new HashMap<String, String>();
        params.put("serviceId", service_id + "");
        String userId = SharePreferenceManager.instance().getUserId(this);
        String token = SharePreferenceManager.instance().getToken(this);
        if (!StringUtils.isEmptyNull(userId)) {
            params.put("userId", userId);
            params.put("token", token);
        }
        VolleyNetworkHelper.doPostResultString(this, ServiceUrlConstant.SERVICE_VCARD_DETAIL, params, "加载虚拟卡服务详情中", new VolleyNetworkHelper.PostResponseCallBack() {
            @Override
            public void SuccResponse(String res) {
                // The response is parsed by fastjson into a VCard; a null parse result shows a
                // toast and leaves the screen on its placeholders.
                vcard = JSON.parseObject(res, VCard.class);
                if (vcard != null) {
                    fillData(vcard);
                } else {
                    ToastUtils.showToast(ServiceVCardRechargeActivity.this, "卡服务详情数据为空", Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void ErrorResponse(String code, String msg) {
                // A server-side error closes this screen without a message.
                finish();
            }

            @Override
            public void NetErrorResponse() {
                //获取服务详情失败
                ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
                finish();
            }
        });
    }

    /**
     * 获取卡服务详情（已登录）
     */
    private void getCardServiceRechargeDetail() {
        Map<String, String> params = new HashMap<String, String>();
        // Both credentials are read from preferences at call time; this is also the reload path
        // after login and after payment.
        params.put("userId", SharePreferenceManager.instance().getUserId(this));
        params.put("token", SharePreferenceManager.instance().getToken(this));
        params.put("serviceId", service_id + "");

        VolleyNetworkHelper.doPostResultString(this, ServiceUrlConstant.SERVICE_VCARD_RECHARGE_INFO, params, "正在获取虚拟卡充值详情...", new VolleyNetworkHelper.PostResponseCallBack() {
            @Override
            public void SuccResponse(String res) {
                // fillRechargeData goes through fillData, which sets isCloseService from IF_OPEN,
                // so the check below sees the server's open state.
                vcardLogin = JSON.parseObject(res, CardInfo.class);
                if (vcardLogin != null) {
                    fillRechargeData(vcardLogin);
                    String token = SharePreferenceManager.instance().getToken(ServiceVCardRechargeActivity.this);
                    // 如果开通，向sim卡发送查询命令
                    if (!ApplicationController.isDemoVersion && !StringUtils.isEmptyNull(token) && !isCloseService) {
                        //检查卡上是否存在capPage
                        checkHasCapPageTask(false);
                    }
                } else {
                    ToastUtils.showToast(ServiceVCardRechargeActivity.this, "卡服务详情数据为空", Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void ErrorResponse(String code, String msg) {
                finish();
            }

            @Override
            public void NetErrorResponse() {
                //获取服务详情失败
                ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
                finish();
            }
        });
    }

    /**
     * 关闭服务
     */
    private void cancelServices() {
        Map<String, String> params = new HashMap<>();
        params.put("userId", SharePreferenceManager.instance().getUserId(this));
        params.put("token", SharePreferenceManager.instance().getToken(this));
        // The close request takes a serviceIds parameter, here filled with the single service id.
        params.put("serviceIds", vcardLogin.getSERVICE_ID() + "");

        VolleyNetworkHelper.doPostResultString(this, ServiceUrlConstant.DELETE_USERSERVICE_URL, params, "正在关闭服务...", new VolleyNetworkHelper.PostResponseCallBack() {
            @Override
            public void SuccResponse(String res) {
                // Only a success changes state; a server error leaves the screen as it was, with
                // no message.
                isCloseService = true;
                titleBuilder.setRightText(getString(R.string.text_open_service));
                btn_toRechange.setVisibility(View.GONE);
                ToastUtils.showToast(ServiceVCardRechargeActivity.this, "关闭服务成功", Toast.LENGTH_SHORT);
            }

            @Override
            public void ErrorResponse(String code, String msg) {

            }

            @Override
            public void NetErrorResponse() {
                ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, including a cancelled login or verification, closes this
        // screen as well.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1://登录
                // Login (code 1) and a finished payment both reload the logged-in details, which
                // refreshes the discount, prices and open state.
                case REQUEST_CODE_BUYTICKET://充值完毕后，回到此处，要以登录状态，显示虚拟卡余额
                    getCardServiceRechargeDetail();
                    break;
                case 2://用户认证
                    //改为认证待审核
                    if (vcardLogin != null) {
                        // Local state only: the next tap on "open" shows the pending review dialog
                        // without asking the server again.
                        vcardLogin.setAUTH_TYPE(2);
                    }
                    break;
                default:
                    break;
            }
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_toRecharge:
                //如果存在未完成的事务，继续做事务
                String str = SharePreferenceManager.instance().getAbnormalTransaction(this);
                if (!StringUtils.isEmpty(str)) {
                    buyTicketAbnormalTransaction();
                    return;
                }
                // Without a picked amount nothing is read from the SIM.
                if (isHasTickets())
                    getSimNOTask();
                else {
                    ToastUtils.showToast(this, "请选择充值金额", Toast.LENGTH_LONG);
                    return;
                }
                break;
        }
    }

    @Override
    public Activity getCurrentActivity() {
        return null;
    }

    /**
     * dialog
     *
     * @param service_eqm_type 设备类型
     */
    private void alertDialog(final int service_eqm_type) {
        // The chooser is sized from the screen: 100 pixels narrower than the screen and half its
        // height.
        int width = DensityUtil.getScreenWidth(this);
        int height = DensityUtil.getScreenHeight(this);
        isChecked = false;
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        // show runs before setLayout and setContentView because the dialog's window is only set up
        // once it is shown; the later findViewById calls then find views from dialog_securitymode.
        alert.show();
        alert.getWindow().setLayout(width - 100, height / 2);
        alert.getWindow().setContentView(R.layout.dialog_securitymode);
        alert.findViewById(R.id.layout_securityCard).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //1-手机apk。2-手机近端；3-手机双模；4-安全手环
                if (service_eqm_type == 2) {
                    ToastUtils.showToast(ServiceVCardRechargeActivity.this, "服务不支持此设备类型", Toast.LENGTH_SHORT);
                } else {
                    isChecked = true;
                    alert.findViewById(R.id.iv_selectCard).setVisibility(View.VISIBLE);
                    alert.findViewById(R.id.iv_selectBracelet).setVisibility(View.INVISIBLE);
                }
            }
        });
        alert.findViewById(R.id.layout_securityBracelet).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service_eqm_type == 1) {
                    ToastUtils.showToast(ServiceVCardRechargeActivity.this, "服务不支持此设备类型", Toast.LENGTH_SHORT);
                } else {
                    isChecked = true;
                    alert.findViewById(R.id.iv_selectCard).setVisibility(View.INVISIBLE);
                    alert.findViewById(R.id.iv_selectBracelet).setVisibility(View.VISIBLE);
                }
            }
        });

        final Button btnDialogCancel = (Button) alert.findViewById(R.id.btn_cancel);
        final Button btnSure = (Button) alert.findViewById(R.id.btn_sure);
        btnDialogCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        btnSure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = SharePreferenceManager.instance().getToken(ServiceVCardRechargeActivity.this);
                // With a token, confirming needs a device choice and NFC hardware before opening;
                // without one it closes the dialog and goes to login with request code 1.
                if (!StringUtils.isEmptyNull(token)) {
                    //已登录 检验nfc设备是否可用
                    if (isChecked) {
                        alert.dismiss();
                        boolean hasNFC = checkNFCAdapter();
                        if (hasNFC) {
                            openService();
                        }
                    } else {
                        ToastUtils.showToast(ServiceVCardRechargeActivity.this, "请选择设备类型", Toast.LENGTH_SHORT);
                    }
                } else {
                    alert.dismiss();
                    // 跳转到登录页面
                    Intent intent = getIntent();
                    intent.setClass(ServiceVCardRechargeActivity.this, LoginActivity.class);
                    intent.putExtra("is_skip", true);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * 检查是否存在此服务
     *
     * @param isShowDialog 余额不为0时是否框提示 关闭服务时检查余额时使用
     */
    private void checkHasCapPageTask(final boolean isShowDialog) {
        // Asks the SIM, through ServiceProcessing, whether the service with this card AID is set
        // up; the callback's flag decides the open or closed state.
        ServiceProcessing.instance(this).checkServiceInit(vcardLogin.getCARD_AID() + "", new CheckServicePersonalCallBack() {
            @Override
            public void exist(boolean complete) {
                // A complete install counts as open and triggers a balance read. Passing
                // isShowDialog through lets a close request refuse a non-zero balance.
                if (complete) {
                    isCloseService = false;
                    titleBuilder.setRightText(getString(R.string.text_close_service));
                    btn_toRechange.setVisibility(View.VISIBLE);
                    //获取余额
                    getETicketMoney(vcardLogin.getCARD_AID() + "", tvBalanceMoney,isShowDialog);
                } else {
                    // An incomplete or missing install counts as closed even if the server said
                    // open.
                    isCloseService = true;
                    titleBuilder.setRightText(getString(R.string.text_open_service));
                    btn_toRechange.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * 开通服务
     */
    private void openETicketService() {
        // The demo build opens the service with a single server request; other builds install it
        // on the card, which first needs NFC hardware.
        if (ApplicationController.isDemoVersion) {
            //演示
            Map<String, String> params = new HashMap<String, String>();
            params.put("serviceId", service_id + "");
            params.put("userId", SharePreferenceManager.instance().getUserId(this));
            params.put("token", SharePreferenceManager.instance().getToken(this));

            VolleyNetworkHelper.doPostResultString(this, ServiceUrlConstant.SERVICE_OPEN, params, "正在开通服务...", new VolleyNetworkHelper.PostResponseCallBack() {
                @Override
                public void SuccResponse(String res) {
                    ToastUtils.showToast(ServiceVCardRechargeActivity.this, "服务开通成功", Toast.LENGTH_SHORT);
                    // On success the state switches to open exactly as in checkHasCapPageTask;
                    // server errors change nothing.
                    isCloseService = false;
                    titleBuilder.setRightText(getString(R.string.text_close_service));
                    btn_toRechange.setVisibility(View.VISIBLE);
                }

                @Override
                public void ErrorResponse(String code, String msg) {

                }

                @Override
                public void NetErrorResponse() {
                    ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
                }
            });
        } else {
            boolean hasNFC = checkNFCAdapter();
            if (hasNFC) {
                openService();
            }
        }
    }

    /**
     * 调用开通服务方法
     */
    private void openService() {
        String auxiliarySecurityDomainAID = "";
        String downCAPPlugUrl = "";
        // The operator code is stored in a static field of ApplicationController, so other code
        // sees the latest value. A code matching none of the three branches leaves both the
        // security domain and the download URL empty.
        ApplicationController.operator = PhoneHelper.instance(activity).getOperatorInformation();
        if (ApplicationController.operator.equals("0000")) {
            // CMCC
            auxiliarySecurityDomainAID = vcardLogin.getMOBILE_SE_DOMAIN();
            downCAPPlugUrl = vcardLogin.getMOBILE_CAP_URL();
        } else if (ApplicationController.operator.equals("0002")) {
            // CTCC
            auxiliarySecurityDomainAID = vcardLogin.getTELECOM_SE_DOMAIN();
            downCAPPlugUrl = vcardLogin.getTELECOM_CAP_URL();
        } else if (ApplicationController.operator.equals("0001")) {
            // CUCC
            auxiliarySecurityDomainAID = vcardLogin.getUNICOM_SE_DOMAIN();
            downCAPPlugUrl = vcardLogin.getUNICOM_CAP_URL();
        }
        System.out.println("downCAPPlugUrl------>" + downCAPPlugUrl);
        String serviceAID = vcardLogin.getCARD_AID();
        String CityCode = SharePersistent.getPerference(activity, "choose_city_code");
        String userID = SharePreferenceManager.instance().getUserId(activity);
        String account = SharePreferenceManager.instance().getAccount(activity);
        String token = SharePreferenceManager.instance().getToken(activity);
        String rqstType = "1";
        String serviceId = service_id + "";
        // All three of user id, account and token must be non-empty to install; otherwise the user
        // is sent to login with request code 1.
        if (!StringUtils.isEmpty(userID) && !StringUtils.isEmpty(account) && !StringUtils.isEmpty(token)) {
            ServiceProcessing.instance(this).openService(activity, downCAPPlugUrl, auxiliarySecurityDomainAID, serviceAID, CityCode, userID, account, token, rqstType, serviceId, new ServiceProcessing.ServiceCallBack() {
                @Override
                public void result(String code, String msg) {
                    ToastUtils.showToast(activity, msg, Toast.LENGTH_SHORT);
                    // "0000" from the install callback means success; any other code leaves the
                    // service closed. The message is shown in both cases.
                    if (code.equals("0000")) {
                        // 服务开通成功
                        isCloseService = false;
                        titleBuilder.setRightText(getString(R.string.text_close_service));
                        btn_toRechange.setVisibility(View.VISIBLE);

                    } else {
                        isCloseService = true;
                        titleBuilder.setRightText(getString(R.string.text_open_service));
                        btn_toRechange.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            Intent intent = getIntent();
            intent.setClass(this, LoginActivity.class);
            intent.putExtra("is_skip", true);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Reads the card balance over the SIM channel on a background thread. A caught IOException
     * leaves the result as "", so the balance label keeps its previous text. isShowDialog is true
     * only on the close-service path, where a non-zero balance blocks closing and a failed read
     * is told as such.
     */
    private void getETicketMoney(final String AID, final TextView tvMoney, final boolean isShowDialog) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String s = "";
                try {
                    // Sends a fixed command to the applet selected by AID; the response text is
                    // taken as a hexadecimal balance.
                    s = SIMCardUtil.getInstance().sendApduCommand(AID, "805c000204");
                } catch (IOException e) {

                }
                return s;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The SIM channel is closed after every read, whether or not the read succeeded.
                SIMCardUtil.getInstance().closeChannel();
                if (isShowDialog && StringUtils.isEmptyNull(result)) {
                    ToastUtils.showToast(activity, "读取卡片余额失败", Toast.LENGTH_SHORT);
                    return;
                }
                // 成功，返回余额（分，十六进制）
                if (!StringUtils.isEmptyNull(result)) {
                    // The balance is hexadecimal fen: "00001388" gives 5000 fen, shown as
                    // "50.00元". A non-hex reply makes this parseInt throw, since it is outside the
                    // try below.
                    int fen = Integer.parseInt(result, 16);
                    tvMoney.setText(getYuan(fen) + "元");
                }

                // The balance in fen. An unparsable result leaves -1, which is non-zero, so
                // closing is refused.
                int money = -1;
                try {
                    money = Integer.parseInt(result, 16);
                } catch (Exception e) {
                }
                if(isShowDialog) {
                    // A value of -1 also lands here, so an unparsed reply is treated as a non-zero
                    // balance.
                    if (money != 0) {//余额不为0，不能关闭
                        MyDialog.showMsgDialog(activity, "温馨提示", "余额不为0\n不允许关闭服务", false, false,
                                new MyDialog.DialogBtnCallBack() {
                                    @Override
                                    public void confirmCallBack() {

                                    }

                                    @Override
                                    public void cancelCallBack() {

                                    }
                                });
                    } else {
                        cancelServices();
                    }
                }
            }
        };
        task.execute();
    }

    // 元
    private String getYuan(int fen) {
        // Non-negative fen are shown as yuan with two decimals, e.g. 1234 gives "12.34"; a
        // negative value is returned as a plain integer string, e.g. -1 gives "-1".
        if (fen >= 0) {
            double f = MathExtend.divide(fen, 100.0, 2);
            DecimalFormat df = new DecimalFormat("#0.00");
            return df.format(f);
        } else {
            return String.valueOf(fen);
        }
    }

    /**
     * The dialog is kept in a field so the matching dismissDialog can hide it from onPostExecute.
     */
    private void showDialog(Context context, String msg) {
        m_customProgrssDialog = ProgressDialogUtils
                .showCustomProgrssDialog(context, msg);

    }

    private void dismissDialog() {
        ProgressDialogUtils.hideCustomProgressDialog(m_customProgrssDialog);
    }

    private void getSimNOTask() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the SIM read, so the progress dialog is up during
                // the background work.
                showDialog(activity, GET_SIM_NO);
            }

            @Override
            protected String doInBackground(Void... params) {
                // Any exception from the SIM command leaves the number as "", which the non-demo
                // path reports as a failure.
                String simNO = "";
                try {
                    // 获取simNO
                    simNO = SIMCardUtil.getInstance().sendApduCommand(

                            vcardLogin.getCARD_AID(), "00b0950c08");
                } catch (Exception e) {
                }
                return simNO;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Closes the SIM channel and the progress dialog before either branch, so neither
                // stays open on failure.
                SIMCardUtil.getInstance().closeChannel();
                dismissDialog();
                // The demo build goes straight to the payment screen and ignores the SIM number.
                if (ApplicationController.isDemoVersion) {
                    demoSubmit();
                } else {
                    // 第一步获取simNO，第二步提交订单
                    if (result.equals("")) {
                        ToastUtils.showToast(activity, GET_SIM_NO_FAIL, Toast.LENGTH_SHORT);
                        return;
                    }
                    submitOrder(result);
                }
            }

        };

        task.execute();
    }

    /**
     * 提交订单,获取交易流水号
     *
     * @param simNO 卡号
     */
    private void submitOrder(String simNO) {
        String userID = SharePreferenceManager.instance().getUserId(activity);
        String account = SharePreferenceManager.instance().getAccount(activity);
        String token = SharePreferenceManager.instance().getToken(activity);
        SubmitOrderRequest orderRequest = new SubmitOrderRequest();
        orderRequest.UserID = userID;
        orderRequest.Account = account;
        orderRequest.Token = token;
        orderRequest.ServiceId = service_id + "";
        // 充值的充值卡卡号
        orderRequest.CardId = simNO;
        orderRequest.RqstType = "1";
        // Each entry with a positive count becomes one goods line. The goods id is the list index,
        // and the value is price × count in fen, e.g. price 4750 and count 1 give "4750".
        int size = ePayBeans.size();// 充值条目的集合
        for (int i = 0; i < size; i++) {
            EPayBean ePayBean = ePayBeans.get(i);
            int num = ePayBean.getETICKET_NUM();
            if (num > 0) {
                ePayBean.getSERVICE_ETICKET_ID();
                long values = ePayBean.getPRICE() * num;// 单位：分
                GoodsInfo goodsInfo = new GoodsInfo();
                goodsInfo.GoodsId = i + "";
                goodsInfo.GoodsNumber = num + "";
                goodsInfo.GoodsValues = values + "";
                orderRequest.GoodsInfo.add(goodsInfo);
            }
        }

        Gson gson = new Gson();
        String json = gson.toJson(orderRequest);// 订单信息
        // The Gson output is re-parsed into an org.json object because BuyTicket.submitOrder takes
        // a JSONObject; on a parse error params stays null and is passed on as is.
        JSONObject params = null;
        try {
            params = new JSONObject(json);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        BuyTicket.submitOrder(activity, params, new BuyTicket.SubmitOrderCallBack() {
            @Override
            public void result(String code, String msg, SubmitOrderResponse response) {

                // On success the payment screen receives the entries, card AID, the server's order
                // id, time and sequence, and the SIM number; it is started for a result so a
                // finished payment reloads the balance.
                if (code.equals(BuyTicket.SCC)) {
                    Intent intent = getIntent();
                    intent.setClass(ServiceVCardRechargeActivity.this, EPayActivity.class);
                    intent.putParcelableArrayListExtra("epay", ePayBeans);
                    intent.putExtra("card_aid", vcardLogin.getCARD_AID());
                    intent.putExtra("OrderId", response.OrderId);
                    intent.putExtra("OrderTime", response.OrderTime);
                    intent.putExtra("CenterSeq", response.CenterSeq);
                    intent.putExtra("service_name", vcardLogin.getSERVICE_NAME());
                    intent.putExtra("service_type", vcardLogin.getSERVICE_TYPE());
                    intent.putExtra("SIMNO", simNO);
                    startActivityForResult(intent, REQUEST_CODE_BUYTICKET);
                } else {
                    ToastUtils.showToast(activity, msg + "", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * 查看是否存在异常交易
     */
    private void buyTicketAbnormalTransaction() {
        String transaction = SharePreferenceManager.instance().getAbnormalTransaction(activity);
        if (!StringUtils.isEmpty(transaction)) {
            // The stored record is 13 comma-separated fields in a fixed order; a shorter record
            // throws an index exception, which the catch swallows, so nothing is resumed.
            String[] str = transaction.split(",");
            try {
                String userID = str[0];
                String account = str[1];
                String token = str[2];
                String centerSeq = str[3];
                String orderId = str[4];
                String payment = str[5];
                String UseType = str[6];
                String simNo = str[7];
                String RecvAcc = str[8];
                String ReloadAmt = str[9];
                String AID = str[10];
                String oneyuanNum = str[11];
                String towyuanNum = str[12];

                if (!StringUtils.isEmpty(token)) {
                    String Account = SharePreferenceManager.instance().getAccount(activity);
                    // Only a record saved by the account now logged in is resumed; a record from
                    // another account is kept untouched.
                    if (Account.equals(account)) {
                        getPayResult(activity, userID, Account, token, centerSeq, orderId, payment,
                                UseType, simNo, RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 查询订单结果
     */
    private void getPayResult(final Context context, final String userID, final String account,
                              final String token, final String centerSeq, String orderId, String payment, String
                                      UseType, String simNo, String RecvAcc, String ReloadAmt, String AID, String
                                      oneyuanNum, String towyuanNum) {
        BuyTicket.getPayresult(context, userID, account, token, centerSeq, orderId, payment, new BuyTicket
                .GetPayresultCallBack() {
            @Override
            public void result(String code, String msg) {

                // A successful status check opens a resume dialog, picked by UseType:
                // BuyTicket.ONE is an account recharge and anything else is the gift ticket flow.
                if (code.equals(BuyTicket.SCC)) {
                    if (UseType.equals(BuyTicket.ONE)) {//账户充值
                        showAbnormalTransactionDialog(context, userID, account, token, centerSeq, orderId, payment,
                                UseType, simNo,
                                RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum);
                    } else {
                        showGiveTicketAbnormalTransactionDialog(context, userID, account, token, centerSeq, orderId,
                                payment, UseType, simNo, RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum);
                    }

                } else if (code.equals(BuyTicket.FAIL)) {
                    // A failed payment has nothing to resume, so the stored record is cleared; any
                    // other code keeps it so the next recharge tap tries again.
                    ToastUtils.showToast(activity, msg + "", Toast.LENGTH_SHORT);
                    // 支付请求就失败
                    SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
                } else {//异常
                    ToastUtils.showToast(activity, activity.getString(R.string.data_exception), Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * 异常交易
     */
    private static void showAbnormalTransactionDialog(final Context context, final String userID, final String account,
                                                      final String token, final String centerSeq, final String orderId,
                                                      final String payment, final String UseType, String simNo,
                                                      final String RecvAcc, final String ReloadAmt, final String AID,
                                                      final String oneyuanNum, final String towyuanNum) {

        // Continue writes the amount with useType "1" and an empty receiving account. Continue
        // clears the stored transaction when the write returns SCC, and refund always clears it.
        MyDialog.showBoardDialog(context, oneyuanNum, towyuanNum, new MyDialog.DialogBtnCallBack() {
            @Override
            public void confirmCallBack() {//继续

                // 充值金额写入卡 充值卡卡号先为空
                String useType = "1";
                String recvAcc = "";
                BuyTicket.payresult(context, AID, userID, account, token, centerSeq, orderId, payment, useType, recvAcc,
                        ReloadAmt, oneyuanNum, towyuanNum, new BuyTicket.BuyCallBack() {
                            @Override
                            public void result(String code, String msg, String orderId) {
                                ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
                                //写卡成功
                                if (code.equals(BuyTicket.SCC)) {
                                    SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
                                }
                            }
                        });
            }

            @Override
            public void cancelCallBack() {//退款
                refund(context, userID, account, token, centerSeq, orderId);
            }
        });
    }

    /**
     * 赠票异常交易
     */
    private static void showGiveTicketAbnormalTransactionDialog(final Context context, final String userID,
                                                                final String account, final String token, final String
                                                                        centerSeq, final String orderId, final String
                                                                        payment, final String UseType, String simNo,
                                                                final String RecvAcc, final String ReloadAmt, final
                                                                String AID, final String oneyuanNum,
                                                                final String towyuanNum) {

        // A hint dialog is opened, and its refund button opens a board dialog. Both continue with
        // the stored UseType and RecvAcc, which clears the stored transaction only when the write
        // returns SCC; the board's refund refunds the order.
        String msg = "赠票交易流程未完成!";

        final MyDialog.DialogBtnCallBack board = new MyDialog.DialogBtnCallBack() {
            @Override
            public void confirmCallBack() {//继续写卡
                BuyTicket.payresult(context, AID, userID, account, token, centerSeq, orderId, payment, UseType,
                        RecvAcc, ReloadAmt, oneyuanNum, towyuanNum, new BuyTicket.BuyCallBack() {
                            @Override
                            public void result(String code, String msg, String orderId) {
                                ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
                                //写卡成功
                                if (code.equals(BuyTicket.SCC)) {
                                    SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
                                }
                            }
                        });
            }

            @Override
            public void cancelCallBack() {//退款
                refund(context, userID, account, token, centerSeq, orderId);
            }
        };
        // The hint dialog's "退款" button is wired to cancelCallBack and "继续" to confirmCallBack;
        // continue writes at once, while the refund button first shows the board dialog instead of
        // refunding.
        MyDialog.showHintDialog(context, msg, "退款", "继续", true, new MyDialog.DialogBtnCallBack() {
            @Override
            public void confirmCallBack() {
                board.confirmCallBack();
            }

            @Override
            public void cancelCallBack() {
                //弹框，继续，退款
                MyDialog.showBoardDialog(context, oneyuanNum, towyuanNum, board);
            }
        });
    }

    public static void refund(final Context context, final String userID, final String
            account, final String token, final String centerSeq, String orderId) {
        // 退款
        BuyTicket.payCompletion(context, dialogMsg, true, true, userID, account, token, centerSeq, orderId,
                BuyTicket.FAIL, BuyTicket.FAIL, BuyTicket.BUY_FAIL_CODE, new BuyTicket.BuyCallBack() {
                    @Override
                    public void result(String code, String msg, String orderId) {
                        SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
                        ToastUtils.showToast(context, msg + "", Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * DEMO版本 提交订单
     */
    private void demoSubmit() {
        // Demo payment with empty order fields and SIM number; started without a result code, so
        // returning from it does not reload the details.
        Intent intent = getIntent();
        intent.setClass(this, EPayActivity.class);
        intent.putParcelableArrayListExtra("epay", ePayBeans);
        intent.putExtra("card_aid", vcardLogin.getCARD_AID());
        intent.putExtra("OrderId", "");
        intent.putExtra("OrderTime", "");
        intent.putExtra("CenterSeq", "");
        intent.putExtra("service_name", vcardLogin.getSERVICE_NAME());
        intent.putExtra("service_type", vcardLogin.getSERVICE_TYPE());
        intent.putExtra("SIMNO", "");
        startActivity(intent);
    }

    /**
     * 检查NFC可用性
     *
     * @return 是否支持NFC
     */
    private boolean checkNFCAdapter() {
        // Only the presence of an NFC adapter is tested; NfcAdapter.getDefaultAdapter returns null
        // when the device has no NFC hardware, and then a hint dialog is shown and false returned.
        boolean isSupportedNfc = true;
        // 获取默认的NFC控制器
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter == null) {
            MyDialog.showHintDialog(activity, "本软件需要手机支持NFC功能!", null, "确定", false,
                    new MyDialog.DialogBtnCallBack() {
                        @Override
                        public void confirmCallBack() {

                        }

                        @Override
                        public void cancelCallBack() {

                        }
                    });
            isSupportedNfc = false;
        }
        return isSupportedNfc;
    }

}
