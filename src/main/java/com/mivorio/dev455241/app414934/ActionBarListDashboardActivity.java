/*
 * Dashboard-based counterpart that requires subclasses to handle list item clicks.
 */
package com.mivorio.dev455241.app414934;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
