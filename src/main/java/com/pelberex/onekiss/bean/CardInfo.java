/*
 * Holds card price, discount rate, blacklist data and two version IDs on top of what VCard
 * carries, as a serializable bean with plain getters and setters that do no checks. Service state
 * and abnormal prompt are public fields and also have accessors that override ones declared in
 * VCard, so a direct field write and a setter call reach the same storage.
 */
package com.pelberex.onekiss.bean;

import java.io.Serializable;

public class CardInfo extends VCard implements Serializable{
    /**
     * Kept fixed so instances serialized earlier still deserialize; changing it makes those
     * streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private String PRICE_PARA_VERSION_ID;
    private String RCARD_PRICE;
    private String DISCOUNT_RATE;
    //黑名单列表信息
    private int BLACKLIST_TYPE;
    private String BLACKLIST_INFO;
    
    
    public int SERVICE_STATE;
    public String ABNORMAL_PROMPT;

    public String getRCARD_PRICE() {
        return RCARD_PRICE;
    }
    public void setRCARD_PRICE(String rCARD_PRICE) {
        RCARD_PRICE = rCARD_PRICE;
    }
    public String getDISCOUNT_RATE() {
        return DISCOUNT_RATE;
    }
    public void setDISCOUNT_RATE(String dISCOUNT_RATE) {
        DISCOUNT_RATE = dISCOUNT_RATE;
    }
    
    
    public int getBLACKLIST_TYPE() {
        return BLACKLIST_TYPE;
    }
    public void setBLACKLIST_TYPE(int bLACKLIST_TYPE) {
        BLACKLIST_TYPE = bLACKLIST_TYPE;
    }
    public String getBLACKLIST_INFO() {
        return BLACKLIST_INFO;
    }
    public void setBLACKLIST_INFO(String bLACKLIST_INFO) {
        BLACKLIST_INFO = bLACKLIST_INFO;
    }
    @Override
    public int getSERVICE_STATE() {
        return SERVICE_STATE;
    }
    @Override
    public void setSERVICE_STATE(int sERVICE_STATE) {
        SERVICE_STATE = sERVICE_STATE;
    }
    @Override
    public String getABNORMAL_PROMPT() {
        return ABNORMAL_PROMPT;
    }
    @Override
    public void setABNORMAL_PROMPT(String aBNORMAL_PROMPT) {
        ABNORMAL_PROMPT = aBNORMAL_PROMPT;
    }
    public String getSTATION_PARA_VERSION_ID() {
        return STATION_PARA_VERSION_ID;
    }
    public void setSTATION_PARA_VERSION_ID(String sTATION_PARA_VERSION_ID) {
        STATION_PARA_VERSION_ID = sTATION_PARA_VERSION_ID;
    }
    public String getPRICE_PARA_VERSION_ID() {
        return PRICE_PARA_VERSION_ID;
    }
    public void setPRICE_PARA_VERSION_ID(String pRICE_PARA_VERSION_ID) {
        PRICE_PARA_VERSION_ID = pRICE_PARA_VERSION_ID;
    }
    /**
     * Declared after its accessors, which Java allows; like the other String fields it stays null
     * until set.
     */
    private String STATION_PARA_VERSION_ID;
}
