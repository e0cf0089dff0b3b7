/*
 * Stand-in for the bottom sheet dialog library, written for this project: a Material bottom sheet
 * dialog showing the custom view it is given.
 */
package org.michaelbel.bottomsheetdialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BottomSheet extends BottomSheetDialog {

    public BottomSheet(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private View customView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCustomView(View view) {
            customView = view;
            return this;
        }

        public BottomSheet show() {
            BottomSheet sheet = new BottomSheet(context);
            if (customView != null) {
                if (customView.getParent() instanceof ViewGroup)
                    ((ViewGroup) customView.getParent()).removeView(customView);
                sheet.setContentView(customView);
            }
            sheet.show();
            return sheet;
        }
    }
}
