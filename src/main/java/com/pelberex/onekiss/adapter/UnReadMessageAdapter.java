package com.pelberex.onekiss.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.common.uitl.SharePersistent;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.AboutUsActivity;
import com.pelberex.onekiss.activity.BillDetailActivity;
import com.pelberex.onekiss.activity.LoginActivity;
import com.pelberex.onekiss.appupdate.UpdateUtils;
import com.pelberex.onekiss.bean.NoReciveTicketMsg;
import com.pelberex.onekiss.bean.SystemMsg;
import com.pelberex.onekiss.city.cdeticket.CDETicketPresenterTicket;
import com.pelberex.onekiss.city.cdeticket.CDETicketServiceProcessing;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.order.callback.PresenterTicketCallBack;
import com.pelberex.onekiss.order.callback.ServiceCallBack;
import com.pelberex.onekiss.serviceProcessing.CheckServicePersonalCallBack;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.DateUtil;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows unclaimed ticket messages and system messages in one list. When hasTicketMsg is true, all
 * tickets come first and system messages follow. With 2 tickets and 5 system messages the count is
 * 7, and position 3 maps to systemList index 1.
 */
public class UnReadMessageAdapter extends BaseAdapter {

	private final String ERR_MSG="服务器返回数据有误";
	private List<SystemMsg> systemList = new ArrayList<SystemMsg>();
	private List<NoReciveTicketMsg> ticketList = new ArrayList<NoReciveTicketMsg>();
	private LayoutInflater mInflater;
	private Activity context;
	private boolean hasTicketMsg=false;
	private Set<String> claimedTicketIds = new HashSet<String>();

	public UnReadMessageAdapter(Activity context) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * 加载系统消息
	 * @param systemList
	 * @param currentPage
	 */
	public void loadSystemMsgList(List<SystemMsg> systemList,int currentPage){
		// Page 1 always clears the current items, even when it is null or empty. A null or empty
		// later page leaves them untouched, and the view is still refreshed.
		// Page 1 replaces the list and later pages append to it.
		if(currentPage==1)
			this.systemList.removeAll(this.systemList);
		if(systemList!=null&&systemList.size()>0){
			this.systemList.addAll(systemList);
		}
		this.notifyDataSetChanged();
	}
	
	/**加载优惠券列表
	 * @param ticketList
	 * @param hasTicketMsg
	 */
	public void loadTicketMsgList( List<NoReciveTicketMsg> ticketList,boolean hasTicketMsg){
		// Keeps the caller's list itself, so later changes to it show up here. When hasTicketMsg
		// is false the tickets are hidden even if the list has items.
		this.ticketList = ticketList;
		this.hasTicketMsg = hasTicketMsg;
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		// Tickets count toward positions only while hasTicketMsg is true. getItem, getView and
		// getTicket all use the same offset rule.
		if(hasTicketMsg){
			return systemList.size() + ticketList.size();
		}else{
			return systemList.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if(hasTicketMsg){
			// Positions below the ticket count are tickets. The rest are shifted down by that
			// count.
			int pos = ticketList.size();
			if(position<pos)
				return ticketList.get(position);
			else{
				return systemList.get(position-pos);
			}
		}else{
			return systemList.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.fragment_messagelog_msglist, null);
			holder.tvMsg = (TextView) convertView.findViewById(R.id.tv_msg);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvGet = (TextView) convertView.findViewById(R.id.tv_get);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Rows are recycled, so each branch sets tvGet's visibility, background, enabled state and
		// text again. Otherwise a view greyed out as "已领取" could carry that state into another
		// row.
		if (hasTicketMsg) {
			if (position < ticketList.size()) {
				// 未领取的优惠券或礼券
				NoReciveTicketMsg info = (NoReciveTicketMsg) getItem(position);
				holder.tvMsg.setText(info.getINFO());
				holder.tvTime.setText(DateUtil.timeFormat(
						info.getCREATE_TIME(),3));
				holder.tvGet.setVisibility(View.VISIBLE);
				holder.tvGet.setBackgroundResource(R.drawable.btn_selector_orange);
				holder.tvGet.setEnabled(true);
				switch (info.getTYPE()) {
				case 1:// 优惠券
					 holder.tvGet.setText("领票");
					break;
				case 2:// 礼券
					holder.tvGet.setText("领券");
					if (claimedTicketIds.contains(info.getID()+"")) {
						holder.tvGet.setText("已领取");
						holder.tvGet.setBackgroundResource(R.drawable.btn_selector_grey);
						holder.tvGet.setEnabled(false);
					}
					break;
				default:
					holder.tvGet.setVisibility(View.GONE);
					break;
				}

			} else {
				// 系统消息
				SystemMsg systemMsg = (SystemMsg) getItem(position);
				holder.tvMsg.setText(systemMsg.getNEWS_SYS_INFO());
				holder.tvTime.setText(DateUtil.timeFormat(systemMsg.getCREATE_TIME(),3));
				switch (systemMsg.getNEWS_SYS_TYPE()) {
				case 1:
					// 文本消息
					holder.tvGet.setVisibility(View.GONE);
					break;
				case 2:
					// 外部链接
				case 3:
					// 外链到H5页面
				case 4:
					// 内链到订单
					holder.tvGet.setVisibility(View.VISIBLE);
					holder.tvGet.setBackgroundResource(R.drawable.btn_selector_orange);
					holder.tvGet.setEnabled(true);
					holder.tvGet.setText("查看");
					break;
				default:
					holder.tvGet.setVisibility(View.GONE);
					break;
				}

			}
		} else {
			SystemMsg systemMsg = (SystemMsg) getItem(position);
			holder.tvMsg.setText(systemMsg.getNEWS_SYS_INFO());
			holder.tvTime.setText(DateUtil.timeFormat(systemMsg.getCREATE_TIME(), 3));
			switch (systemMsg.getNEWS_SYS_TYPE()) {
			case 1:
				// 文本消息
				holder.tvGet.setVisibility(View.GONE);
				break;
			case 2:
				// 外部链接
			case 3:
				// 外链到H5页面
			case 4:
				// 内链到订单
				holder.tvGet.setVisibility(View.VISIBLE);
				holder.tvGet.setBackgroundResource(R.drawable.btn_selector_orange);
				holder.tvGet.setEnabled(true);
				holder.tvGet.setText("查看");
				break;
			default:
				holder.tvGet.setVisibility(View.GONE);
				break;
			}
		}
		// The listener is bound again on every call so a recycled view acts on its current
		// position.
		holder.tvGet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {// 领取优惠券或礼券
				getTicket(position,v);
			}

		});
		return convertView;
	}
	
