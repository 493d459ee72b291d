/*
 * Lets the user pick a new avatar image from a bottom popup with camera, gallery and cancel
 * buttons, shown on the app's main activity. execute shows the popup and reports success on the
 * slot at once, before the user chooses anything. The buttons check storage permission and then
 * start the camera or the image picker for a result that returns to the main activity. The camera
 * path first stores the target file in the static ConfigActivity._avatarPath, so the photo's
 * location can be found when that result arrives.
 */
package com.mivenex.Cmd;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.core.R;

import evan.wang.util.FileUtil;

import java.io.File;

public class ActionAvatar implements IAction {
    protected TreeNode _cfg;
    protected int _slot;

    @Override
    public int execute(TreeNode cfg, TreeNode node, int slot, int vid) {
        cfg.get("mode");

        uploadHeadImage();
        // The slot completes here whatever the user later picks or cancels, since the popup only
        // waits for taps.
        CmdHelper.sendMessage(slot, 0, null, true);
        return 0;
    }

    /**
     * All UI work goes through ConfigActivity._mainActivity, so that activity must already be set
     * when this runs.
     */
    private void uploadHeadImage() {
        Activity act = ConfigActivity._mainActivity;
        View view = LayoutInflater.from(act).inflate(
                R.layout.layout_popupwindow, null); // 加载布局
        final TextView takePhoto = view
                .findViewById(R.id.btn_camera);
        final TextView pickPhoto = view.findViewById(R.id.btn_photo);
        TextView cancel = view.findViewById(R.id.btn_cancel);

        //新建PopWindow，高度是-2是用来适应的控件高度
        final PopupWindow popupWindow = new PopupWindow(view,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        // A background drawable together with setOutsideTouchable lets a tap outside the popup
        // close it.
        popupWindow.setBackgroundDrawable(act.getResources().getDrawable(
                android.R.color.transparent));
        popupWindow.setOutsideTouchable(true);
        //在窗口底部显示PopupWindow
        popupWindow.showAtLocation(act.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        act.getWindow().getAttributes();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //检查是否有相机的权限
                if (Utils.canCamera()) {
                    // The camera button does anything only when Utils.canCamera() is true; the
                    // photo is written to external storage, so write permission is needed first.
                    if (ContextCompat.checkSelfPermission(ConfigActivity._mainActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // When permission is missing this click only asks for it and does not open
                        // the camera, so the user has to tap again once it is granted.
                        ActivityCompat.requestPermissions(ConfigActivity._mainActivity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                204);
                    } else {
                        gotoCamera();
                    }
                }
                // The popup is dismissed in every case, whether the camera opened, permission was
                // requested or nothing happened.
                popupWindow.dismiss();
            }
        });
        pickPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reading the gallery needs read permission; as with the camera, a missing
                // permission only triggers the request and the picker is not opened.
                if (ContextCompat.checkSelfPermission(ConfigActivity._mainActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ConfigActivity._mainActivity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            203);
                } else {
                    gotoPhoto();
                }
                // Dismissed on every path, just like the camera button.
                popupWindow.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Opens a chooser over the system image picker; the chosen image comes back to the main
     * activity's onActivityResult with request code 201.
     */
    private void gotoPhoto() {
        Log.d("evan", "*****************打开图库********************");
        //跳到图库
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ConfigActivity._mainActivity.startActivityForResult(Intent.createChooser(intent, "请选择图片"),
                201);
    }

    /**
     * Builds the output file under the external storage path plus "/image/", named by the current
     * time in milliseconds plus ".jpg", so each shot gets a new file.
     */
    private void gotoCamera() {
        Log.d("evan", "*****************打开相机********************");
        //用于保存调用相机拍照后所生成的文件
        ConfigActivity._avatarPath = new File(FileUtil.checkDirPath(Environment.getExternalStorageDirectory().getPath()+"/image/"),
                System.currentTimeMillis()+".jpg");
        //跳到相机
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        //如果当前API版本大于等于24则采用contentProvider的方式
        if(Build.VERSION.SDK_INT >= 24){
            // From API 24 a plain file URI may not be handed to another app, so the path is
            // wrapped in a FileProvider content URI and the camera is granted write access to it.
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The provider authority is the package name plus ".provider", which must match the
            // provider declared for the app.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(ConfigActivity._mainActivity,
                            MyApplication.getInstance().getPackageName()+".provider",ConfigActivity._avatarPath)
            );
        }
        //兼容API24以下，使用原生的方式，将拍摄的图片保存到文件，然后访问
        else {
            // Below API 24 the camera writes straight to a file URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(ConfigActivity._avatarPath));
        }
        // The captured photo is saved to _avatarPath, and the main activity is told through
        // request code 200.
        ConfigActivity._mainActivity.startActivityForResult(intent, 200);
    }

    @Override
    public void finish(TreeNode cfg, TreeNode data) {
    }

    @Override
    public String type() {
        return "fldcmp";
    }
}
