package com.pelberex.onekiss.city.cdeticket;

import com.pelberex.onekiss.Eticket.GetComplimentaryTicket;

/**
 * 成都电子票领取赠票：与GetComplimentaryTicket相同(getticket、completion、SCC、FAIL)
 */
public class CDETicketPresenterTicket extends GetComplimentaryTicket {
}
