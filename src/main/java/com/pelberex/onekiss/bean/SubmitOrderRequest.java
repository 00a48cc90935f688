/*
 * Groups the values of an order request as public fields with no accessors; each String starts as
 * "", never null on a fresh instance.
 */
package com.pelberex.onekiss.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SubmitOrderRequest implements Serializable {
    private static final long serialVersionUID = -5624511078785731326L;
    public  String UserID    ="";
    public  String Account   ="";
    public  String Token     ="";
    public  String ServiceId ="";
    public  String CardId    ="";
    public  String RqstType  ="";
    public  String ToThirdPay  ="";
    /**
     * Starts as an empty, mutable ArrayList.
     */
    public List<GoodsInfo> GoodsInfo= new ArrayList<GoodsInfo>();
    public String MsInfo ="";
}
