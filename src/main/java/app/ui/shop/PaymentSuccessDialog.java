/*
 * Fills a receipt layout from six strings and closes when the floating button or the lyt_dlg view
 * is tapped. A status of ya swaps the heading texts to a pending wording; any other value keeps
 * the texts the layout defines.
 */
package app.ui.shop;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import id.co.obnedor.www.larissaapp.R;

/**
 * Shows a finished transaction's details. Values come through the constructor, are kept in the
 * arguments (so the framework can recreate the dialog) and are read in onCreateView.
 */
public class PaymentSuccessDialog extends DialogFragment {

    public View rootView;

    /**
     * The constructor does not assign these; they are filled from the arguments in onCreateView
     * and stay null until then.
     */
    public String time, invoiceNumber, phone, recipient, total, status;

    /**
     * The framework recreates the fragment through this constructor and restores the saved
     * arguments, so the values are not lost.
     */
    public PaymentSuccessDialog() {
    }

    public PaymentSuccessDialog(
            String time,
            String invoiceNumber,
            String phone,
            String recipient,
            String total,
            String status
    ){
        Bundle args = new Bundle();
        // onCreateView reads this array back by index, so the order here and there must match.
        args.putStringArray("values", new String[]{time, invoiceNumber, phone, recipient, total, status});
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog's content is set, which happens
        // after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_payment_success, container, false);
        // Needs the arguments set by the six-string constructor; the no-argument constructor alone
        // leaves getArguments null.
        String[] values = getArguments().getStringArray("values");
        time = values[0];
        invoiceNumber = values[1];
        phone = values[2];
        recipient = values[3];
        total = values[4];
        status = values[5];

        ((FloatingActionButton) rootView.findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        TextView dialog_waktu = rootView.findViewById(R.id.dialog_waktu);
        TextView dialog_nofaktur = rootView.findViewById(R.id.dialog_nofaktur);
        TextView dialog_telp = rootView.findViewById(R.id.dialog_telp);
        TextView dialog_penerima = rootView.findViewById(R.id.dialog_penerima);
        TextView dialog_total = rootView.findViewById(R.id.dialog_total);

        TextView succes_title = rootView.findViewById(R.id.succes_title);
        TextView succes_tag = rootView.findViewById(R.id.succes_tag);
        TextView succes_status = rootView.findViewById(R.id.succes_status);

        // Only the exact lowercase text ya selects the pending headings.
        if (status.equals("ya")) {
            succes_title.setText("! Informasi !");
            succes_tag.setText("Transaksi Terpending");
            succes_status.setText("PENDING");
        }

        rootView.findViewById(R.id.lyt_dlg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        dialog_waktu.setText(time);
        dialog_nofaktur.setText(invoiceNumber);
        dialog_telp.setText(phone);
        dialog_penerima.setText(recipient);
        dialog_total.setText(total);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
