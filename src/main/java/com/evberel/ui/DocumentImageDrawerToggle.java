/*
 * Ties the activity's navigation drawer to the rest of its UI. Opening the drawer disables the UI
 * buttons and hides the thumbnail list, except during form filling in landscape. Closing it
 * re-enables the buttons only if the thumbnail list is not visible. Both callbacks then invalidate
 * the options menu so the action bar is rebuilt for the new drawer state.
 */
package com.evberel.ui;

import android.content.res.Configuration;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

final class DocumentImageDrawerToggle extends ActionBarDrawerToggle
{
    private DocumentImage documentImage;
    
    /**
     * Two DocumentImage references arrive here. The activity argument goes to the
     * ActionBarDrawerToggle superclass, and documentimage is kept for the callbacks below.
     */
    DocumentImageDrawerToggle(final DocumentImage documentimage, final DocumentImage activity, final DrawerLayout layout, final int drawerImageRes, final int openDrawerContentDescRes, final int closeDrawerContentDescRes)
    {
        super(activity, layout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        documentImage = documentimage;
    }
    
    @Override
    public void onDrawerClosed(final View view)
    {
        // The buttons become clickable again only while the thumbnail list is hidden.
        if (documentImage.mThumbnailListView.getVisibility() != View.VISIBLE)
        {
            documentImage.setUIButtonsClickable(true);
        }
        // Invalidating here makes the support action bar recreate its menu, and that happens on
        // every close whether or not the buttons changed.
        documentImage.supportInvalidateOptionsMenu();
    }
    
    @Override
    public void onDrawerOpened(final View view)
    {
        // During landscape form filling the buttons stay clickable and the thumbnail list keeps its
        // visibility.
        if (!documentImage.formFillingEnabled || documentImage.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
        {
            documentImage.setUIButtonsClickable(false);
            // INVISIBLE keeps the list's layout space while hiding it.
            documentImage.mThumbnailListView.setVisibility(View.INVISIBLE);
        }
        documentImage.supportInvalidateOptionsMenu();
    }
}
