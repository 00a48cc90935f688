/*
 * Describes one extra item a user supplies when opening a card: a display name, a type, an info
 * text and the parameter name used on submission. All four are strings behind plain accessors.
 */
package com.pelberex.onekiss.bean;

import java.io.Serializable;

/**
 * 开卡补充信息项：FIELD 为提交的参数名，TYPE 为 "string" 时可编辑
 */
public class MakeUp implements Serializable {
	/**
	 * A fixed version id keeps serialized items readable across compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private String FIELD_NAME;
	private String TYPE;
	private String INFO;
	private String FIELD;

	public String getFIELD_NAME() {
		return FIELD_NAME;
	}

	public void setFIELD_NAME(String fIELD_NAME) {
		this.FIELD_NAME = fIELD_NAME;
	}

	public String getTYPE() {
		return TYPE;
	}

	public void setTYPE(String tYPE) {
		this.TYPE = tYPE;
	}

	public String getINFO() {
		return INFO;
	}

	public void setINFO(String iNFO) {
		this.INFO = iNFO;
	}

	public String getFIELD() {
		return FIELD;
	}

	public void setFIELD(String fIELD) {
		this.FIELD = fIELD;
	}
}
