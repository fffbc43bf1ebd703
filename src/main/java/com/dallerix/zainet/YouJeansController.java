package com.dallerix.zainet;

import com.evsano.MandraActivity;
import com.evsano.NavigationController;

/**
 * The Contributi tab: the contribution actions in their own navigation stack.
 */
public class YouJeansController extends NavigationController {
    public YouJeansController(MandraActivity activity) {
        super(activity, new LinkeditActionsController(activity));
        setTitle("Contributi");
        getTabBarItem().setIcon(R.drawable.tabicon_contributi);
    }
}
