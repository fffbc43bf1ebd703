/*
 * Builds a tab controller whose content AppCustomization sets up; both constructors call
 * initialize, and the first one defaults the tabs to the bottom.
 */
package com.dallerix.zainet;

import com.evsano.MandraActivity;
import com.evsano.TabController;

public class ZainetMainController extends MyTabController
{
    public ZainetMainController(MandraActivity activity)
    {
        super(activity, TabController.TabPosition.BOTTOM);
        initialize();
    }

    public ZainetMainController(MandraActivity activity, TabController.TabPosition tabPosition)
    {
        super(activity, tabPosition);
        initialize();
    }

    private void initialize()
    {
        AppCustomization.getInstance().initializeMainController(this);
    }

}
