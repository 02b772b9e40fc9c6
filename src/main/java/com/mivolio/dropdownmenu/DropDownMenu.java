/*
 * A row of column headers, each opening one shared PopupWindow whose ListView shows that column's
 * options. mShowingColumn tells the adapter and the row click handler which column is open, and
 * mSelectedRows keeps the choice per column for the check icon. The setters only store values, so
 * they, and setMenuCount above all, must be called before setMenuItems, which builds the headers
 * and the popup from them. Picking a row updates the title, closes the popup and calls the
 * listener; the dismiss listener restores the header's arrow and background.
 */
package com.mivolio.dropdownmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 横排的下拉筛选菜单。每列一个标题，点击后在菜单下方弹出该列的选项，选中后标题换成选中项并回调
 * OnMenuSelectedListener。先设置各项外观，最后调用 setMenuItems 生成各列。
 */
public class DropDownMenu extends LinearLayout {
    private Context mContext;
    /**
     * Number of columns built; setMenuItems reads this many arrays from the list, so the list must
     * hold at least this many.
     */
    private int mMenuCount;
    private int mShowCount;
    private boolean mShowCheck;
    private int mMenuTitleTextSize;
    private int mMenuTitleTextColor;
    private int mMenuListTextSize;
    private int mMenuListTextColor;
    /**
     * Drawable resource ids, applied with setImageResource.
     */
    private int mCheckIcon;
    private int mUpArrow;
    private int mDownArrow;
    private OnMenuSelectedListener mMenuSelectedListener;

    private List<String[]> mMenuItems = new ArrayList<String[]>();
    /** 各列当前选中的行 */
    private int[] mSelectedRows;
    /**
     * Titles, arrows and headers are indexed by column and filled together by setMenuItems.
     */
    private List<TextView> mTitles = new ArrayList<TextView>();
    private List<ImageView> mArrows = new ArrayList<ImageView>();
    private List<View> mHeads = new ArrayList<View>();

    /**
     * One popup and one list serve every column; the adapter switches content by mShowingColumn.
     */
    private PopupWindow mPopupWindow;
    private ListView lv_menu;
    private MenuListAdapter mAdapter;
    /** 正在弹出的列，没有弹出时为 -1 */
    private int mShowingColumn = -1;

