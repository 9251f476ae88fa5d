/*
 * Shows a confirmation dialog before a cart item is deleted, for either a ProdukCart or a
 * ProdukCartNew screen. Each constructor fills exactly one of cart or activity and leaves the
 * other null, and onClick uses whichever is set. Confirming the dialog passes control to
 * DeleteConfirmListener, which calls deleteCartItem on the same host. Only the ProdukCartNew path
 * also ignores taps that come within 1000 ms of that activity's lastClickTime.
 */
package id.co.obnedor.www.larissaapp._shopping;

import android.os.SystemClock;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import app.order.model.CartItem;

public class DeleteClickListener implements View.OnClickListener {

    /**
     * Exactly one of cart and activity is non-null, and DeleteConfirmListener reads both fields to
     * pick the host.
     */
    public final ProdukCart cart;
    public final ProdukCartNew activity;
    public final CartItem item;

    public DeleteClickListener(ProdukCart cart, CartItem item) {
        this.cart = cart;
        this.activity = null;
        this.item = item;
    }

    public DeleteClickListener(ProdukCartNew activity, CartItem item) {
        this.cart = null;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (this.cart != null) {
            final SweetAlertDialog confirm = new SweetAlertDialog(this.cart, SweetAlertDialog.WARNING_TYPE);
            confirm.setCanceledOnTouchOutside(false);
            confirm.setTitleText("Hapus");
            confirm.setContentText(this.item.name);
            confirm.setCancelText("Batal");
            confirm.setConfirmText("Ya");
            confirm.showCancelButton(true);
            confirm.setConfirmClickListener(new DeleteConfirmListener(this, confirm));
            confirm.show();
            return;
        }
        // prevent double click
        if (SystemClock.elapsedRealtime() - activity.lastClickTime < 1000L) {
            return;
        }
        // The time is stamped only after the check passes. After a tap at 0 ms, a tap at 800 ms
        // returns early and a tap at 1200 ms opens a new dialog.
        activity.lastClickTime = SystemClock.elapsedRealtime();
        final SweetAlertDialog dialog = new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitleText("Hapus");
        dialog.setContentText(item.name);
        dialog.setCancelText("Batal");
        dialog.setConfirmText("Ya");
        dialog.showCancelButton(true);
        dialog.setConfirmClickListener(new DeleteConfirmListener(this, dialog));
        dialog.show();
    }

}
