package com.mivenex.ViewCreator;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

@SuppressWarnings("deprecation")
public class CreatorAbsWebview extends IViewCreator //Base
{
	protected WebView 	_layout;
	Rect _rect;
	
	@Override
    public void onResize()
    {
		initSize();
		RelativeLayout.LayoutParams mp = new RelativeLayout.LayoutParams(-1,-1);
		mp.leftMargin=(int)il;
		mp.topMargin=(int)it;
		mp.width=(int)iw;
		mp.height=(int)ih;
		_layout.setLayoutParams(mp);
    }
	
	public int create(int vi,MyRelativeLayout layout,TreeNode node,Rect current,float scale)
	{
		super.create(vi, layout,node,current,scale);
		_rect = new Rect();
		_layout = new MyWebView(ConfigActivity.topActivity());
		this._vidx=vi;
		this._trans=layout.trans();
		this._prect=new Rect(current);
		this._node=node;
		this._parent=layout;
		initSize();

		RelativeLayout.LayoutParams mp = new RelativeLayout.LayoutParams(-1,-1);
		mp.leftMargin=(int)il;
		mp.topMargin=(int)it;
		mp.width=(int)iw;
		mp.height=(int)ih;
		ConfigActivity ca =(ConfigActivity)ConfigActivity.topActivity();
		ca._webview = _layout;

    	// set custom client
        _layout.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
                String message = "";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_DATE_INVALID:
                        message = "The date of the certificate is invalid";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    default:
                        message = "A generic error occurred";
                        break;
                }
                message +=" Do you want to continue anyway?";
                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        WebSettings webSettings = _layout.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName( "utf-8");
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        
        String url="";
        if (_node.get("url").equals("swap"))
        {
        	if (!UtilsApp.gsSwap().get("web.loadurl").isEmpty())
        	{
	        	url = UtilsApp.gsSwap().get("web.loadurl");
	        	UtilsApp.gsSwap().set("web.loadurl", "");
	        	UtilsApp.gsSwap().get("web.title");
	        	if (url.length()>4)
	        		if (!url.substring(0, 4).equals("http"))
	        			url = "http://"+url;
        	}
        	else
        		ControllerHelper.popControler(true);
        }
        else
        	url= _node.get("url");
        
        _layout.loadUrl(url+"?uid="+UtilsField.uid()+"&rid="+UtilsApp.gsRuntime().get("runtime.rid")+"&iid="+UtilsApp.gsRuntime().get("runtime.iid")+"&ssk="+UtilsField.ssk());
        _layout.addJavascriptInterface(ConfigActivity.topActivity(), "wx");
        
        int ret=0;
    	if (_node.get("hasspace").equals("1"))
    	{
    		mp.topMargin = current.top;
    		layout.addView(_layout,mp);
    		ret=mp.height;
    	}
    	else
    		layout.addView(_layout,mp);
		return ret;
    }
    
    public CreatorAbsWebview()
    {
    }
    
    public String getLabel()
    {
    	return "";
    }
    
	public View getView() 
	{
		return _layout;
	}
    
    public boolean setField(TreeNode node)
    {
    	return true;
    }
    
    public boolean verify()
    {
    	return false;
    }
    
    public boolean updateField(TreeNode node)
    {
    	if (_layout==null)
    		return true;
        TreeNode vn = _node.node("visibile");
        String field = _node.get("field");
        String value=null;
        if (!field.isEmpty())
            value = node.get(field);
        else if (ViewHelper.hasBind(_node))
            value=ViewHelper.getBind(_node);
        
        if (null!=value)
        {
            if (value.isEmpty())
            	value = !vn.get("empty").isEmpty()?"empty":"default";
            String visble = vn.get(value);
            if (visble.isEmpty())
            	visble=vn.get("default");
            if (visble.equals("1") || visble.equalsIgnoreCase("true"))
            {
	            if (_layout.getVisibility()!=View.VISIBLE)
	            	_layout.setVisibility(View.VISIBLE);
            }
            else
            {
	            if (_layout.getVisibility()!=View.GONE)
	                _layout.setVisibility(View.GONE);
            }
        }

    	return true;
    }
    
    public class MyWebView extends WebView
    {
        public MyWebView(Context context) {
            super(context);
            if (Build.VERSION.SDK_INT >= 26) {
                this.getSettings().setSafeBrowsingEnabled(false);
            }
        }
    }
}
