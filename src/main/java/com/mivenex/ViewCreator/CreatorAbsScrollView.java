/*
 * Builds a horizontally paged container from a config node. Each child under "items" is built by
 * its own view creator inside a MyRelativeLayout page, and the pages reach a ViewPager through an
 * adapter backed by the pageview list. pageview and pageitems are filled in the same order, so
 * index i in one matches index i in the other, and the adapter reads page widths from pageitems.
 * create must run before onResize or updateField, since both use _pager and pageview. Scroll-state
 * changes drive edge actions and menu calls, and updateField switches pages when device fields
 * named by the node change.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CreatorAbsScrollView extends IViewCreator {
	
	View            _baseView = null;
    ViewPager       _pager;
    PagerAdapter    _pagerAdapter;
    /**
     * Last meaningful scroll state seen by the listener: 1 after a drag starts, 2 once the pager
     * settles, and back to 0 at idle. It tells a drag that settled onto a page from one that ended
     * without the pager moving.
     */
    int             _paperstatus;
    View            _tabs;
    boolean         _canscroll = true;
    /**
     * Set from the node's canscroll value: empty or "0" gives false, anything else true.
     * MyViewPager reads it in canScroll and onTouchEvent.
     */
    boolean         _touch;
    /**
     * Pages in adapter order, parallel to pageitems.
     */
    ArrayList<MyRelativeLayout> pageview;
    /**
     * Config node for each page, in the same order as pageview; getPageWidth checks the index
     * before reading it.
     */
    ArrayList<TreeNode> pageitems = new ArrayList<>();

    @Override
    public void onResize() {
        // 重置大小
        initSize();
        // Stays 0 when there is no _baseView, so the pages then get the full ih.
        float tabHeight = 0;
        RelativeLayout.LayoutParams params;

        if (_baseView != null) {
            // With a _baseView, the top 42dp strip belongs to it and the pager starts below it.
            // For example, if 42dp is 84px and ih is 600, _baseView is 84 tall at it, and the
            // pager is 516 tall at it + 84.
            tabHeight = DensityUtil.dip2px(_parent.getContext(), 42);

            // 重设baseview大小
            RelativeLayout.LayoutParams baseParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            baseParams.leftMargin = (int) il;
            baseParams.topMargin = (int) it;
            baseParams.width = (int) iw;
            baseParams.height = (int) tabHeight;

            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = (int) il;
            params.topMargin = (int) (it + tabHeight);
            params.width = (int) iw;
            params.height = (int) (ih - tabHeight);
            _baseView.setLayoutParams(baseParams);
        }
        else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = (int) il;
            params.topMargin = (int) it;
            params.width = (int) iw;
            params.height = (int) ih;
        }

        // 重设viewpager的大小
        _pager.setLayoutParams(params);

        // Pages keep their own size fields, which must track the pager height minus the strip so
        // that children laid out later see the new size.
        for (MyRelativeLayout ldr : pageview) {
            ldr._iw = (int) iw;
            ldr._ih = (int) (ih - tabHeight);
            ldr._vw = w;
            ldr._vh = h;
        }
    }
	
    /**
     * 创建CreatorAbsScrollView控件的入口，根据配置文件数据来构建UI
     * @param vidx: int     当前界面结构树索引，配置文件中相关参数的索引或传递或者通知类消息将通过这里维护
     * @param parent: MyRelativeLayout   父容器view
     * @param node: TreeNode   CreatorAbsScrollView对应的根节点，已定位到相关view的配置文件数据
     * @param prect: Rect   父容器矩形坐标
     * @param trans: float  父容器放大比例,用户计算绝对定位控件大小时调整
     * @return : int  将CreatorAbsScrollView控件添加到parent中，返回界面上占的高度
     */
	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect prect, float trans) {
        TreeNode items = node.node("items"), a;
		List<String> list;
        List<IViewCreator> vl;
        Rect rt = new Rect();
        MyRelativeLayout c;
        IViewCreator v;
		
        // Cleared on each create, so onResize takes the no-strip branch unless _baseView is set
        // again.
        _baseView = null;
		
		super.create(vidx, parent, node, prect, trans);
		
		_vidx	= vidx;
		_trans	= parent.trans();
		_prect	= new Rect(prect);
		_node	= node;
        _parent = parent;
		
		initSize();
        _pager = new MyViewPager(parent.getContext());
        if (!_node.get("canscroll").isEmpty()) {
            _touch = !_node.get("canscroll").equals("0");
        }
        else { _touch = false; }

		// 处理配置文件中创建子控件的操作
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The pager fills the whole initSize rectangle here; onResize later subtracts any tab
        // strip.
        params.leftMargin = (int) il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;

		pageview = new ArrayList<MyRelativeLayout>();
        // Each child creator is appended to the view list for _vidx before its own create call.
        vl = ViewHelper.getViewList(_vidx);
		list = items.enumerator(-14);
		for (String s : list) {
            a = items.node(s);
            // Items whose type has no creator are skipped, so the page count can be lower than the
            // item count.
            if ((v = ViewHelper.newViewCreator(a.get("type"))) == null) { continue; }
            v.setId(a.get("id"));

            // Each page is a MyRelativeLayout as large as the pager, and the child is built into
            // it with a rect at origin 0,0 of size w by h.
            c = new MyRelativeLayout(parent.getContext());
            c._iw = (int) iw;
            c._ih = (int) (ih - 0);
            c._vw = w;
            c._vh = h;

            RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            childParams.leftMargin = (int) 0;
            childParams.topMargin = (int) 0;
            childParams.width = (int) iw;
            childParams.height = (int) (ih - 0);
            c.setLayoutParams(childParams);

            rt.set(0, 0, (int)c._vw, (int)c._vh);
            vl.add(v);
			v.create(_vidx, c, a, rt, trans);

            // The title goes through Lang.get and is later served by getPageTitle.
            c.setTitle(Lang.get(a.get("title")));
			pageview.add(c);
            pageitems.add(a);
		}
		
        _pagerAdapter = new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A page is added to the container only while it has no parent. destroyItem
                // removes nothing, so a page added once stays attached and is never added twice.
                if (pageview.get(position).getParent() == null) {
                    ((ViewPager) container).addView(pageview.get(position));
                }
                return pageview.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // The pages themselves are the adapter keys, so an identity comparison is enough.
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return pageview.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pageview.get(position).title();
            }

            @Override
            public float getPageWidth(int position) {
                // Width is a fraction of the pager width, so a rate of 0.5 shows half a page. A
                // rate at or below 0.001 falls back to a full page.
                float r = 1f;

                if (position < pageitems.size()) {
                    r = pageitems.get(position).getFloat("rate");
                    if (r <= 0.001) { r = 1f; }
                }
                return r;
            }
        };
        _pager.setAdapter(_pagerAdapter);
        // This must follow setAdapter, because a ViewPager without an adapter has no items to
        // select. A defidx of 0 or below keeps the first page.
        if (_node.getInt("defidx") > 0) {
            _pager.setCurrentItem(_node.getInt("defidx"));
        }
        _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {}

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageScrollStateChanged(int state) {
                // States follow ViewPager: 1 is dragging, 2 is settling and 0 is idle.
                switch (state) {
                    case 1:
                        _paperstatus = 1;
                        // Starting a drag closes the main activity menu.
                        MainActivity._mainActivity.closeMenu();
                        break;

                    case 2:
                        _paperstatus = 2;
                        break;

                    case 0:
                        // Idle after settling means the page changed or snapped back, so only the
                        // state is reset.
                        if (_paperstatus == 2) {
                            _paperstatus = 0;
                        }
                        else if (_paperstatus == 1) {
                            // Idle straight after a drag means the finger lifted without the pager
                            // settling, as when pulling past an end page; that pull triggers the
                            // edge actions below.
                            _paperstatus = 0;

                            // On the last page with rightPush "1", the rightAction node runs. The
                            // left branch also needs more than one page, so with a single page
                            // only the right action can fire.
                            if (_pager.getCurrentItem() == (_pagerAdapter.getCount() - 1) && _node.get("rightPush").equals("1")) {
                                CmdHelper.viewAction(_vidx, _node.node("rightAction"), null, _trans);
                            }
                            else if (_pager.getCurrentItem() == 0 && _pagerAdapter.getCount() > 1) {
                                // On the first page, leftPush takes precedence over leftMenu.
                                if (_node.get("leftPush").equals("1")) {
                                    CmdHelper.viewAction(_vidx, _node.node("leftAction"), null, _trans);
                                }
                                else if (_node.get("leftMenu").equals("1")){
                                    ConfigActivity._mainActivity.openMenu();
                                }
                            }
                        }
                        break;
                }
            }
        });
        // Returns the full height ih, whatever the tab strip takes.
        parent.addView(_pager, params);

		return (int) ih;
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
	public boolean updateField(TreeNode m) {
        TreeNode m2;
        // Without a current device node, nothing changes.
        if ((m2 = UtilsField.curdev()) == null) { return true; }
        // Only one of the two cases runs: with dorlock set, engon and engoff are not consulted.
        if (!_node.get("dorlock").isEmpty()) {
            // Only a change of lloc.dorst to "1" from a different stored value moves to the
            // dorlock page, and stdor then records the value. For example, with stdor "0" and
            // dorst "1" the pager jumps once; a later call with "1" again leaves the page alone.
            if (m2.get("lloc.dorst").equals("1") && !stdor.equals("1")) {
                if (_pager.getCurrentItem() != _node.getInt("dorlock")) {
                    _pager.setCurrentItem(_node.getInt("dorlock"));
                }
            }
            stdor = m2.get("lloc.dorst");
        }
        else if (!_node.get("engon").isEmpty()) {
            // A change of lloc.eng to "1" selects the engon page, and a change from "1" to "0"
            // selects the engoff page; steeng then records the value.
            if (m2.get("lloc.eng").equals("1")  && !steng.equals("1")) {
                if (_pager.getCurrentItem() != _node.getInt("engon")) {
                    _pager.setCurrentItem(_node.getInt("engon"));
                }
            }
            else if (m2.get("lloc.eng").equals("0") && steng.equals("1")) {
                if (_pager.getCurrentItem() != _node.getInt("engoff")) {
                    _pager.setCurrentItem(_node.getInt("engoff"));
                }
            }
            steng = m2.get("lloc.eng");
        }
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}

	/**
	 * ViewPager whose drag handling depends on _touch and on the class of the view being asked
	 * about.
	 */
	public class MyViewPager extends ViewPager {
		
		public MyViewPager(Context context) {
			super(context);
		}

		public MyViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			return super.dispatchTouchEvent(ev);
		}
		
		@Override
		protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
            // ViewPager does not start paging when canScroll returns true, so a true here leaves
            // the drag to that view. The listed map view class names count as scrollable. The
            // pager's own class name yields _touch, so with _touch set the pager does not page on
            // drags.
            Log.i("viewpager",v.getClass().getName());
            if (v.getClass().getName().equals("com.baidu.mapapi.map.MapView")) {
                return true;
            } else if (v.getClass().getName().equals("com.mivenex.ViewCreator.CreatorAbsScrollView$MyViewPager")) {
                return _touch;
            } else if (v.getClass().getName().equals("com.amap.api.maps.MapView")
                    || v.getClass().getName().equals("com.amap.api.maps.SupportMapFragment")
                    || v.getClass().getName().equals("com.google.android.gms.maps.MapView")
                    || v.getClass().getName().equals("com.google.android.gms.maps.SupportMapFragment")) {
                return true;
            }
			return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev){
            // With _touch set, touch events are reported as unhandled and never reach ViewPager's
            // own handling; otherwise the default behavior applies.
            if (_touch) {
                return !_touch;
            }
            return super.onTouchEvent(ev);
        }
	}

    /**
     * steng and stdor hold the last seen lloc.eng and lloc.dorst values, so updateField acts only
     * on changes.
     */
    public String steng = "", stlock = "", stdor = "";
}
