package id.co.obnedor.www.larissaapp._shopping;

import d.a.a.l_2;

/**
 * Runs when the user confirms deletion of the row held by the click listener.
 */
public class DeleteConfirmListener implements l_2.c_2 {

    public final DeleteClickListener clickListener;
    public final l_2 dialog;

    public DeleteConfirmListener(DeleteClickListener clickListener, l_2 dialog) {
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public void a(l_2 alertDialog) {
        // Deletes by that row's item id, then closes the confirmation dialog.
        clickListener.activity.deleteCartItem(clickListener.item.id);
        dialog.dismiss();
    }

}
