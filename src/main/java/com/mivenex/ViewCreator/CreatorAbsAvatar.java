/*
 * Builds a circular avatar image inside a MyRelativeLayout from a TreeNode description and keeps
 * it in step with the current user's remote picture. create places the view using the geometry
 * from initSize. When FileLoader.check("avatar.png") is false, create shows the asset named by
 * image.default and starts a background download. viewDidAppear and updateField start further
 * downloads. The LoadImage thread writes _load and _uid, and updateField reads them to decide
 * whether to reset the image and reload, so these fields are shared between the UI thread and the
 * download thread.
 */
package com.mivenex.ViewCreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FileLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.CircleImageView;
import com.mivenex.View.MyRelativeLayout;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

public class CreatorAbsAvatar extends IViewCreator {
    CircleImageView _view;
    String _simg;
    String _sbg;
    int _input;
    TreeNode _act;
    int _inited = 0;
    int _idx;
    /**
     * Time of the last load request in milliseconds. It becomes 0 once a download ends or the
     * server reports no file, and 1 after a user change forces a reload; updateField reloads only
     * while it is positive and more than three seconds old.
     */
    long _load = System.currentTimeMillis();
    Handler handler = new Handler();
    /**
     * User id that the displayed picture belongs to; a finished or not-found download replaces it
     * with the id that download was started for.
     */
    String _uid;

    @Override
    public void onResize() {
        initSize();

        // Rebuilds the layout params from il/it/iw/ih as freshly recomputed by initSize; the
        // explicit width and height override MATCH_PARENT.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.leftMargin = (int)il;
        param.topMargin = (int)it;
        param.width = (int)iw;
        param.height = (int)ih;

        _view.setLayoutParams(param);
    }

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect prect, float zoomPercent)
    {
        super.create(idx, parent, node, prect, zoomPercent);
        _idx = idx;
        _uid =   UtilsField.uid();
        _view = new CircleImageView(parent.getContext());
        _node = node;
        _parent = parent;

        initSize();
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        param.leftMargin = (int)il;
        param.topMargin = (int)it;
        param.width = (int)iw;
        param.height = (int)ih;

        // _simg first holds the visibility flag, and any value other than "1" hides the view; it
        // is then reused for the default image asset name.
        _simg = node.get("visibile.default");
        if (!_simg.equals("1")) {
            _view.setVisibility(View.GONE);
        }

        _sbg = node.get("image.flush");
        // If the check is false, the default asset is shown at once so something is visible while
        // the download runs.
        if (!FileLoader.check("avatar.png")) {
            _simg = node.get("image.default");
            if (!_simg.isEmpty()) {
                _view.setImageBitmap(AssetsUtil.getImageFromAssetsFile(parent.getContext(), _simg));
            }

            loadImg();
        }

        if (_node.has("style.alpha"))
            _view.setAlpha(_node.getFloat("style.alpha"));

        // A plain alpha of 0.1 or more overrides style.alpha; a smaller value leaves the earlier
        // alpha in place.
        if (_node.getFloat("alpha") >= 0.1) {
            _view.setAlpha(_node.getFloat("alpha"));
        }

        _view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stamping _load here makes updateField wait three seconds before its next reload.
                _load = System.currentTimeMillis();
                CmdHelper.viewAction(_idx, _node, null, _trans);
            }
        });
        parent.addView(_view, param);
        // Reports the vertical space consumed: the view height when hasspace is "1", otherwise 0.
        if (node.get("hasspace").equals("1"))
            return (int) ih;
        else
            return 0;
    }

    private void loadImg() {
        // Passing the uid to the thread records which user a finished download belongs to, even if
        // the user changes meanwhile.
        String httpUrl = Distribute.getUrl() + "/avatar/" + UtilsField.uid() + ".png";
        LoadImage loadImage = new LoadImage(httpUrl, UtilsField.uid());
        loadImage.start();
    }

    @Override
    public void viewDidAppear() {
        // The Handler was created on the thread that built this creator, so the delayed reload
        // runs there 1500 ms after the view appears.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadImg();
            }
        }, 1500);
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode node) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode node) {
        _node.node("visibile");
        _node.get("field");

        // check uid change, to clear old
        if (!UtilsField.uid().equals(_uid)) {
            // Setting _load to 1 makes the check below fire at once, because the elapsed time is
            // far above 3000.
            _load = 1;
            _view.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_view.getContext(), _simg));
        }

        // check load
        long time = System.currentTimeMillis();
        // Example: with _load at 10000, a call at 12000 sees 2000 ms and skips, while a call at
        // 13500 reloads. After a finished download _load is 0, so nothing reloads until a click or
        // a user change.
        if (time - _load > 3000 && _load > 0) {
            loadImg();
        }

        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }

    /**
     * Downloads and decodes one bitmap off the UI thread, then posts it to the top activity's UI
     * thread to set on the view.
     */
    public class LoadImage extends Thread {
        public static final int SUCCESS = 200;
        public static final int ERROR = 404;
        private int mWhat;
        private String result = "";
        private String httpUrl;
        private String uid;
        private Handler handler;

        public LoadImage(String httpUrl, String uid) {
            this.uid = uid;
            this.httpUrl = httpUrl;
        }

        @Override
        public void run() {
            try {
                InputStream is = new URL(httpUrl).openStream();
                final Bitmap bmp = BitmapFactory.decodeStream(is);
                // Both success and FileNotFoundException mark the load as done for this uid; any
                // other exception leaves _load and _uid alone, so updateField retries after three
                // seconds.
                _load = 0;
                _uid = uid;
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _view.setImageBitmap(bmp);
                    }
                });
            } catch(FileNotFoundException e) {
                _load = 0;
                _uid = uid;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
