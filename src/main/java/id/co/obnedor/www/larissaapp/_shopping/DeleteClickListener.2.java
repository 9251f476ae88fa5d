package id.co.obnedor.www.larissaapp._shopping;

import android.os.SystemClock;
import android.view.View;

import d.a.a.l_2;

import app.order.model.CartItem;

/**
 * Asks for confirmation before deleting one cart row, and shares the activity's one-second click
 * guard.
 */
public class DeleteClickListener implements View.OnClickListener {

    public final ProdukCartNew activity;
    public final CartItem item;

    public DeleteClickListener(ProdukCartNew activity, CartItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // prevent double click
        if (SystemClock.elapsedRealtime() - activity.lastClickTime < 1000L) {
            return;
        }
        activity.lastClickTime = SystemClock.elapsedRealtime();
        final l_2 dialog = new l_2(activity, 3);
        // Tapping outside the dialog does not close it, so the user must choose "Ya" or "Batal".
        dialog.setCanceledOnTouchOutside(false);
        dialog.r("Hapus");
        dialog.n(item.name);
        dialog.k("Batal");
        dialog.m("Ya");
        dialog.s(true);
        dialog.l(new DeleteConfirmListener(this, dialog));
        dialog.show();
    }

}
