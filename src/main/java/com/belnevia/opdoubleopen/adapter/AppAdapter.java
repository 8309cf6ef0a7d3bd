/*
 * Binds each AppBaseInfo in the given list to an item_app row, showing the app's icon bitmap and
 * its display name.
 */
package com.belnevia.opdoubleopen.adapter;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belnevia.opdoubleopen.R;
import com.belnevia.opdoubleopen.bean.AppBaseInfo;

import java.util.List;

public class AppAdapter extends BaseQuickAdapter<AppBaseInfo, BaseViewHolder> {

    public AppAdapter(List<AppBaseInfo> data) {
        super(R.layout.item_app, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, AppBaseInfo item) {
        // Rows are recycled, so both views are set on every bind to replace what a previous item
        // left there.
        holder.setImageBitmap(R.id.icon, item.getIcon());
        holder.setText(R.id.app_name, item.getAppName());
    }
}
