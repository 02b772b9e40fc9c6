package com.mivolio.dropdownmenu;

import android.view.View;

/**
 * 下拉菜单选中一项后的回调
 */
public interface OnMenuSelectedListener {
    /**
     * @param listview    弹出的列表
     * @param RowIndex    选中项在该列中的序号
     * @param ColumnIndex 菜单的列序号
     */
    public void onSelected(View listview, int RowIndex, int ColumnIndex);
}
