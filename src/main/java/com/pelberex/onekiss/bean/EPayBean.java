/*
 * Describes one item waiting for payment and lets it travel between Android components as a
 * Parcel. Fields are set only in the constructor and are then exposed read-only. Identity rests on
 * SERVICE_ETICKET_ID alone, so hash-based sets and maps treat two beans with the same id but
 * different counts or amounts as one entry.
 */
package com.pelberex.onekiss.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 待支付的一种电子票(或充值金额)：MONEY 为实付金额，PRICE 为面值，单位分。
 * 同一 SERVICE_ETICKET_ID 视为同一条目(equals)
 */
public class EPayBean implements Parcelable {
	private int SERVICE_ETICKET_ID;
	private String NAME;
	private long MONEY;
	private int PRICE;
	private int ETICKET_NUM;
	private int SERVICE_ID;

	public EPayBean(int serviceEticketId, String name, long money, int price, int num, int serviceId) {
		this.SERVICE_ETICKET_ID = serviceEticketId;
		this.NAME = name;
		this.MONEY = money;
		this.PRICE = price;
		this.ETICKET_NUM = num;
		this.SERVICE_ID = serviceId;
	}

	public int getSERVICE_ETICKET_ID() {
		return SERVICE_ETICKET_ID;
	}

	public String getNAME() {
		return NAME;
	}

	public long getMONEY() {
		return MONEY;
	}

	public int getPRICE() {
		return PRICE;
	}

	public int getETICKET_NUM() {
		return ETICKET_NUM;
	}

	public int getSERVICE_ID() {
		return SERVICE_ID;
	}

	@Override
	public boolean equals(Object o) {
		// Name, amounts and counts are ignored here: two beans with id 7 and counts 1 and 3 are
		// equal.
		return o instanceof EPayBean && ((EPayBean) o).SERVICE_ETICKET_ID == SERVICE_ETICKET_ID;
	}

	@Override
	public int hashCode() {
		return SERVICE_ETICKET_ID;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reads in CREATOR and the constructor's parameter order:
		// an int, a String, a long, then three ints. Reordering either side shifts every later
		// value.
		dest.writeInt(SERVICE_ETICKET_ID);
		dest.writeString(NAME);
		dest.writeLong(MONEY);
		dest.writeInt(PRICE);
		dest.writeInt(ETICKET_NUM);
		dest.writeInt(SERVICE_ID);
	}

	public static final Parcelable.Creator<EPayBean> CREATOR = new Parcelable.Creator<EPayBean>() {
		@Override
		public EPayBean createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so each read fills the constructor parameter
			// in the same position as its write.
			return new EPayBean(in.readInt(), in.readString(), in.readLong(), in.readInt(), in.readInt(), in.readInt());
		}

		@Override
		public EPayBean[] newArray(int size) {
			return new EPayBean[size];
		}
	};
}
