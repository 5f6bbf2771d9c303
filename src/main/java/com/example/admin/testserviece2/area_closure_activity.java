package com.example.admin.testserviece2;

/** A screen of the menu like unlimited_activity, with its own layout. */
public class area_closure_activity extends unlimited_activity {

    @Override
    protected int layout() {
        return R.layout.activity_area_closure;
    }
}
