// Stand-in for com.cmcc.wallet.nfc.api.core.ResponseCallback, the result listener of the China Mobile "和包"
// wallet NFC SDK (not served by any registry).
package com.cmcc.wallet.nfc.api.core;

public interface ResponseCallback {

	void onResponse(int resultCode, String msg, int commandId, String data);
}
