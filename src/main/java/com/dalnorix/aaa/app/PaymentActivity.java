/*
 * Activity with no behavior of its own; onCreate only defers to CommonActivity.
 */
package com.dalnorix.aaa.app;

import android.os.Bundle;

public class PaymentActivity extends CommonActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
