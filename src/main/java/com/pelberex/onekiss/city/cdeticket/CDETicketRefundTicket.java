package com.pelberex.onekiss.city.cdeticket;

import com.pelberex.onekiss.Eticket.RefundTicket;

/**
 * 成都电子票退票：与RefundTicket相同(returnConfirm、RefundTicketCallBack、SCC)
 */
public class CDETicketRefundTicket extends RefundTicket {
}
