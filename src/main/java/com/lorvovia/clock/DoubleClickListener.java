package com.lorvovia.clock;

import android.view.View;

/**
 * Reports each tap as either onSingleClick or onDoubleClick, never both for the same tap.
 */
public abstract class DoubleClickListener implements View.OnClickListener {

        // The time in which the second tap should be done in order to qualify as
        // a double click
        private  static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds
        long lastClickTime = 0;
        @Override
        public void onClick(View v) {
            long clickTime = System.currentTimeMillis();
            // A tap within 300 ms of the previous tap counts as a double click. The first tap of
            // the pair has already fired onSingleClick.
            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
                onDoubleClick(v);
            } else {
                onSingleClick(v);
            }
            // This is stored after every tap, so three quick taps report two double clicks.
            lastClickTime = clickTime;
        }
        public abstract void onDoubleClick(View v);
        public abstract void onSingleClick(View v);
    }
