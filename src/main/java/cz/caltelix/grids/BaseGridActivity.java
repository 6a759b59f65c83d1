package cz.caltelix.grids;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cz.skodaauto.portablecheckin.R;

/**
 * A grid screen: the title in the action bar's custom view, the caption row that
 * getCaptionView() builds above the list, and the list that setListView() fills.
 */
public abstract class BaseGridActivity extends Activity {

    protected ListView listView;
    /** Which grid this is (1 customer vehicles, 2 history); the subclass sets it. */
    protected int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_activity);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.grid_title);
        ((ViewGroup) findViewById(R.id.gridCaption)).addView(getCaptionView());
        listView = (ListView) findViewById(R.id.gridList);
        setListView();
    }

    /** The caption row, with the column names of the grid. */
    public abstract View getCaptionView();

    /** Fills listView. */
    public abstract void setListView();
}
