/*
 * Shows a one-day list of trips for the current device and lets the user move between days.
 * findView inflates the layout, and initView wires the adapter and click handlers and sets the
 * query day to today's local midnight. getRptInfo then keeps or shifts that day, clears the list
 * and sends a command whose reply reaches hQry. hQry stores the reply's rows in _rows and their
 * keys in _list, which the adapter reads by position. A row tap hands that trip's begin and end
 * times to the HistoryController, and mQryDate, held in seconds, is the state shared by the date
 * label, the picker and day paging.
 */
package com.mivenex.map;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.HistoryController;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class HistoryListView extends ConfigController {
    private ListView mListView;
    private TextView mDate;
    private MyListAdapter _adapter;
    private RelativeLayout mCur, mPrev, mNext;
    public onHisListCallback mCall = null;
    /**
     * Start of the queried day in epoch seconds; getRptInfo asks for the range from this value to
     * one day later.
     */
    private long mQryDate;
    /**
     * MODE_QUERY keeps mQryDate as it is, while MODE_PREV and MODE_NEXT move it by one day before
     * querying.
     */
    static final int MODE_QUERY = 1, MODE_PREV = 2, MODE_NEXT = 3;
    int _mode;
    /**
     * One day in seconds: 60*60*24 = 86400, the same unit as mQryDate.
     */
    private final int mDayUsec = 60 * 60 * 24;
    private final int mDayRange = mDayUsec * 90;
    private int mOffset=0;
    /**
     * Reply rows keyed by string; _list holds those keys in display order, so list position p maps
     * to _rows.node(_list.get(p)).
     */
    protected TreeNode _rows=new TreeNode();
    private List<String> _list=new ArrayList<String>();

    private SimpleDateFormat mFormat=new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Shared by the picker opener and the date-set listener, so the picker opens on the current
     * query day.
     */
    Calendar dateAndTime=Calendar.getInstance();

    public interface onHisListCallback {
        void playHistory();
    }

    private View mBaseView;

    private HistoryController hisctrl;

    public HistoryListView(Context context, HistoryController fragment) {
        super(context);
        hisctrl=fragment;
    }
    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }
    @Override
    public void viewDidLoad() {
        findView();
        initView();
    }
    @Override
    protected void findView() {
        // Inflated without a parent, so the layout params below set its size to the full app width
        // and height.
        mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_report_list_view,null);

        mListView = (ListView) mBaseView.findViewById(R.id.list);
        mDate = (TextView) mBaseView.findViewById(R.id.lab_date);
        mCur = (RelativeLayout) mBaseView.findViewById(R.id.date);
        mPrev = (RelativeLayout) mBaseView.findViewById(R.id.prev);
        mNext = (RelativeLayout) mBaseView.findViewById(R.id.next);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.width = ConfigActivity._width;
        layoutParams.height = ConfigActivity.appheight();
        this.addView(mBaseView,layoutParams);

        this._root=this;
    }

    private void initView() {
        Rect rect = new Rect();
        int tw=(int) (rect.width()-(getResources().getDimension(R.dimen.fragment_title_head)));
        _adapter = new MyListAdapter(getContext());
        mListView.setAdapter(_adapter);

        mOffset = TimeZone.getDefault().getRawOffset();

        // Setting hours, minutes and seconds leaves the milliseconds in place, so dividing by 1000
        // drops them and setTime then gives exact local midnight; for example 00:00:00.734 becomes
        // 00:00:00.000.
        Date d1 = new Date();
        d1.setHours(0); d1.setMinutes(0); d1.setSeconds(0);
        mQryDate = d1.getTime()/1000;
        d1.setTime(mQryDate*1000);
        mDate.setText(mFormat.format(d1));

        mCur.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts mQryDate from seconds to milliseconds so the picker opens on the
                // queried day.
                Date date=new Date();
                date.setTime(mQryDate*1000);
                dateAndTime.setTime(date);
                new DatePickerDialog(ConfigActivity.topActivity(), d, dateAndTime
                        .get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime
                        .get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        mPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPrevPage();
            }
        });
        mNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextPage();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                onItemClickHis(pos);
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Returning true consumes the long press, so a configured longClick value stops
                // the normal item click that would follow; when the value is empty, the press
                // falls through.
                return !_vcfg.get("longClick").isEmpty();
            }
        });
    }

    DatePickerDialog.OnDateSetListener d=new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // Only year, month and day are replaced, so any time of day already in dateAndTime
            // carries into mQryDate.
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            //TODO 没考虑时区问题
            mQryDate= dateAndTime.getTime().getTime()/1000;

            String date=mFormat.format(dateAndTime.getTime());
            mDate.setText(date);
            // MODE_QUERY keeps the chosen day; getRptInfo rewrites the label and reloads the list
            // for it.
            getRptInfo(MODE_QUERY);
        }
    };

    // click on a list row queries the history of that trip
    protected void onItemClickHis(int pos) {
        // pos indexes _list, whose entry is the key of the trip row in _rows; that row's bgtdt and
        // edtdt bound the history query.
        TreeNode his=_rows.node(_list.get(pos));
        hisctrl.onQueryHis(his.getLong("bgtdt"), his.getLong("edtdt"));
    }

    /**
     * Completion handler for a row delete. On success it drops the key at _pos from _list and
     * refreshes the list, but the row itself stays in _rows; the slot is released on finish, not
     * on exception.
     */
    class DeleteDelegate implements IAction.Delegate {
        int _pos;
        public DeleteDelegate(int pos) {
            _pos=pos;
        }
        @Override
        public void finishExecute(int error, TreeNode result) {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
            if (error == 0) {
                _list.remove(_pos);
                _adapter.notifyDataSetChanged();
            }
        }
        @Override
        public void exceptinExecute(int error, TreeNode result) {
            UtilsDialog.hideWaiting();
        }
        @Override
        public void beginExecute(int error, TreeNode result) {
        }
        @Override
        public void endExecute(int error, TreeNode result) {
        }
    }

    public void goToPrevPage() {
        getRptInfo(MODE_PREV);
    }
    public void goToNextPage() {
        getRptInfo(MODE_NEXT);
    }

    /**
     * Receives the query reply. The list is cleared before the error check, so a failed query
     * leaves it empty; on success the keys of body.rows are copied in enumeration order, and the
     * adapter is refreshed in both cases.
     */
    IAction.Delegate hQry=new IAction.Delegate() {
        @Override
        public void finishExecute(int error, TreeNode result) {
            UtilsDialog.hideWaiting();
            // Releases the slot that getRptInfo took, before the reply is processed.
            CmdHelper.delSlot(_slot);
            _list.clear();
            if (error == 0) {
                _rows = result.node("body.rows");
                for (Iterator<String> iter = _rows.enumerator(-1).iterator(); iter != null && iter.hasNext(); ) {
                    String k = iter.next();
                    _list.add(k);
                }
            }
            _adapter.notifyDataSetChanged();
        }
        @Override
        public void exceptinExecute(int error, TreeNode result) {
            UtilsDialog.hideWaiting();
        }
        @Override
        public void beginExecute(int error, TreeNode result) {
        }
        @Override
        public void endExecute(int error, TreeNode result) {
        }
    };

    private Handler handler = new Handler();

    /**
     * Shows the waiting dialog on the main thread for any message, so other threads can post to
     * it.
     */
    Handler mDel = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            UtilsDialog.showWaiting();
        }
    };

    public View.OnClickListener onBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only hides the inflated view; it stays attached to this layout.
            mBaseView.setVisibility(View.GONE);
        }
    };

    View.OnClickListener onList = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * get report/log/his etc info
     */
    public void getRptInfo(int mode) {
        // Worked example: with mQryDate at 1700000000, MODE_PREV gives 1699913600, and the request
        // covers bgdt 1699913600 to eddt 1700000000.
        _mode=mode;
        if (mode==MODE_PREV) mQryDate -= mDayUsec;
        else if (mode==MODE_NEXT) mQryDate += mDayUsec;

        String bgdt=""+mQryDate, eddt=""+(mQryDate+mDayUsec);
        String label=DateTime.format(mQryDate, "Y-m-d", 0);
        mDate.setText(label);

        // The old rows and keys are cleared and the adapter notified before sending, so the
        // previous day's trips disappear while the reply is pending; they also stay gone if no
        // command is sent.
        if (_rows!=null) _rows.clear(); _list.clear();
        _adapter.notifyDataSetChanged();

        // With no txncode in the config, no request is made: the label still changes and the list
        // stays empty.
        if (!_cfg.get("txncode").isEmpty()) {
            UtilsDialog.showWaiting();
            TreeNode params=new TreeNode();
            params.set("tid",UtilsField.tid());
            params.set("lname", UtilsField.lname());
            params.set("uid", UtilsField.uid());
            params.set("mode", "10");
            params.set("suffix", "");
            params.set("pos","0");
            params.set("bgdt", bgdt);
            params.set("eddt", eddt);
            params.set("page_size", "50");
            // The slot binds hQry to this request; hQry releases it in finishExecute.
            _slot=CmdHelper.getSlot(hQry, true);
            Command.send(_cfg.get("txncode"), params, params, 0, _slot);
        }
    }

    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The row count follows _list, not _rows.
            return _list==null?0:_list.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed values; rows are looked up through _list and
            // _rows instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListHolder holder = null;
            // Views are inflated once and then reused; the holder caches the child views, and the
            // localized part label is set only when a view is inflated.
            if (convertView == null) {
                holder = new ListHolder();
                convertView = mInflater.inflate(R.layout.fragment_map_history_list_item, null);
                holder.startTime = (TextView) convertView.findViewById(R.id.startTime);
                holder.startAddr = (TextView) convertView.findViewById(R.id.startAddr);
                holder.endTime = (TextView) convertView.findViewById(R.id.endTime);
                holder.endAddr = (TextView) convertView.findViewById(R.id.endAddr);
                holder.Mileage = (TextView) convertView.findViewById(R.id.Mileage);
                holder.TopSpeed = (TextView) convertView.findViewById(R.id.TopSpeed);
                holder.partLable=(TextView) convertView.findViewById(R.id.partLable);
                holder.partLable.setText(Lang.get("lang.map.history.part"));
                convertView.setTag(holder);
            } else {
                holder = (ListHolder) convertView.getTag();
            }

            // If position falls outside _list, a reused view keeps showing its previous content.
            if (position< _list.size() && position>=0) {
                TreeNode his=_rows.node(_list.get(position));
                holder.startTime.setText(DateTime.fomatGmtDate(his.getLong("bgsdt"), "yyyy-MM-dd HH:mm:ss"));
                if (his.has("bgaddr")) holder.startAddr.setText(his.get("bgaddr"));
                else holder.startAddr.setText(his.getDouble("bglat")+","+his.getDouble("bglng"));
                // trip is divided by 1000 and shown with the km unit; for example 12500 becomes
                // 12.5.
                String Mileage= Lang.get("lang.map.history.trip_prefix")+(his.getDouble("trip")/1000.0)+Lang.get("lang.unit.km");
                String MPG=Lang.get("lang.map.history.mpg_prefix")+(his.getDouble("fuel")/10) +Lang.get("lang.unit.L");
                String TopSpeed=Lang.get("lang.map.history.topspeed_prefix")+(his.getDouble("top"))+Lang.get("lang.unit.hkm");

                // A row whose edsdt is zero or less has no end yet, so end time, end address,
                // mileage and top speed all show "-".
                if (his.getLong("edsdt")>0) {
                    holder.endTime.setText(DateTime.fomatGmtDate(his.getLong("edsdt"), "yyyy-MM-dd HH:mm:ss"));
                    if (his.has("edaddr")) holder.endAddr.setText(his.get("edaddr"));
                    else holder.endAddr.setText(his.getDouble("edlat") + "," + his.getDouble("edlng"));
                    holder.Mileage.setText(Mileage);
                    holder.TopSpeed.setText(TopSpeed);
                } else {
                    holder.endAddr.setText("-");
                    holder.endTime.setText("-");
                    holder.Mileage.setText("-");
                    holder.TopSpeed.setText("-");
                }
                holder.row=his;
            }

            return convertView;
        }
    }

    public final class ListHolder {
        public TextView startTime;
        public TextView startAddr;
        public TextView endTime;
        public TextView endAddr;
        public TextView Mileage;
        public TextView TopSpeed;
        public TextView partLable;
        public TreeNode row;
    }

    protected void playHistory() { }

    @Override
    public void refreshData(int param, TreeNode info) { }

    @Override
    public void viewDidAppear() {
        // Reloads the current day each time the view appears, but only when _vcfg exists and sets
        // list.action.
        if (this._vcfg!=null && !this._vcfg.get("list.action").isEmpty()) {
            getRptInfo(MODE_QUERY);
        }
    }

    @Override
    public void viewDidDisappear() {

    }

}
