/*
 * Fills the member card's three text views from SessionPrefs once, in onCreate, and sends no
 * request. The up arrow in the toolbar closes the card.
 */
package id.co.obnedor.www.larissaapp._login;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.home.SessionPrefs;

import id.co.obnedor.www.larissaapp.R;

/**
 * Member card of a verified store member, opened from AccountFragment (request 3819) only while
 * the customer id has 13 characters. It shows what the session holds: the store customer name
 * (the account name when the store has none), the customer id and the birth date.
 */
public class KartuSaya extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kartu_saya);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Kartu Saya");
        }

        SessionPrefs session = new SessionPrefs(getApplicationContext());
        String name = session.getGeraiCustomerName();
        // A store name made only of spaces counts as no name, so the account name is shown
        // instead.
        if (name.trim().length() == 0) {
            name = session.getCustomerName();
        }
        ((TextView) findViewById(R.id.txt_kartu_nama)).setText(name);
        ((TextView) findViewById(R.id.txt_kartu_idcustomer)).setText(session.getCustomerId());
        ((TextView) findViewById(R.id.txt_kartu_tgllahir)).setText(session.getBirthDate());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes back the same way the system back button does.
            onBackPressed();
        }
        // The result is true for every item, so every menu event stops here.
        return true;
    }
}
