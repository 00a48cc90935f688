/*
 * Holds one card transaction, with its time, amount, type, service, user and account data and a
 * local row id. It also defines which records count as duplicates.
 */
package com.pelberex.onekiss.bean;

/**
 * 卡内交易记录(OperationBeanDao)，id 为本地库行号(不参与比较)。opertionType 1 充值，2 复合消费，3 消费；同一服务同一时间、金额、类型的记录视为同一条
 */
public class OperationBean {
	private String createTime;
	private int money;
	private int opertionType;
	private int hwType;
	private int serviceId;
	private int serviceType;
	private String userId;
	private String accId;
	private long id;

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public int getOpertionType() {
		return opertionType;
	}

	public void setOpertionType(int opertionType) {
		this.opertionType = opertionType;
	}

	public int getHwType() {
		return hwType;
	}

	public void setHwType(int hwType) {
		this.hwType = hwType;
	}

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public int getServiceType() {
		return serviceType;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAccId() {
		return accId;
	}

	public void setAccId(String accId) {
		this.accId = accId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OperationBean)) {
			return false;
		}
		OperationBean other = (OperationBean) o;
		// Compares serviceId, money, opertionType and createTime, and ignores hwType, serviceType,
		// userId and accId. So two records that differ only in user still match, and a null
		// createTime equals only another null.
		return serviceId == other.serviceId && money == other.money && opertionType == other.opertionType
				&& (createTime == null ? other.createTime == null : createTime.equals(other.createTime));
	}

	@Override
	public int hashCode() {
		// Uses only createTime and money, which are a subset of the fields equals checks, so equal
		// records always hash alike. For example, a null time with money 200 gives 0*31+200 = 200.
		return (createTime == null ? 0 : createTime.hashCode()) * 31 + money;
	}
}
