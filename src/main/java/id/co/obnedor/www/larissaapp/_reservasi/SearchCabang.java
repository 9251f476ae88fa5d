/*
 * Lets the user pick a branch, either from a list loaded when the screen opens or from a keyword
 * search, and returns the chosen branch to the calling activity. onCreate creates the session and
 * views, then loads an initial list. The search field, the suggestion adapter and the IME search
 * key lead to searchCabang. Both loaders send a "getCabangAll" request through
 * SecondaryResultArrayFetcher, fill a new CabangAdapter from the returned JSON array, and toggle
 * the progress bar, the no-result layout and the result list. Clicking a result sets result code
 * 2146 with the branch code, info name and address as extras, then finishes.
 */
package id.co.obnedor.www.larissaapp._reservasi;

import android.app.Activity;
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
import androidx.core.content.ContextCompat;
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

public class SearchCabang extends AppCompatActivity {

    /**
     * Created in onCreate before loadInitialCabang runs, because both loaders read its API token
     * when they build the fetcher.
     */
    public SessionPrefs session;
    public ProgressBar progressBar;
    public EditText etSearch;
    public ImageButton btClear, btBack;

    public LinearLayout lytSuggestion, lytNoResult;
    public RecyclerView recyclerSuggestion;
    public RecyclerView recyclerSuggestionFound;
    /**
     * Must exist before resetSuggestions is called, since that method refreshes this adapter's
     * items.
     */
    public AdapterSuggestionSearch suggestionAdapter;

