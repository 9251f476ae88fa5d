/*
 * Runs the deletion once the user confirms the dialog built by DeleteClickListener, then dismisses
 * that dialog. It uses the same non-null host check as the click listener.
 */
package id.co.obnedor.www.larissaapp._shopping;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class DeleteConfirmListener implements SweetAlertDialog.OnSweetClickListener {

    public final DeleteClickListener clickListener;
    public final SweetAlertDialog dialog;

    public DeleteConfirmListener(DeleteClickListener clickListener, SweetAlertDialog dialog) {
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(SweetAlertDialog alertDialog) {
        if (this.clickListener.cart != null) {
            // The ProdukCart host deletes by productId, while the ProdukCartNew host below is
            // given item.id.
            this.clickListener.cart.deleteCartItem(this.clickListener.item.productId);
            this.dialog.dismiss();
            return;
        }
        clickListener.activity.deleteCartItem(clickListener.item.id);
        dialog.dismiss();
    }

}
