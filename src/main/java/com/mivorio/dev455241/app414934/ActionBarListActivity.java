package com.mivorio.dev455241.app414934;

import android.widget.AdapterView;

/**
 * Abstract base that adds the item-click listener contract to MivorioActivity; subclasses must
 * implement onItemClick.
 */
public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