    /**
     * Replaced by a new adapter on each successful load, so the result list always shows only the
     * latest response.
     */
    public CabangAdapter resultAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_reservasi_cabang);

        session = new SessionPrefs(getApplicationContext());

        // initComponent must run before loadInitialCabang, which uses the views, etSearch and
        // suggestionAdapter it assigns. Because initComponent expands the suggestion layout and
        // loadInitialCabang then collapses it, the screen opens with suggestions hidden until the
        // field is touched.
        initToolbar();
        initComponent();
        loadInitialCabang();
    }

    /**
     * Keeps the clear button in step with the text. It reacts to typed text and also to setText
     * calls from the suggestion click and the clear button.
     */
    public TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // intentionally empty
        }

        @Override
        public void onTextChanged(CharSequence keywords, int start, int before, int count) {
            // The text is trimmed first, so text made only of spaces hides the button. For
            // example, "  " has a trimmed length of 0, which gives GONE, while " a" gives VISIBLE.
            if (keywords.toString().trim().length() == 0) {
                btClear.setVisibility(View.GONE);
            } else {
                btClear.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

    };

    public final void initComponent() {
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        lytNoResult = (LinearLayout) findViewById(R.id.lyt_no_result);
        lytSuggestion = (LinearLayout) findViewById(R.id.lyt_suggestion);

        etSearch = (EditText) findViewById(R.id.et_search);
        // Added before any setText call, so text set programmatically later also updates the clear
        // button.
        etSearch.addTextChangedListener(searchTextWatcher);

        btClear = (ImageButton) findViewById(R.id.bt_clear);
        btBack = (ImageButton) findViewById(R.id.bt_back);
        // The field starts with no watched edit, so the button is hidden until the first text
        // change.
        btClear.setVisibility(View.GONE);

        recyclerSuggestion = (RecyclerView) findViewById(R.id.recyclerSuggestion);
        recyclerSuggestion.setLayoutManager(new LinearLayoutManager(this));
        recyclerSuggestion.setHasFixedSize(true);

        recyclerSuggestionFound = (RecyclerView) findViewById(R.id.recyclerSuggestionFound);
        recyclerSuggestionFound.setLayoutManager(new LinearLayoutManager(this));
        recyclerSuggestionFound.setHasFixedSize(true);

        // set Adapter search suggestion
        suggestionAdapter = new AdapterSuggestionSearch(this);
        recyclerSuggestion.setAdapter(suggestionAdapter);
        // Loads the stored suggestions and expands their layout as soon as the adapter is
        // attached.
        resetSuggestions();

        // adapter suggestion item listener
        suggestionAdapter.setOnItemClickListener(new AdapterSuggestionSearch.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String keyword, int position) {
                // Setting the text fires the watcher, so the clear button appears. searchCabang
                // then reads this keyword back from the field.
                etSearch.setText(keyword);
                AnimUtils.collapse(lytSuggestion);
                hideKeyboard();
                searchCabang();
            }
        });

        btClear.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only empties the field, and the watcher then hides this button. The
                        // results already shown stay until the next load.
                        etSearch.setText("");
                    }
                });

        btBack.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        etSearch.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the IME search action is handled here. It is consumed by returning
                        // true, so the keyboard does not apply its default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            hideKeyboard();
                            searchCabang();
                            return true;
                        }
                        // Any other editor action is left to the default handling.
                        return false;
                    }
                });

        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each touch reloads and expands the suggestions. Returning false below lets the
                // EditText still receive the touch for focus and cursor placement.
                resetSuggestions();
                SearchCabang.this.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                return false;
            }
        });
    }

    public final void initToolbar() {
        AppUtils.setStatusBarPrimary(SearchCabang.this);
    }

    /**
     * Does nothing when no view has focus, because there is no window token to hide the keyboard
     * from.
     */
    public final void hideKeyboard() {
        View view = SearchCabang.this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) SearchCabang.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Runs a keyword search on the trimmed field text. Before the request it shows the progress
     * bar and hides the suggestions, the no-result message and the old results, so only the
     * callback decides what becomes visible.
     */
    public final void searchCabang() {
        progressBar.setVisibility(View.VISIBLE);
        AnimUtils.collapse(lytSuggestion);
        lytNoResult.setVisibility(View.GONE);
        recyclerSuggestionFound.setVisibility(View.GONE);

        // The trimmed keywords are both sent as "nama_cabang_info" and added to the suggestion
        // history. An empty field sends an empty string.
        String keywords = etSearch.getText().toString().trim();
        // get data
        HashMap<String,String> params = new HashMap<>();
        params.put("funcName","getCabangAll");
        params.put("nama_cabang_info",keywords);
        // This "default" value is the only parameter that differs from loadInitialCabang, which
        // sends "1".
        params.put("nama_cabang_first","default");

        JSONObject request = AppHelper.buildAndroRequest(params);

        // The progress bar is passed in as well as being handled by the callback branches below.
        // Every branch of the callback hides it on its own.
        SecondaryResultArrayFetcher fetchTask = new SecondaryResultArrayFetcher(request.toString(),session.getApiToken(),progressBar,null,null,null);
        fetchTask.fetchResults(new SecondaryResultArrayFetcher.ArrayCallback(){
            @Override
            public void onSuccess(JSONArray response, String status) {
                // A null array, like status "112" and "20", leaves the results hidden and shows
                // the no-result layout.
                if(response != null){
                    // Status "112" and "20" both show the no-result layout. Only "112" also calls
                    // fetchApiToken. Any other status is treated as a list of branches.
                    if(status.equals("112")){
                        progressBar.setVisibility(View.GONE);
                        lytNoResult.setVisibility(View.VISIBLE);
                        AppHelper.fetchApiToken(session,progressBar,null);
                    }else if(status.equals("20")){
                        progressBar.setVisibility(View.GONE);
                        lytNoResult.setVisibility(View.VISIBLE);
                    }else{
                        progressBar.setVisibility(View.GONE);
                        lytNoResult.setVisibility(View.GONE);
                        List<Cabang> items = new ArrayList<>();
                        // Any row missing one of the keys ends parsing, but rows added before it
                        // are still shown. For example, with three rows where row 1 lacks
                        // "alamat_cb", only row 0 is listed. If row 0 lacks "tanggal", row 0 is
                        // already added, so the list holds only that row.
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject object = response.getJSONObject(i);

                                items.add(new Cabang(
                                        object.getString("kode_cabang"),
                                        object.getString("nama_cabang"),
                                        object.getString("nama_cabang_info"),
                                        object.getString("areaj"),
                                        object.getString("areab"),
                                        object.getString("alamat_cb"),
                                        ContextCompat.getDrawable(SearchCabang.this.getApplicationContext(), R.drawable.galeria_os_small)
                                ));
                                // Only the first row's "tanggal" is passed to setBirthDate;
                                // later rows' values are never read, and an empty array never
                                // calls it.
                                if(i == 0){
                                    AppHelper.setBirthDate(object.getString("tanggal"));
                                }
                            }
                        }catch (JSONException ie){
                            ie.printStackTrace();
                        }

                        // set adapter
                        resultAdapter = new CabangAdapter(SearchCabang.this.getApplicationContext(), items);
                        // The adapter keeps a reference to items as given. The click listener is
                        // attached after setAdapter, which works because it is read only when a
                        // row is clicked.
                        recyclerSuggestionFound.setAdapter(resultAdapter);
                        recyclerSuggestionFound.setVisibility(View.VISIBLE);

                        // on item list clicked
                        resultAdapter.setOnItemClickListener(new OnCabangClickListener() {
                            @Override
                            public void onCabangClick(View view, Cabang obj, int position) {
                                // The caller receives code 2146 with these three string extras.
                                // The other values parsed from the row are not returned.
                                Intent intent = new Intent();
                                intent.putExtra("kode_cabang", obj.kodeCabang);
                                intent.putExtra("nama_cabang_info", obj.namaCabangInfo);
                                intent.putExtra("alamat_cb", obj.alamatCb);
                                setResult(2146, intent);
                                finish();
                            }
                        });
                    }
                }else{
                    // Handles a null array from the fetcher: the progress bar stops and the
                    // no-result message is shown.
                    progressBar.setVisibility(View.GONE);
                    lytNoResult.setVisibility(View.VISIBLE);
                }
            }
        });

        // This runs as soon as fetchResults returns. It does not wait for the callback, so the
        // suggestion history records the same trimmed keywords whatever the response is.
        suggestionAdapter.addQuery(keywords);
    }

    /**
     * Runs once from onCreate. It builds the same request and response handling as searchCabang,
     * except that "nama_cabang_first" is "1".
     */
    public final void loadInitialCabang() {
        progressBar.setVisibility(View.VISIBLE);
        AnimUtils.collapse(lytSuggestion);
        lytNoResult.setVisibility(View.GONE);
        recyclerSuggestionFound.setVisibility(View.GONE);

        // This reads whatever text the field holds when onCreate calls this method.
        String keywords = etSearch.getText().toString().trim();

        // get data
        HashMap<String,String> params = new HashMap<>();
        params.put("funcName","getCabangAll");
        params.put("nama_cabang_info",keywords);
        params.put("nama_cabang_first","1");

        JSONObject request = AppHelper.buildAndroRequest(params);
        SecondaryResultArrayFetcher fetchTask = new SecondaryResultArrayFetcher(request.toString(),session.getApiToken(),progressBar,null,null,null);
        fetchTask.fetchResults(new SecondaryResultArrayFetcher.ArrayCallback(){
            @Override
            public void onSuccess(JSONArray response, String status) {
                if(response != null){
                    // The status checks, the row parsing, the stop on the first bad row and the
                    // 2146 result below behave the same as in searchCabang.
                    if(status.equals("112")){
                        progressBar.setVisibility(View.GONE);
                        lytNoResult.setVisibility(View.VISIBLE);
                        AppHelper.fetchApiToken(session,progressBar,null);
                    }else if(status.equals("20")){
                        progressBar.setVisibility(View.GONE);
                        lytNoResult.setVisibility(View.VISIBLE);
                    }else{
                        progressBar.setVisibility(View.GONE);
                        lytNoResult.setVisibility(View.GONE);
                        List<Cabang> items = new ArrayList<>();
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject object = response.getJSONObject(i);
                                items.add(new Cabang(
                                        object.getString("kode_cabang"),
                                        object.getString("nama_cabang"),
                                        object.getString("nama_cabang_info"),
                                        object.getString("areaj"),
                                        object.getString("areab"),
                                        object.getString("alamat_cb"),
                                        ContextCompat.getDrawable(SearchCabang.this.getApplicationContext(), R.drawable.galeria_os_small)
                                ));

                                // As in searchCabang, only row 0's "tanggal" is passed to
                                // setBirthDate.
                                if(i == 0){
                                    AppHelper.setBirthDate(object.getString("tanggal"));
                                }
                            }
                        }catch (JSONException ie){
                            ie.printStackTrace();
                        }

                        // set adapter

                        resultAdapter = new CabangAdapter(SearchCabang.this.getApplicationContext(), items);
                        recyclerSuggestionFound.setAdapter(resultAdapter);
                        recyclerSuggestionFound.setVisibility(View.VISIBLE);

                        // on item list clicked
                        resultAdapter.setOnItemClickListener(new OnCabangClickListener() {
                            @Override
                            public void onCabangClick(View view, Cabang obj, int position) {
                                Intent intent = new Intent();
                                intent.putExtra("kode_cabang", obj.kodeCabang);
                                intent.putExtra("nama_cabang_info", obj.namaCabangInfo);
                                intent.putExtra("alamat_cb", obj.alamatCb);
                                setResult(2146, intent);
                                finish();
                            }
                        });
                    }
                }else{
                    progressBar.setVisibility(View.GONE);
                    lytNoResult.setVisibility(View.VISIBLE);
                }
            }
        });

        // Like searchCabang, this records the keywords without waiting for the response.
        suggestionAdapter.addQuery(keywords);
    }

    /**
     * Reloads the suggestion items and expands its layout. This runs on setup and on every touch
     * of the search field.
     */
    public final void resetSuggestions() {
        suggestionAdapter.refreshItems();
        AnimUtils.expand(lytSuggestion);
    }

    /**
     * Shows the parsed branches, one inflated row per Cabang, and forwards row clicks to the
     * listener set by the activity.
     */
    public class CabangAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public List<Cabang> items = new ArrayList<>();

        /**
         * The context argument is not stored. The given list is used directly, so items.size() is
         * the row count.
         */
        public CabangAdapter(Context context, List<Cabang> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class CabangViewHolder extends RecyclerView.ViewHolder {

            public TextView tvNamaCabangInfo, tvAlamatCb, tvKodeCabang;
            public View lytParent;


            public CabangViewHolder(View v) {
                super(v);

                ImageView image = (ImageView) v.findViewById(R.id.image);
                tvNamaCabangInfo = (TextView) v.findViewById(R.id.nama_cabang_info);
                tvAlamatCb = (TextView) v.findViewById(R.id.alamat_cb);
                tvKodeCabang = (TextView) v.findViewById(R.id.kode_cabang);
                lytParent = v.findViewById(R.id.lyt_parent);

            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_search_reservasi_cabang_item, parent, false);
            return new CabangViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The adapter is typed on the base ViewHolder, so the cast is checked first. Holders
            // of any other type are left unbound.
            if (holder instanceof CabangViewHolder) {
                CabangViewHolder viewHolder = (CabangViewHolder) holder;

                final Cabang cabang = items.get(position);
                viewHolder.tvNamaCabangInfo.setText(cabang.namaCabangInfo);
                viewHolder.tvAlamatCb.setText(cabang.alamatCb);
                viewHolder.tvKodeCabang.setText(cabang.kodeCabang);

                // A new listener is set on each bind, replacing the one from the holder's previous
                // row. It looks up the row by the position captured at bind time.
                viewHolder.lytParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click before setOnItemClickListener has been called is ignored.
                        if (itemClickListener != null) {
                            itemClickListener.onCabangClick(v, items.get(position), position);
                        }
                    }
                });
            }
        }

        /**
         * Assigned by the activity after the adapter is attached. It stays null until then.
         */
        public OnCabangClickListener itemClickListener;

        public void setOnItemClickListener(final OnCabangClickListener mItemClickListener) {
            this.itemClickListener = mItemClickListener;
        }
    }

    /**
     * Lets the activity handle row clicks from CabangAdapter without the adapter calling setResult
     * or finish itself.
     */
    public interface OnCabangClickListener {
        void onCabangClick(View view, Cabang obj, int position);
    }

    /**
     * Holds only the three values that the adapter binds and the click handler puts into the
     * result intent.
     */
    public class Cabang {
        public String kodeCabang;
        public String namaCabangInfo;
        public String alamatCb;


        /**
         * The name, both area values and the drawable are accepted as parameters but are not kept
         * in fields.
         */
        public Cabang(String kodeCabang, String namaCabang, String  namaCabangInfo, String areaJ, String areaB, String alamatCb, Drawable imgDrawable) {
            this.kodeCabang = kodeCabang;
            this.namaCabangInfo = namaCabangInfo;
            this.alamatCb = alamatCb;
        }
    }
}
