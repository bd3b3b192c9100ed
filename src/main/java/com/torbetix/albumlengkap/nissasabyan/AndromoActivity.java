package com.torbetix.albumlengkap.nissasabyan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate sets the screen's content through its setContentView()
 * hook and readies the theme's action bar, which is the screen's toolbar; onPostCreate, after the
 * screen's own onCreate, reports that no toolbar swatch colour is known (-1, -1). Up goes to the
 * first parent class, or finishes the screen when it has none.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract boolean isParentReachable();

	/** Class names of the screens Up may lead to, the first one first. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	/** Sets the screen's layout; called from onCreate before it returns. */
	protected abstract void setContentView();

	/** color and textColor are the toolbar's background and text colours; -1 means none. */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	/** Called when ads may be loaded later than onCreate; the screens reload their banner. */
	public void onDelayedAdLoad() { }

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (isToolbarEnabled() && (actionBar != null))
		{
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int stringResId)
	{
		setTitle(stringResId);
	}

	/** The screens' menus end here; true lets the menu show. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
	{
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			String[] parents = getParentClassNamesArray();
			if (parents.length > 0)
			{
				try
				{
					NavUtils.navigateUpTo(this, new Intent(this, Class.forName(parents[0])));
					return true;
				}
				catch (ClassNotFoundException e)
				{
					// An unknown parent is treated like none.
				}
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
