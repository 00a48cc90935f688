/*
 * Persists app settings and session values as key/value pairs in the app's default
 * SharedPreferences, among them account, password, user ID, token, channel, SIM number, auth
 * codes, start sources and flags. Each value has a save method that writes with commit() and a get
 * method that reads the same key with a fixed non-null default, mostly the empty string. The class
 * holds no values itself. One shared instance comes from instance(), and every method takes the
 * Context used to reach the preferences file.
 */
package com.pelberex.onekiss.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharePreferenceManager
{
    /* ========================= Fields =========================== */
	private static SharePreferenceManager preManager = null;
	/**
	 * Key names for the stored entries. Renaming any of these strings leaves values already saved
	 * under the old name unreadable by the getters.
	 */
	private final String userIdPreKey="user_id_pre_key";
	private final String tokenPreKey="token_pre_key";
	private final String channelIdKey="channelid_key";
	private final String abnormalTransactionkey="abnormal_transaction_key";
	private final String abnormalRefundKey="abnormal_refund_key";
	private final String appDownUrlKey="app_download_url";

	private final String uploadGetComplimentaryTicketResultKey="upload_getComplimentaryTicket_key";
	private final String SIMNOKEY = "sim_no";
	private final String UNICOM_AUTH_CODE = "unicom_auth_code";
	private final String UNICOM_AUTH_CODE_USE_TIMES = "unicom_auth_code_use_times";
	private final String MZT_START_ROURCE = "mzt_start_rource";
	private final String PLATFORM_START_ROURCE = "platform_start_rource";
	private final String HAS_NEW_MSG = "Has_New_Msg";
	private final String IS_MEI_SHAN_WHOLE_CARD = "is_meiShan_whole_card";
	private final String IS_PLATFORM = "is_platform";
	
	/**
	 * Synchronized, so two threads calling at the same time before creation still share a single
	 * instance.
	 */
	public static synchronized SharePreferenceManager instance()
    {
        if (preManager == null)
        {
        	preManager = new SharePreferenceManager();
        }
        return preManager;
    }
    /* ========================= Constructors ===================== */
    private SharePreferenceManager ()
    {

    }
    
    /**
     * 
     * @descrition: 保存是否是从平台进入
     * 
     * @param context
     * @param isplat
     * @
     */
    public void savePlat(Context context,boolean isplat){
    	// commit() writes synchronously on the calling thread and returns a success flag. That
    	// flag is dropped here and in every save method below.
    	PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_PLATFORM, isplat).commit();
    }
    
    /**
     * 
     * @descrition: 是否是从平台进入的
     * 
     * @param context
     * @return
     * @
     */
    public boolean isPlat(Context context){
    	// Returns false when savePlat has never run.
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_PLATFORM, false);
    }

    /* ========================= Back Methods ===================== */
	
    /**
     * 功能描述：保存用户帐号
     * 
     * @param account
     */
	public void saveAccount(Context context,String account){
		// Account and password use inline literal keys instead of fields, so each getter must
		// repeat exactly the same literal as its save method.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("account_pre_key", account).commit();
	}
	
	public String getAccount(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("account_pre_key","");
	}
	
	/**
     * 功能描述：保存用户密码
     * 
     * @param password
     */
	public void savePassword(Context context,String password){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("password_pre_key", password).commit();
	}
	
	public String getPassword(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("password_pre_key","");
	}
	
	/**
     * 功能描述：保存用户是否第一次操作
     * 
     * @param is_first_use
     */
	public void saveFirstUse(Context context,boolean is_first_use){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_first_pre_key", is_first_use).commit();
	}
	
	public boolean getFirstUse(Context context){
		// The default is true, so a fresh install reports first use until saveFirstUse(context,
		// false) is called.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_first_pre_key",true);
	}
	
	/**
     * 功能描述：保存用户ID
     * 
     * @param userid
     */
	public void saveUserId(Context context,String userid){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(userIdPreKey, userid).commit();
	}
	
	public String getUserId(Context context){
		// Empty string until saveUserId stores a value, and again after clear().
		return PreferenceManager.getDefaultSharedPreferences(context).getString(userIdPreKey,"");
	}
	
	/**
	 * 功能描述：保存用户token
	 * 
	 * @param context
	 * @param token
	 */
	public void saveToken(Context context,String token){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(tokenPreKey, token).commit();
	}
	
	/**
	 * 
	 * 功能描述：获取用户token
	 */
	public String getToken(Context context){
		// Empty string until saveToken stores a value, and again after clear().
		return PreferenceManager.getDefaultSharedPreferences(context).getString(tokenPreKey,"");
	}
	
	public void clear(Context context){
		// Removes every key in the default preferences file, including the inline-literal ones and
		// any written there by other code. After this, each getter returns its default; for
		// example, getFirstUse returns true again.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
	}
	
	public void saveSeId(Context context,String seid){
		// Inline literal key, read back by getSeId.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("seid_pre_key", seid).commit();
	}
	
	public String getSeId(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("seid_pre_key","");
	}
	
	/**
	 * 功能描述：保存渠道ID
	 * 
	 * @param context
	 * @param channelId
	 */
	public void saveChannelId(Context context,String channelId){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(channelIdKey, channelId).commit();
	}
	
	/**
	 * 
	 * 功能描述：获取渠道ID
	 */
	public String getChannelId(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(channelIdKey,"");
	}
	
	   /**
     * 功能描述：保存用户交易记录异常返回信息
     * 
     * @param context
     * @param abnormalTransaction
     */
	public void saveAbnormalTransaction(Context context,String abnormalTransaction){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(abnormalTransactionkey, abnormalTransaction).commit();
	}
	
	public String getAbnormalTransaction(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(abnormalTransactionkey,"");
	}
	
	  /**
     * 功能描述：保存退款交易异常返回信息
     * 
     * @param context
     * @param abnormalRefund
     */
	public void saveAbnormalRefund(Context context,String abnormalRefund){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(abnormalRefundKey, abnormalRefund).commit();
	}
	
	public String getAbnormalRefund(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(abnormalRefundKey,"");
	}
	
	/**
     * 功能描述：刷卡成功获取赠票，上传成功与否的信息
     * 
     * @param context
     * @param uResult
     */
	public void saveUploadGetComplimentaryTicketResult(Context context,String uResult){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(uploadGetComplimentaryTicketResultKey, uResult).commit();
	}
	
	/**
	 * Reads the key written by saveUploadGetComplimentaryTicketResult, with an empty string if
	 * nothing was uploaded or saved.
	 */
	public String getUploadUploadGetComplimentaryTicketResult(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(uploadGetComplimentaryTicketResultKey,"");
	}
	
	
	  /**
     * 功能描述：保存app下载地址
     * @param context
     * @param appDownloadUrl
     */
	public void saveAppDownloadUrl(Context context,String appDownloadUrl){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(appDownUrlKey, appDownloadUrl).commit();
	}
	
	public String getAppDownloadUrl(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(appDownUrlKey,"");
	}
	/**
	 * 功能描述：保存SIM卡号
	 * 
	 * @param context
	 * @param simNO
	 */
	public void saveSIMNo(Context context,String simNO){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SIMNOKEY, simNO).commit();
	}
	/**
	 * 功能描述：获取SIM卡号
	 */
	public String getSIMNo(Context context){
		// Empty string when saveSIMNo was never called. The value is only what was last saved, not
		// read from the SIM.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(SIMNOKEY,"");
	}
	
	
	public void saveUnicomAuthCode(Context context,String authCode){
		// The auth code is stored under UNICOM_AUTH_CODE and not SIMNOKEY.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(UNICOM_AUTH_CODE, authCode).commit();
	}
	
	
	public String getUnicomAuthCode(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(UNICOM_AUTH_CODE,"");
	}
	
	/**
	 * The use count is kept as a String.
	 */
	public void saveUnicomAuthCodeUseTimes(Context context,String useTimes){
		// Callers must parse the stored text themselves. An empty string from the getter means no
		// count was ever saved.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(UNICOM_AUTH_CODE_USE_TIMES, useTimes).commit();
	}
	
	public String getUnicomAuthCodeUseTimes(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(UNICOM_AUTH_CODE_USE_TIMES,"");
	}

	/**
	 * Fallback value for both start-source getters when nothing has been saved.
	 */
	public static final String ONEIKSS_START_ROURCE = "0000";
	/**
	 * 
	 *@descrition:保存启动来源
	 * 
	 * @param context
	 * @param rource
	 */
	public void saveStartRource(Context context,String rource){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(MZT_START_ROURCE, rource).commit();
	}
	/**
	 * 
	 *@descrition:获取启动来源
	 * 
	 * @param context
	 * @return
	 * @
	 */
	public String getStartRource(Context context){
		// Returns "0000" until saveStartRource writes a value under MZT_START_ROURCE.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(MZT_START_ROURCE,ONEIKSS_START_ROURCE);
	}
	
	/**
	 * 
	 *@descrition:平台启动来源
	 * 
	 * @param context
	 * @param rource
	 * @
	 */
	public void savePlatformStartRource(Context context,String rource){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PLATFORM_START_ROURCE, rource).commit();
	}
	
	/**
	 * 
	 *@descrition:获取平台启动来源
	 * 
	 * @param context
	 * @return
	 * @
	 */
	public String getPlatformStartRource(Context context){
		// Stored under a separate key from getStartRource, so the two sources are set
		// independently but share the same "0000" fallback.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PLATFORM_START_ROURCE,ONEIKSS_START_ROURCE);
	}
	
	/**
	 * 
	 *@descrition:保存是否存在未读消息
	 * 
	 * @param context
	 * @param hasNewMsg
	 * @
	 */
	public void saveHasNewMsg(Context context,boolean hasNewMsg){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(HAS_NEW_MSG, hasNewMsg).commit();
	}
	
	/**
	 * 
	 *@descrition 获取未读消息
	 * 
	 * @param context
	 * @return
	 * @
	 */
	public boolean getHasNewMsg(Context context){
		// Returns false until saveHasNewMsg(context, true) runs.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(HAS_NEW_MSG,false);
	}
	
	/**
	 * 
	 *@descrition:保存是否是美山整卡用户
	 * 
	 * @param context
	 * @param isMeiShan
	 * @
	 */
	public void saveIsMeiShanWholeCard(Context context,boolean isMeiShan){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_MEI_SHAN_WHOLE_CARD, isMeiShan).commit();
	}
	
	/**
	 * 
	 *@descrition:获取是否是美山整卡用户
	 * 
	 * @param context
	 * @return
	 * @
	 */
	public boolean getIsMeiShanWholeCard(Context context){
		// Returns false until saveIsMeiShanWholeCard stores a value.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_MEI_SHAN_WHOLE_CARD,false);
	}
}
