/*
 * Holds the card-opening details of one virtual card as a serializable bean; each field is reached
 * through its own getter and setter, which store and return values with no checks or conversion.
 */
package com.pelberex.onekiss.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 虚拟卡开卡信息
 */
public class VCardDetailBean implements Serializable {
	/**
	 * Fixed at 1; changing it makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String NAME;
	private String PHONE_NO;
	private String PAPER_NO;
	private String ADDRESS;
	/**
	 * Both int fields read 0 until set, so 0 cannot be told apart from "not provided".
	 */
	private int PAPER_TYPE;
	private int IF_OPEN;
	/**
	 * getMAKEUP returns the stored list itself, so changes made by the caller show in this bean;
	 * it is null until set.
	 */
	private List<MakeUp> MAKEUP;

	public String getNAME() {
		return NAME;
	}

	public void setNAME(String nAME) {
		this.NAME = nAME;
	}

	public String getPHONE_NO() {
		return PHONE_NO;
	}

	public void setPHONE_NO(String pHONE_NO) {
		this.PHONE_NO = pHONE_NO;
	}

	public String getPAPER_NO() {
		return PAPER_NO;
	}

	public void setPAPER_NO(String pAPER_NO) {
		this.PAPER_NO = pAPER_NO;
	}

	public String getADDRESS() {
		return ADDRESS;
	}

	public void setADDRESS(String aDDRESS) {
		this.ADDRESS = aDDRESS;
	}

	public int getPAPER_TYPE() {
		return PAPER_TYPE;
	}

	public void setPAPER_TYPE(int pAPER_TYPE) {
		this.PAPER_TYPE = pAPER_TYPE;
	}

	public int getIF_OPEN() {
		return IF_OPEN;
	}

	public void setIF_OPEN(int iF_OPEN) {
		this.IF_OPEN = iF_OPEN;
	}

	public List<MakeUp> getMAKEUP() {
		return MAKEUP;
	}

	public void setMAKEUP(List<MakeUp> mAKEUP) {
		this.MAKEUP = mAKEUP;
	}
}
