/*
 * Binds a list of tracking statuses to timeline rows; each row shows the status text, a formatted
 * time and a dot tinted according to the row's position.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.home.AppHelper;
import app.order.model.TrackingStatus;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Order status timeline; each TrackingStatus entry supplies a status text and a time.
 */
public class OrderTrackingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<TrackingStatus> statuses = new ArrayList();

    public OrderTrackingAdapter(Context context, List<TrackingStatus> statuses) {
        this.statuses = statuses;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        return (statuses != null) ? statuses.size() : 0 ;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OrderViewHolder) {
            OrderViewHolder viewHolder = (OrderViewHolder) holder;

            TrackingStatus status = statuses.get(position);
            viewHolder.status.setText(status.status);
            // formatDateTime's result goes through %s, so a null result appears as the text null.
            viewHolder.time.setText(String.format("%s", AppHelper.formatDateTime(status.time)));
            // only the first entry is highlighted
            if(statuses.size() > 1 && position != 0){
                viewHolder.dot.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.grey_10));
            }else{
                viewHolder.dot.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimary));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same layout; viewType is not used.
        View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_pesanan_track_order_item, parent, false);
        return new OrderViewHolder(v);
    }

    public class OrderViewHolder extends RecyclerView.ViewHolder {
        public ImageView dot;
        public TextView status, time;

        public OrderViewHolder(@NonNull View v) {
            super(v);
            dot = v.findViewById(R.id.img_dot);
            status = v.findViewById(R.id.item_status);
            time = v.findViewById(R.id.item_waktu);
        }
    }
}
