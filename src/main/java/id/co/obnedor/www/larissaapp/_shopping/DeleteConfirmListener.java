package id.co.obnedor.www.larissaapp._shopping;

import d.a.a.l_2;

/**
 * Removes the item from the cart once the deletion is confirmed and closes the dialog.
 */
public class DeleteConfirmListener implements l_2.c_2 {

    public final DeleteClickListener clickListener;
    public final l_2 dialog;

    public DeleteConfirmListener(DeleteClickListener clickListener, l_2 confirmDialog) {
        this.clickListener = clickListener;
        this.dialog = confirmDialog;
    }

    @Override
    public void a(l_2 dialog) {
        // Deletion starts before the dialog closes; the cart's own progress dialog then stays up
        // until the reload or failure.
        this.clickListener.cart.deleteCartItem(this.clickListener.item.productId);
        this.dialog.dismiss();
    }
}
