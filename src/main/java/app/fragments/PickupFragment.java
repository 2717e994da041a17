/*
 * Lists the boarding points (entries of type "1") from the shared
 * SeatArrangementActivity.boardingPoints list and records the one the user taps. The click handler
 * sets DroppingBoardingSelectionActivity.boardingIndex and marks a single selected item. It saves
 * the point to the return or the onward store according to the return-trip state, then picks the
 * next step. That step is one of three: open the return route list, switch to the dropping tab, or
 * go to payment. There is no visibility hook, so with no boarding points the list simply has no
 * adapter.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.AppPreferences;
import app.database.BusBookingApi;
import app.database.ReturnJourney;
import app.trips.views.SelectableAdapter;

import com.galnofen.itshktravels.activity.AvailableRoutesActivity;
import com.galnofen.itshktravels.activity.DroppingBoardingSelectionActivity;
import com.galnofen.itshktravels.activity.PaymentSelectionActivityV2;
import com.galnofen.itshktravels.activity.SeatArrangementActivity;

import app.res.LayoutIds;
import app.res.ViewIds;

import java.util.ArrayList;
import java.util.List;

import app.util.BoardingPoint;
import app.core.NavigationHelper;

public class PickupFragment extends Fragment {

    private RecyclerView recyclerView;
    private SelectableAdapter adapter;
    private BusBookingApi onwardLegStore;
    private ReturnJourney returnLegStore;
    private AppPreferences tripState;
    /**
     * Holds only the type "1" points, in the order they appear in the shared list. It is rebuilt
     * each time the view is created.
     */
    private List items;

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View view = layoutInflater.inflate(LayoutIds.fragment_pickup, viewGroup, false);
        recyclerView = (RecyclerView) view.findViewById(ViewIds.pickup_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        items = new ArrayList();
        onwardLegStore = new BusBookingApi(getActivity());
        returnLegStore = new ReturnJourney(getActivity());
        tripState = new AppPreferences(getActivity());
        if (SeatArrangementActivity.boardingPoints != null && SeatArrangementActivity.boardingPoints.size() > 0) {

            for (int i = 0; i < SeatArrangementActivity.boardingPoints.size(); i++) {
                // getType must not return null here, since equals is called on it. Types "2", "1",
                // "1" give two boarding items.
                if (((BoardingPoint) SeatArrangementActivity.boardingPoints.get(i)).getType().equals("1")) {
                    items.add((BoardingPoint) SeatArrangementActivity.boardingPoints.get(i));
                }
            }
        }
        if (items != null && items.size() > 0) {
            adapter = new SelectableAdapter(getActivity(), items, new SelectableAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BoardingPoint item, int position) {
                    item.getPointInfo().split("\\|");
                    // The id must be numeric or parseInt throws. The value is shared statically,
                    // so the dropping fragment sees it when deciding whether to move on.
                    DroppingBoardingSelectionActivity.boardingIndex = Integer.parseInt(item.getId());
                    for (int i = 0; i < items.size(); i++) {

                        // Only the tapped position keeps selected 1, so refresh shows one
                        // highlighted row.
                        if (i == position) {
                            ((BoardingPoint) items.get(position)).setSelected(1);
                        } else {
                            ((BoardingPoint) items.get(i)).setSelected(0);
                        }
                    }
                    DroppingBoardingSelectionActivity.boardingSubtitle.setText(item.getName());
                    adapter.refresh();
                    // State 2 stores the boarding point for the return leg. States 1 and any other
                    // value store it for the onward leg.
                    if (tripState.getReturnTrip() == 2) {
                        returnLegStore.saveBoarding(item.getName(), Integer.parseInt(item.getId()), item.getName(), item.getTime());
                    } else {
                        if (tripState.getReturnTrip() == 1) {
                            onwardLegStore.saveBoarding(item.getName(), Integer.parseInt(item.getId()), item.getName(), item.getTime());
                        } else {
                            onwardLegStore.saveBoarding(item.getName(), Integer.parseInt(item.getId()), item.getName(), item.getTime());
                        }
                    }
                    // In state 1 with both points chosen, the onward leg is complete. The route
                    // list opens for the return journey, and the state becomes 2 so the next saves
                    // go to ReturnJourney.
                    if (DroppingBoardingSelectionActivity.droppingIndex > 0 && DroppingBoardingSelectionActivity.boardingIndex > 0 && (tripState.getReturnTrip() == 1)) {
                        final Intent intent = new Intent(getActivity(), AvailableRoutesActivity.class);
                        startActivity(intent);
                        // Errors from animateForward are ignored, so setReturnTrip(2) below still
                        // runs.
                        try {
                            NavigationHelper.animateForward(PickupFragment.this.getActivity());
                        } catch (Exception e) {
                        }
                        tripState.setReturnTrip(2);
                    } else {
                        // With a valid boarding id and no dropping point yet, this switches to tab 1
                        // so the dropping point can be picked next; with both chosen it goes to payment.
                        if (DroppingBoardingSelectionActivity.boardingIndex > 0 && DroppingBoardingSelectionActivity.droppingIndex <= 0) {
                            DroppingBoardingSelectionActivity.selectTab(1);
                        } else {
                            // Outside state 1, having both ids set goes to payment. An item id of
                            // 0 or below reaches no branch, so the tap only saves the point.
                            if (DroppingBoardingSelectionActivity.droppingIndex > 0 && DroppingBoardingSelectionActivity.boardingIndex > 0) {
                                Intent intent = new Intent(getActivity(), PaymentSelectionActivityV2.class);
                                startActivity(intent);
                                try {
                                    NavigationHelper.animateForward(PickupFragment.this.getActivity());
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            recyclerView.setAdapter(null);
        }
        return view;
    }
}
