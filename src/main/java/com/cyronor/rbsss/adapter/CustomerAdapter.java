/*
 * Filters the customer dropdown by case-insensitive substring match. The displayed list starts as
 * a copy of the given list, while the original is kept in names as the source that each filter
 * pass searches. publishResults swaps the displayed contents for the matches, but only when there
 * is at least one.
 */
package com.cyronor.rbsss.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

public class CustomerAdapter extends ArrayAdapter<String> {

    ArrayList<String> names;
    ArrayList<String> suggestions;

    public CustomerAdapter(Context context, int resource, ArrayList<String> customers) {
        // The superclass gets a clone, so clear() and add() in publishResults change only the
        // displayed copy and never names.
        super(context, resource, (ArrayList<String>)customers.clone());
        names = customers;
        suggestions = new ArrayList<>();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                if(constraint != null) {
                    // Builds a fresh match list on every pass. For example, "AB" matches "xabc
                    // (7)" because both sides are lowercased before contains.
                    suggestions = new ArrayList<>();
                    for(String name : names) {
                        if(name.toLowerCase().contains(constraint.toString().toLowerCase()))
                            suggestions.add(name);
                    }

                    FilterResults result = new FilterResults();
                    result.values = suggestions;
                    result.count = suggestions.size();
                    return result;
                }
                // A null constraint returns empty results with count 0, which publishResults
                // ignores.
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                ArrayList<String> filtered = (ArrayList<String>) results.values;
                // Only a non-empty result replaces the list, so zero matches leave the last
                // suggestions on screen.
                if(results != null && results.count > 0) {
                    clear();
                    for(String result : filtered) {
                        add(result);
                        notifyDataSetChanged();
                    }
                }
            }
        };
    }
}
