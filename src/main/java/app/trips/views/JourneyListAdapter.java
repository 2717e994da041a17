/*
 * Lists recent searches as rows showing origin city, destination city and a reformatted journey
 * date, and reopens the main drawer screen with the chosen search. Rows are recycled through a
 * view holder kept in the view's tag, so every bind sets each text view, even to empty, to clear
 * values left from an earlier row. A tap hands the RecentSearch itself to NavigationDrawerActivity
 * as the "data" extra.
 */
package app.trips.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.R;
import app.model.RecentSearch;
import app.core.NavigationHelper;

import com.galnofen.itshktravels.activity.NavigationDrawerActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class JourneyListAdapter extends BaseAdapter {

    Context context;
    List items;

    public JourneyListAdapter(List items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with an item when the list changes.
        return position;
    }

    /**
     * Caches the three text views so recycled rows skip findViewById.
     */
    private static class JourneyViewHolder {
        private TextView nameText, routeText, dateText;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final JourneyViewHolder holder;

        // A null convertView means no recycled row is available; the holder is created once here
        // and kept in the tag for later binds.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.item_trip_in_car, parent, false);

            holder = new JourneyViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tripTitle);
            holder.routeText = (TextView) convertView.findViewById(R.id.tripRoute);
            holder.dateText = (TextView) convertView.findViewById(R.id.date);

            convertView.setTag(holder);
        } else {
            holder = (JourneyViewHolder) convertView.getTag();
        }

        // Items must be RecentSearch instances; the raw list means another type fails with
        // ClassCastException here.
        final RecentSearch search = (RecentSearch) items.get(position);
        if (search.fromCityName != null && search.fromCityName.length() > 0) {
            holder.nameText.setText(search.fromCityName);
        } else {
            holder.nameText.setText("");
        }
        if (search.toCityName != null && search.toCityName.length() > 0) {
            holder.routeText.setText(search.toCityName);
        } else {
            holder.routeText.setText("");
        }
        // The stored "dd-MM-yyyy" text is shown as weekday, month abbreviation, day, a spaced
        // comma and year, in the default locale. An empty or unreadable date leaves the date view
        // empty.
        holder.dateText.setText("");
        if (search.journeyDate != null && search.journeyDate.length() > 0) {
            //Set date
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            try {
                Date d2 = sdf.parse(search.journeyDate);
                SimpleDateFormat sdf2 = new SimpleDateFormat("EEE MMM dd ,yyyy", Locale.getDefault());
                holder.dateText.setText(sdf2.format(d2));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The listener captures this row's search and is replaced on each bind, so a recycled row
        // opens the search it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an Activity; taps while it is finishing are ignored.
                if (context != null && !((Activity) context).isFinishing()) {
                    Intent intent = new Intent(context, NavigationDrawerActivity.class);
                    // If NavigationDrawerActivity is already in the task, CLEAR_TOP finishes the
                    // activities above it so that instance receives the search.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // RecentSearch must be Serializable or Parcelable to travel as this extra.
                    intent.putExtra("data", search);
                    context.startActivity(intent);
                    try {
                        NavigationHelper.animateForward(context);
                    } catch (Exception ex) {
                    }
                }
            }
        });
        return convertView;
    }
}
