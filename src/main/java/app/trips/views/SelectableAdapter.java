/*
 * Shows boarding points as radio-button rows and reports taps to an OnItemClickListener with the
 * item and its position. The checked state is drawn only from each item's selected value, where 1
 * means checked, so the adapter never changes selection itself. To move the selection, the
 * listener's owner updates the items and calls refresh() to rebind every row.
 */
package app.trips.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.util.BoardingPoint;

import java.util.List;

public class SelectableAdapter extends RecyclerView.Adapter<SelectableAdapter.SelectableViewHolder> {

    private List items;
    private OnItemClickListener listener;
    Context context;

    public static class SelectableViewHolder extends RecyclerView.ViewHolder {
        private RadioButton radioButton;
        private TextView titleView;
        private TextView subtitleView;
        private TextView amountView;

        SelectableViewHolder(View itemView) {
            super(itemView);
            radioButton = (RadioButton) itemView.findViewById(R.id.customRadioButton);
            titleView = (TextView) itemView.findViewById(R.id.boardingTitle);
            subtitleView = (TextView) itemView.findViewById(R.id.subTitle);
            amountView = (TextView) itemView.findViewById(R.id.boardingAmount);
        }

        /**
         * Replaces the row's click listener on every bind, since holders are reused for other
         * positions.
         */
        void bindListener(final BoardingPoint data, final OnItemClickListener listener,final int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(data,position);
                }
            });
        }
    }

    public SelectableAdapter(Context context,List items, OnItemClickListener listener) {
        this.context=context;
        this.items = items;
        this.listener = listener;
    }
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SelectableViewHolder holder, int position) {
        bindItem(holder, position);
    }

    //region bindItem
    public void bindItem(final SelectableViewHolder holder, final int position) {
        // Items must be BoardingPoint instances; the raw list is cast here.
        final BoardingPoint item = (BoardingPoint) items.get(position);
        holder.bindListener((BoardingPoint) items.get(position), this.listener,position);


        holder.titleView.setText(item.getTitle());
        holder.subtitleView.setText(item.getSubTitle());
        holder.amountView.setText(item.getAmount());

        // Any value other than 1, such as 0 or 2, leaves the button unchecked; setting both cases
        // clears state left from the row's previous item.
        if (item.getSelected() == 1) {
            holder.radioButton.setChecked(true);
        } else {
            holder.radioButton.setChecked(false);
        }
        // Routes radio taps through the row's own click listener, so both paths report the same
        // item and position; the radio's own toggle is overwritten on the next rebind.
        holder.radioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //perform the component click event.
                holder.itemView.performClick();
            }
        });

    }
    //endregion

    //region SelectableViewHolder
    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_boarding_point, parent, false);

        return new SelectableViewHolder(itemView);
    }
    //endregion



    public interface OnItemClickListener {

        /**
         * position is the adapter position at the time the row was bound.
         */
        void onItemClick(BoardingPoint item ,int position);

    }


}
