/*
 * Carries the details of one service and its e-tickets as a serializable bean: authorization
 * settings, service identity and logo, per-prefix CAP URLs and SE domains, an open flag, an applet
 * AID, and blacklist and whitelist values. Each instance field is read and written through plain
 * accessors that do no checks and derive nothing, and SERVICE_STATE and ABNORMAL_PROMPT are also
 * public fields. Unset int fields read as 0, and unset Strings and the ticket list read as null,
 * except APPLET_AID, which starts empty.
 */
package com.pelberex.onekiss.bean;

import java.io.Serializable;
import java.util.List;

public class ServiceEticketDetailBean implements Serializable{
    /**
     * Fixed so previously serialized instances keep deserializing; changing it breaks them.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Being an int, it defaults to 0, which the trailing note maps to not needed.
     */
    private int AUTH_USER_USE; // 是否需要配到第三方获取 1、需要 0、不需要
   /**
   * 发行商获取验证码的授权类型 0:默认, 1:Authorization Code（authCode） , 2:Implicit （implicit）, 3.Resource Owner Password Credentials (password),  4.Client Credentials (clientCredentials),   5.Refresh Token (refreshToken)
   */
  private int AUTH_TYPE;
  private String SERVICE_EXPLAIN;
    private String CARD_AID;
    private int SERVICE_TYPE;
    private String SERVICE_NAME;
    private int SERVICE_ID;
    private String SERVICE_LOGO;
    /**
     * The three *_CAP_URL fields and, below, the three *_SE_DOMAIN fields are stored side by side
     * and set independently; nothing in this bean chooses among them.
     */
    private String MOBILE_CAP_URL;
    private String TELECOM_CAP_URL;
    private String UNICOM_CAP_URL;
    private String MOBILE_SE_DOMAIN;
    private String TELECOM_SE_DOMAIN;
    private String UNICOM_SE_DOMAIN;
    /**
     * An int flag with no range check; unset, it reads 0.
     */
    private int IF_OPEN;
    /**
     * 服务类型(用于 Applet) 0、Mifare Standard 卡（CPLC） 1、UICC 2、SD 3、手机内置安全芯片 “服务实例”权限时该字段有效（服务
     * 逻辑卡实体类型有两类后才启用该字段，否则该字段无效。开发人员可忽略该字段）
     */
    private String SERVICE_EQM_TYPE;
    /**
     * Holds the list reference given to seteTickets and is null until then; ETicket entries are
     * kept as they are.
     */
    private List<ETicket> eTickets;

    /**
     * Public as well as exposed by accessors, so code may bypass the setter; both paths write this
     * same field.
     */
    public int SERVICE_STATE;
    public String ABNORMAL_PROMPT;
    // 实例aid
    private String APPLET_AID = "";
    private String SERVICE_INSTR_URL;
    
    // blacklist fields
    private int BLACKLIST_TYPE;
    private String BLACKLIST_INFO;
    
    // whitelist field
    private int USER_WHITELIST_STATE;

    public int getAUTH_USER_USE() {
        return AUTH_USER_USE;
    }

    public void setAUTH_USER_USE(int aUTH_USER_USE) {
        AUTH_USER_USE = aUTH_USER_USE;
    }

    public int getAUTH_TYPE() {
        return AUTH_TYPE;
    }

    public void setAUTH_TYPE(int aUTH_TYPE) {
        AUTH_TYPE = aUTH_TYPE;
    }

    public String getSERVICE_EXPLAIN() {
        return SERVICE_EXPLAIN;
    }

    public void setSERVICE_EXPLAIN(String sERVICE_EXPLAIN) {
        SERVICE_EXPLAIN = sERVICE_EXPLAIN;
    }

    public String getCARD_AID() {
        return CARD_AID;
    }

    public void setCARD_AID(String cARD_AID) {
        CARD_AID = cARD_AID;
    }

    public int getSERVICE_TYPE() {
        return SERVICE_TYPE;
    }

    public void setSERVICE_TYPE(int sERVICE_TYPE) {
        SERVICE_TYPE = sERVICE_TYPE;
    }

    public String getSERVICE_NAME() {
        return SERVICE_NAME;
    }

    public void setSERVICE_NAME(String sERVICE_NAME) {
        SERVICE_NAME = sERVICE_NAME;
    }

    public int getSERVICE_ID() {
        return SERVICE_ID;
    }

