/*
 * Extends the e-ticket personalization callback with a final success flag and progress updates.
 */
package com.pelberex.onekiss.capPersonalization;

/**
 * 个人化结果及进度
 */
public interface PersonalizationCallBack extends ETicketPersonalizationCallBack {
	void progressFinished(boolean isSuccess);

	void onProgressing(int currentProgress);
}
