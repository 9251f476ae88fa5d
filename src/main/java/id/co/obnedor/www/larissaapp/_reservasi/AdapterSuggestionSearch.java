/*
 * The history is stored as one JSON array string under the historyKey entry of the
 * "spSearchHistory" preferences. readHistory parses that string into a list, and addQuery rewrites
 * it. items is the list currently shown and is replaced only in the constructor and in
 * refreshItems. Each row passes its query and position to the click listener, if one has been set.
 */
package id.co.obnedor.www.larissaapp._reservasi;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The recent searches of one search screen, newest first. The queries are kept in shared
 * preferences under the name of the screen that created the adapter, so SearchCabang and
 * SearchPerawatan each keep their own list.
 */
public class AdapterSuggestionSearch extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * When a sixth distinct query is added, the oldest one falls off the end.
     */
    public static final int MAX_HISTORY = 5;

    public List<String> items = new ArrayList<>();
    public SharedPreferences prefs;
    public String historyKey;
    public OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, String query, int position);
    }

    public AdapterSuggestionSearch(Context context) {
        // One preferences file serves all screens. Only the key differs between them.
        prefs = context.getSharedPreferences("spSearchHistory", Context.MODE_PRIVATE);
        // The key is the simple class name of the given context, so the context passed in must be
        // the screen itself. With any other context, all lists would share that context's key.
        historyKey = context.getClass().getSimpleName();
        items = readHistory();
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class SuggestionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public View lytParent;

        public SuggestionViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            lytParent = v.findViewById(R.id.lyt_parent);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_search_reservasi_suggestion_item, parent, false);
        return new SuggestionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SuggestionViewHolder) {
            SuggestionViewHolder viewHolder = (SuggestionViewHolder) holder;
            // The query is captured at bind time, so a tap reports the text the row is showing.
            final String query = items.get(position);
            viewHolder.title.setText(query);
            viewHolder.lytParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, query, position);
                    }
                }
            });
        }
    }

    /**
     * Reloads the list from the stored history.
     */
    public void refreshItems() {
        items = readHistory();
        notifyDataSetChanged();
    }

    /**
     * Stores a query at the top of the history, dropping an older copy of it and anything past
     * MAX_HISTORY. A blank query is not stored. The shown list changes on the next refreshItems.
     */
    public void addQuery(String query) {
        if (query == null || query.trim().length() == 0) {
            return;
        }
        List<String> history = readHistory();
        // At most one older copy exists, because every stored list is written without duplicates.
        // For example, adding "a" to [b, a, c] gives [a, b, c]. The comparison is exact, so "A"
        // and "a" are kept as two entries.
        history.remove(query);
        history.add(0, query);
        while (history.size() > MAX_HISTORY) {
            history.remove(history.size() - 1);
        }
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next readHistory already sees this query.
        prefs.edit().putString(historyKey, new JSONArray(history).toString()).apply();
    }

    public List<String> readHistory() {
        List<String> history = new ArrayList<>();
        try {
            // When nothing is stored yet, the default "[]" gives an empty list.
            JSONArray array = new JSONArray(prefs.getString(historyKey, "[]"));
            for (int i = 0; i < array.length(); i++) {
                history.add(array.getString(i));
            }
        } catch (JSONException e) {
            // On bad JSON the error is logged, and the entries read before the failure are
            // returned. If the string cannot be parsed at all, that is an empty list.
            e.printStackTrace();
        }
        return history;
    }
}
