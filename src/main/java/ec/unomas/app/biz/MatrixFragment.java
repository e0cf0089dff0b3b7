package ec.unomas.app.biz;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.biz.negocio.EditBusinessActivity;
import ec.unomas.app.dialogs.BusinessesFragment;
import ec.unomas.app.models.Business;

/**
 * Dialog that loads the user's businesses and hands the tapped one, as the parent (matrix) of a
 * branch, to the host activity named in the "activity" argument (EditBusinessActivity). The
 * business being edited, unomas.myBiz, is left out.
 */
public class MatrixFragment extends BusinessesFragment {

    @Override
    protected int title() {
        return R.string.select_matrix;
    }

    @Override
    protected boolean offers(Business business) {
        UNOMAS unomas = (UNOMAS) getActivity().getApplication();
        return unomas.myBiz == null || !business.getId().equals(unomas.myBiz.getId());
    }

    @Override
    protected void select(Business business) {
        if (activity.equals("EditBusinessActivity")) {
            ((EditBusinessActivity) getActivity()).setMatrix(business);
        }
        dismiss();
    }
}
