/*
 * Binds feedback photo items. An empty string draws the add tile with no delete button; any other
 * string is loaded as an image with Glide and gets a delete button. A delete tap reports the
 * item's data index to the AskListener, which does the removal.
 */
package me.obnonia.rk.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import me.obnonia.rk.R;
import me.obnonia.rk.util.adapter.RecyclerViewAdapter;
import me.obnonia.rk.util.adapter.ViewHolder;

/**
 * Feedback photos: an uploaded photo's URL shows the photo with a delete button; "" is the add
 * tile.
 */
public class AskPhotoAdapter extends RecyclerViewAdapter<String> {

    public interface AskListener {
        void removeItem(int position);
    }

    /**
     * Null until setAskListener is called; delete taps are ignored while it is null.
     */
    private AskListener askListener;

    public AskPhotoAdapter(RecyclerView recyclerView, List<String> datas, int layoutId) {
        super(recyclerView, datas, layoutId);
    }

    public void setAskListener(AskListener askListener) {
        this.askListener = askListener;
    }

    @Override
    public void bindData(ViewHolder holder, String data, int position) {
        ImageView photo = holder.getView(R.id.iv_photo);
        if (data.isEmpty()) {
            // Clearing cancels a Glide load still pending for this recycled view, so an earlier
            // photo cannot land on the add tile.
            Glide.with(getContext()).clear(photo);
            photo.setScaleType(ImageView.ScaleType.CENTER);
            photo.setImageResource(android.R.drawable.ic_input_add);
            holder.setVisible(R.id.iv_delete, false);
        } else {
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(getContext()).load(data).into(photo);
            holder.setVisible(R.id.iv_delete, true);
            // Set on each bind, replacing the listener from the row's earlier item.
            holder.setOnClickListener(R.id.iv_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at tap time, since rows may have moved after binding. It
                    // is NO_POSITION while the row is being removed or laid out.
                    int current = holder.getAdapterPosition();
                    if (askListener != null && current != RecyclerView.NO_POSITION) {
                        // Subtracts header rows to turn the adapter position into a data index:
                        // with one header, adapter position 3 gives removeItem(2).
                        askListener.removeItem(current - getHeaderCount());
                    }
                }
            });
        }
    }
}
