/*
 * Runs a search screen that queries a remote API for service entries in one area, lists the
 * results and hands the tapped entry back to the launching screen as an activity result. onCreate
 * reads the area, wires the views and fires a first query through loadJasaNew. Later searches come
 * from the keyboard's search action or a tapped suggestion and go through loadJasa. Both methods
 * build a parameter map and send it with the session's API token through
 * SecondaryResultArrayFetcher. The callback then switches between the progress bar, the no-result
 * panel and a freshly built result list. Touching the field re-expands the suggestion panel, each
 * search collapses it, and every query's text is passed to the suggestion adapter.
 */
package id.co.obnedor.www.larissaapp._reservasi;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.format.AnimUtils;
import app.format.AppUtils;
import app.larissa.network.SecondaryResultArrayFetcher;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects a string extra "area" in the launching intent. A chosen row is reported through
 * setResult with code 2912 and the extras id_jasa, id_jasa_detail, area, nama and kategori_enum.
 */
public class SearchPerawatan extends AppCompatActivity {
    public EditText searchInput;
    public ImageButton bt_clear, bt_back;
    public ProgressBar progressBar;
    public LinearLayout lyt_no_result, lyt_suggestion;
    public RecyclerView recyclerSuggestion, recyclerFound;
    public AdapterSuggestionSearch suggestionAdapter;
    /**
     * Rebuilt with a new item list after each successful load, replacing the adapter previously
     * set on recyclerFound.
     */
    public PerawatanAdapter perawatanAdapter;
    /**
     * Supplies the API token sent with each request, and is handed to AppHelper.fetchApiToken when
     * a request returns code 112.
     */
    public SessionPrefs session;
    /**
     * Set once in onCreate from the intent extra and sent unchanged as the "area" parameter of
     * every request.
     */
    public String area;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_reservasi_cabang);

        Bundle bundle = getIntent().getExtras();
        // getExtras() returns null when the intent carries no extras, so launchers must always
        // supply the "area" extra.
        area = bundle.getString("area");
        session = new SessionPrefs(getApplicationContext());
        // Order matters: loadJasaNew uses progressBar, lyt_suggestion, searchInput and
        // suggestionAdapter, which are all assigned in initComponent. It sends whatever text the
        // field holds at that moment.
        initToolbar();
        initComponent();
        loadJasaNew();
    }

    public final void initToolbar() {
        AppUtils.setStatusBarPrimary(this);
    }

    /**
     * Shows the clear button only while the search field has text.
     */
    public TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Trimming means whitespace-only input such as "   " counts as empty and keeps the
            // clear button hidden.
            if (charSequence.toString().trim().length() == 0) {
                bt_clear.setVisibility(View.GONE);
            } else {
                bt_clear.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    public final void initComponent() {
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        lyt_no_result = (LinearLayout) findViewById(R.id.lyt_no_result);
        lyt_suggestion = (LinearLayout) findViewById(R.id.lyt_suggestion);

        searchInput = (EditText) findViewById(R.id.et_search);
        searchInput.addTextChangedListener(searchWatcher);
        bt_clear = (ImageButton) findViewById(R.id.bt_clear);
        bt_back = (ImageButton) findViewById(R.id.bt_back);
        // Starts hidden because the field starts empty and the watcher only reacts to later text
        // changes.
        bt_clear.setVisibility(View.GONE);

        recyclerSuggestion = (RecyclerView) findViewById(R.id.recyclerSuggestion);
        recyclerSuggestion.setLayoutManager(new LinearLayoutManager(this));
        recyclerSuggestion.setHasFixedSize(true);

        recyclerFound = (RecyclerView) findViewById(R.id.recyclerSuggestionFound);
        recyclerFound.setLayoutManager(new LinearLayoutManager(this));
        recyclerFound.setHasFixedSize(true);

        // set adapter
        suggestionAdapter = new AdapterSuggestionSearch(this);
        recyclerSuggestion.setAdapter(suggestionAdapter);

        // show the default suggestions
        resetSuggestions();

        // The keyword is written into the field before loadJasa runs, because loadJasa reads its
        // query from searchInput, not from the clicked suggestion.
        suggestionAdapter.setOnItemClickListener(new AdapterSuggestionSearch.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String keyword, int position) {
                searchInput.setText(keyword);
                AnimUtils.collapse(lyt_suggestion);
                hideKeyboard();
                loadJasa();
            }
        });

        bt_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires searchWatcher, which hides this button again.
                searchInput.setText("");
            }
        });

        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed. Returning false for any other action
                // leaves it to the EditText's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    loadJasa();
                    return true;
                }
                return false;
            }
        });

        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs for every touch event (down, move, up). It re-expands the suggestion list
                // and forces the soft keyboard visible. Returning false lets the EditText still
                // handle the touch, so focus and cursor placement keep working.
                resetSuggestions();
                SearchPerawatan.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                return false;
            }
        });
    }

    public final void hideKeyboard() {
        // hideSoftInputFromWindow needs a window token, which is taken from the focused view. With
        // nothing focused, the keyboard is left as it is.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sends a getJasa search with the trimmed field text and "first" set to "default", then
     * rebuilds the result list inside the fetcher callback.
     */
    public final void loadJasa() {
        // Puts the screen into a loading state: spinner on, suggestions collapsed, old results and
        // the no-result panel hidden. After this only the callback decides what becomes visible.
        progressBar.setVisibility(View.VISIBLE);
        AnimUtils.collapse(lyt_suggestion);
        lyt_no_result.setVisibility(View.GONE);
        recyclerFound.setVisibility(View.GONE);

        String namaPerawatan = searchInput.getText().toString().trim();
        HashMap<String, String> paramsLayanan = new HashMap<String, String>();
        paramsLayanan.put("funcName", "getJasa");
        paramsLayanan.put("area", area);
        paramsLayanan.put("nama", namaPerawatan);
        paramsLayanan.put("first", "default");
        // AppHelper.buildAndroRequest turns the four-key map (funcName, area, nama, first) into
        // the JSON request body.
        JSONObject jsonRequestLayanan = AppHelper.buildAndroRequest(paramsLayanan);

        // The fetcher receives the serialized request, the session token and the progress bar. It
        // reports back through ArrayCallback.onSuccess with a result array and a return-code
        // string.
        new SecondaryResultArrayFetcher(jsonRequestLayanan.toString(), session.getApiToken(), progressBar, null, null, null)
                .fetchResults(new SecondaryResultArrayFetcher.ArrayCallback() {
                    @Override
                    public void onSuccess(JSONArray results, String returnValue) {
                        if (results != null) {
                            // returnValue is only compared when results is non-null. "112" shows
                            // no-result and also hands off to AppHelper.fetchApiToken.
                            // "20" shows no-result only. Any other value is treated as a list to
                            // display.
                            if (returnValue.equals("112")) {
                                progressBar.setVisibility(View.GONE);
                                lyt_no_result.setVisibility(View.VISIBLE);
                                AppHelper.fetchApiToken(session, progressBar, null);
                            } else if (returnValue.equals("20")) {
                                progressBar.setVisibility(View.GONE);
                                lyt_no_result.setVisibility(View.VISIBLE);
                            } else {
                                progressBar.setVisibility(View.GONE);
                                lyt_no_result.setVisibility(View.GONE);

                                // Each array element becomes one PerawatanItem. getString throws
                                // JSONException for a missing key, which ends the loop but keeps
                                // the items built so far. For example, if element 2 of 5 lacks
                                // "harga", only elements 0 and 1 are listed.
                                List<PerawatanItem> perawatanItems = new ArrayList<>();
                                try {
                                    for (int i = 0; i < results.length(); i++) {
                                        JSONObject jsonObject = results.getJSONObject(i);
                                        perawatanItems.add(new PerawatanItem(
                                                androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.img_social_envato),
                                                jsonObject.getString("area"),
                                                jsonObject.getString("id_jasa"),
                                                jsonObject.getString("nama"),
                                                jsonObject.getString("harga"),
                                                jsonObject.getString("description"),
                                                jsonObject.getString("kategori"),
                                                jsonObject.getString("id_jasa_detail"),
                                                jsonObject.getString("kategori_enum")
                                        ));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // An empty result array gives an adapter with zero rows. The
                                // no-result panel is shown only for codes 112 and 20 or for a null
                                // array.
                                perawatanAdapter = new PerawatanAdapter(getApplicationContext(), perawatanItems);
                                recyclerFound.setAdapter(perawatanAdapter);
                                recyclerFound.setVisibility(View.VISIBLE);
                                perawatanAdapter.setOnItemClickListener(new PerawatanClickListener() {
                                    @Override
                                    public void onItemClick(View view, PerawatanItem obj, int position) {
                                        Intent returnIntent = new Intent();
                                        // The launching screen must check for result code 2912 and
                                        // read these five extras. Renaming a key or changing the
                                        // code breaks that handoff.
                                        returnIntent.putExtra("id_jasa", obj.idJasa);
                                        returnIntent.putExtra("id_jasa_detail", obj.idJasaDetail);
                                        returnIntent.putExtra("area", obj.area);
                                        returnIntent.putExtra("nama", obj.nama);
                                        returnIntent.putExtra("kategori_enum", obj.kategoriEnum);
                                        setResult(2912, returnIntent);
                                        finish();
                                    }
                                });
                            }
                        } else {
                            // A null array shows the no-result panel whatever returnValue holds.
                            progressBar.setVisibility(View.GONE);
                            lyt_no_result.setVisibility(View.VISIBLE);
                        }
                    }
                });

        // remember the search query
        suggestionAdapter.addQuery(namaPerawatan);
    }

    /**
     * Follows the same flow as loadJasa but requests getJasaNew with "first" set to "1". It is
     * called from onCreate to fill the list when the screen opens.
     */
    public final void loadJasaNew() {
        progressBar.setVisibility(View.VISIBLE);
        AnimUtils.collapse(lyt_suggestion);
        lyt_no_result.setVisibility(View.GONE);
        recyclerFound.setVisibility(View.GONE);

        String namaPerawatan = searchInput.getText().toString().trim();
        HashMap<String, String> paramsLayanan = new HashMap<String, String>();
        paramsLayanan.put("funcName", "getJasaNew");
        paramsLayanan.put("area", area);
        paramsLayanan.put("nama", namaPerawatan);
        paramsLayanan.put("first", "1");
        JSONObject jsonRequestLayanan = AppHelper.buildAndroRequest(paramsLayanan);

        new SecondaryResultArrayFetcher(jsonRequestLayanan.toString(), session.getApiToken(), progressBar, null, null, null)
                .fetchResults(new SecondaryResultArrayFetcher.ArrayCallback() {
                    @Override
                    public void onSuccess(JSONArray results, String returnValue) {
                        if (results != null) {
                            // Return codes are handled exactly as in loadJasa, so a change to one
                            // method's branches usually needs the same change in the other.
                            if (returnValue.equals("112")) {
                                progressBar.setVisibility(View.GONE);
                                lyt_no_result.setVisibility(View.VISIBLE);
                                AppHelper.fetchApiToken(session, progressBar, null);
                            } else if (returnValue.equals("20")) {
                                progressBar.setVisibility(View.GONE);
                                lyt_no_result.setVisibility(View.VISIBLE);
                            } else {
                                progressBar.setVisibility(View.GONE);
                                lyt_no_result.setVisibility(View.GONE);

                                List<PerawatanItem> perawatanItems = new ArrayList<>();
                                try {
                                    for (int i = 0; i < results.length(); i++) {
                                        JSONObject jsonObject = results.getJSONObject(i);
                                        perawatanItems.add(new PerawatanItem(
                                                androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.img_social_envato),
                                                jsonObject.getString("area"),
                                                jsonObject.getString("id_jasa"),
                                                jsonObject.getString("nama"),
                                                jsonObject.getString("harga"),
                                                jsonObject.getString("description"),
                                                jsonObject.getString("kategori"),
                                                jsonObject.getString("id_jasa_detail"),
                                                jsonObject.getString("kategori_enum")
                                        ));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Rows tapped here return the same five extras and code 2912 as
                                // results loaded by loadJasa.
                                perawatanAdapter = new PerawatanAdapter(getApplicationContext(), perawatanItems);
                                recyclerFound.setAdapter(perawatanAdapter);
                                recyclerFound.setVisibility(View.VISIBLE);
                                perawatanAdapter.setOnItemClickListener(new PerawatanClickListener() {
                                    @Override
                                    public void onItemClick(View view, PerawatanItem obj, int position) {
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("id_jasa", obj.idJasa);
                                        returnIntent.putExtra("id_jasa_detail", obj.idJasaDetail);
                                        returnIntent.putExtra("area", obj.area);
                                        returnIntent.putExtra("nama", obj.nama);
                                        returnIntent.putExtra("kategori_enum", obj.kategoriEnum);
                                        setResult(2912, returnIntent);
                                        finish();
                                    }
                                });
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            lyt_no_result.setVisibility(View.VISIBLE);
                        }
                    }
                });

        // remember the search query
        suggestionAdapter.addQuery(namaPerawatan);
    }

    /**
     * Reloads the adapter's items and animates the panel open. It is called once during setup and
     * again on every touch of the search field.
     */
    public final void resetSuggestions() {
        suggestionAdapter.refreshItems();
        AnimUtils.expand(lyt_suggestion);
    }

    // List Perawatan
    public class PerawatanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Replaced by the constructor argument, so the adapter works on the caller's list, and
         * changes to expanded flags land on those same items.
         */
        public List<PerawatanItem> items = new ArrayList<>();
        /**
         * Null until setOnItemClickListener is called. Row taps check for null before dispatching.
         */
        public PerawatanClickListener itemClickListener;

        public PerawatanAdapter(Context context, List<PerawatanItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setOnItemClickListener(PerawatanClickListener listener) {
            this.itemClickListener = listener;
        }

        // view holder class
        public class PerawatanViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            public TextView idJasaText;
            public TextView areaText;
            public TextView categoryText;
            public ImageButton expandButton;
            public View expandLayout;
            public View parentLayout;
            public TextView infoText;

            /**
             * Looks up the row widgets in activity_search_reservasi_perawatan_item. findViewById
             * returns null for an id missing from that layout, and binding would then fail.
             */
            public PerawatanViewHolder(View v) {
                super(v);
                ImageView image = (ImageView) v.findViewById(R.id.image);
                nameText = (TextView) v.findViewById(R.id.txt_perawatan_nama);
                idJasaText = (TextView) v.findViewById(R.id.txt_perawatan_id_jasa);
                areaText = (TextView) v.findViewById(R.id.txt_perawatan_area);
                infoText = (TextView) v.findViewById(R.id.txt_perawatan_info_jasa);
                expandLayout = (View) v.findViewById(R.id.lyt_expand);
                parentLayout = (View) v.findViewById(R.id.lyt_parent);
                expandButton = (ImageButton) v.findViewById(R.id.bt_expand);
                categoryText = v.findViewById(R.id.txt_perawatan_kategori);
            }
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // onCreateViewHolder only ever creates PerawatanViewHolder, so this check passes for
            // every row bound here.
            if (holder instanceof PerawatanViewHolder) {
                final PerawatanViewHolder viewHolder = (PerawatanViewHolder) holder;
                final PerawatanItem item = items.get(position);
                viewHolder.nameText.setText(item.nama);
                viewHolder.idJasaText.setText(item.idJasa);
                viewHolder.areaText.setText(item.area);
                // kategoriEnum must be non-null. Exactly "reguler" shows "[Reguler]", and any
                // other value, such as "Reguler" or "hitech", shows "[Hi-Tech]".
                viewHolder.categoryText.setText(item.kategoriEnum.equals("reguler") ? "[Reguler]" : "[Hi-Tech]");
                // description is treated as HTML and converted by AppHelper.fromHtml before
                // display.
                viewHolder.infoText.setText(AppHelper.fromHtml(item.description));

                // itemClickListener is read when the tap happens, so a listener set after binding
                // still receives taps.
                viewHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(view, items.get(position), position);
                        }
                    }
                });

                viewHolder.expandButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // toggleExpand animates the arrow and panel, then returns the requested
                        // state. That state is stored on the item so a recycled row redraws
                        // correctly.
                        item.expanded = toggleExpand(!item.expanded, v, viewHolder.expandLayout);
                        items.get(position).expanded = item.expanded;
                    }
                });

                // When a row is rebound, visibility is set directly from the stored flag rather
                // than animated, so recycled views match the item's state at once. The arrow is
                // then set to match.
                if (item.expanded) {
                    viewHolder.expandLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.expandLayout.setVisibility(View.GONE);
                }
                //rotate expand icon
                AppUtils.rotateArrowAnimated(item.expanded, viewHolder.expandButton, false);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself. The parent is
            // still passed so the XML layout params apply.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_search_reservasi_perawatan_item, parent, false);
            return new PerawatanViewHolder(v);
        }

        /**
         * Returns its expand argument unchanged, so callers can animate and store the new state in
         * one expression.
         */
        public final boolean toggleExpand(boolean expand, View view, View lyt_expand) {
            AppUtils.rotateArrow(expand, view);
            if (expand) {
                AnimUtils.expand(lyt_expand);
            } else {
                AnimUtils.collapse(lyt_expand);
            }
            return expand;
        }
    }

    /**
     * Receives the tapped row's view, its item and its adapter position.
     */
    public interface PerawatanClickListener {
        void onItemClick(View view, PerawatanItem obj, int pos);
    }

    /**
     * Holds the displayed fields of one result plus the expanded flag. The flag starts false and
     * is changed only by the row's expand button.
     */
    public class PerawatanItem {
        public boolean expanded;
        public String idJasa, idJasaDetail, nama, area, kategoriEnum, description;

        public PerawatanItem(Drawable drawable, String area, String idJasa, String nama, String harga, String description, String kategori, String idJasaDetail, String kategoriEnum) {
            this.expanded = false;
            this.area = area;
            this.idJasa = idJasa;
            this.idJasaDetail = idJasaDetail;
            this.nama = nama;
            this.description = description;
            this.kategoriEnum = kategoriEnum;
        }
    }
}
