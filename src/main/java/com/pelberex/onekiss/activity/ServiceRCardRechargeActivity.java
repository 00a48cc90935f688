/*
 * Loads a recharge service's details from the server, reads a physical card over NFC, lets the
 * user pick a recharge amount and submits an order before handing off to EPayActivity. onCreate
 * either sends the user to login (request 1) or calls getRCardServiceDetail, whose result drives
 * fillData, the NFC check and the auth check. While the activity is resumed, NFC foreground
 * dispatch routes each tapped tag through onNewIntent and processIntent to getRCardRecordMessage,
 * which sets recordMessage and isReadSucc. The recharge button needs a token, no stored abnormal
 * transaction, a successful read and a chosen amount, then runs getSimNOTask and submitOrder. A
 * stored abnormal-transaction record diverts the button to a recovery path that queries the pay
 * result and then resubmits or refunds.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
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
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.nfc.card.CardManager;
import com.pelberex.onekiss.nfc.card.RecordMessage;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.ProgressDialogUtils;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.view.custom.SFProgrssDialog;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRCardRechargeActivity extends OneKissBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private Activity activity;
	/**
	 * onActivityResult has no branch for this code, so any return from EPayActivity ends in
	 * finish().
	 */
	private static final int REQUEST_CODE_BUYTICKET = 0x1001;
	private ImageView ivServiceLogo;
	private TextView tvServiceName;
	private GridView mGridView;
	private RechargeAdapter rechargeAdapter;
	/**
	 * Whole-unit amounts parsed from RCARD_PRICE; empty until fillData replaces it, and
	 * onItemClick indexes it by grid position, so it must stay in step with the adapter's list.
	 */
	private List<Integer> moneys = new ArrayList<Integer>();
    /**
     * Chosen amounts as EPayBeans, sent to EPayActivity as a parcelable list; fillETicketBeans
     * replaces an element that equals a new bean, otherwise appends.
     */
    private ArrayList<EPayBean> ePayBeans = new ArrayList<EPayBean>();
	private Button btn_toRechange;
	private CardInfo cardInfo;
	private int service_id;
	private String title;
	private TextView tvPrompt;
	
	/**
	 * Built in initTitleBar, which onCreate calls after initView; fillData and showRCardInfo both
	 * write to it.
	 */
	TitleBuilder titleBuilder;

	/**
	 * 余额
	 */
	private TextView tvBalanceMoney;
	/**
	 * 卡号
	 */
	private TextView tvCardID;
	/**
	 * The launching intent; initView reads service_name and service_id from it, with -1 when the
	 * id is absent.
	 */
	private Intent intent;
	
    /**
     * Stays null on a device without NFC hardware, which every NFC method here checks before use.
     */
    private NfcAdapter nfcAdapter = null;
    /**
     * Re-targets this activity with FLAG_ACTIVITY_SINGLE_TOP, so a tag found during foreground
     * dispatch arrives through onNewIntent instead of a new instance.
     */
    private PendingIntent pendingIntent;
    /**
     * Kept after a read so submitOrder can pass the same tag to EPayActivity under
     * NfcAdapter.EXTRA_TAG.
     */
    private Tag tagFromIntent;
    /**
     * Result of the last read; null after a failed read, which also makes the title's right button
     * do nothing.
     */
    private RecordMessage recordMessage;
    /**
     * Written only by checkNFCFunction; processIntent ignores tags while it is false.
     */
    private boolean isNFC_support = false;
    public static final int REQUEST_CODE_NFC = 0x1002;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_realcard);
		activity = this;
		initView();
		initEvent();
		initTitleBar();
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		
		// With no stored token the user logs in first; an OK result for request 1 reloads the
		// details, any other result finishes this screen.
		String token = SharePreferenceManager.instance().getToken(this);
	    if (StringUtils.isEmptyNull(token)) {
	    	  // getIntent returns this activity's own intent, so setClass changes that same object
	    	  // while its extras, such as service_id, travel to LoginActivity.
	    	  Intent loginIntent = getIntent();
	  		  loginIntent.setClass(ServiceRCardRechargeActivity.this, LoginActivity.class);
		      loginIntent.putExtra("is_skip", true);
		      ServiceRCardRechargeActivity.this.startActivityForResult(loginIntent, 1);
	    } else {
	    	getRCardServiceDetail();
	    }
		
		ApplicationController.getInstance().addCurrentActivity(this);
	}

	/**
	 * Closes any open MyDialog first. No adapter gives false with an informational dialog; with an
	 * adapter and no successful read yet, the result follows isEnabled, and a disabled adapter
	 * offers wireless settings under REQUEST_CODE_NFC, whose return calls this method again. Once
	 * isReadSucc is true neither branch runs and the previous isNFC_support is returned.
	 */
	private boolean checkNFCFunction() {
		
		if (MyDialog.dialog != null && MyDialog.dialog.isShowing()) {
			MyDialog.dialog.dismiss();
		}
		
		String msg;
		
		if (nfcAdapter == null) {
			isNFC_support = false;
			msg = "未检测到NFC硬件模块，无法使用此服务";
			MyDialog.showMsgDialog(this, null, msg, false, false, new MyDialog.DialogBtnCallBack() {
				
				@Override
				public void confirmCallBack() {
					
				}
				
				@Override
				public void cancelCallBack() {
					
				}
			});
		} else if (!isReadSucc) {
			if (nfcAdapter.isEnabled()) {
				isNFC_support = true;
			} else {
				isNFC_support = false;
				msg = "NFC功能未开启，请先启用";
				MyDialog.showMsgDialog(this, null, msg, false, false, new MyDialog.DialogBtnCallBack() {

					@Override
					public void confirmCallBack() {
						startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), REQUEST_CODE_NFC);
					}

					@Override
					public void cancelCallBack() {
						
					}
				});
			}
		}
		return isNFC_support;
	}
	
	@Override
	public void initView() {
		// The service id read here is sent as serviceId by getRCardServiceDetail and as ServiceId
		// in each order.
		intent = getIntent();
		title = intent.getStringExtra("service_name");
		service_id = intent.getIntExtra("service_id", -1);
		ivServiceLogo = (ImageView) findViewById(R.id.iv_service_logo);
		tvServiceName = (TextView) findViewById(R.id.tv_service_name);
		tvPrompt = (TextView) findViewById(R.id.tv_prompt);
		mGridView = (GridView) findViewById(R.id.eCardGridView);
		tvBalanceMoney = (TextView) findViewById(R.id.tvBalanceMoney);
		tvCardID = (TextView) findViewById(R.id.tvCardID);
		// The same placeholders are restored by showRCardInfo(true) after a failed read.
		tvBalanceMoney.setText("0.00元");
		tvCardID.setText("0000000000000000");
		btn_toRechange = (Button) findViewById(R.id.btn_toRecharge);
		btn_toRechange.setOnClickListener(this);
		rechargeAdapter = new RechargeAdapter(this, moneys);
		mGridView.setAdapter(rechargeAdapter);
		mGridView.setNumColumns(moneys.size());
		mGridView.setGravity(Gravity.CENTER);
		mGridView.setOnItemClickListener(this);
		
	}
	
	/**
	 * Runs only after a non-null CardInfo has been parsed. The grid is filled first, then the NFC
	 * and auth checks run, and finally the prompt shakes.
	 */
	private void fillData() {
		title = cardInfo.getSERVICE_NAME();
		titleBuilder.setTitleText(title);
		VolleyNetworkHelper.loadImageByVolley(this,cardInfo.getSERVICE_LOGO(), ivServiceLogo, R.drawable.square,R.drawable.square);
		tvServiceName.setText(cardInfo.getSERVICE_NAME());
		// getMoneyList returns null for a missing price string, in which case the grid keeps its
		// current list and column count.
		moneys = getMoneyList(cardInfo.getRCARD_PRICE());
		if (moneys != null && moneys.size() > 0) {
			rechargeAdapter.reloadRechargeList(moneys);
			// Up to four amounts sit in one row; more wrap at three columns, e.g. 6 amounts give 2
			// rows of 3, while 4 amounts give one row of 4.
			if (moneys.size() > 4) {
				mGridView.setNumColumns(3);
			} else {
				mGridView.setNumColumns(moneys.size());
			}
		}
		// The NFC check closes any dialog that is showing, so it runs before the auth check, whose
		// prompt must stay.
		checkNFCFunction();
		
		// 检查服务权限
		checkAuth();
		
		tvPrompt.startAnimation(shakeAnimation(20));
	}

	/**
	 * When AUTH_USER_USE is 1, AUTH_TYPE 3 shows the button, 2 shows a pending-review notice whose
	 * confirm finishes the screen, and any other value offers AuthCenterActivity under request 2.
	 * When AUTH_USER_USE is not 1, the button is shown without checks.
	 */
	private void checkAuth() {
		if (cardInfo.getAUTH_USER_USE() == 1) {
			if (cardInfo.getAUTH_TYPE() == 3) {
				btn_toRechange.setVisibility(View.VISIBLE);
			} else if (cardInfo.getAUTH_TYPE() == 2) {
				MyDialog.showHintDialog(this, "此实名认证用户正在审核中，审核通过后方能使用该服务。", null, "确定", false, new MyDialog.DialogBtnCallBack() {
					
					@Override
					public void confirmCallBack() {
						finish();
					}
					
					@Override
					public void cancelCallBack() {
					}
				});
			} else {
				MyDialog.showHintDialog(this, "使用该服务需要实名认证！", "取消", "去认证", true, new MyDialog.DialogBtnCallBack() {
					
					@Override
					public void confirmCallBack() {
						// An OK result for request 2 only sets AUTH_TYPE to 2 locally and does not
						// call checkAuth again; a non-OK result finishes this screen.
						Intent auth = getIntent();
						auth.setClass(ServiceRCardRechargeActivity.this, AuthCenterActivity.class);
						auth.putExtra("is_skip", true);
						ServiceRCardRechargeActivity.this.startActivityForResult(auth, 2);
					}
					
					@Override
					public void cancelCallBack() {
					
					}
				});
			}
		} else {
			btn_toRechange.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks the tapped cell, then records that amount in cents as one unit, e.g. 50 becomes price
	 * 5000 and par value 5000 with eticket_id 0.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		if (rechargeAdapter != null) {
			rechargeAdapter.setSelected(position);
		}
		
		if (moneys != null && moneys.size() > 0) {
			int money = moneys.get(position);
			// Whether a second pick replaces the first or is added beside it depends on
			// EPayBean.equals for beans that differ only in amount.
			fillETicketBeans(0, 1, money*100, money*100, title, service_id);
		}
	}
	
	/**
	 * indexOf uses EPayBean.equals, so a bean equal to an existing one overwrites it in place,
	 * which keeps its position and thus its GoodsId in submitOrder.
	 */
	private void fillETicketBeans(int eticket_id, int num, long money, int parMoney, String name, int service_id) {
        EPayBean ePayBean = new EPayBean(eticket_id, name, money, parMoney, num, service_id);
        int index = ePayBeans.indexOf(ePayBean);
        if (index >= 0) {
            ePayBeans.set(index, ePayBean);
        } else {
            ePayBeans.add(ePayBean);
        }
    }
	
	/**
	 * True if any bean has a count above zero; empty or null lists give false. Beans built by
	 * onItemClick always carry a count of 1, so one pick is enough.
	 */
	private boolean isHasTickets() {
        boolean flag = false;
        if (ePayBeans != null && ePayBeans.size() > 0) {
            for (EPayBean ePayBean : ePayBeans) {
                if (ePayBean.getETICKET_NUM() > 0) {
                    flag = true;
                }
            }
            return flag;
        } else {
            return flag;
        }
    }
	
	/**
	 * 获取充值金额列表
	 * @param RCardPrice
	 * @return
	 */
	private List<Integer> getMoneyList(String RCardPrice) {
		List<Integer> lists = new ArrayList<Integer>();
		if (RCardPrice != null) {
			String[] arrs = RCardPrice.split("#");
			for (int i = 0; i < arrs.length; i++) {
				lists.add(Integer.parseInt(arrs[i]));
			}
		} else {
			return null;
		}
		return lists;
	}

	/**
	 * title
	 */
	private void initTitleBar() {
		// The right text starts empty and becomes "交易记录" only after a successful read; clicking it
		// opens CardRecordActivity with the record as the "log" extra.
		titleBuilder=new TitleBuilder(this)
		.setLeftImage(R.drawable.iv_back).setTitleText(title)
		.setRightText("")
		.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ServiceRCardRechargeActivity.this.finish();
			}
		}).setRightOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (recordMessage == null) {
					return;
				}
				
				Intent intent = getIntent();
				intent.putExtra("log", recordMessage);
				intent.putExtra("service_name", title);
				intent.setClass(ServiceRCardRechargeActivity.this, CardRecordActivity.class);
				ServiceRCardRechargeActivity.this.startActivity(intent);
			}
		});
	}

	private void initEvent() {
	}

	/**
	 * Posts userId, token and serviceId; a success body is parsed by fastjson into CardInfo, and
	 * only a non-null result reaches fillData.
	 */
	private void getRCardServiceDetail() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", SharePreferenceManager.instance().getUserId(this));
		params.put("token", SharePreferenceManager.instance().getToken(this));
		params.put("serviceId", service_id + "");
		VolleyNetworkHelper.doPostResultString(this, ServiceUrlConstant.SERVICE_RCARD_RECHARGE_INFO, params, "获取卡服务详情中", new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void SuccResponse(String res) {
				 cardInfo = JSON.parseObject(res, CardInfo.class);
				 if (cardInfo != null) {
					 fillData();
				 } else {
					 ToastUtils.showToast(ServiceRCardRechargeActivity.this, "卡服务详情数据为空", Toast.LENGTH_SHORT);
				 }
			}

			@Override
			public void ErrorResponse(String code, String msg) {
				
			}

			@Override
			public void NetErrorResponse() {
				// Uses the activity field, which onCreate sets before this request can be issued.
				ToastUtils.showToast(ServiceRCardRechargeActivity.this.activity, ServiceRCardRechargeActivity.this.activity.getString(R.string.net_err), Toast.LENGTH_LONG);
			}
			
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null) {
			// Android allows foreground dispatch only while the activity is resumed, so this
			// mirrors the enable call in onResume.
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (nfcAdapter != null) {
			// Tags matching CardManager's filters and tech lists are delivered to this activity
			// ahead of other apps while it is in front.
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, CardManager.FILTERS,
					CardManager.TECHLISTS);
		}
	}

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Closes any hint left open, such as the disabled-NFC or unrecognized-card prompt, before
    	// a new read starts.
    	if (MyDialog.dialog != null && MyDialog.dialog.isShowing()) {
    		MyDialog.dialog.dismiss();
    	}
    	
    	processIntent(intent);
    }

    /**
     * Set true only when a read yields a record; it gates the recharge button and makes
     * checkNFCFunction skip its enabled check.
     */
    boolean isReadSucc = false;
    public void processIntent(Intent intent) {
	    // Tags are ignored until checkNFCFunction has reported an enabled adapter; a tag intent
	    // without EXTRA_TAG counts as a failed read.
	    if (isNFC_support) {
	    	tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		    if (tagFromIntent != null) {
		    	getRCardRecordMessage(tagFromIntent);
		    } else {
		    	isReadSucc = false;
		    	ToastUtils.showToast(this, "卡片信息读取失败，请将卡片靠近NFC感应区", Toast.LENGTH_LONG);
		    	tvPrompt.startAnimation(shakeAnimation(20));
		    }
	    }
	}
    
    /**
     * 显示卡记录信息
     */
    private void showRCardInfo(boolean isClear) {
    	if (isClear) {
    		tvBalanceMoney.setText("0.00元");
    		tvCardID.setText("0000000000000000");
    		titleBuilder.setRightText("");
    	} else if (recordMessage != null) {
    		tvCardID.setText(recordMessage.getSerl());
    		tvBalanceMoney.setText(recordMessage.getBalance() + "元");
    		titleBuilder.setRightText("交易记录");
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 returning OK reloads the details; request 2 returning OK marks auth as
		// pending; any return from NFC settings re-runs the check; every other case, including a
		// cancelled login or auth and any return from EPayActivity, finishes the screen.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			getRCardServiceDetail();
	    } else if (requestCode == 2 && resultCode == RESULT_OK) {
	    	if (cardInfo != null) {
	    		cardInfo.setAUTH_TYPE(2);
	    	}
	    } else if (requestCode == REQUEST_CODE_NFC) {
	    	checkNFCFunction();
	    } else {
	    	this.finish();
	    }
	}

	@Override
	public void onClick(View v) {
		// The checks run in order: login, then any stored abnormal transaction, which blocks new
		// orders until resolved, then a successful card read, then a chosen amount.
		switch (v.getId()) {
			case R.id.btn_toRecharge:
			String token = SharePreferenceManager.instance().getToken(this);
			if (StringUtils.isEmptyNull(token)) {
				Intent intent = getIntent();
				intent.setClass(ServiceRCardRechargeActivity.this, LoginActivity.class);
				intent.putExtra("is_skip", true);
				ServiceRCardRechargeActivity.this.startActivityForResult(intent, 1);
			} else {
				String str = SharePreferenceManager.instance().getAbnormalTransaction(this);
				if (!StringUtils.isEmpty(str)) {
					buyTicketAbnormalTransaction();
				} else {
					if (isReadSucc) {
						if (isHasTickets()) {
							getSimNOTask();
						} else {
							ToastUtils.showToast(this, "请选择充值金额", Toast.LENGTH_LONG);
						}
					} else {
						ToastUtils.showToast(this, "设备与卡片连接断开，请重新连接", Toast.LENGTH_LONG);
						tvPrompt.startAnimation(shakeAnimation(20));
					}
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public Activity getCurrentActivity() {
		
		return null;
	}
	
	/**
	 * Plays the default notification sound once unless the notification stream volume is zero; the
	 * player is returned either way, unprepared when silent, and the caller owns its release.
	 */
	private MediaPlayer ring() throws Exception, IOException {
		  Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		  MediaPlayer player = new MediaPlayer();
		  player.setDataSource(this, alert);
		  final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		  if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
			  player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			  player.setLooping(false);
			  player.prepare();
			  player.start();
		  }
		  return player;
	}
	
	/**
	 * Moves the view vertically only. With CycleInterpolator the offset is -5 + 10 ×
	 * sin(2π·counts·t), so it swings between -15 and +5 pixels; counts 20 over 3000 ms gives 150
	 * ms per swing.
	 */
	public Animation shakeAnimation(int counts){    
		Animation translateAnimation = new TranslateAnimation(0, 0, -5, 5);    
		translateAnimation.setInterpolator(new CycleInterpolator(counts));    
		translateAnimation.setDuration(3000);    
		return translateAnimation;    
	}
	
	/**
	 * Shows a progress dialog, reads the card off the UI thread and swallows any read exception as
	 * a null result. onPostExecute runs on the UI thread, stores the result and sets isReadSucc to
	 * match.
	 */
	private void getRCardRecordMessage(final Tag tagFromIntent) {

        AsyncTask<Void, Void, RecordMessage> asyncTask = new AsyncTask<Void, Void, RecordMessage>() {

		    @Override
			protected void onPreExecute() {
				showDialog(ServiceRCardRechargeActivity.this, "读取中，请勿移开卡片...");
				super.onPreExecute();
			}
		    
			@Override
			protected RecordMessage doInBackground(Void... params) {
				RecordMessage message = null;
		        try {
		            message = CardManager.readTag(tagFromIntent, activity);
		        } catch (Exception e) {
		        }
		        return message;
			}
			
			@Override
			protected void onPostExecute(RecordMessage result) {
				super.onPostExecute(result);
				hideDialog();
				recordMessage = result;
				
				if (recordMessage != null) {
					isReadSucc = true;
					showRCardInfo(false);
				} else {
					isReadSucc = false;
					// Both buttons reset the display; "再试一次" also shakes the prompt to invite
					// another tap, and "充值帮助" only resets.
					MyDialog.showHintDialog(ServiceRCardRechargeActivity.this, "无法识别您的卡片，如有疑问请点击充值帮助。", "充值帮助", "再试一次", true, new MyDialog.DialogBtnCallBack() {
						
						@Override
						public void confirmCallBack() {
							showRCardInfo(true);
							tvPrompt.startAnimation(shakeAnimation(20));
						}
						
						@Override
						public void cancelCallBack() {
							showRCardInfo(true);
						}
					});
				}
			}
		};
		asyncTask.execute();
	
	}
	
	/**
	 * A blank message shows nothing and leaves the previous dialog reference in place, so
	 * hideDialog then targets that earlier dialog.
	 */
	private void showDialog(Context context, String msg) {
		boolean flag = StringUtils.isEmptyNull(msg);
		if (!flag) {
			m_customProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(context, msg);
		}
	}
	
	/**
	 * Holds only the latest progress dialog; a second showDialog before hideDialog replaces the
	 * reference.
	 */
	private SFProgrssDialog m_customProgrssDialog = null;
	private void hideDialog() {
		ProgressDialogUtils.hideCustomProgressDialog(m_customProgrssDialog);
	}
	
	private final String GET_SIM_NO = "获取信息中";
    private final String GET_SIM_NO_FAIL = "获取信息失败";
    /**
     * Progress text shown by refund while the refund request runs.
     */
    public static final String dialogMsg = "请求退款中";
    
	/**
	 * Takes the number of the card read over NFC and sends it as CardId and SIMNO. An exception
	 * leaves "", which shows GET_SIM_NO_FAIL. The channel is closed after every attempt.
	 */
	private void getSimNOTask() {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

		    @Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(activity, GET_SIM_NO);
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String simNO = "";
		        try {
		            simNO = recordMessage.getSerl(); // 读取卡号
		        } catch (Exception e) {
		        }
		        return simNO;
			}
			
			@Override
		    protected void onPostExecute(String result) {
		        super.onPostExecute(result);
		        SIMCardUtil.getInstance().closeChannel();
		        hideDialog();
		        
		        // With the demo flag set, the order request is skipped, even when no card number
		        // was obtained.
		        if (ApplicationController.isDemoVersion) {
                    demoSubmit();
                    return;
                }
		        
		        if (result.equals("")) {
		        	ToastUtils.showToast(activity, GET_SIM_NO_FAIL, Toast.LENGTH_SHORT);
		        } else {
		            submitOrder(result);
		        }
		    }
		};
		task.execute();
	}

	/**
	 * Builds an order with RqstType "1" and one GoodsInfo per bean with a count above zero,
	 * GoodsId being the bean's list index. GoodsValues is price times count in cents, e.g. 5000 ×
	 * 1 gives "5000". The request goes through Gson and is re-parsed into an org.json JSONObject
	 * for BuyTicket; on JSONException, params stays null and is still passed.
	 */
	private void submitOrder(final String simNO) {
    	String userID = SharePreferenceManager.instance().getUserId(activity);
        String account = SharePreferenceManager.instance().getAccount(activity);
        String token = SharePreferenceManager.instance().getToken(activity);
        
        SubmitOrderRequest orderRequest = new SubmitOrderRequest();
        orderRequest.UserID = userID;
        orderRequest.Account = account;
        orderRequest.Token = token;
        orderRequest.ServiceId = service_id+"";
        orderRequest.CardId = simNO;
        orderRequest.RqstType = "1";
        
        int size = ePayBeans.size();
        for (int i = 0; i < size; i++) {
            EPayBean ePayBean = ePayBeans.get(i);
            int num = ePayBean.getETICKET_NUM();
            if (num > 0) {
                 ePayBean.getSERVICE_ETICKET_ID();
                 long price = ePayBean.getPRICE() * num;
                 GoodsInfo goodsInfo = new GoodsInfo();
                 goodsInfo.GoodsId = i+"";
                 goodsInfo.GoodsNumber = num + "";
                 goodsInfo.GoodsValues = price + "";
                 orderRequest.GoodsInfo.add(goodsInfo);
            }
        }
        
        Gson gson = new Gson();
        String json = gson.toJson(orderRequest);
        
        JSONObject params = null;
        try {
            params = new JSONObject(json);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        
        BuyTicket.submitOrder(activity, params, new BuyTicket.SubmitOrderCallBack() {
			
			@Override
			public void result(String code, String msg, SubmitOrderResponse response) {
				// On success the order ids from the response, the beans, the card number and the
				// tag go to EPayActivity under REQUEST_CODE_BUYTICKET; any other code only shows
				// the server message.
				if (code.equals(BuyTicket.SCC)) {
		        	Intent intent = getIntent();
		        	intent.setClass(ServiceRCardRechargeActivity.this, EPayActivity.class);
		        	intent.putParcelableArrayListExtra("epay", ePayBeans);
		        	intent.putExtra("card_aid", cardInfo.getCARD_AID());
		        	intent.putExtra("OrderId", response.OrderId);
		        	intent.putExtra("OrderTime", response.OrderTime);
		        	intent.putExtra("CenterSeq", response.CenterSeq);
		        	intent.putExtra("service_name", cardInfo.getSERVICE_NAME());
		        	intent.putExtra("service_type", cardInfo.getSERVICE_TYPE());
		        	intent.putExtra("SIMNO", simNO);
		        	intent.putExtra(NfcAdapter.EXTRA_TAG, tagFromIntent);
		            startActivityForResult(intent, REQUEST_CODE_BUYTICKET);
		        } else {
		            ToastUtils.showToast(activity, msg + "", Toast.LENGTH_SHORT);
		        }
			}
		});
		
    }
    
	/**
     * 买票异常中断
     */
    private void buyTicketAbnormalTransaction() {
    	// The stored record is comma-separated with 13 fields in the order read below. A record
    	// with fewer pieces, including one whose last fields are empty, since split drops trailing
    	// empties, throws inside the try and nothing happens.
    	String str = SharePreferenceManager.instance().getAbnormalTransaction(activity);
    	
    	if (!StringUtils.isEmpty(str)) {
    		String[] s = str.split(",");
    		
    		try {
				final String userID = s[0];
	        	final String account = s[1];
	        	final String token = s[2];
	        	final String centerSeq = s[3];
	        	final String orderId = s[4];
	        	final String payment = s[5];
	        	final String UseType = s[6];
	        	final String simNo = s[7];
	        	final String RecvAcc = s[8];
	        	final String ReloadAmt = s[9];
	        	final String AID = s[10];
	        	final String oneyuanNum = s[11];
	        	final String towyuanNum = s[12];
	        	
				// Recovery proceeds only with a non-empty stored token and a stored account equal
				// to the logged-in one; otherwise the record stays and the next click returns
				// here.
				if (!StringUtils.isEmpty(token)) {
	        		String Account = SharePreferenceManager.instance().getAccount(activity);
	        		if (Account.equals(account)) {
	        			getPayResult(activity, userID, Account, token, centerSeq, orderId, payment, UseType, simNo, 
	        					RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum);
	        		}
	        	}
				
			} catch (Exception e) {
			}
    	}
    }
    
    private void getPayResult(final Context context, final String userID, final String account, final String token, 
    		final String centerSeq, final String orderId, final String payment, final String UseType, final String simNo,
    		final String RecvAcc, final String ReloadAmt, final String AID, final String oneyuanNum,
			final String towyuanNum) {
    	// Queries the order's pay status. SCC routes by UseType: BuyTicket.ONE goes to the
    	// purchase dialog, anything else to the gift dialog. FAIL clears the stored record. Other
    	// codes leave it, so a later click retries.
    	BuyTicket.getPayresult(context, userID, account, token, centerSeq, orderId, payment, new BuyTicket.GetPayresultCallBack() {
			
			@Override
			public void result(String code, String msg) {
				if (code.equals(BuyTicket.SCC)) {
                    if (UseType.equals(BuyTicket.ONE)) {
                    	showAbnormalTransactionDialog(context, userID, account, token, centerSeq, orderId, payment, UseType, simNo, 
    	                		RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum);
                    } else {
                    	showGiveTicketAbnormalTransactionDialog(context, userID, account, token, centerSeq, orderId, payment, UseType, simNo, 
    	                		RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum);
                    }
                } else if (code.equals(BuyTicket.FAIL)) {
                	ToastUtils.showToast(activity, msg + "", Toast.LENGTH_SHORT);
                	SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
                } else {
                	ToastUtils.showToast(activity, activity.getString(R.string.data_exception), Toast.LENGTH_LONG);
                }
			}
		});
    }
    
    /**
     * Static, so it works only through the passed context. Confirm resubmits as a purchase
     * (useType "1", empty receiver account) and clears the record on SCC; cancel goes to refund.
     */
    private static void showAbnormalTransactionDialog(final Context context, final String userID, final String account, final String token, 
    		final String centerSeq, final String orderId, final String payment, final String UseType, final String simNo,
    		final String RecvAcc, final String ReloadAmt, final String AID, final String oneyuanNum, final String towyuanNum) {
    	MyDialog.showBoardDialog(context, oneyuanNum, towyuanNum, new MyDialog.DialogBtnCallBack() {
			
			@Override
			public void confirmCallBack() {
				String useType = "1";
				String recvAcc = "";
				BuyTicket.payresult(context, AID, userID, account, token, centerSeq, orderId, payment, 
			        		useType, recvAcc, ReloadAmt, oneyuanNum, towyuanNum, new BuyTicket.BuyCallBack() {
			        			
			        			@Override
			        			public void result(String code, String msg, String orderId) {
			        				ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
			        				
			        				if (code.equals(BuyTicket.SCC)) {
			        					SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
			        				}
			        			}
			        	});
			}
			
			@Override
			public void cancelCallBack() {
				refund(context, userID, account, token, centerSeq, orderId);
			}
		});
    }
    
    private static void showGiveTicketAbnormalTransactionDialog(final Context context, final String userID, final String account, final String token, 
    		final String centerSeq, final String orderId, final String payment, final String UseType, final String simNo,
    		final String RecvAcc, final String ReloadAmt, final String AID, final String oneyuanNum, final String towyuanNum) {
    	// Confirming ("继续") resubmits with the stored UseType and RecvAcc; "退款" opens the board
    	// dialog, one dialog at a time. The stored record is cleared only when the result is SCC.
    	String msg = "赠票交易流程未完成!" ;
    	MyDialog.showHintDialog(context, msg, "退款", "继续", true, new MyDialog.DialogBtnCallBack() {
			
			@Override
			public void confirmCallBack() {
				BuyTicket.payresult(context, AID, userID, account, token, centerSeq, orderId, payment, 
	        		UseType, RecvAcc, ReloadAmt, oneyuanNum, towyuanNum, new BuyTicket.BuyCallBack() {
	        			
	        			@Override
	        			public void result(String code, String msg, String orderId) {
	        				ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
	        				
	        				if (code.equals(BuyTicket.SCC)) {
	        					SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
	        				}
	        			}
	        	});
			}
			
			@Override
			public void cancelCallBack() {
				MyDialog.showBoardDialog(context, oneyuanNum, towyuanNum, new MyDialog.DialogBtnCallBack() {
			
			@Override
			public void confirmCallBack() {
				String useType = "1";
				String recvAcc = "";
				BuyTicket.payresult(context, AID, userID, account, token, centerSeq, orderId, payment, 
    	        		useType, recvAcc, ReloadAmt, oneyuanNum, towyuanNum, new BuyTicket.BuyCallBack() {
    	        			
    	        			@Override
    	        			public void result(String code, String msg, String orderId) {
    	        				ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
    	        				
    	        				if (code.equals(BuyTicket.SCC)) {
    	        					SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
    	        				}
    	        			}
    	        	});
			}
			
			@Override
			public void cancelCallBack() {
				refund(context, userID, account, token, centerSeq, orderId);
			}
		});
			}
		});
    }
    
    /**
     * Reports the order as failed through payCompletion with BUY_FAIL_CODE, under dialogMsg. The
     * stored record is cleared whatever code comes back, so the button leaves recovery mode after
     * a single refund attempt.
     */
    public static void refund(final Context context, final String userID, final String account, final String token, 
    		final String centerSeq, final String orderId) {
		BuyTicket.payCompletion(context, dialogMsg, true, true, userID, account, token, centerSeq, orderId, 
    			BuyTicket.FAIL, BuyTicket.FAIL, BuyTicket.BUY_FAIL_CODE,
    			new BuyTicket.BuyCallBack() {
					
					@Override
					public void result(String code, String msg, String orderId) {
						SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
						ToastUtils.showToast(context, msg + "", Toast.LENGTH_SHORT);
					}
		});
    }
    
    /**
     * Mirrors the extras of a successful submitOrder with empty order ids and SIMNO and no tag,
     * and uses startActivity, so no result comes back to onActivityResult.
     */
    private void demoSubmit() {
    	Intent intent = getIntent();
    	intent.setClass(this, EPayActivity.class);
    	intent.putParcelableArrayListExtra("epay", ePayBeans);
    	intent.putExtra("card_aid", cardInfo.getCARD_AID());
    	intent.putExtra("OrderId", "");
    	intent.putExtra("OrderTime", "");
    	intent.putExtra("CenterSeq", "");
    	intent.putExtra("service_name", cardInfo.getSERVICE_NAME());
    	intent.putExtra("service_type", cardInfo.getSERVICE_TYPE());
    	intent.putExtra("SIMNO", "");
    	startActivity(intent);
    }
}
