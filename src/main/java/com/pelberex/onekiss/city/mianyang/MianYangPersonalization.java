/*
 * Singleton adapter that personalizes the Mianyang card by calling MSPersonalization.updateKey,
 * filling the three parameters it has no value for with "" and passing every other argument
 * through in the same order.
 */
package com.pelberex.onekiss.city.mianyang;

import android.content.Context;

import com.pelberex.onekiss.capPersonalization.PersonalizationCallBack;
import com.pelberex.onekiss.city.meishan.MSPersonalization;

/**
 * 绵阳一卡通个人化：与眉山相同的密钥更新流程(GET_KEY，按城市代码下发)，由MSPersonalization执行。
 * 调用前SEID已由MYServiceProcessing保存，故不需要applet AID。
 */
public class MianYangPersonalization {

	private static MianYangPersonalization instance;

	private MianYangPersonalization() {
	}

	/**
	 * Takes no Context; the Context is supplied on each personal call instead.
	 */
	public static synchronized MianYangPersonalization instance() {
		if (instance == null) {
			instance = new MianYangPersonalization();
		}
		return instance;
	}

	public void personal(Context context, String auxiliarySecurityDomainAID, String serviceAID, String cityCode, String userID,
			String account, String centerSeq, String random, PersonalizationCallBack personalizationCallBack) {
		// The outcome reaches the caller through personalizationCallBack, since this method
		// returns nothing itself.
		MSPersonalization.instance(context).updateKey(context, auxiliarySecurityDomainAID, serviceAID, "", "", cityCode, userID,
				account, "", centerSeq, random, personalizationCallBack);
	}
}
