/*
 * Hosts a configurable web page inside a controller view. viewDidLoad inflates and sizes the
 * layout, then checkView sets up the title bar, the WebView client and settings, and loads the
 * first page through showWeb. The page address comes from the view config, or, when that says
 * "swap", from a one-time value in the shared swap store, and it usually gets query parameters for
 * the current uid. Each appearance runs showView, which reloads through checkWeb when
 * UtilsField.uid() differs from the last recorded uid, or asks a token address first. _vid works
 * as a phase flag: checkView sets up only while it is -1 and then changes it, and showView waits
 * for that change.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UrlUtil;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FormWebController extends ConfigController
{
    /**
     * The WebView that shows the page; checkView configures it, and showView also publishes it on
     * the top activity.
     */
    protected WebView _layout = null;
    /**
     * Ends up pointing at this controller itself, because findView reassigns it, so backgrounds
     * set on it cover the whole controller.
     */
    protected RelativeLayout _root;
    protected Context _context;
    protected MyApplication _app;
    protected View _baseView;
    /**
     * Guards updateBackGround so the background image is applied at most once.
     */
    protected boolean _setbg = false;
    protected int _showView = 0;
    /**
     * The uid the page was last loaded for; it starts empty, so checkWeb reloads on the first
     * appearance whenever UtilsField.uid() is non-empty.
     */
    protected String uid = "";
    /**
     * Holds the token request address, and later the page address built from the token response.
     */
    protected String _url = "";

    public FormWebController( Context context )
    {
        super( context );
        _context = context;
    }

    public String getName()
    {
        return getClass().getSimpleName();
    }

    /**
     * findView must run first, because checkView and initTitleView use the views it looks up.
     */
    public void viewDidLoad()
    {
        findView();
        checkView();
        initTitleView();
    }

    protected void findView()
    {
        int swidth = ConfigActivity._width;
        int sheight = ConfigActivity._app_height;
        int theight = (int) getResources().getDimension( R.dimen.fragment_title_head );


        _baseView  = ConfigActivity.topActivity().getLayoutInflater().inflate( R.layout.fragment_content_web, null );

        _titleView  = _baseView.findViewById( R.id.title_bar );
        _layout = _baseView.findViewById( R.id.layout );
        _root = _baseView.findViewById( R.id.root );


        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
        params1.leftMargin = 0;
        params1.topMargin = 0;
        params1.width = ConfigActivity._width;
        // When the screen sits above a tab bar ("tabitem" is "1"), the tab bar height is taken off
        // the content height.
        if( _vcfg.get("tabitem").equals("1") ) {
            params1.height = ConfigActivity.appheight() - (int) UtilsField.mainTabHeight( getContext() );
        }else {
            params1.height = ConfigActivity.appheight();
        }

        // Replaces the root found in the inflated layout with this controller, which is then
        // cleared and given the inflated view as its only child.
        _root = this;
        _root.setClickable( true );
        removeAllViews();
        addView( _baseView, params1);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );

        // In "full" mode the WebView starts below the status bar only when full-screen drawing is
        // on. Otherwise it starts below the title bar, plus the status bar in full-screen. For
        // example, with sheight 1920, a title height of 144 and _sttop 72 in full-screen, the top
        // margin is 216 and the height is 1704.
        if( _vcfg.get("full").equals("1") ){
            params2.leftMargin = 0;
            params2.topMargin = ConfigActivity._sttop;
            params2.width = ConfigActivity._width;

            // This choice overwrites the top margin assigned just above.
            if( ScreenUtil.showFullScreen())
            {
                params2.topMargin = ConfigActivity._sttop;
            }else {
                params2.topMargin = 0;
            }
            params2.height = sheight - params2.topMargin;

            _layout.setLayoutParams( params2 );
        }else {

            params2.leftMargin = 0;
            params2.width = ConfigActivity._width;

            if( ScreenUtil.showFullScreen())
            {
                params2.topMargin =  theight + ConfigActivity._sttop;
            }else {
                params2.topMargin =  theight;
            }

            params2.height = sheight - params2.topMargin;

            _layout.setLayoutParams( params2 );
        }
    }

    /**
     * Reads "background.image" from _cfg, whereas checkView reads the same key from _vcfg; an
     * empty value leaves the background alone.
     */
    public void updateBackGround()
    {
        if( !_setbg )
        {
            _setbg = true;
            String bgimage = _cfg.get( "background.image" );
            if( !bgimage.isEmpty()  )
            {
                _root.setBackgroundDrawable( AssetsUtil.getImageDrawableFromAssetsFile( ConfigActivity._mainActivity, bgimage ) );
            }
        }
    }

    protected void initTitleView()
    {
        // The left title button first walks back through the WebView history and closes the
        // controller only when there is no page to go back to.
        _titleView.setBtnLeftOnclickListener(new View.OnClickListener(){
            @Override
            public void onClick( View v ){

                if( _layout.canGoBack()) {
                    _layout.goBack();
                }else {
                    ControllerHelper.popControler( true );
                }
            }
        });
    }

    public void viewDidAppear()
    {
        super.viewDidAppear();
        showView();
    }

    public void viewDidDisappear()
    {
        super.viewDidDisappear();
    }

    /**
     * If checkView has not finished setup (_vid still -1), the method only records a pending show
     * in _showView and returns.
     */
    protected void showView()
    {
        if( _vid == -1 ) {
            _showView = 1;
            return;
        }

        if( _cfg != null )
        {
            // Runs the configured "didAppear" command before checkWeb decides whether to reload
            // for a changed uid.
            String action = _cfg.get("didAppear");
            if (!action.isEmpty())
            {
                CmdHelper.ctrlAction( action,_vid,_trans );
            }

            checkWeb();
        }
        ((ConfigActivity)ConfigActivity.topActivity())._webview = _layout;
    }

    /**
     * All setup is skipped when the context or config is missing or when _vid is no longer -1; the
     * last line sets _vid, so a second call does nothing.
     */
    protected void checkView()
    {
        Rect r = new Rect();
        int theight = (int) getResources().getDimension( R.dimen.fragment_title_head );

        if (_context == null) {
            Log.i("lzhTrackFragment", "null");
            return;
        }
        if (_cfg == null) {
            return;
        }
        if (_vid != -1) {
            return;
        }

        // A configured title height, given in dip, can only enlarge the default title height,
        // never shrink it.
        if( _vcfg.has("titlebar.layout.height")) //定制状态栏高
        {
            int sh = DensityUtil.dip2px( getContext(),_vcfg.getInt( "titlebar.layout.height" ) );
            if( sh > theight )	theight = sh;
        }
        // 自定义状态栏
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
        // In full-screen the title bar grows by the status bar height, but the rect passed to
        // initView keeps the plain title height.
        if( ScreenUtil.showFullScreen())
        {
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = ConfigActivity._width;
            params.height = theight + ConfigActivity._sttop;
        }else {
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = ConfigActivity._width;
            params.height = theight;
        }
        _titleView.setLayoutParams( params );

        r.left = 0;
        r.top = 0;
        r.right = ConfigActivity._width;
        r.bottom = theight;

        _titleView.initView( r );

        String bgimage = _vcfg.get("background.image");

        if( !bgimage.isEmpty() ) {
            // Clears any resource background before applying the asset image, so the two do not
            // both apply.
            _root.setBackgroundResource(0);
            _root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, bgimage));
        }

        _titleView.setConfig( this,_vcfg );

        _layout.setWebViewClient( new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("url=", url);
                // These schemes open in an external app: the WebView steps back first, then an
                // ACTION_VIEW intent starts. If no app can take it, startActivity throws and a
                // toast is shown instead.
                if (url.startsWith("weixin://") /*微信*/
                        || url.contains("alipays://platformapi")/*支付宝*/) {
                    _layout.goBack();
                    try{
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        ConfigActivity.topActivity().startActivity(intent);
                    }catch (Exception e)
                    {
                        Toast.makeText( ConfigActivity.topActivity(), "\u672a\u5b89\u88c5\u76f8\u5e94\u7684\u5ba2\u6237\u7aef", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                else if(  url.startsWith("androidamap://route")) {
                    if(IMap.isOPen( ConfigActivity.topActivity())) {
                        UrlUtil.parse(url);
                    } else {
                        IMap. showMissingPermissionDialog();
                    }
                    return true;
                }
                else if( url.contains( "app9vcom" ) )	//支付
                {
                    String sdata = "" ;

                    TreeNode ts = UtilsApp.gsSwap().node("h5sale");
                    if( url.contains( "SetWxpayInfo" ))
                    {
                        sdata = url.substring(27);
                        ts.set( "pay_chnl","wxp");
                    }else if( url.contains( "SetAli" ))
                    {
                        sdata = url.substring(28);
                        ts.set( "pay_chnl","alip");
                    }
                    else{
                        return true;
                    }

                    String[] arrayList = sdata.split("\\[,\\]" );
                    if( arrayList.length >= 6 ) {

                        // Each payment gets a fresh uuid made from "paydh5" and
                        // Distribute.distribute().
                        ts.set( "uuid", "paydh5" + Distribute.distribute() );

                        ts.set("name", arrayList[0]);
                        ts.set("pdesc", arrayList[1]);
                        ts.set("amt", arrayList[3]);
                        ts.set("sys_ssn", arrayList[4]);
                        ts.set("uniacid", arrayList[5]);

                        CmdHelper.viewAction(_vid, _vcfg, null, _trans);
                    }
                    return true;
                }else if( url.startsWith("http://ditu.amap.com") || url.startsWith("https://ditu.amap.com") ) {
                    return true;
                }
                // Any other URL falls back to the default handling, which lets the WebView load
                // it.
                return super.shouldOverrideUrlLoading(view, url);
            }
        } );

        _layout.setWebChromeClient( new WebChromeClient()
        {

            public void onGeolocationPermissionsShowPrompt( String origin, GeolocationPermissions.Callback callback )
            {
                // Grants location to every requesting origin and asks the WebView to remember the
                // grant.
                callback.invoke( origin, true, true );
            }
        }
        );

        WebSettings settings = _layout.getSettings();
        settings.setJavaScriptEnabled( true );
        // LOAD_NO_CACHE makes every load go to the network, so the uid-based reloads always fetch
        // fresh content.
        settings.setCacheMode( WebSettings.LOAD_NO_CACHE );
        settings.setDomStorageEnabled( true ); //启用或禁用DOM缓存
        settings.setDefaultTextEncodingName( "utf-8" );//设置默认编码
        settings.setLoadsImagesAutomatically( true );        // 自动加载图片
        // 调用 js 中的 window.open 方法是否可以打开一个新的窗口。
        settings.setJavaScriptCanOpenWindowsAutomatically( false ); // 默认是false
        // 是否启用地理定位服务
        settings.setGeolocationEnabled( true );

        if( !_vcfg.get("userAgent").isEmpty() ) {
            // The special value "CK 2.0" stands for a fixed full user-agent string; any other
            // non-empty value is used as is.
            if( _vcfg.get("userAgent").equals( "CK 2.0" ) ) {
                settings.setUserAgentString( "zxy CK 2.0 (iPhone; CPU iPhone OS 11_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15F79" );
            }else
                settings.setUserAgentString( _vcfg.get("userAgent") );
        }
        showWeb();
        // Any value other than -1 marks setup as done, which makes later checkView calls return
        // early and lets showView proceed.
        _vid = 0x05f5e0ff ;
    }

    /**
     * The last page address built; showWeb and checkWeb share it, and a branch that builds nothing
     * reloads the previous address.
     */
    String lsUrl = "";
    protected void showWeb() {
        String luri = "";

        if ( _vcfg.get("url").equals("swap")) {

            if (!UtilsApp.gsSwap().get("web.loadurl").isEmpty()) {
                String turl = UtilsApp.gsSwap().get("web.loadurl");
                UtilsApp.gsSwap().set("web.loadurl", "");
                String str = UtilsApp.gsSwap().get("web.title");
                if (!str.isEmpty()) _titleView.setTitleText(str);

                if (turl.length() > 4 && !turl.substring(0, 4).equals("http")) {
                    luri = "http://" + turl;
                } else {
                    luri = turl;
                }
            } else {
                // With no swap address the controller is popped, but the method goes on with an
                // empty address.
                ControllerHelper.popControler(true);
            }
        } else {
            luri = _vcfg.get("url");
        }

        // An address without '?' gets uid, rid, iid and ssk as its query. One that already has a
        // query gets the phone value appended only when "appphone" is "1".
        if( luri.indexOf('?') < 0) {
            lsUrl = luri + "?uid=" + UtilsField.uid() + "&rid=" + UtilsApp.gsRuntime().get("runtime.rid") + "&iid=" + UtilsApp.gsRuntime().get("runtime.iid") + "&ssk=" + UtilsField.ssk();
        }else
        {
            if( _vcfg.get("appphone").equals( "1" ) )
            {
                if( !UtilsField.lphone().isEmpty() ) {
                    lsUrl = luri + UtilsField.lphone();
                }else {
                    // An empty phone value pops the controller; lsUrl keeps its earlier value, and
                    // that value is still loaded below.
                    ControllerHelper.popControler( true );
                }
            }else {
                lsUrl = luri;
            }
        }

        _layout.loadUrl( lsUrl );

        // The top activity is exposed to page scripts under four names, so each name reaches the
        // same object.
        _layout.addJavascriptInterface( ConfigActivity.topActivity(), "SaveImage" );
        _layout.addJavascriptInterface( ConfigActivity.topActivity(), "ShowLoading" );
        _layout.addJavascriptInterface( ConfigActivity.topActivity(), "HideLoading" );
        _layout.addJavascriptInterface( ConfigActivity.topActivity(), "CloseWnd" );
    }

    protected void checkWeb()
    {
        // Only a change of UtilsField.uid() since the last load triggers work here; without a
        // "token" address it rebuilds the address and reloads directly.
        if( !uid.equals( UtilsField.uid() ) ) {
            if(_vcfg.get("token").isEmpty() ) {
                String turl = "";
                if (_vcfg.get("url").equals("swap")) {

                    if (!UtilsApp.gsSwap().get("web.loadurl").isEmpty()) {
                        String url = UtilsApp.gsSwap().get("web.loadurl");
                        UtilsApp.gsSwap().set("web.loadurl", "");

                        String str = UtilsApp.gsSwap().get("web.title");
                        if (!str.isEmpty()) _titleView.setTitleText(str);

                        if (url.length() > 4 && !url.substring(0, 4).equals("http")) {
                            turl = "http://" + url;
                        } else {
                            turl = url;
                        }
                    } else {
                        ControllerHelper.popControler(true);
                    }

                } else {
                    turl = _vcfg.get("url");
                }

                if( turl.isEmpty() ) {
                    // A swap address is taken once, by showWeb, so the page shown is reloaded.
                } else if( turl.indexOf('?') < 0) {
                    lsUrl = turl + "?uid=" + UtilsField.uid() + "&rid=" + UtilsApp.gsRuntime().get("runtime.rid") + "&iid=" + UtilsApp.gsRuntime().get("runtime.iid") + "&ssk=" + UtilsField.ssk();
                }else
                {
                    if( _vcfg.get("appphone").equals( "1" ) ) {
                        // Unlike showWeb, this branch adds "&ssk=" after the phone value.
                        lsUrl = turl + UtilsField.lphone() + "&ssk=" + UtilsField.ssk();
                    }
                }

                _layout.loadUrl(lsUrl);
                _layout.reload();
                // Recording the uid makes later appearances skip the reload until the uid changes
                // again; the token branch does not record it.
                uid = UtilsField.uid();
            }else {
                initToken( UtilsField.uid() );
            }
        }
    }

    /**
     * Requests the "token" address plus the phone value. On success the "url" config is used as a
     * format string with the token and phone as its two arguments.
     */
    protected void initToken( final String uid )
    {
        _url = _vcfg.get("token") + UtilsField.lphone();

        OkHttpUtils.get()
                .url ( _url )
                .build()
                .execute( new StringCallback()
                {
                    public void onError( Call call, Response response, Exception e, int id )
                    {
                        // Failures retry every 2000 ms, but only while the uid captured at call
                        // time still equals UtilsField.uid(), so a change of user stops the loop.
                        new Handler().postDelayed( new Runnable()
                        {
                            public void run()
                            {
                                if( uid.equals( UtilsField.uid() ) )
                                {
                                    initToken( uid );
                                }
                            }
                        }, 2000 );
                    }

                    public void onResponse( String response, int id )
                    {
                        // A response containing "html" is treated as a page and loaded from the
                        // token address itself instead of being parsed as JSON.
                        if( response.contains("html") ) { _layout.loadUrl( _url );  }
                        else {
                            try {
                                JSONObject js = new JSONObject( response );
                                JSONObject jdata = js.getJSONObject( "data" );
                                String token = jdata.optString( "token" );
                                _url = String.format( _vcfg.get("url"), token ,UtilsField.lphone());
                                _layout.loadUrl( _url );
                            } catch (JSONException e) {
                                e.printStackTrace();
                                new Handler().postDelayed( new Runnable()
                                {
                                    public void run()
                                    {
                                        if( uid.equals( UtilsField.uid() ) )
                                        {
                                            initToken( uid );
                                        }
                                    }
                                }, 2000 );
                            }
                        }
                    }
                } );
    }

    /**
     * Acts only while _vid is -1; 0xffffffff is -1 as an int, so _vid stays -1 afterwards.
     */
    protected void release()
    {
        if( _vid != -1 ) {
            return;
        }

        _layout.removeAllViews();
        ViewHelper.release(_vid);
        _vid = 0xffffffff ;
    }

    /**
     * Evaluates to 7936.
     */
    public static final int FILECHOOSER_RESULTCODE = 10000 - 2064;

    private ValueCallback<Uri> mUploadMessage;

    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    private Uri imageUri;

    /**
     * Queries the "_data" column of the given uri and returns its first row, or null when there is
     * no cursor or no row. getColumnIndexOrThrow throws if the provider lacks that column, and the
     * cursor is closed on every path.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = { column };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,null);

            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);

                return cursor.getString(column_index);
            }
        } finally {

            if (cursor != null)
                cursor.close();
        }

        return null;

    }

    public static boolean isExternalStorageDocument(Uri uri) {
        // Calling equals on the constant makes a null authority return false rather than throw;
        // the two helpers below follow the same pattern.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
