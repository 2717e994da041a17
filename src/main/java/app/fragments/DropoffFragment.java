/*
 * Shows the dropping points for the current trip and records the one the user taps. onCreateView
 * keeps only the entries of type "2" from the shared SeatArrangementActivity.boardingPoints list
 * and binds them to a SelectableAdapter. Its click listener marks one item as selected and saves
 * it to the onward or the return store, chosen by the return-trip state in AppPreferences. Once
 * both a boarding id and a dropping id are set, it moves on to the next screen. setUserVisibleHint
 * handles the case with no dropping points, moving on as soon as the tab is shown after a boarding
 * choice. Both methods share state through static fields on DroppingBoardingSelectionActivity and
 * the stored return-trip value.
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

public class DropoffFragment extends Fragment {

    private RecyclerView recyclerView;
    private SelectableAdapter adapter;
    private BusBookingApi onwardLegStore;
    private ReturnJourney returnLegStore;
    private AppPreferences tripState;
    /**
     * Holds only the type "2" points. It is created in onCreateView, and setUserVisibleHint reads
     * its size, so that method needs onCreateView to have run first.
     */
    private List items;

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View view = layoutInflater.inflate(LayoutIds.fragment_dropoff, viewGroup, false);
        recyclerView = (RecyclerView) view.findViewById(ViewIds.dropoff_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        onwardLegStore = new BusBookingApi(getActivity());
        returnLegStore = new ReturnJourney(getActivity());
        tripState = new AppPreferences(getActivity());

        items = new ArrayList();

        // A null or empty source list leaves items empty. Otherwise only exact "2" type strings
        // are kept, so types "1", "2", "2" give two items in source order.
        if (SeatArrangementActivity.boardingPoints != null && SeatArrangementActivity.boardingPoints.size() > 0) {

            for (int i = 0; i < SeatArrangementActivity.boardingPoints.size(); i++) {
                if (((BoardingPoint) SeatArrangementActivity.boardingPoints.get(i)).getType().equals("2")) {
                    items.add((BoardingPoint) SeatArrangementActivity.boardingPoints.get(i));
                }
            }
        }

        // With no dropping points the list gets no adapter at all, and moving on is left to
        // setUserVisibleHint.
        if (items != null && items.size() > 0) {

            adapter = new SelectableAdapter(getActivity(), items, new SelectableAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BoardingPoint item, int position) {

                    item.getPointInfo().split("\\|");
                    // The id must parse as an int or parseInt throws. Any value above zero counts
                    // as "chosen" in the checks further down.
                    DroppingBoardingSelectionActivity.droppingIndex = Integer.parseInt(item.getId());
                    // Afterwards exactly one item has selected 1 (the tapped position) and all
                    // others have 0, so refresh redraws a single highlight.
                    for (int i = 0; i < items.size(); i++) {

                        if (i == position) {
                            ((BoardingPoint) items.get(position)).setSelected(1);
                        } else {
                            ((BoardingPoint) items.get(i)).setSelected(0);
                        }
                    }
                    DroppingBoardingSelectionActivity.droppingSubtitle.setText(item.getName());
                    adapter.refresh();
                    // Return-trip state 2 writes to the return-leg store. State 1 and any other
                    // value write to the onward store.
                    if (tripState.getReturnTrip() == 2) {
                        returnLegStore.saveDropping(item.getName(), Integer.parseInt(item.getId()), item.getName(), item.getTime());
                    } else {
                        if (tripState.getReturnTrip() == 1) {
                            onwardLegStore.saveDropping(item.getName(), Integer.parseInt(item.getId()), item.getName(), item.getTime());
                        } else {
                            onwardLegStore.saveDropping(item.getName(), Integer.parseInt(item.getId()), item.getName(), item.getTime());
                        }
                    }

                    // Navigation happens only when both ids are positive. In state 1 it opens
                    // AvailableRoutesActivity and sets state 2, so later choices go to the return
                    // store. States 2 and any other value go to payment.
                    if (DroppingBoardingSelectionActivity.droppingIndex > 0 && DroppingBoardingSelectionActivity.boardingIndex > 0) {
                        if (tripState.getReturnTrip() == 1) {
                            final Intent intent = new Intent(getActivity(), AvailableRoutesActivity.class);
                            startActivity(intent);
                            // Errors from animateForward are ignored, so the state change below still
                            // happens.
                            try {
                                NavigationHelper.animateForward(DropoffFragment.this.getActivity());
                            } catch (Exception e) {
                            }
                            tripState.setReturnTrip(2);
                        } else {
                            if (tripState.getReturnTrip() == 2) {
                                Intent intent = new Intent(getActivity(), PaymentSelectionActivityV2.class);
                                startActivity(intent);
                                try {
                                    NavigationHelper.animateForward(DropoffFragment.this.getActivity());
                                } catch (Exception e) {
                                }

                            } else {
                                Intent intent = new Intent(getActivity(), PaymentSelectionActivityV2.class);
                                startActivity(intent);
                                try {
                                    NavigationHelper.animateForward(DropoffFragment.this.getActivity());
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


    @Override
    public void setUserVisibleHint(final boolean b) {
        super.setUserVisibleHint(b);
        // With a boarding point chosen and no dropping points to pick, move straight on
        if (b) {
            // Nothing happens until a boarding id above zero is set. When items is non-empty the
            // user still picks by tapping, so the empty first branch does nothing.
            if (DroppingBoardingSelectionActivity.boardingIndex > 0) {
                if (items.size() > 0) {
                } else {
                    if (tripState.getReturnTrip() == 1) {
                        // This follows the same path as a tap in state 1: it opens the route list
                        // for the return leg.
                        startActivity(new Intent(getActivity(), AvailableRoutesActivity.class));
                        try {
                            NavigationHelper.animateForward(DropoffFragment.this.getActivity());
                        } catch (Exception e) {
                        }
                        // Setting state 2 sends the return leg's boarding and dropping choices to
                        // ReturnJourney.
                        tripState.setReturnTrip(2);
                    } else {
                        // Both state 2 and any other value lead to PaymentSelectionActivityV2.
                        // animateForward then runs once for either branch.
                        if (tripState.getReturnTrip() == 2) {

                            startActivity(new Intent(getActivity(), PaymentSelectionActivityV2.class));

                        } else {
                            startActivity(new Intent(getActivity(), PaymentSelectionActivityV2.class));
                        }
                        try {
                            NavigationHelper.animateForward(DropoffFragment.this.getActivity());
                        } catch (Exception e) {
                        }
                    }
                }

            }



        }
    }
}
