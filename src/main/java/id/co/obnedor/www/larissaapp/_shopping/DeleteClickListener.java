package id.co.obnedor.www.larissaapp._shopping;

import android.view.View;

import d.a.a.l_2;

import app.order.model.CartItem;

/**
 * Asks for confirmation before removing an item from the cart.
 */
public class DeleteClickListener implements View.OnClickListener {

    public final ProdukCart cart;
    public final CartItem item;

    public DeleteClickListener(ProdukCart cart, CartItem item) {
        this.cart = cart;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // Touching outside does not close the dialog, so only its buttons end it.
        final l_2 confirm = new l_2(this.cart, 3);
        confirm.setCanceledOnTouchOutside(false);
        confirm.r("Hapus");
        confirm.n(this.item.name);
        confirm.k("Batal");
        confirm.m("Ya");
        confirm.s(true);
        // The confirm handler receives this dialog so it can close it.
        confirm.l(new DeleteConfirmListener(this, confirm));
        confirm.show();
    }
}
