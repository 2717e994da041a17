/*
 * Lists transactions, each row showing the stored date-time text, a short day label parsed from
 * it, a signed amount and remarks. Type "1" marks a credit, and every other type, including null,
 * is shown as a debit.
 */
package app.trips.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.model.Transaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    private List items;
    Context context;

    public static class TransactionViewHolder extends RecyclerView.ViewHolder {

        private TextView dayView;
        private TextView dateTimeView;
        private TextView amountView;
        private TextView remarksView;

        TransactionViewHolder(View itemView) {
            super(itemView);
            dayView = (TextView) itemView.findViewById(R.id.day);
            dateTimeView = (TextView) itemView.findViewById(R.id.DateTimeTxnName);
            amountView = (TextView) itemView.findViewById(R.id.amount);
            remarksView = (TextView) itemView.findViewById(R.id.remarks);

        }
    }

    public TransactionAdapter(Context context,List items) {
        this.context=context;
        this.items = items;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        bindTransaction(holder, position);
    }

    //region bindTransaction
    public void bindTransaction(final TransactionViewHolder holder, int position) {
        // Items must be Transaction instances; the raw list is cast here.
        final Transaction item = (Transaction) items.get(position);

        holder.dateTimeView.setText(item.getDateTime());

        // Only the exact string "1" selects credit: type "1" with credit amount 250 shows "+ Rs.
        // 250" in green, while "2" or null with debit amount 250 shows "- Rs. 250" in red. Both
        // branches set a colour, so a recycled row never keeps the previous one.
        if (item.getType() != null && item.getType().equals("1")){
            holder.amountView.setText("+ Rs. " + item.getCreditAmount());
            holder.amountView.setTextColor(context.getResources().getColor(R.color.green));
        }else{
            holder.amountView.setText("- Rs. " + item.getDebitAmount());
            holder.amountView.setTextColor(Color.RED);
        }
        // Parsing uses the device's default locale, so the AM/PM marker in the text must match
        // that locale's symbols. The pattern expects day-month-year, an unpadded 12-hour hour,
        // minutes and the marker.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy h:mm a", Locale.getDefault());
        // The short day label drops the year, time and leading zero of the day, keeping only the
        // day number and month abbreviation. If parsing fails, the label is left empty.
        SimpleDateFormat sdf2 = new SimpleDateFormat("d MMM", Locale.getDefault());
        try {
            Date d2 = sdf.parse(item.getDateTime());
            holder.dayView.setText(sdf2.format(d2));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.dayView.setText("");
        }

        holder.remarksView.setText(item.getRemarks());


    }
    //endregion

    //region TransactionViewHolder
    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, because RecyclerView adds
        // the row itself.
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction, parent, false);

        return new TransactionViewHolder(itemView);
    }
    //endregion

}
