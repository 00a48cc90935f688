/*
 * Adapter that shows each opened service as its picture and highlights one row, chosen by index.
 * checkedList swaps in a new list and selected index and asks the view to redraw. getView reuses
 * rows through ViewHolder and loads SERVICE_PIC with Volley, using service_logo as the
 * placeholder, as the error image and as the fallback when the URL is empty. Two helpers turn fen
 * into a yuan string and map a ticket type to a title and a background.
 */
package com.pelberex.onekiss.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.UserOpenServiceBean;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.util.MathExtend;

import java.text.DecimalFormat;
import java.util.List;

public class MyServicesAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater mInflater;
    private List<UserOpenServiceBean> list;
    /**
     * -1 matches no position, so no row is highlighted until checkedList is called.
     */
    private int selectedIndex = -1;

    public MyServicesAdapter(Context context, List<UserOpenServiceBean> list) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
    }

    /**
     * The caller's list replaces the held one by reference, and any index outside the list simply
     * highlights nothing.
     */
    public void checkedList(List<UserOpenServiceBean> list, int selected) {
        this.list = list;
        selectedIndex = selected;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is none to recycle; the holder saves the
        // findViewById lookup on reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_myservices, null);
            holder.iv_service = (ImageView) convertView.findViewById(R.id.iv_service);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserOpenServiceBean ticketInfo = (UserOpenServiceBean) getItem(position);
        if (!StringUtils.isEmptyNull(ticketInfo.getSERVICE_PIC())) {
            VolleyNetworkHelper.loadImageByVolley(context, ticketInfo.getSERVICE_PIC(), holder.iv_service,
                    R.drawable.service_logo, R.drawable.service_logo);
        } else {
            holder.iv_service.setImageResource(R.drawable.service_logo);
        }
        // Both branches set a colour, because a recycled row may still carry the grey from another
        // position.
        if (selectedIndex == position) {
            convertView.setBackgroundColor(Color.LTGRAY);
        } else {
            convertView.setBackgroundColor(Color.WHITE);
        }
        return convertView;
    }

    /**
     * 分转元
     */
    private String getYuan(int fen) {
        // The amount is divided by 100 and kept to two places, then padded; for example 1250 gives
        // "12.50" and 5 gives "0.05".
        double yuan = MathExtend.divide(fen, 100.0, 2);
        DecimalFormat myformat = new DecimalFormat("#0.00");
        return myformat.format(yuan);
    }

    /**
     * Sets the row background as a side effect. Type 1 and any unknown type give green, 2 gives
     * blue, and 3 and 4 both give red with different titles.
     */
    private String getTicketTitle(int type, LinearLayout layout_bg) {
        String title;
        switch (type) {
            case 1:
                layout_bg.setBackgroundResource(R.drawable.bg_ticketpad_green);
                title = "公交票";
                break;
            case 2:
                layout_bg.setBackgroundResource(R.drawable.bg_ticketpad_blue);
                title = "地铁票";
                break;
            case 3:
                layout_bg.setBackgroundResource(R.drawable.bg_ticketpad_red);
                title = "门票";
                break;
            case 4:
                layout_bg.setBackgroundResource(R.drawable.bg_ticketpad_red);
                title = "电影票";
                break;
            default:
                layout_bg.setBackgroundResource(R.drawable.bg_ticketpad_green);
                title = "公交票";
                break;
        }
        return title;
    }


    /**
     * 显示项
     */
    class ViewHolder {
        ImageView iv_service;
    }
}
