/*
 * Plays the audio file named by the config's "file" entry when that name is non-empty and
 * UtilsField.sound() is above zero. It then calls CmdHelper.sendMessage with code 0 for the slot,
 * whether or not audio played, and returns 0; the Delegate callbacks do nothing.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionDeviceAudio implements IAction, IAction.Delegate{
	int _slot, _vid;
	TreeNode _cfg;
	
	@Override
	public String type(){
		return "";
	}
	
	@Override
	public int execute(TreeNode c, TreeNode data, int slot, int vid) {
		String file = c.get("file");
		
		if(!file.isEmpty() && UtilsField.sound()>0){
			MediaUtil.audio(file);
		}
		
		CmdHelper.sendMessage(slot, 0, null);
		
		return 0;
	}

	@Override
	public void beginExecute(int slot, TreeNode cfg) {
	}

	@Override
	public void finish(TreeNode cfg, TreeNode resp) {
	}

	@Override
	public void finishExecute(int slot, TreeNode cfg) {
	}

	@Override
	public void exceptinExecute(int slot, TreeNode cfg) {
	}

	@Override
	public void endExecute(int slot, TreeNode cfg) {
	}

}
