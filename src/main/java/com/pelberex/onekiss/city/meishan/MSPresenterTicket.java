package com.pelberex.onekiss.city.meishan;

import com.pelberex.onekiss.Eticket.GetComplimentaryTicket;

/**
 * 眉山领取赠票完成上报：与GetComplimentaryTicket相同(completion)
 */
public class MSPresenterTicket extends GetComplimentaryTicket {
}