    public DropDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Horizontal, so the headers sit side by side.
        setOrientation(HORIZONTAL);
    }

    public void setMenuCount(int menuCount) {
        mMenuCount = menuCount;
    }

    /**
     * 弹出列表最多同时显示的行数，超出时列表滚动
     */
    public void setShowCount(int showCount) {
        mShowCount = showCount;
    }

    /**
     * 选中项是否显示勾选图标
     */
    public void setShowCheck(boolean showCheck) {
        mShowCheck = showCheck;
    }

    public void setMenuTitleTextSize(int menuTitleTextSize) {
        mMenuTitleTextSize = menuTitleTextSize;
    }

    public void setMenuTitleTextColor(int menuTitleTextColor) {
        mMenuTitleTextColor = menuTitleTextColor;
    }

    public void setMenuListTextSize(int menuListTextSize) {
        mMenuListTextSize = menuListTextSize;
    }

    public void setMenuListTextColor(int menuListTextColor) {
        mMenuListTextColor = menuListTextColor;
    }

    public void setCheckIcon(int checkIcon) {
        mCheckIcon = checkIcon;
    }

    public void setUpArrow(int upArrow) {
        mUpArrow = upArrow;
    }

    public void setDownArrow(int downArrow) {
        mDownArrow = downArrow;
    }

    public void setMenuSelectedListener(OnMenuSelectedListener menuSelectedListener) {
        mMenuSelectedListener = menuSelectedListener;
    }

    /**
     * 每列一个字符串数组，列的标题初始为该列第一项
     */
    public void setMenuItems(List<String[]> menuItems) {
        mMenuItems = menuItems;
        // A fresh array starts every column at row 0, the item used as its title.
        mSelectedRows = new int[mMenuCount];
        // Clearing the views and lists lets setMenuItems be called again without doubling the
        // headers.
        removeAllViews();
        mTitles.clear();
        mArrows.clear();
        mHeads.clear();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (int i = 0; i < mMenuCount; i++) {
            // Inflated with this as parent but not attached, so it gets LinearLayout params;
            // addView below attaches it.
            View head = inflater.inflate(R.layout.menu_item, this, false);
            TextView tv_menu_title = (TextView) head.findViewById(R.id.tv_menu_title);
            ImageView iv_menu_arrow = (ImageView) head.findViewById(R.id.iv_menu_arrow);
            // Title sizes are read as sp.
            tv_menu_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, mMenuTitleTextSize);
            tv_menu_title.setTextColor(mMenuTitleTextColor);
            tv_menu_title.setText(mMenuItems.get(i)[0]);
            iv_menu_arrow.setImageResource(mDownArrow);
            // 最后一列右侧不要分隔线
            if (i == mMenuCount - 1)
                head.findViewById(R.id.iv_divider).setVisibility(View.GONE);

            // Final copy of the loop index for the click listener.
            final int column = i;
            head.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(column);
                }
            });
            addView(head);
            mTitles.add(tv_menu_title);
            mArrows.add(iv_menu_arrow);
            mHeads.add(head);
        }
        // Each call builds a new popup, replacing the previous one.
        initPopupWindow();
    }

    private void initPopupWindow() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.popupwindow_menu, null);
        lv_menu = (ListView) view.findViewById(R.id.lv_menu);
        mAdapter = new MenuListAdapter();
        lv_menu.setAdapter(mAdapter);
        lv_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The open column is copied before dismiss, because the dismiss listener resets
                // mShowingColumn to -1.
                int column = mShowingColumn;
                mSelectedRows[column] = position;
                mTitles.get(column).setText(mMenuItems.get(column)[position]);
                // dismiss runs the dismiss listener, which restores the arrow and background
                // before the selection callback runs.
                mPopupWindow.dismiss();
                if (mMenuSelectedListener != null)
                    mMenuSelectedListener.onSelected(lv_menu, position, column);
            }
        });
        // 点击列表下方的阴影收起菜单
        view.findViewById(R.id.rl_menu_shadow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        // Fills the screen and takes focus, so the shadow area below the list covers the rest of
        // the screen and the popup gets the touches.
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A transparent background lets outside touches and the back key dismiss the popup on
        // older Android versions without painting anything.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Skips the reset when no column is marked open.
                if (mShowingColumn >= 0) {
                    mArrows.get(mShowingColumn).setImageResource(mDownArrow);
                    mHeads.get(mShowingColumn).setBackgroundResource(R.color.default_menu_back);
                }
                mShowingColumn = -1;
            }
        });
    }

    private void showMenu(int column) {
        // Set before notifying, so the adapter reads the new column's items.
        mShowingColumn = column;
        mAdapter.notifyDataSetChanged();

        // 行数超过 mShowCount 时，列表只显示 mShowCount 行的高度
        ViewGroup.LayoutParams lp = lv_menu.getLayoutParams();
        int count = mMenuItems.get(column).length;
        // Ten options with mShowCount 5, 40 px rows and 1 px dividers give 5 * 40 + 4 * 1 = 204
        // px, and the rest scrolls.
        if (mShowCount > 0 && count > mShowCount) {
            // Row height comes from the row layout's own params, so that layout must give a fixed
            // height; wrap_content would return a negative constant.
            int rowHeight = LayoutInflater.from(mContext).inflate(R.layout.menu_list_item, lv_menu, false)
                    .getLayoutParams().height;
            lp.height = mShowCount * rowHeight + (mShowCount - 1) * lv_menu.getDividerHeight();
        } else {
            // With at most mShowCount rows, or no limit set, the list takes its natural height.
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        lv_menu.setLayoutParams(lp);

        mArrows.get(column).setImageResource(mUpArrow);
        mHeads.get(column).setBackgroundResource(R.color.default_menu_press_back);
        // Drops below this whole menu, not below the clicked header.
        mPopupWindow.showAsDropDown(this);
    }

    class MenuListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // No open column means an empty list.
            if (mShowingColumn < 0)
                return 0;
            return mMenuItems.get(mShowingColumn).length;
        }

        @Override
        public Object getItem(int position) {
            return mMenuItems.get(mShowingColumn)[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their old views; size, colour, text and check state are all reset
            // below.
            if (convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.menu_list_item, parent, false);
            TextView tv_menu_item = (TextView) convertView.findViewById(R.id.tv_menu_item);
            ImageView iv_menu_select = (ImageView) convertView.findViewById(R.id.iv_menu_select);

            tv_menu_item.setTextSize(TypedValue.COMPLEX_UNIT_SP, mMenuListTextSize);
            tv_menu_item.setTextColor(mMenuListTextColor);
            tv_menu_item.setText(mMenuItems.get(mShowingColumn)[position]);
            iv_menu_select.setImageResource(mCheckIcon);
            // Compares with the stored row of the open column, which row 0 is until a pick is
            // made.
            boolean selected = position == mSelectedRows[mShowingColumn];
            iv_menu_select.setVisibility(mShowCheck && selected ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
