/*
 * Offers two buttons that open the Masuks and Daftars screens. Both use request code 111 and share
 * lastClickTime, so taps less than one second apart across both buttons count as one.
 */
package app.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._login.Daftars;
import id.co.obnedor.www.larissaapp._login.Masuks;

public class LoginFragment extends Fragment {
	public View rootView;

    public long lastClickTime = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept and returned on later calls, so the layout is inflated and its
		// listeners are bound only on the first call.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_login, container, false);
			
			AppCompatButton btn_masuk = (AppCompatButton) rootView.findViewById(R.id.btn_masuk);
			btn_masuk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
						return;
					}
					lastClickTime = SystemClock.elapsedRealtime();
					Intent i = new Intent(getActivity(), Masuks.class);
					// Daftars below uses the same code 111, so a returned result cannot tell the
					// two screens apart by request code.
					startActivityForResult(i, 111);
				}
			});

			AppCompatButton btn_daftar = (AppCompatButton) rootView.findViewById(R.id.btn_daftar);
			btn_daftar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
						return;
					}
					lastClickTime = SystemClock.elapsedRealtime();
					Intent i = new Intent(getActivity(), Daftars.class);
					startActivityForResult(i, 111);
				}
			});
		}
       
        return rootView;
    }
}
