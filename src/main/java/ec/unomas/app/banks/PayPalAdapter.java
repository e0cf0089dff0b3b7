/*
 * Registers TransferenciasPayPalFragment's ItemViewHolder for PayPalTransfer items, so the
 * fragment's list renders each transfer row through it.
 */
package ec.unomas.app.banks;

import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.models.PayPalTransfer;

class PayPalAdapter extends RecyclerListAdapter {
    final TransferenciasPayPalFragment fragment;

    PayPalAdapter(final TransferenciasPayPalFragment fragment) {
        this.fragment = fragment;

        this.addViewType(PayPalTransfer.class, group -> fragment.new ItemViewHolder(group));
    }
}
