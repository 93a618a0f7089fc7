/*
 * Binds the choices of the error-feedback dialog. Each title is drawn blue on light blue when its
 * bean is selected and gray on light gray otherwise. The adapter only reads isSelect and changes
 * no selection itself.
 */
package me.obnonia.rk.adapter;

import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.obnonia.rk.R;
import me.obnonia.rk.bean.oldbeans.WrongBackBean;
import me.obnonia.rk.util.adapter.RecyclerViewAdapter;
import me.obnonia.rk.util.adapter.ViewHolder;

/**
 * The choices of the error-feedback dialog; a selected choice is drawn highlighted.
 */
public class WrongBackAdapter extends RecyclerViewAdapter<WrongBackBean> {

    public WrongBackAdapter(RecyclerView recyclerView, List<WrongBackBean> datas, int layoutId) {
        super(recyclerView, datas, layoutId);
    }

    @Override
    public void bindData(ViewHolder holder, WrongBackBean data, int position) {
        TextView title = holder.getView(R.id.item_wrong_back_title);
        title.setText(data.getTitle());
        // Both branches set the colors, so a recycled row never keeps the highlight of its earlier
        // item.
        title.setBackgroundColor(Color.parseColor(data.isSelect() ? "#E6F0FF" : "#F5F6F7"));
        title.setTextColor(Color.parseColor(data.isSelect() ? "#2A7AF6" : "#666666"));
    }
}
