/*
 * Holds a user's account id, name, document number and type, verification state and the two
 * document photo references. It is Serializable, so a whole profile can be written with Java
 * serialization.
 */
package com.pelberex.onekiss.bean;

import java.io.Serializable;

/**
 * 用户信息。PAPER_TYPE 证件类型 0-7，AUTH_TYPE 实名认证状态
 */
public class PersonInfoItem implements Serializable {
	/**
	 * A fixed version id lets saved profiles load after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private String ACC_ID;
	private String USER_NAME;
	private String PAPER_NO;
	/**
	 * PAPER_TYPE is an int, so an unset type reads as 0 and cannot be told apart from type 0.
	 */
	private int PAPER_TYPE;
	private int AUTH_TYPE;
	/**
	 * The photo fields hold whatever string is assigned; nothing here loads or checks them.
	 */
	private String PAPER_FRONTAGE_PIC;
	private String PAPER_BACK_PIC;

	public String getACC_ID() {
		return ACC_ID;
	}

	public void setACC_ID(String aCC_ID) {
		this.ACC_ID = aCC_ID;
	}

	public String getUSER_NAME() {
		return USER_NAME;
	}

	public void setUSER_NAME(String uSER_NAME) {
		this.USER_NAME = uSER_NAME;
	}

	public String getPAPER_NO() {
		return PAPER_NO;
	}

	public void setPAPER_NO(String pAPER_NO) {
		this.PAPER_NO = pAPER_NO;
	}

	public int getPAPER_TYPE() {
		return PAPER_TYPE;
	}

	public void setPAPER_TYPE(int pAPER_TYPE) {
		this.PAPER_TYPE = pAPER_TYPE;
	}

	public int getAUTH_TYPE() {
		return AUTH_TYPE;
	}

	public void setAUTH_TYPE(int aUTH_TYPE) {
		this.AUTH_TYPE = aUTH_TYPE;
	}

	public String getPAPER_FRONTAGE_PIC() {
		return PAPER_FRONTAGE_PIC;
	}

	public void setPAPER_FRONTAGE_PIC(String pAPER_FRONTAGE_PIC) {
		this.PAPER_FRONTAGE_PIC = pAPER_FRONTAGE_PIC;
	}

	public String getPAPER_BACK_PIC() {
		return PAPER_BACK_PIC;
	}

	public void setPAPER_BACK_PIC(String pAPER_BACK_PIC) {
		this.PAPER_BACK_PIC = pAPER_BACK_PIC;
	}
}
