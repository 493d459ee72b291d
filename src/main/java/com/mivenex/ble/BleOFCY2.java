/*
 * Frames vehicle commands as hex text and sends them over BLE, and parses the device's replies
 * back into BtMsg fields. Each frame starts with FF55 and carries two byte-sum checksums; when
 * btencode is set, the body is AES-encrypted under one of three keys. A connection first runs a
 * handshake: a 2701 request carrying _paswd gets a 6701 reply with a random value, which is
 * encrypted with UtilsField.btkey() and sent back as 2702. The 6702 success then sets btmode to
 * MODE_VALID, and only after that does sendCmd transmit requests. runThread, driven through
 * checkThread, retries the handshake, times out the pending _req and steps the firmware-update
 * state held in btfmode. btmode, btrand, btfirm and gsSequence are static, so every instance
 * shares them.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFCY2 extends IBleCmd {

	/**
	 * When true, getCmd encrypts frame bodies and parseMsg decrypts bodies whose transport byte is
	 * 10, 20, 30 or 40.
	 */
	static public boolean btencode = true;
	/**
	 * btmode moves from MODE_UNKNOWN to MODE_SET_RAND on a successful 6701 reply and to MODE_VALID
	 * on a successful 6702 reply; setConnect puts it back to 0.
	 */
	final static int MODE_UNKNOWN = 0;
	final static int MODE_GET_RAND = 1;
	final static int MODE_SET_RAND = 2;
	final static int MODE_VALID = 3;
	/**
	 * Session value taken from the 6701 reply; it is the AES key for transport 30, and runThread
	 * treats the handshake as unfinished unless it holds exactly 32 hex characters.
	 */
	static String btrand = "";
	static String enbtrand = "";
	/**
	 * Value from the 6703 reply, used as the AES key for transport 20 once btfmode is past
	 * FIRM_SET_RAND.
	 */
	static String btfirm = "";
	static String enbtfirm = "";
	static int btmode = 0;
	static int btfmode = BleOFCY2.FIRM_UNKNOWN;
	static int gsi;
	/**
	 * Frame sequence byte, incremented by every getCmd call and wrapped from 255 back to 0.
	 */
	static int gsSequence;
	/**
	 * Holds 32 zero characters, which is enough to pad up to 15 bytes.
	 */
	final String gsFill = "00000000000000000000000000000000";
	/**
	 * Length in hex characters of the frame being assembled; 0 means no header has been read yet.
	 */
	int mlen = 0;
	String buf;
	String _setpaswd;

	/**
	 * Set to 1 while the password dialog is pending, so repeated sendGetBtRand calls do not open a
	 * second dialog; both dialog buttons reset it to 0.
	 */
	public int _clrlock = 0;

	/**
	 * Taken with tryLock in sendGetBtRand, so an overlapping call skips instead of waiting.
	 */
	private Lock _lock = new ReentrantLock();

	String _paswd;
	String _uuid;

	long _stime;
	/**
	 * Deadline 5000 ms after _stime; runThread answers EC0177 for the pending request once the
	 * clock passes it.
	 */
	long _thtime;

	private Timer _timer;
	private long _stimer;
	/**
	 * Counts runThread ticks spent with the handshake unfinished; sendValid runs on every fourth
	 * count.
	 */
	private int _validseq = 0;

	CmdRequest _req;

	/**
	 * Receiver of firmware-update progress; when it is null, onFirmRsp ignores every reply.
	 */
	public IBleCmd.OnBleMsg _call;

	/**
	 * Time of the last firmware frame sent, which checkFirm uses to space its retries.
	 */
	public long s_time = 0;
	final static int FIRM_UNKNOWN = 11;
	final static int FIRM_GET_VER = 12;
	final static int FIRM_GET_RAND = 13;
	final static int FIRM_SET_RAND = 14;
	final static int FIRM_PACKET_SET = 15;
	final static int FIRM_PACKET_GET = 16;
	final static int FIRM_PACKET_FIN = 17;
	final static int FIRM_FIRM_CHECK = 18;
	final static int FIRM_FIRM_RESULT = 19;
	public int n_retry = 0;

	public BleOFCY2() {
	}

	@Override
	public void clear() {
		_lock.lock();
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}

	@Override
	public void checkThread() {
		runThread();
	}

	@Override
	public boolean isValid() {
		return btmode == 3;
	}

	public boolean isConnect() {
		return btmode != 0;
	}

	@Override
	public String getValid() {
		return cmdUnLock("04");
	}

	@Override
	public void sendValid() {
		// Below MODE_SET_RAND this asks for a random value again; at MODE_SET_RAND it returns the
		// encrypted value; at MODE_VALID it sends nothing.
		if (btmode < MODE_SET_RAND) {
			sendGetBtRand();
		} else if (btmode == MODE_SET_RAND)
			BluetoothControl.sendCfg(cmdSetBtRand());
	}

	@Override
	public void sendCmd(CmdRequest req) {
		// The frame is built, and gsSequence advanced, before the mode check, so a request dropped
		// here still uses up a sequence number.
		String cmd = getCmd(req._trcd, req._keys);
		if(btmode!=MODE_VALID){
			return;
		}
		if (BluetoothControl.isConnected()) {
			_req = req;
			_stime = System.currentTimeMillis();
			_thtime = _stime + 5000;
			ControllerHelper.addLoadingText("lang.tips.loading");
			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			ControllerHelper.addLoadingText("lang.tips.request");
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			BluetoothControl.sendCfg(cmd);
			ControllerHelper.addLoadingText("lang.tips.response");
		} else {
			// With no connection the request is cleared without any response being sent to its
			// slot.
			_req = null;
		}
	}

	public void sendCmd(String trcd, String sid, String data) {
		// Sends the same 2703 frame with data 0110 that cmdGetFireRand builds.
		BluetoothControl.sendCfg(getCmd("27", "03", "0110", btencode));
	}

	@Override
	public void setConnect(boolean con) {
		if (!con) {
			btmode = 0;
		}
		// btmode is reset to 0 whatever the value of con; then one tick runs and _paswd is rebuilt
		// from the configuration.
		btmode = 0;
		checkThread();
		getkey();
	}

	@Override
	public boolean onRecvice(String pack) {
		// Appends the incoming hex to buf and, while no header has been read, drops one byte (two
		// characters) at a time until buf starts with FF55. The byte after FF55 gives the frame
		// length: 0A gives mlen (10 + 4) * 2 = 28 characters. At most one frame is handled per
		// call, and extra characters stay in buf.
		if (mlen > 0)
			buf += pack;
		else {
			buf += pack;
			while (buf.length() >= 6 && !buf.substring(0, 4).equals("FF55")) {
				buf = buf.substring(2);
			}
			if (buf.length() >= 6) {
				int i = Integer.parseInt(buf.substring(4, 6), 16);
				mlen = (i + 4) * 2;
			}
		}
		if (mlen > 0 && buf.length() >= mlen) {
			onMessage();
			return true;
		}
		return false;
	}

	/**
	 * Type 62 replies are status (id 01) or command results. Until MODE_VALID, other replies are
	 * handshake answers; after it, 6730 is a password-change result, and everything else completes
	 * the pending request and feeds the firmware state machine.
	 */
	public void onMessage() {
		BtMsg msg = new BtMsg();
		if (getResponse(msg)) {
			// A frame whose parse left any of these fields null is ignored.
			if (msg.trcd == null || msg.type == null || msg.id == null) {

			} else if (msg.type.equals("62")) {
				if (msg.id.equals("01")) {
					parserStatus(msg);
				} else {
					if (_req != null) {
						CmdHelper.sendMessage(_req._slot, 0, null);
						_req = null;
						UtilsDialog.hideWaiting();
					}
					if (btfmode != FIRM_UNKNOWN) {
						this.onFirmRsp(msg);
					}
				}
			} else if (btmode != MODE_VALID) {
				// The device accepted the returned random value, so sendCmd is unlocked from here
				// on.
				if (msg.trcd.equals("6702") && msg.msg.length() >= 2) {
					if (msg.msg.substring(0, 2).equals("01")) {
						btmode = MODE_VALID;
						UtilsField.sendUpdate(0, null);
						Log.w("BLECY002", "btget key valid success "
								+ msg.pack);
					} else {
						Log.e("lzhBLECY002",
								"btget key valid failed " + msg.pack);
					}
				} else if (msg.trcd.equals("6701") && msg.msg.length() >= 2) {
					// The random value starts at hex offset 6 of the payload. sendValid runs after
					// btmode becomes 2, so it sends cmdSetBtRand with enbtrand.
					if (msg.msg.substring(0, 2).equals("01")) {
						btmode = 2;
						btrand = msg.msg.substring(6);
						enbtrand = AESEbcHelper.encrypt(btrand,
								UtilsField.btkey());
						UtilsVar.setBTRand(btrand);
						sendValid();
						Log.w("BLECY002", btrand + "]  btget key success ["
								+ msg.pack);
					} else if (msg.msg.length() >= 4
							&& msg.msg.substring(0, 4).compareToIgnoreCase(
									"7F59") == 0) {
						// On a rejected password the stored one is cleared and _paswd set to null,
						// so the next sendGetBtRand reloads it and prompts if it comes back empty.
						UtilsBt.setPaswd("");
						_paswd = null;
						sendValid();
					} else {
						UtilsBt.setPaswd("");
						_paswd = null;
						sendValid();
						Log.e("lzhBLECY002",
								"btget key failed " + msg.pack);
					}
				}
			} else {
				if (msg.trcd.equals("6730") && msg.msg.length() >= 2) {
					if (msg.msg.substring(0, 2).equals("01")) {
						// _setpaswd was saved by getCmd for code 303330; it is stored only once
						// the device reports success, and getkey then rebuilds _paswd from it.
						UtilsBt.setPaswd(_setpaswd);
						this.getkey();
						if (_req != null) {
							CmdHelper.sendMessage(_req._slot, 0, null);
							_req = null;
						}
					} else {
						UtilsDialog.hideWaiting();
					}
				} else if (_req != null) {
					CmdHelper.sendMessage(_req._slot, 0, null);
					_req = null;
					if (btfmode != FIRM_UNKNOWN) {
						this.onFirmRsp(msg);
					}
				} else {
					if (btfmode != FIRM_UNKNOWN) {
						this.onFirmRsp(msg);
					}
				}
			}
		}
	}

	/**
	 * Needs at least 44 hex characters (22 bytes). vst keeps 8 bytes: message bytes 0, 1 and 3,
	 * the old byte 3, message byte 2, then the old bytes 5 to 7. An empty or all-zero vst is first
	 * replaced by a default.
	 */
	public void parserStatus(BtMsg msg) {
		TreeNode dev = UtilsField.curdev();
		char strs[] = Hex.hex2char(msg.msg);
		if (dev == null || msg.msg.length() < 44) {
			return;
		}
		TreeNode lloc = dev.node("lloc");
		try {
			String vst = lloc.get("vst");
			if (vst.isEmpty() || vst.equals("0000000000000000")) {
				vst = "0000001000000000";
			}
			vst = msg.msg.substring(0, 4) + msg.msg.substring(6, 8) + vst.substring(6, 8) + msg.msg.substring(4, 6) + vst.substring(10);
			lloc.set("vst", vst);
			// volt is the seventh element of the hex2char result times 10; mileage reads bytes 6
			// to 9 as one hex number, and values of 80000000 or more throw and are caught below;
			// speed is byte 14.
			lloc.set("volt", "" + (strs[6] * 10));
			lloc.set("mileage", "" + Integer.parseInt(msg.msg.substring(12, 20), 16));
			lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(28, 30), 16));
			UtilsField.parseVstStatusCy(lloc);
			UtilsField.sendUpdate(0, null);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean getResponse(BtMsg msg) {
		// Cuts exactly one frame off the front of buf and resets mlen, so the next onRecvice looks
		// for a new header in what remains.
		if (buf.length() >= mlen) {
			String pack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(pack, msg);
		}
		return false;
	}

	public boolean chkRsp(String pack) {
		return true;
	}

	/**
	 * Layout: FF55, length byte, a 30 byte, transport byte at 8, body, then checksum and 00 in the
	 * last 4 characters. Encrypted bodies must be whole 16-byte blocks (multiples of 32 hex
	 * characters); transport 20 uses btfirm, 30 btrand, and 10 or 40 btkey, while others stay
	 * plain. Inside the body: type, id, sequence, length, pad count at 18, data, checksum. The
	 * payload drops 6 trailing characters plus the padding; with 80 characters and pad 3 it spans
	 * 20 to 68. A parse exception is only printed and true is still returned, leaving fields null.
	 */
	public boolean parseMsg(String pack, BtMsg msg) {
		if (pack.length() < 13)
			return false;
		if (chkRsp(pack)) {
			try {
				String trans = pack.substring(8, 10);
				msg.pack = pack;
				if (btencode) {
					if (trans.equals("20")) {
						String data = pack.substring(10, pack.length() - 4);
						if (data.length() % 32 != 0) {
							Log.e("lzhble invalid response", pack);
							return false;
						}
						data = AESEbcHelper.decrypt(data, btfirm);
						pack = pack.substring(0, 10) + data
								+ pack.substring(pack.length() - 4);
					} else if (trans.equals("30")) {
						String data = pack.substring(10, pack.length() - 4);
						if (data.length() % 32 != 0) {
							Log.e("lzhble invalid response", pack);
							return false;
						}
						data = AESEbcHelper.decrypt(data, btrand);
						pack = pack.substring(0, 10) + data
								+ pack.substring(pack.length() - 4);
					} else if (trans.equals("10") || trans.equals("40")) {
						String data = pack.substring(10, pack.length() - 4);
						if (data.length() % 32 != 0) {
							Log.e("lzhble invalid response", pack);
							return false;
						}
						data = AESEbcHelper
								.decrypt(data, UtilsField.btkey());
						pack = pack.substring(0, 10) + data
								+ pack.substring(pack.length() - 4);
					}
				}
				msg.type = pack.substring(10, 12);
				msg.id = pack.substring(12, 14);
				msg.flen = Integer.parseInt(pack.substring(18, 20), 16);
				if (pack.length() - 6 - msg.flen * 2 > 20) {
					msg.msg = pack.substring(20, pack.length() - 6 - msg.flen
							* 2);
				} else {
					msg.msg = pack.substring(20, pack.length() - 6);
				}

				msg.trcd = msg.type + msg.id;
				if (msg.msg == null) {
					msg.msg = "";
				}
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return true;
		} else {
			Log.e("lzhBLECY002", "invalid response:" + pack);
		}
		return false;
	}

	private void runThread() {
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected()) {
			// The handshake counts as unfinished below MODE_VALID or while btrand is not 32 hex
			// characters; only then does _validseq advance.
			if (btmode < MODE_VALID || btrand.length() != 32) {
				_validseq++;
				if (_validseq % 4 == 0)
					sendValid();
			}
			if (_validseq % 2 == 0) {
				BluetoothControl.onReadRemoteRssi();
			}
		}
		// A pending request fails with EC0177 either 5 s after sending or once the clock passes
		// its _expire minus 3, and the waiting dialog closes.
		if (_req != null && _stimer > _thtime) {
			UtilsMsg.response(_req._slot, _req._mode, "EC0177");
			_req = null;
			UtilsDialog.hideWaiting();
		} else if (_req != null && _stimer > _req._expire - 3) {
			UtilsMsg.response(_req._slot, _req._mode, "EC0177");
			_req = null;
			UtilsDialog.hideWaiting();
		}
		checkFirm();
	}

	/**
	 * Example with empty data, encrypted: byts 0, so pad i is (0 + 6) % 16 = 6 and becomes 10
	 * bytes. byts becomes 11, and 11 + 8 = 19. The encrypted body is one 16-byte block of 32 hex
	 * characters, and the outer frame is FF55 13 30 40 + 32 + sum + 00 = 46 characters. This
	 * matches the (19 + 4) * 2 that onRecvice expects.
	 */
	public String getCmd(String trcd, String sid, String data, boolean gsEncode) {
		String buf, buf2, buf3;
		String strData = data;
		int sum = 0;
		int i = 0;
		char strs[];
		UtilsField.btkey(null);
		int byts = data.length() / 2;
		gsSequence++;
		if (gsSequence > 255)
			gsSequence = 0;
		if (gsEncode) { // apply key
			// pad the payload to a full AES block
			i = (byts + 6) % 16;
			// The 6 counts the trcd, sid, sequence, length and pad bytes plus the checksum byte,
			// so data, padding and header fill whole 16-byte AES blocks.
			if (i > 0) {
				i = 16 - i;
				strData += gsFill.substring(0, i * 2);
			}
			byts = byts + i + 1;
			// Firmware states after FIRM_SET_RAND use transport 20 (btfirm); before MODE_VALID,
			// transport 40 (btkey); otherwise transport 30 (btrand). This buf2 only feeds the
			// inner checksum, so the transport byte is counted in it.
			if (btfmode > FIRM_SET_RAND) {
				buf2 = String.format("20%s%s%02X%02X%02X%s", trcd, sid,
						gsSequence, byts, i, strData);
			} else if (btmode < MODE_VALID) {
				buf2 = String.format("40%s%s%02X%02X%02X%s", trcd, sid,
						gsSequence, byts, i, strData);
			} else {
				buf2 = String.format("30%s%s%02X%02X%02X%s", trcd, sid,
						gsSequence, byts, i, strData);
			}
			byts += 8;
		} else {
			buf = "";
			// Plain frames carry no padding, so the length is the data bytes plus 1 for the
			// checksum and the pad byte is 00.
			byts = byts + buf.length() / 2 + 1;
			i = 0;
			buf2 = String.format("01%s%s%02X%02X%02X%s", trcd, sid,
					gsSequence, byts, i, data);
			byts += 8;
		}

		// Inner checksum: the sum of every byte of buf2 mod 256, appended as the last plaintext
		// byte before encryption.
		strs = Hex.hex2char(buf2);
		for (int j = 0; j < strs.length; j++)
			sum += strs[j];
		sum %= 256;
		if (gsEncode)
			buf3 = String.format("%s%s%02X%02X%02X%s%02X", trcd, sid,
					gsSequence, byts - 8, i, strData, sum);
		else
			buf3 = String.format("%s%s%02X%02X%02X%s%02X", trcd, sid,
					gsSequence, byts - 8, i, data, sum);

		if (gsEncode) {
			if (btfmode > FIRM_SET_RAND) {
				buf = AESEbcHelper.encrypt(buf3, btfirm);
				buf2 = String.format("%02X3020%s", byts, buf);
			} else if (btmode < MODE_VALID) {
				buf = AESEbcHelper.encrypt(buf3, UtilsField.btkey());
				buf2 = String.format("%02X3040%s", byts, buf);
			} else {
				buf = AESEbcHelper.encrypt(buf3, btrand);
				buf2 = String.format("%02X3030%s", byts, buf);
			}
		} else
			buf2 = String.format("%02X3001%s", byts, buf3);

		// Outer checksum over the length byte, 30, transport byte and body, written before the
		// trailing 00.
		sum = 0;
		strs = Hex.hex2char(buf2);
		for (int j = 0; j < strs.length; j++)
			sum += strs[j];
		sum %= 256;
		if (gsEncode)
			return String.format("FF55%s%02X00", buf2, sum);
		else
			return String.format("FF55%s%02X00", buf2, sum);
	}

	public String cmdLock(String ty) {
		return getCmd("2F", ty, "", btencode);
	}

	public String cmdUnLock(String ty) {
		return getCmd("2F", ty, "", btencode);
	}

	public String cmdTrunkOpen() {
		return getCmd("2F", "05", "", btencode);
	}

	public String cmdTrunkClose() {
		return getCmd("2F", "06", "", btencode);
	}

	/**
	 * The data byte is the device's stopdelay in hex, with 00 and a missing device both becoming
	 * 1E; a stopdelay above 255 would format as three digits.
	 */
	public String cmdStart(String ty) {
		String s = "1E";
		TreeNode dev = UtilsField.curdev();
		String d;
		if (dev != null) {
			d = dev.get("stopdelay");
			d = String.format("%02X", dev.getInt("stopdelay"));
		} else
			d = "1E";
		if (d.equals("00"))
			d = s;
		return getCmd("2F", ty, d, btencode);
	}

	public String cmdStop(String ty) {
		return getCmd("2F", ty, "", btencode);
	}

	public String cmdPainc() {
		return getCmd("2F", "07", "", btencode);
	}

	/**
	 * Sends 2701 with 020F and _paswd, or opens the password dialog once when no password can be
	 * built.
	 */
	public void sendGetBtRand() {
		String cmd;
		if (_lock.tryLock()) {
			if (_paswd == null) {
				this.getkey();
			}
			if (_paswd == null || _paswd.isEmpty()) {
				if (_clrlock == 0) {
					_clrlock = 1;
					this.sendGetPaswd();
				}
			} else {
				cmd = getCmd("27", "01", "020F" + _paswd, btencode);
				BluetoothControl.sendCfg(cmd);
			}
			_lock.unlock();
		}
	}

	public void sendGetPaswd() {
		// The dialog is built on the UI thread. Cancel disconnects and clears the saved device and
		// MAC; Connect rejects input under 4 characters, otherwise stores it, rebuilds _paswd and
		// sends the 2701 request.
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText inputServer = new EditText(
						ConfigActivity.topActivity());
				inputServer.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ConfigActivity.topActivity());
				builder.setTitle("密码错误,请重新输入连接密码")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(inputServer)
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										BluetoothControl.disconnect();
										UtilsField.setBtOnline(
												UtilsBt.getBTName(), false);
										UtilsBt.clear();
										UtilsBt.setBTMac("");
										_paswd = "";
										_clrlock = 0;
									}
								});

				builder.setPositiveButton("连接",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String cmd;
								String val = inputServer.getText().toString();
								if (val.length() < 4) {
									UtilsDialog.showAlert("输入错误", "密码至少4位",
											"确定", null);
								} else {
									UtilsBt.setPaswd(val);
									getkey();
									cmd = getCmd("27", "01",
											"020F" + _paswd, btencode);
									BluetoothControl.sendCfg(cmd);
								}
								_clrlock = 0;
							}
						});
				builder.setCancelable(false);
				builder.show();
			}
		});
	}

	public String cmdSetBtRand() {
		// Returns the random value encrypted under btkey, with 0210 prefixed.
		return getCmd("27", "02", "0210" + enbtrand, btencode);
	}

	/**
	 * Builds _paswd from the configured mode: 01 plus the stored password, 02 plus the first 28
	 * characters of btkey (which must be at least that long), or 03 plus up to 14 password
	 * characters and the client MAC. Any other mode, or a missing source, leaves it empty.
	 */
	int getkey() {
		String key = UtilsField.btkey();
		Hex.bytesToHexString(BLESend.scanRecord);
		_uuid = BluetoothControl.MY_SERVICE_UUID_KEY;
		_paswd = "";
		String bleautoup = UtilsApp.gsAppCfg().get(
				"application.btble.OF.mode");
		if (bleautoup.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
			_paswd = "01" + UtilsBt.getBlePaswd();
			if (_paswd.equals("01")) {
				_paswd = "";
			}
		} else if (bleautoup.equals("02") && !key.isEmpty()) {
			_paswd = "02" + key.substring(0, 28);
			if (_paswd.equals("02")) {
				_paswd = "";
			}
		} else if (bleautoup.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
			_paswd = "03" + UtilsBt.getBlePaswd().substring(0,
					Math.min(14, UtilsBt.getBlePaswd().length()))
					+ UtilsUUID.getClientBtMac();
			if (_paswd.equals("03")) {
				_paswd = "";
			}
		}
		return 0;
	}

	@Override
	public int bleLock() {
		return 0;
	}

	@Override
	public int bleShake() {
		return 0;
	}

	@Override
	public int bleUnLock() {
		return 0;
	}

	@Override
	public String getCmd(String trcd, TreeNode par) {
		if (trcd.equals("303130")) {
			return cmdTrunkOpen();
		}
		if (trcd.equals("303131")) {
			return cmdTrunkClose();
		}
		if (trcd.equals("303125")) {
			return cmdStart("02");
		}
		if (trcd.equals("303126")) {
			return cmdStart("14");
		}
		if (trcd.equals("303127")) {
			return cmdStart("15");
		}
		if (trcd.equals("303120")) {
			return cmdStart("01");
		}
		if (trcd.equals("303121")) {
			return cmdStart("12");
		}
		if (trcd.equals("303122")) {
			return cmdStart("13");
		}
		if (trcd.equals("303101")) {
			return cmdPainc();
		}
		if (trcd.equals("303110")) {
			return cmdStart("03");
		}
		if (trcd.equals("303111")) {
			return cmdLock("10");
		}
		if (trcd.equals("303115")) {
			return cmdStart("04");
		}
		if (trcd.equals("303116")) {
			return cmdUnLock("11");
		}
		if (trcd.equals("303330")) {
			String m = UtilsApp.gsAppCfg().get(
					"application.btble.OF.mode");

			// The new password is kept in _setpaswd until the 6730 reply confirms it. In mode 02,
			// or when no password is stored, the data is the bare mode string.
			_setpaswd = par.get("paswd");
			if (m.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
				m = "01" + _setpaswd;
			} else if (m.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
				m = "03" + _setpaswd.substring(0, Math.min(14, _setpaswd.length()))
						+ UtilsUUID.getClientBtMac();
			}
			return getCmd("27", "30", m, btencode);
		}
		return "";
	}

	/**
	 * Runs on every tick. GET_VER, GET_RAND and SET_RAND resend until a reply changes btfmode.
	 * PACKET_SET waits 3 s and PACKET_GET 2 s since s_time before asking _call to resend (3401 or
	 * 3601). Because n_retry++ > 5 is checked first, six prompts go out and the seventh timeout
	 * reports 0000 and stops.
	 */
	public void checkFirm() {
		switch (btfmode) {
		case FIRM_UNKNOWN:
			break;
		case FIRM_GET_VER:
			this.getVersion();
			break;
		case FIRM_GET_RAND:
			this.cmdGetFireRand();
			break;
		case FIRM_SET_RAND:
			cmdSetFirmRand();
			break;
		case FIRM_PACKET_SET:
			if (System.currentTimeMillis() - s_time < 3 * 1000) {
				return;
			}
			if (n_retry++ > 5) {
				if (_call != null) {
					IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
					msg.trcd = "0000";
					_call.onBleMsg(msg);
				}
				btfmode = FIRM_UNKNOWN;
				return;
			}
			if (_call != null) {
				IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
				msg.trcd = "3401";
				_call.onBleMsg(msg);
			}
			break;
		case FIRM_PACKET_GET:
			if (System.currentTimeMillis() - s_time < 2 * 1000) {
				return;
			}
			if (n_retry++ > 5) {
				if (_call != null) {
					IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
					msg.trcd = "0000";
					_call.onBleMsg(msg);
				}
				btfmode = FIRM_UNKNOWN;
				return;
			}
			if (_call != null) {
				IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
				msg.trcd = "3601";
				_call.onBleMsg(msg);
			}
			break;
		// After 2 s this notifies 3701 and sends the check frame, and it repeats every 2 s until
		// the 7701 reply moves the state on.
		case FIRM_FIRM_CHECK:
			if (System.currentTimeMillis() - s_time < 2 * 1000) {
				return;
			}
			if (_call != null) {
				IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
				msg.trcd = "3701";
				_call.onBleMsg(msg);
			}
			sendFirmCheckSend();
			break;
		// Notifies 3721 and sends the result request on every tick until a 7721 reply sets
		// FIRM_UNKNOWN.
		case FIRM_FIRM_RESULT:
			if (_call != null) {
				IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
				msg.trcd = "3721";
				_call.onBleMsg(msg);
			}
			sendFirmUpdateSend();
			break;
		}
	}

	/**
	 * A failure on 6205, 6703, 6704 or the first 7401 branch is logged and not forwarded to _call;
	 * other recognised codes are forwarded, and unrecognised ones are dropped.
	 */
	public void onFirmRsp(BtMsg msg) {
		if (msg.msg == null || msg.msg.length() < 2 || _call == null) {
			return;
		}
		boolean notify = true;
		if (msg.trcd.equals("6205") && msg.msg.length() > 6) {
			if (msg.msg.substring(0, 2).equals("01")) {
				msg.value = msg.msg.substring(6);
				Log.w("BLECY002", "btget version valid success " + msg.pack);
				btfmode = FIRM_UNKNOWN;
			} else {
				Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
				notify = false;
			}
		} else if (msg.trcd.equals("6703") && msg.msg.length() >= 2) {
			if (msg.msg.substring(0, 2).equals("01")) {
				// btfmode is FIRM_SET_RAND, which is not above it, so the cmdSetFirmRand frame
				// still uses transport 40. From 6704 onward, btfmode is FIRM_PACKET_SET and frames
				// switch to btfirm.
				btfmode = FIRM_SET_RAND;
				btfirm = msg.msg.substring(6);
				enbtfirm = AESEbcHelper.encrypt(btfirm, UtilsField.btkey());
				cmdSetFirmRand();
				Log.w("BLECY002", "btget version valid success " + msg.pack);
			} else {
				Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
				notify = false;
			}
		} else if (msg.trcd.equals("6704") && msg.msg.length() >= 2) {
			if (msg.msg.substring(0, 2).equals("01")) {
				btfmode = FIRM_PACKET_SET;
			} else {
				Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
				notify = false;
			}
		} else if (msg.trcd.equals("7401") && msg.msg.length() >= 2) {
			if (msg.msg.substring(0, 2).equals("01")) {
				btfmode = FIRM_PACKET_GET;
				n_retry = 0;
			} else {
				Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
				notify = false;
			}
		} else if (msg.trcd.equals("7401") && msg.msg.length() >= 2) {
			if (!msg.msg.substring(0, 2).equals("01")) {
				Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
			}
		} else if (msg.trcd.equals("7601") && msg.msg.length() >= 2) {
			if (!msg.msg.substring(0, 2).equals("01")) {
				Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
			} else {
				n_retry = 0;
			}
		} else if (msg.trcd.equals("7701") && msg.msg.length() >= 2) {
			if (msg.msg.substring(0, 2).equals("01")) {
				sendFirmUpdate("");
			} else {
				Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
			}
		} else if (msg.trcd.equals("7721") && msg.msg.length() >= 2) {
			btfmode = FIRM_UNKNOWN;
			if (!msg.msg.substring(0, 2).equals("01")) {
				Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
			}
		} else {
			notify = false;
		}
		if (notify && _call != null) {
			_call.onBleMsg(msg);
		}
	}

	public void getVersion() {
		String cmd;
		cmd = getCmd("22", "05", "01FF", btencode);
		s_time = System.currentTimeMillis();
		BluetoothControl.sendCfg(cmd);
	}

	public String cmdGetFireRand() {
		String cmd;
		cmd = getCmd("27", "03", "0110", btencode);
		BluetoothControl.sendCfg(cmd);
		return cmd;
	}

	public String cmdSetFirmRand() {
		String cmd;
		cmd = getCmd("27", "04", "0110" + enbtfirm, btencode);
		BluetoothControl.sendCfg(cmd);
		return cmd;
	}

	public void sendFirmGetRand() {
		String cmd;
		cmd = getCmd("27", "03", "0110", btencode);
		s_time = System.currentTimeMillis();
		BluetoothControl.sendCfg(cmd);
	}

	public void sendFirmSetRand() {
		String cmd;
		cmd = getCmd("27", "04", "0110" + enbtfirm, btencode);
		s_time = System.currentTimeMillis();
		BluetoothControl.sendCfg(cmd);
	}

	@Override
	public void sendFirmInfo(String info) {
		String cmd;
		cmd = getCmd("34", "01", String.format("01%02X%s", info.length() / 2, info),
				btencode);
		s_time = System.currentTimeMillis();
		BluetoothControl.sendCfg(cmd);
	}

	@Override
	public void sendFirm(String info) {
		String cmd;
		cmd = getCmd("36", "01", info, btencode);
		s_time = System.currentTimeMillis();
		BluetoothControl.sendCfg(cmd);
	}

	@Override
	public void sendFirmCheck(String info) {
		btfmode = FIRM_FIRM_CHECK;
	}

	public void sendFirmCheckSend() {
		String cmd;
		cmd = getCmd("37", "01", "", btencode);
		s_time = System.currentTimeMillis();
		BluetoothControl.sendCfg(cmd);
	}

	@Override
	public void sendFirmUpdate(String info) {
		btfmode = FIRM_FIRM_RESULT;
	}

	public void sendFirmUpdateSend() {
		String cmd;
		cmd = getCmd("37", "21", "", btencode);
		s_time = System.currentTimeMillis();
		BluetoothControl.sendCfg(cmd);
	}

	/**
	 * A null callback ends the update. Mode 0 starts with a version query and mode 1 with the
	 * firmware random request; any other mode sets the callback but leaves btfmode unchanged.
	 */
	@Override
	public void initFrimUpdate(IBleCmd.OnBleMsg msg, int mode) {
		if (msg == null) {
			_call = msg;
			btfmode = FIRM_UNKNOWN;
		} else {
			_call = msg;
			n_retry = 0;
			if (mode == 0) {
				btfmode = FIRM_GET_VER;
				getVersion();
			} else if (mode == 1) {
				btfmode = FIRM_GET_RAND;
				cmdGetFireRand();
			}
		}
	}
}
