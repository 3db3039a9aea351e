/*
 * Title bar that, when given several Title entries, opens a single-choice list on click and shows
 * the picked entry's display name. The list view and adapter are built once in init. On click,
 * AppUtils.isTablet chooses between a popup anchored on the icon and an AlertDialog, each created
 * lazily around the same list. A non-selectable header takes list position 0, so list positions
 * are adapter indices plus one. A pick updates the text, notifies OnTitleUpdateListener with the
 * Title's name and closes whichever window is open. setTitleArray must run before a click has
 * anything to show.
 */
package com.telravio.directcontrol.activity.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.widget.PopupWindowCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.utilities.AppUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SelectableTitle extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "AppFilterPopup";
    private Context mContext;
    private LayoutInflater mInflater;
    private PopupWindow mPopupWindow;
    private ListView mListView;
    private TextView mTitle;
    private ImageView mIcon;
    /**
     * Raw ArrayAdapter holding the same Title objects as mTitleArray; getView restyles its rows
     * from that list.
     */
    private ArrayAdapter mAdapter;
    private List<Title> mTitleArray;
    private OnTitleUpdateListener mOnTitleUpdatelistener;
    private AlertDialog mDialog;

    public SelectableTitle(Context context) {
        super(context);
        init(context, null);
    }

    public SelectableTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SelectableTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.selectable_title, this, true);
        mContext = context;
        mTitle = (TextView) v.findViewById(R.id.filter_text);
        mIcon = (ImageView) v.findViewById(R.id.filter_icon);
        setOnClickListener(this);

        // Inflated without a parent, so the same list instance can become the content of the popup
        // or the dialog.
        mListView = (ListView) mInflater.inflate(R.layout.app_filter_list, null);
        // Added as not selectable, so tapping the header picks nothing.
        mListView.addHeaderView(mInflater.inflate(R.layout.app_filter_header, null), null, false);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);

        mAdapter = new ArrayAdapter(mContext, R.layout.app_filter_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base view shows the Title's toString, so the text is replaced with
                // getDisplayName. The typeface is set in both branches because rows are recycled,
                // and a reused bold row would otherwise stay bold for a normal Title.
                View v = super.getView(position, convertView, parent);
                if (mTitleArray != null && position < mTitleArray.size() && v instanceof TextView) {
                    TextView tv = (TextView) v;

                    Title title = mTitleArray.get(position);
                    tv.setText(title.getDisplayName());
                    if (title.type == Title.TYPE_BOLD) {
                        tv.setTypeface(null, Typeface.BOLD);
                    } else {
                        tv.setTypeface(null, Typeface.NORMAL);
                    }
                }
                return v;
            }
        };
    }

    /**
     * Built once and reused with the shared list as content; cancelable lets back close it.
     */
    private void showAsDialog() {
        if (mDialog == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            mDialog = dialog.create();
            mDialog.setView(mListView);
            mDialog.setCancelable(true);
        }
        mDialog.show();
    }

    /**
     * Created on first use with a width from resources and a wrapping height. Outside touches and
     * focus let a tap outside or back close it. It then drops down from the icon, aligned left.
     */
    private void showAsPopupWindow() {
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(mContext.getResources().getDimensionPixelSize(
                    R.dimen.selectable_title_popup_width), ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setContentView(mListView);
            mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.menu_dropdown_panel));
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setFocusable(true);
            mPopupWindow.update();
        }

        PopupWindowCompat.showAsDropDown(mPopupWindow, mIcon, 0, 0, Gravity.LEFT);
    }

    /**
     * The list must hold at least one Title, since the single-entry path reads get(0). With one
     * entry only its display name is shown, the icon is hidden and clicks are disabled. With
     * several, the selected title is matched by name ignoring case, defaulting to the first entry.
     */
    public void setTitleArray(List<Title> array, String selectedTitle) {
        mTitleArray = array;
        if (array.size() > 1) {
            mAdapter.clear();
            mAdapter.addAll(array);
            mListView.setAdapter(mAdapter);
            // List positions are offset by one because of the header view
            int defaultLocation = 1;
            // E.g. titles All, Mine, Shared with selectedTitle "mine": the match at i=1 gives
            // defaultLocation 2, the text shows Mine and list row 2 is checked.
            if (selectedTitle != null) {
                int len = mTitleArray.size();
                for (int i = 0; i < len; i++) {
                    if (selectedTitle.equalsIgnoreCase(mTitleArray.get(i).name)) {
                        defaultLocation = i + 1;
                        break;
                    }
                }
            }
            mTitle.setText(mTitleArray.get(defaultLocation - 1).getDisplayName());
            mListView.setItemChecked(defaultLocation, true);
            mIcon.setVisibility(VISIBLE);
            setClickable(true);
        } else {
            setTitle(array.get(0).getDisplayName());
        }
    }

    public void setTitle(String title) {
        mTitle.setText(title);
        mIcon.setVisibility(GONE);
        setClickable(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracting the header maps list rows back to adapter indices. The header's position 0
        // gives -1 and is ignored, though any open popup or dialog still closes. The listener gets
        // the Title's name, not its display name.
        int realposition = position - 1;
        if (realposition >= 0 && realposition < mAdapter.getCount()) {
            Title selected = (Title) mAdapter.getItem(realposition);
            mTitle.setText(selected.getDisplayName());
            if (mOnTitleUpdatelistener != null) {
                mOnTitleUpdatelistener.onTitleUpdated(selected.name);
            }

        }
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (AppUtils.isTablet(mContext)) {
            showAsPopupWindow();
        } else {
            showAsDialog();
        }
    }

    public void setOnTitleUpdateListener(OnTitleUpdateListener l) {
        mOnTitleUpdatelistener = l;
    }

    public interface OnTitleUpdateListener {
        void onTitleUpdated(String value);
    }

    public static class Title {
        public static final int TYPE_DEFAULT = 0;
        public static final int TYPE_BOLD = 1;
        public String name;
        public String displayName;
        public int type = TYPE_DEFAULT;

        public Title(String name) {
            this(name, TYPE_DEFAULT);
        }

        /**
         * The name doubles as the display name.
         */
        public Title(String name, int type) {
            this(name, name, type);
        }

        public Title(String name, String displayName, int type) {
            this.name = name;
            this.displayName = displayName;
            this.type = type;
        }

        /**
         * Falls back to name when displayName is null or empty.
         */
        public String getDisplayName() {
            return StringUtils.isEmpty(displayName) ? name : displayName;
        }
    }
}
