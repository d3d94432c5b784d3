/*
 * Shows the preference screen by placing a SettingsFragment in its layout's settings container,
 * titling the action bar when one exists, and reports RESULT_OK to the caller when the user backs
 * out. The remaining lifecycle overrides only log.
 */
package com.garvivan.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.support.SettingsFragment;
import support.R;

public class PtSettingsActivity extends AppCompatActivity
{

  private static final Logger logger = LoggerFactory.getLogger("PtSettingsActivity");

  @Override
  public void onBackPressed()
  {
    logger.debug("onBackPressed");
    // Set before super.onBackPressed finishes the activity, since a result set after finishing no
    // longer reaches the caller.
    setResult(Activity.RESULT_OK, new Intent());
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pt_activity_settings);
    if(getSupportActionBar()!=null)
      getSupportActionBar().setTitle(R.string.settings_title);
    // replace runs on every onCreate, including recreation after a configuration change, so a new
    // fragment takes the place of any restored one.
    getSupportFragmentManager().beginTransaction()
      .replace(R.id.settings_container, new SettingsFragment()).commit();
  }

  @Override
  protected void onPause()
  {
    logger.info("PtSettingsActivity.onPause");
    super.onPause();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    logger.info("PtSettingsActivity.onPostCreate");
    super.onPostCreate(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    logger.info("PtSettingsActivity.onResume");
    super.onResume();
  }

}