/**
 * Handles a tap on a row's button. It needs a user id, account and token that are all non-empty;
 * otherwise it opens the login screen.
 */
private void getTicket(int position,final View v){
	String UserID = SharePreferenceManager.instance().getUserId(context);
	String Account = SharePreferenceManager.instance().getAccount(context);
	String Token = SharePreferenceManager.instance().getToken(context);
	if (!StringUtils.isEmpty(UserID) && !StringUtils.isEmpty(Account) 
				&& !StringUtils.isEmpty(Token)) {
	if (hasTicketMsg) {
		if (position < ticketList.size()) {
			// 未领取的优惠券或礼券
			NoReciveTicketMsg info = (NoReciveTicketMsg) getItem(position);
			switch (info.getTYPE()) {
			case 1:// 优惠券	
				// Expected form is "package#class", e.g. "a.b#a.b.Main". Anything other than
				// exactly two parts leaves both package and class null.
				String packageAndClassName = info.getPACKAGE_NAME();
				String packageName = null;
				String launcherClassName = null;
				String[] temp = null;
				if (!StringUtils.isEmptyNull(packageAndClassName)) {
					temp = packageAndClassName.split("#");
				}
				if (temp != null && temp.length == 2) {
					packageName = temp[0];
					launcherClassName = temp[1];
				}
				// 目标应用为本应用时不跳转
				if (!StringUtils.isEmptyNull(packageName)&&isGiveSelf(packageName)){
				}else{
					// Opens the target app's launcher entry with isMessage=true. If the app is not
					// installed, only a toast is shown.
					if (UpdateUtils.checkApkExist(context, packageName)) {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						ComponentName componentName = new ComponentName(packageName,
								launcherClassName);
						intent.setComponent(componentName);
						intent.putExtra("isMessage", true);
						// 设置ComponentName参数1:packagename参数2:MainActivity路径
						context.startActivity(intent);
			        }else{
			        	ToastUtils.showToast(context, "检测到相应服务未安装，请安装后再使用", Toast.LENGTH_SHORT);
			        }
				}
				
				break;
			case 2:// 礼券
				 Map<String, String> params = new HashMap<String, String>();
			        params.put("userId", SharePreferenceManager.instance().getUserId(context));
			        params.put("token", SharePreferenceManager.instance().getToken(context));
			        params.put("giveVolumeId", info.getID()+"");
					// Claims the gift ticket on the server. Only success changes anything: the
					// tapped view turns grey, reads "已领取" and is disabled, and the ticket id is
					// kept so a redrawn row stays claimed. ticketList itself is not changed.
					final String claimedId = info.getID()+"";
					VolleyNetworkHelper.doPostResultString(context,ServiceUrlConstant.USREAD_DRAWVOLUME,params, "正在领取中", new VolleyNetworkHelper.PostResponseCallBack() {
					@Override
					public void SuccResponse(String result) {
						((TextView)v).setText("已领取");
						((TextView)v).setBackgroundResource(R.drawable.btn_selector_grey);
						((TextView)v).setEnabled(false);
						claimedTicketIds.add(claimedId);
					}

					@Override
					public void LogoutResponse() {
						Intent in = new Intent();
						in.setClass(context, LoginActivity.class);
						in.putExtra("is_skip", true);
						context.startActivity(in);
						
					}

					@Override
					public void ErrorResponse(String type,String result) {
						
					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
					}
				}, true);
				break;
			default:
				break;
			}

		} else {
			// 系统消息
			SystemMsg systemMsg = (SystemMsg) getItem(position);
			switch (systemMsg.getNEWS_SYS_TYPE()) {
			case 2:
				// 外部链接
			case 3:
				// 外链到H5页面
				if (systemMsg.getLINK_URL() != null) {
					String url = systemMsg.getLINK_URL();
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "http://" + url;
					}
					Intent intent = new Intent(context,
							AboutUsActivity.class);
					intent.putExtra("text_activity", 0);
					intent.putExtra("link_url", url);
					intent.putExtra("link_name", systemMsg.getNEW_SYS_NAME());
					context.startActivity(intent);
				}
				break;
			case 4:// 内链到订单
				// An order link needs a payment order id; without one only a toast is shown.
				if(!StringUtils.isEmptyNull(systemMsg.getPAYMENT_ORDER_ID())){
					Intent intent = new Intent(context,
							BillDetailActivity.class);
					intent.putExtra("paymentOrderId",
							systemMsg.getPAYMENT_ORDER_ID());
					context.startActivity(intent);
				}else{
					ToastUtils.showToast(context,
							context.getString(R.string.bill_id_empty), Toast.LENGTH_LONG);
				}
				break;
			default:
				break;
			}

		}
	} else {
		// 系统消息
		SystemMsg systemMsg = (SystemMsg) getItem(position);
		switch (systemMsg.getNEWS_SYS_TYPE()) {
		case 2:
			// 外部链接
		case 3:
			// 外链到H5页面
			if (systemMsg.getLINK_URL() != null) {
				String url = systemMsg.getLINK_URL();
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
				Intent intent = new Intent(context,
						AboutUsActivity.class);
				intent.putExtra("text_activity", 0);
				intent.putExtra("link_url", url);
				intent.putExtra("link_name", systemMsg.getNEW_SYS_NAME());
				context.startActivity(intent);
			}
			break;
		case 4:// 内链到订单
			if(!StringUtils.isEmptyNull(systemMsg.getPAYMENT_ORDER_ID())){
				Intent intent = new Intent(context,
						BillDetailActivity.class);
				intent.putExtra("paymentOrderId",
						systemMsg.getPAYMENT_ORDER_ID());
				context.startActivity(intent);
			}else{
				ToastUtils.showToast(context,
						context.getString(R.string.bill_id_empty), Toast.LENGTH_LONG);
			}
			break;
		default:
			break;
		}

	}
	} else {
		Intent in = new Intent();
		in.setClass(context, LoginActivity.class);
		in.putExtra("is_skip", true);
		context.startActivity(in);
	}
}
	/**
	 * 获取赠送服务
	 * 
	 * @param AID
	 * @param serviceId
	 * @param AppletAID
	 * @param UserID
	 * @param Account
	 * @param Token
	 */
	public void getComlimentaryTicket(final String AID,String serviceId,final String AppletAID,final String UserID,final String Account,final String Token,final String reloadAmt,final NoReciveTicketMsg info,final TextView v){
		// First checks whether the service is set up. If it is, the user confirms and the ticket
		// is fetched. If not, the user is offered to open it, which needs NFC. The SIM channel is
		// closed after a fetch result or on either cancel.
		CDETicketServiceProcessing.instance(context).checkServiceInit(
				AID, serviceId, new CheckServicePersonalCallBack() {
					@Override
					public void exist(boolean complete) {
						if (complete) {
							MyDialog.showHintDialog(context, "是否现在领取?", context.getString(R.string.cancell),
									context.getString(R.string.confirm), true, new MyDialog.DialogBtnCallBack() {
										@Override
										public void confirmCallBack() {
											CDETicketPresenterTicket.getticket(context,AID,UserID
													,Account,Token, info.getORDER_ID()+"", reloadAmt,new PresenterTicketCallBack() {
														@Override
														public void result(String code, String msg) {
															SIMCardUtil.getInstance().closeChannel();
															// Only the SCC code marks the button as claimed. The
															// returned message is shown either way.
															if(code.equals(CDETicketPresenterTicket.SCC)){
																v.setText("已领取");
																v.setBackgroundResource(R.drawable.btn_selector_grey);
																v.setEnabled(false);
															}
															MyDialog.showHintDialog(context,msg, context.getString(R.string.cancell),
																	context.getString(R.string.confirm), false, new MyDialog.DialogBtnCallBack() {
																		
																		@Override
																		public void confirmCallBack() {
																		}
																		
																		@Override
																		public void cancelCallBack() {
																		}
																	});
														}
													});
										}

										@Override
										public void cancelCallBack() {
											SIMCardUtil.getInstance().closeChannel();
										}
									});
						} else {
							MyDialog.showMsgDialog(context, "", "您未开通该服务,是否开通?",false, true,
									new MyDialog.DialogBtnCallBack() {
										@Override
										public void confirmCallBack() {
											boolean hasNFC=checkNFCAdapter();
											if(hasNFC){
												openService(AID,AppletAID,info,UserID,Account,Token);
											}
										}

										@Override
										public void cancelCallBack() {
											SIMCardUtil.getInstance().closeChannel();
										}
									});
						}
					}
				});
	}
	/**
	 * 开通赠送服务
	 * 
	 * @param AID
	 * @param AppletAID
	 * @param info
	 * @param UserID
	 * @param Account
	 * @param Token
	 */
	private void openService(String AID,String AppletAID,NoReciveTicketMsg info,String UserID,String Account,String Token){
		String auxiliarySecurityDomainAID = "", downCAPPlugUrl = "";
		// Also overwrites the shared ApplicationController.operator.
		ApplicationController.operator = PhoneHelper.instance(context).getOperatorInformation();
		// The operator code picks which security domain and CAP URL fields to use. Any other code
		// leaves both as empty strings.
		if (ApplicationController.operator.equals("0000")) {
			auxiliarySecurityDomainAID = info.getMOBILE_SE_DOMAIN();
			downCAPPlugUrl = info.getMOBILE_CAP_UR();
		} else if (ApplicationController.operator.equals("0002")) {
			auxiliarySecurityDomainAID = info.getTELECOM_SE_DOMAIN();
			downCAPPlugUrl = info.getTELECOM_CAP_URL();
		}else if (ApplicationController.operator.equals("0001")) {
			auxiliarySecurityDomainAID = info.getUNICOM_SE_DOMAIN();
			downCAPPlugUrl = info.getUNICOM_CAP_URL();
		}
		// rqstType is always "1". The city code comes from the persisted "choose_city_code" value.
		final String serviceAID=AID,appletAID=AppletAID,CityCode=SharePersistent.getPerference(context,"choose_city_code"),
				userID=UserID,account=Account,token=Token,rqstType="1",serviceId=String.valueOf(info.getSERVICE_ID());
		CDETicketServiceProcessing.instance(context).openService(context, downCAPPlugUrl, auxiliarySecurityDomainAID,
				serviceAID, appletAID,
				CityCode,userID, account, token, rqstType, serviceId,
				new ServiceCallBack() {
					@Override
					public void result(String code, String msg) {
						ToastUtils.showToast(context, msg + "", Toast.LENGTH_SHORT);
					}
					@Override
					public void onProgressing(int currentProgress) {
					}

					@Override
					public void progressFinished(boolean isSuccess) {
					}
				});
	}
	
	/**
	 * 检查NFCAdapter 是否可用
	 * @return
	 */
	@SuppressLint("NewApi")
	private boolean checkNFCAdapter(){//判断手机是否支持NFC功能
		boolean hasNFC=false;
		// getDefaultAdapter returns null on devices without NFC. In that case a dialog is shown
		// and false is returned.
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		if (nfcAdapter==null) {
			MyDialog.showHintDialog(context,"本软件需要手机支持NFC功能!",null, "确定", false, new MyDialog.DialogBtnCallBack() {
				@Override
				public void confirmCallBack() {
				}
				@Override
				public void cancelCallBack() {
				}
			});
		}else{
			hasNFC=true;
		}
		return hasNFC;
	}
	/**
	 * 判断包名是否为本应用
	 * @param packageName
	 * @return
	 */
	private boolean isGiveSelf(String packageName){
		boolean isSelf = false;
		String selfPackageName = UpdateUtils.getPackageName(context);
		// An empty or null name is never treated as this app.
		if(!StringUtils.isEmptyNull(packageName)
				&&packageName.equals(selfPackageName)){
			isSelf = true;
		}
		return isSelf;
	}
	private class ViewHolder {
		TextView tvMsg, tvTime, tvGet;
	}
}
