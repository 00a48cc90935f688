/*
 * Every card command goes through transmit, which keeps one static IsoDep connection open for the
 * current Tag. A new Tag or a dropped link causes a reconnect that clears selectedAid. readTag
 * resets the selection and walks the PSE, the wallet, the card number, the balance and then up to
 * ten log records. The public command methods catch all exceptions and turn failures into "". The
 * public transmit selects an AID only when it differs from selectedAid. initRecharge always
 * selects, and recharge must follow it on the same connection. Every public method is synchronized
 * on the class, so commands from different threads never interleave.
 */
package com.pelberex.onekiss.nfc.card;

import android.app.Activity;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.pelberex.onekiss.simCardtools.HexCodec;
import com.pelberex.onekiss.util.DateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 实体CPU卡(IsoDep)：NFC前台分发的过滤条件，读卡号、余额和交易记录，以及各城市读写卡类共用的指令通道。
 * 同一张卡的连接和当前选中的应用在各次调用之间保留，充值初始化与圈存须在同一次选择下完成。
 */
public class CardManager {

	/**
	 * Intent filter and tech list for NFC foreground dispatch, matching tags that offer IsoDep.
	 */
	public static final IntentFilter[] FILTERS = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED) };
	public static final String[][] TECHLISTS = new String[][] { { IsoDep.class.getName() } };

	private static final String PSE_AID = "315041592E5359532E4444463031"; // 1PAY.SYS.DDF01
	private static final String SELECT_EP_ADF = "00A40000021001"; // 电子钱包应用
	private static final String READ_CARD_NO = "00B0950C08"; // 0015文件中的卡号
	private static final String GET_BALANCE = "805C000204";
	private static final String VERIFY_PIN = "0020000003123456";
	private static final String GET_RESPONSE = "00C0000010";
	private static final int MAX_RECORDS = 10;

	/**
	 * Shared by all calls: the open connection and the AID last selected on it, with null meaning
	 * nothing is selected.
	 */
	private static IsoDep isoDep;
	private static String selectedAid;

	/**
	 * 读取实体卡：卡号、余额(元)和交易记录。读不到卡号或余额时抛出异常
	 */
	public static synchronized RecordMessage readTag(Tag tag, Activity activity) throws Exception {
		// Cleared so that later aid-based commands select again after this read has moved through
		// other directories.
		selectedAid = null;
		// selectApdu wraps the AID in a SELECT-by-name command, and only a 9000 status counts as
		// success.
		if (!isOk(transmit(tag, selectApdu(PSE_AID)))) {
			throw new IOException("select 1PAY.SYS.DDF01 failed");
		}
		// 部分卡片的电子钱包直接在PSE下，选不到1001时在当前目录下继续读
		transmit(tag, SELECT_EP_ADF);
		String serl = data(transmit(tag, READ_CARD_NO));
		String balance = data(transmit(tag, GET_BALANCE));
		// An empty value means the command did not end with 9000.
		if (serl.equals("") || balance.equals("")) {
			throw new IOException("read card failed");
		}
		RecordMessage message = new RecordMessage();
		message.setSerl(serl);
		// The balance is hex in fen; "000003E8" is 1000 fen, which becomes "10.00".
		message.setBalance(toYuan(Long.parseLong(balance, 16)));
		ArrayList<TransactionRecord> log = new ArrayList<TransactionRecord>();
		for (int i = 1; i <= MAX_RECORDS; i++) {
			// 交易明细文件SFI 0x18，每条23字节
			String record = data(transmit(tag, String.format(Locale.US, "00B2%02XC417", i)));
			// 23 bytes are 46 hex characters. A short answer or an all-zero time field means no
			// more records, so the loop ends.
			if (record.length() < 46 || record.substring(32, 46).equals("00000000000000")) {
				break;
			}
			TransactionRecord transactionRecord = new TransactionRecord();
			// Hex characters 10 to 18 hold the amount in fen, 18 to 20 the type byte, and 32 to 46
			// the 7-byte time.
			transactionRecord.setAmount(toYuan(Long.parseLong(record.substring(10, 18), 16)));
			transactionRecord.setType(typeName(record.substring(18, 20)));
			transactionRecord.setTime(DateUtil.dateTransformation(record.substring(32, 46)));
			log.add(transactionRecord);
		}
		message.setLog(log);
		// Reset again because the record reads happened under the wallet directory, not under any
		// AID that later callers pass.
		selectedAid = null;
		return message;
	}

	/**
	 * 在aid应用下执行指令(aid不是当前应用时先选择)，返回去掉9000的数据，只有9000时返回"9000"，其他返回""
	 */
	public static synchronized String sendApduCommand(Tag tag, String aid, String apdu) {
		try {
			// data returns the payload without its status word, "9000" when there is no payload,
			// and "" when the command failed.
			return data(transmit(tag, aid, apdu));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 充值初始化：重新选择应用，校验PIN，再发初始化指令，返回初始化数据(不含状态字)，失败返回""
	 */
	public static synchronized String initRecharge(Tag tag, String aid, String apdu) {
		try {
			// Selects even when aid is already current, so initialisation always starts from a
			// fresh selection.
			if (!select(tag, aid)) {
				return "";
			}
			// 圈存是否要求PIN由卡片决定，不要求时校验结果不影响初始化
			transmit(tag, VERIFY_PIN);
			String res = transmit(tag, apdu);
			// When initialisation answers with only 9000, GET_RESPONSE fetches the initialisation
			// data.
			if (res.equals("9000")) {
				res = transmit(tag, GET_RESPONSE);
			}
			// The last four hex characters, the status word, are stripped.
			return isOk(res) ? res.substring(0, res.length() - 4) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 圈存：在充值初始化所选的应用下执行，不重新选择。返回TAC等数据(只有9000时为"9000")，失败返回""
	 */
	public static synchronized String recharge(Tag tag, String apdu) {
		try {
			// Runs under whatever application is currently selected, so it must follow
			// initRecharge on the same connection with no other selection in between.
			return data(transmit(tag, apdu));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 在aid应用下执行一条指令(aid不是当前应用时先选择)，返回含状态字的应答，选择失败时返回""
	 */
	public static synchronized String transmit(Tag tag, String aid, String apdu) throws IOException {
		connect(tag);
		// equalsIgnoreCase returns false for a null selectedAid, so after a reset or reconnect the
		// AID is always selected first.
		if (!aid.equalsIgnoreCase(selectedAid) && !select(tag, aid)) {
			return "";
		}
		return transmit(tag, apdu);
	}

	private static String transmit(Tag tag, String apdu) throws IOException {
		connect(tag);
		return HexCodec.hexEncode(isoDep.transceive(HexCodec.hexDecode(apdu)));
	}

	/**
	 * 换卡或连接断开时重新连接，此时没有选中的应用
	 */
	private static void connect(Tag tag) throws IOException {
		// Reconnects when there is no connection yet, when the Tag object differs, or when the
		// link has dropped.
		if (isoDep == null || isoDep.getTag() != tag || !isoDep.isConnected()) {
			if (isoDep != null) {
				try {
					isoDep.close();
				} catch (Exception e) {
				}
			}
			// A new connection starts with no application selected.
			selectedAid = null;
			isoDep = IsoDep.get(tag);
			isoDep.connect();
			// Each transceive may wait up to 5000 ms.
			isoDep.setTimeout(5000);
		}
	}

	private static boolean select(Tag tag, String aid) throws IOException {
		// Cleared before the command, so a failed select leaves no application marked as current.
		selectedAid = null;
		if (!isOk(transmit(tag, selectApdu(aid)))) {
			return false;
		}
		selectedAid = aid;
		return true;
	}

	private static String selectApdu(String aid) {
		// The length byte is the AID's length in bytes; AID "112233" gives "00A4040003112233"
		// followed by "00".
		return String.format(Locale.US, "00A40400%02X%s00", aid.length() / 2, aid);
	}

	private static boolean isOk(String res) {
		return res != null && res.endsWith("9000");
	}

	private static String data(String res) {
		if (!isOk(res)) {
			return "";
		}
		// "12349000" gives "1234", while a bare "9000" is returned unchanged.
		return res.length() > 4 ? res.substring(0, res.length() - 4) : res;
	}

	private static String toYuan(long fen) {
		// Fen to yuan with two decimals; 1234 becomes "12.34".
		return String.format(Locale.US, "%.2f", fen / 100.0);
	}

	private static String typeName(String type) {
		// Type byte 02 is a recharge, 06 or 09 is a purchase, and any other value is "其他".
		if (type.equals("02")) {
			return "充值";
		} else if (type.equals("06") || type.equals("09")) {
			return "消费";
		}
		return "其他";
	}
}