    public void setSERVICE_ID(int sERVICE_ID) {
        SERVICE_ID = sERVICE_ID;
    }

    public String getSERVICE_LOGO() {
        return SERVICE_LOGO;
    }

    public void setSERVICE_LOGO(String sERVICE_LOGO) {
        SERVICE_LOGO = sERVICE_LOGO;
    }

    public String getMOBILE_CAP_URL() {
        return MOBILE_CAP_URL;
    }

    public void setMOBILE_CAP_URL(String mOBILE_CAP_UR) {
        MOBILE_CAP_URL = mOBILE_CAP_UR;
    }

    public String getTELECOM_CAP_URL() {
        return TELECOM_CAP_URL;
    }

    public void setTELECOM_CAP_URL(String tELECOM_CAP_URL) {
        TELECOM_CAP_URL = tELECOM_CAP_URL;
    }

    public String getUNICOM_CAP_URL() {
        return UNICOM_CAP_URL;
    }

    public void setUNICOM_CAP_URL(String uNICOM_CAP_URL) {
        UNICOM_CAP_URL = uNICOM_CAP_URL;
    }

    /**
     * Returns the String as stored; the numeric codes in the field's note are not parsed or
     * checked here.
     */
    public String getSERVICE_EQM_TYPE() {
        return SERVICE_EQM_TYPE;
    }

    public void setSERVICE_EQM_TYPE(String sERVICE_EQM_TYPE) {
        SERVICE_EQM_TYPE = sERVICE_EQM_TYPE;
    }

    /**
     * Returns the stored list itself, not a copy, so callers that add or remove entries change
     * this bean's tickets.
     */
    public List<ETicket> geteTickets() {
        return eTickets;
    }

    /**
     * Keeps the caller's list by reference; later changes the caller makes to it show through
     * geteTickets.
     */
    public void seteTickets(List<ETicket> eTickets) {
        this.eTickets = eTickets;
    }

    public String getMOBILE_SE_DOMAIN() {
        return MOBILE_SE_DOMAIN;
    }

    public void setMOBILE_SE_DOMAIN(String mOBILE_SE_DOMAIN) {
        MOBILE_SE_DOMAIN = mOBILE_SE_DOMAIN;
    }

    public String getTELECOM_SE_DOMAIN() {
        return TELECOM_SE_DOMAIN;
    }

    public void setTELECOM_SE_DOMAIN(String tELECOM_SE_DOMAIN) {
        TELECOM_SE_DOMAIN = tELECOM_SE_DOMAIN;
    }

    public String getUNICOM_SE_DOMAIN() {
        return UNICOM_SE_DOMAIN;
    }

    public void setUNICOM_SE_DOMAIN(String uNICOM_SE_DOMAIN) {
        UNICOM_SE_DOMAIN = uNICOM_SE_DOMAIN;
    }

    public int getIF_OPEN() {
        return IF_OPEN;
    }

    public void setIF_OPEN(int iF_OPEN) {
        IF_OPEN = iF_OPEN;
    }

    public int getSERVICE_STATE() {
        return SERVICE_STATE;
    }

    public void setSERVICE_STATE(int sERVICE_STATE) {
        SERVICE_STATE = sERVICE_STATE;
    }

    public String getABNORMAL_PROMPT() {
        return ABNORMAL_PROMPT;
    }

    public void setABNORMAL_PROMPT(String aBNORMAL_PROMPT) {
        ABNORMAL_PROMPT = aBNORMAL_PROMPT;
    }

    public String getAPPLET_AID() {
        return APPLET_AID;
    }

    public void setAPPLET_AID(String aPPLET_AID) {
        APPLET_AID = aPPLET_AID;
    }

    public String getSERVICE_INSTR_URL() {
        return SERVICE_INSTR_URL;
    }

    public void setSERVICE_INSTR_URL(String sERVICE_INSTR_URL) {
        SERVICE_INSTR_URL = sERVICE_INSTR_URL;
    }

    
    public int getUSER_WHITELIST_STATE() {
        return USER_WHITELIST_STATE;
    }

    public void setUSER_WHITELIST_STATE(int uSER_WHITELIST_STATE) {
        USER_WHITELIST_STATE = uSER_WHITELIST_STATE;
    }

    /**
     * No value of BLACKLIST_TYPE is interpreted here, and BLACKLIST_INFO is stored independently
     * of it.
     */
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




}
