/*
 * A ListView with at most one row, which wraps a MyRelativeLayout given to initList in a panel
 * inflated from a layout and sized to ConfigActivity._width by the passed bottom height.
 * updateData makes the adapter on first use and refreshes it afterwards. getListView builds a new
 * row on each call and moves the shared layout into it.
 */
package com.mivenex.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

public class FrameListView extends ListView
{
    TreeNode _cfg;
    /**
     * The content shown as the single row; it also sets the row count.
     */
    protected MyRelativeLayout _layout;
    /**
     * The panel that last received _layout, so it can be emptied before _layout moves to a new
     * row.
     */
    protected RelativeLayout _parent;
    /**
     * Height in pixels given to the row's panel.
     */
    protected int _bottom;

    Context _context;
    protected MyAdapter _adapter;

    public FrameListView(Context context)
    {
        super(context);
        _context = context;
    }

    public FrameListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _context = context;
    }

    public void initList(MyRelativeLayout layout, int bottom)
    {
        _layout = layout;
        _bottom = bottom;
        updateData();
    }

    public void updateData()
    {
        // Removes the separator line, leaving only the single row.
        setDivider(null);
        if (_adapter == null)
        {
            _adapter = new MyAdapter(_context);
            setAdapter(_adapter);
        }
        _adapter.notifyDataSetChanged();
    }

    static class ViewHolder
    {
        public TextView title;
        public ImageView img;
        public MyRelativeLayout layout;
    }

    public class MyAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public MyAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            // No row until initList has supplied a layout, then exactly one.
            if (_layout == null)
                return 0;
            return 1;
        }

        @Override
        public Object getItem(int arg0)
        {
            return null;
        }

        @Override
        public long getItemId(int arg0)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return getListView(position, convertView, parent, mInflater);
        }
    }

    public View getListView(int position, View convertView, ViewGroup parent, LayoutInflater mInflater)
    {
        // convertView is ignored; each call inflates a fresh panel.
        ViewHolder holder = new ViewHolder();
        View view = mInflater.inflate(R.layout.fragment_form_panel, null);
        holder.layout = (MyRelativeLayout) view.findViewById(R.id.layout);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        lParams.leftMargin = 0;
        lParams.topMargin = 0;
        lParams.width = ConfigActivity._width;
        if (_bottom > ConfigActivity.tabFormheight())
	        lParams.height = _bottom;
        else
            lParams.height = _bottom;

        holder.layout.setLayoutParams(lParams);
        // An Android view can have only one parent, and addView throws for a child that already
        // has one, so _layout is first taken out of the previous panel.
        if (_parent != null)
            _parent.removeAllViews();
        holder.layout.addView(_layout);
        _parent = holder.layout;
        return view;
    }

}
