/*
 * Shows the fixed list of ID document types in a dialog and reports the tapped entry with its
 * code. The code is the list position as text, so the order of ID_TYPES defines the codes. The
 * dialog closes after any tap, whether or not a listener is set.
 */
package com.pelberex.onekiss.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelberex.onekiss.R;

/**
 * 选择证件类型，证件类型代码"0".."7"
 */
public class ChooseIDTypeDialog extends Dialog {

	private static final String[] ID_TYPES = { "居民身份证", "护照", "军官证", "士兵证", "武警身份证", "港澳台通行证", "台胞证", "驾驶证" };

	private OnIdCardClickCListener onIdCardClickListener;

	public interface OnIdCardClickCListener {
		void onClick(String selIdCardType, String selIdCardCode);
	}

	public ChooseIDTypeDialog(Context context) {
		super(context, R.style.myDialog);
		ListView listView = new ListView(context);
		listView.setBackgroundColor(0xFFFFFFFF);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, ID_TYPES));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onIdCardClickListener != null) {
					// Tapping the third entry, at position 2, reports its name with code "2".
					onIdCardClickListener.onClick(ID_TYPES[position], String.valueOf(position));
				}
				dismiss();
			}
		});
		setContentView(listView);
		setCanceledOnTouchOutside(true);
	}

	public void setOnIdCardClickListener(OnIdCardClickCListener onIdCardClickListener) {
		this.onIdCardClickListener = onIdCardClickListener;
	}
}
