/*
 * Opens a screen from a config action: with no "packet" it starts the named controller in the app,
 * and otherwise it opens that installed app or falls back to the controller. For
 * "FormWebController" it first writes the page to load into the shared swap node as "web.loadurl",
 * taken from a data field, an "mode"="cyb" URL built with the login phone and location, or the
 * plain config "uri". The slot gets 0 at the end on every path but the bind-phone redirect.
 */
package com.mivenex.Cmd;

import android.view.Gravity;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

public class ActionControler implements IAction, IAction.Delegate {
	protected TreeNode _cfg;
	protected int _slot;
	protected int _slot2;

	@Override
	public int execute(TreeNode cfg, TreeNode node, int slot, int vid) {

		String packet = cfg.get("packet");
		String controller = cfg.get("controller");
		
		// Current device node, used only for its "lloc.lat" and "lloc.lng" in the cyb URL; it may
		// be null.
		TreeNode node2 = UtilsField.curdev();
		if (packet.isEmpty()) {
			if(controller.equals("FormWebController")) {
                if (!cfg.get("field").isEmpty()) {
                    // A non-empty "field" names a key in the data node whose value is used as the
                    // URL, and it takes priority over "uri".
                    UtilsApp.gsSwap().set("web.loadurl", node.get(cfg.get("field")));
                } else {
                    if (cfg.get("mode").equals("cyb")) {
                        // A login phone that is not exactly 11 characters long sends the user to
                        // the bind-phone action with the config's "session_trans" and returns
                        // without starting the controller or reporting on the slot.
                        if (UtilsField.lphone().length() != 11) {
                            CmdHelper.ctrlAction("actions.manager.login.bindphone", -1, cfg.get("session_trans"));
                            return 0;
                        } else {
                            String uri;
                            // Without a device, or with a latitude of exactly "0", the URL gets
                            // only platformCode; the result is "uri" plus "&platformCode=" plus
                            // the phone.
                            if (node2 == null || node2.get("lloc.lat").equals("0")) {
                                uri = cfg.get("uri") + "&platformCode=" + UtilsField.lphone();
                            } else {
                                // With a location, latitude and longitude are appended as well:
                                // "uri&platformCode=<phone>&latitude=<lat>&longitude=<lng>".
                                uri = cfg.get("uri") + "&platformCode=" + UtilsField.lphone() + "&latitude=" + node2.get("lloc.lat")
                                        + "&longitude=" + node2.get("lloc.lng");
                            }
                            UtilsApp.gsSwap().set("web.loadurl", uri);
                        }
                    } else {
                        // An empty "uri" leaves any earlier "web.loadurl" in place.
                        if (!cfg.get("uri").isEmpty()) {
                            UtilsApp.gsSwap().set("web.loadurl", cfg.get("uri"));
                        }
                    }
                }
                if (!node.get("title").isEmpty()) {
                    UtilsApp.gsSwap().set("web.title", cfg.get("title"));
                }
            }
			// The controller starts after the swap values are written, so the web form can read
			// them when it opens.
			ControllerHelper.startControler(cfg, vid, true);
		}
		else {
			// An installed app takes priority; it is opened with the config's "data" and no
			// controller is started.
			if (Utils.isInstallApp(ConfigActivity._mainActivity, packet)) {
				Utils.openApp(ConfigActivity._mainActivity, packet, cfg.get("data"));
			}
			else if (!controller.isEmpty()) {
				// A non-empty "exception" text is shown as a centered toast in place of the
				// controller.
				if (!cfg.get("exception").isEmpty()) {
					ToastUtil.makeText(cfg.get("exception"), Gravity.CENTER);
				}
				else {
					if(controller.equals("FormWebController")) {
						// On this fallback path the web URL comes from the config's "url" entry.
						UtilsApp.gsSwap().set("web.loadurl", cfg.get("url"));
					}
					
					ControllerHelper.startControler(cfg, vid, true);
				}
			}
		}

		// Reached on every path except the bind-phone return, including when nothing was opened.
		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	@Override
	public void beginExecute(int result, TreeNode data) {
	}

	@Override
	public void endExecute(int result, TreeNode data) {
	}

	static Callback.Alert alertCallback = new Callback.Alert() {
		@Override
		public void execute(int auxData) {

		}
	};

	@Override
	public void finish(TreeNode cfg, TreeNode data) {

	}

	@Override
	public void finishExecute(int result, TreeNode data) {

	}

	@Override
	public void exceptinExecute(int result, TreeNode data) {
	}

	@Override
	public String type() {
		return "fldcmp";
	}
}
