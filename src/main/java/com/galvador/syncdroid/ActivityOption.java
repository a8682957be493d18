package com.galvador.syncdroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts the screen named by the "fragmentType" extra below a bar (optionrelative, optiontext) that
 * each screen sets up itself. A simple name is a class of this package; a full name is taken as
 * it is.
 */
public class ActivityOption extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bar comes first: fragments that the framework restores look it up in their onCreate.
        setContentView(R.layout.activity_option);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            String fragmentType = getIntent().getStringExtra("fragmentType");
            if (fragmentType.indexOf('.') < 0) {
                fragmentType = ActivityOption.class.getPackage().getName() + "." + fragmentType;
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.option_container, Fragment.instantiate(this, fragmentType)).commit();
        }
    }

    /**
     * Shows the fragment in place of the current one; Back returns to the one before.
     */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.option_container, fragment)
                .addToBackStack(null).commit();
    }
}
