/*
 * Adapts a list to RecyclerView rows that all use one layout. onCreateViewHolder inflates that
 * layout into a ViewHolder. onBindViewHolder turns the adapter position into a data position and
 * hands the item to the subclass's bindData. getItemCount adds getHeaderCount to the data count,
 * and the same header count is subtracted again at bind time and at click time, so a subclass that
 * overrides getHeaderCount shifts every index consistently.
 */
package me.obnonia.rk.util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A single-layout list adapter: subclasses bind one item in bindData. Positions passed to
 * bindData and to the item click listener are data positions (adapter position minus headers).
 */
public abstract class RecyclerViewAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context mContext;
    /**
     * The caller's list is kept by reference, not copied; the caller must notify the adapter after
     * changing it.
     */
    private final List<T> mDatas;
    private final int mLayoutId;
    private OnItemClickListener mOnItemClickListener;

    public RecyclerViewAdapter(RecyclerView recyclerView, List<T> datas, int layoutId) {
        this.mContext = recyclerView.getContext();
        this.mDatas = datas;
        this.mLayoutId = layoutId;
    }

    public abstract void bindData(ViewHolder holder, T data, int position);

    public Context getContext() {
        return mContext;
    }

    public int getDataCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    /**
     * Returns 0 here. With a header count of 1, adapter position 3 would become data position 2.
     */
    public int getHeaderCount() {
        return 0;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final int dataPosition = position - getHeaderCount();
        // The click handler is attached while binding, so a listener set after a row was bound
        // reaches that row only when the row is bound again.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(v -> {
                // The position is read at click time rather than taken from binding, because rows
                // can move after they are bound. NO_POSITION means the row is being removed, and
                // the click is dropped.
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(v, current - getHeaderCount());
                }
            });
        }
        bindData(holder, mDatas.get(dataPosition), dataPosition);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Payloads are ignored, so a partial update rebinds the whole row.
        onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + getDataCount();
    }
}
