package com.briritia.lagunissasabyanoffline;

/**
 * Base of the app's top screen: it has no parent to go Up to.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }
}
