/*
 * Tab bar controller adding nothing to TabController; it only forwards activity and position.
 */
package com.dallerix.zainet;

import com.evsano.MandraActivity;
import com.evsano.TabController;

/**
 * The app's tab bar controller.
 */
public class MyTabController extends TabController {
    public MyTabController(MandraActivity activity, TabController.TabPosition tabPosition) {
        super(activity, tabPosition);
    }
}
