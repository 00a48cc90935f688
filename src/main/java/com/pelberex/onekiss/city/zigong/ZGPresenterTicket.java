package com.pelberex.onekiss.city.zigong;

import com.pelberex.onekiss.Eticket.GetComplimentaryTicket;

/**
 * 自贡领取赠票完成上报：与GetComplimentaryTicket相同(completion)
 */
public class ZGPresenterTicket extends GetComplimentaryTicket {
}
