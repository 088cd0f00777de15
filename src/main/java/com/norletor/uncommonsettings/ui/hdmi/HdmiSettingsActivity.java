/*
 * Hosts the advanced HDMI settings screen in a fixed-size window with a tabbed pager. Tab 0 holds
 * the global settings, the next tabs are one per HDMI input, and the remaining tabs are one per
 * non-HDMI port read from the hardware data. The activity listens to the shared settings manager,
 * so Save is enabled only while changes are pending and Reset only while the settings differ from
 * their defaults. Cancel clears the manager. Save and Reset each ask for confirmation, apply
 * through the manager and finish with RESULT_OK.
 */
package com.norletor.uncommonsettings.ui.hdmi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.norletor.stjson.Hardware;
import com.norletor.uncommonsettings.HDMI;
import com.norletor.uncommonsettings.UncommonSetting;
import com.norletor.uncommonsettings.UncommonSettingsManager;
import com.norletor.uncommonsettings.ui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.stream.Collectors;

public class HdmiSettingsActivity extends AppCompatActivity
  implements UncommonSettingsManager.OnChangeListener
{

  static final String TAG = "UncommonSettings.Hdmi";
  static final int LAYOUT_WIDTH = 720;
  static final int LAYOUT_HEIGHT = 480;

  HdmiSettingsTabAdapter mAdapter = new HdmiSettingsTabAdapter();
  ViewPager2 mPager;
  TabLayout mTabLayout;

  @Override
  public void onUncommonSettingChanged(UncommonSettingsManager.PortSetting ps, UncommonSetting.Choice next) {
    // Called for any setting change. Both buttons are recomputed from the manager's overall state,
    // and ps and next are not used.
    findViewById(R.id.save).setEnabled(UncommonSettingsManager.manager().isChanged());
    findViewById(R.id.reset).setEnabled(UncommonSettingsManager.manager().isNonDefault());
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Force the window to a fixed size
    View v = this.getWindow().getDecorView();
    WindowManager.LayoutParams vp = (WindowManager.LayoutParams)v.getLayoutParams();
    // The decor view's layout params are overwritten with 720 by 480 and then pushed back through
    // the window manager.
    vp.width = LAYOUT_WIDTH;
    vp.height = LAYOUT_HEIGHT;
    this.getWindowManager().updateViewLayout(v, vp);
  }

  void debugPorts() {
    // Each entry of video.inputs.$ports is a key that names an object under video.inputs. The log
    // prints the external value before the internal one, so "k :: HDMI[2->0]" means external 2 and
    // internal 0.
    for (Hardware.JsonValue val : Hardware.arrayValue("video.inputs.$ports")) {
      String key = val.asNonNullString();
      Hardware.JsonObject obj = Hardware.objectValue("video.inputs." + key);
      String impl = obj.select("$impl").asString();
      String display = obj.select("display").asString();
      int input = obj.select("internal").asInt();
      int output = obj.select("external").asInt();

      Log.d(TAG, String.format(Locale.ROOT, "%s :: %s[%d->%d] = \"%s\"", key, impl, output, input, display));
    }
  }

  void debugSettings() {
    for (UncommonSetting s: UncommonSettingsManager.manager().settings()) {
      String choices = String.join(", ", s.choices().stream().map(c -> c.toString()).collect(Collectors.toList()));
      Log.d(TAG, String.format(Locale.ROOT, "%s%s := { %s }",
                               s.name(),
                               s.isPerPort() ? "[per-port]" : "",
                               choices));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_hdmi_settings);
    UncommonSettingsManager mgr = UncommonSettingsManager.manager();
    // The listener is registered here and removed in onDestroy, so change callbacks reach this
    // activity for as long as it exists.
    mgr.addChangeListener(this);
    debugPorts();
    debugSettings();

    findViewById(R.id.cancel).setOnClickListener((View v) -> {
      // The manager is cleared before the activity finishes with RESULT_CANCELED.
      UncommonSettingsManager.manager().clear();
      this.setResult(Activity.RESULT_CANCELED);
      finish();
    });
    Button saveButton = findViewById(R.id.save);
    saveButton.setOnClickListener((View v) -> promptToSave());
    // The initial enabled state matches what onUncommonSettingChanged would set, because no change
    // event arrives until a setting is edited.
    saveButton.setEnabled(mgr.isChanged());
    Button resetButton = findViewById(R.id.reset);
    resetButton.setOnClickListener((View v) -> promptToReset());
    resetButton.setEnabled(mgr.isNonDefault());

    mPager = findViewById(R.id.pager);
    mPager.setOffscreenPageLimit(1);
    // Swiping is turned off, so pages change only through the tab layout.
    mPager.setUserInputEnabled(false);
    mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
      @Override public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
        // onTabbedFragmentEnter runs only after a scroll has fully settled, so it reaches the
        // final page and not the pages passed on the way.
        if (state == ViewPager2.SCROLL_STATE_IDLE) {
          mAdapter.getTabbedFragment(mPager.getCurrentItem()).onTabbedFragmentEnter();
        }
      }
    });
    mPager.setAdapter(mAdapter);

    mTabLayout = findViewById(R.id.tab_layout);
    mTabLayout.setSmoothScrollingEnabled(false);
    new TabLayoutMediator(mTabLayout, mPager, (TabLayout.Tab tab, int position) -> {
        tab.setText(mAdapter.getTabTitle(position, getResources()));
        // An empty tooltip text turns off the tab view's tooltip.
        tab.view.setTooltipText("");
      }
    ).attach();
  }


  @Override
  protected void onDestroy() {
    UncommonSettingsManager.manager().removeChangeListener(this);
    super.onDestroy();
  }

  /**
   * Pages are ordered as follows: 0 is global, 1 to N are the HDMI inputs, and the rest are the
   * non-HDMI ports. With 3 inputs and 2 other ports there are 6 pages, and page 5 shows
   * mNotHdmiPorts.get(5 - 1 - 3), which is index 1.
   */
  class HdmiSettingsTabAdapter extends FragmentStateAdapter {

    ArrayList<String> mNotHdmiPorts;
    /**
     * Filled only by createFragment and keyed by position. A page whose fragment was not made here,
     * such as one restored after recreation, has no entry.
     */
    HashMap<Integer, ITabbedFragment> mTabbedFragments = new HashMap<>();

    public HdmiSettingsTabAdapter() {
      // mAdapter is a field initializer, so this constructor and its hardware reads run when the
      // activity object is built, before onCreate.
      super(HdmiSettingsActivity.this);
      mNotHdmiPorts = new ArrayList<>();
      for (Hardware.JsonValue obj : Hardware.arrayValue("video.inputs.$ports")) {
        Hardware.JsonObject o = Hardware.objectValue("video.inputs." + obj.asNonNullString());
        // A port whose $impl is not HDMI, in any letter case, becomes an extra tab named by its
        // display value. A null $impl also counts as not HDMI.
        if (!"HDMI".equalsIgnoreCase(o.select("$impl").asString())) {
          String port = o.select("display").asString();
          mNotHdmiPorts.add(port);
        }
      }
    }

    public String getTabTitle(int position, Resources resources) {
      // Any position at or below 0 falls back to the global title.
      if (position <= 0) {
        return resources.getString(R.string.global);
      } else if (position <= HDMI.INPUTS.size()) {
        return HDMI.INPUTS.get(position - 1).name();
      } else {
        return mNotHdmiPorts.get(position - 1 - HDMI.INPUTS.size());
      }
    }

    public ITabbedFragment getTabbedFragment(int position) {
      ITabbedFragment frag = mTabbedFragments.get(position);
      // A page restored after the activity is recreated is found under the pager's tag "f" + item id.
      return frag != null ? frag : (ITabbedFragment) getSupportFragmentManager().findFragmentByTag("f" + getItemId(position));
    }

    @Override
    public Fragment createFragment(int position) {
      Fragment frag;
      if (position == 0) {
        frag = GlobalHdmiSettingsFragment.newInstance();
      } else if (position <= HDMI.INPUTS.size()) {
        frag = PortSpecificHdmiSettingsFragment.newInstance(HDMI.INPUTS.get(position - 1));
      } else {
        frag = NoUncommonSettingsFragment.newInstance(mNotHdmiPorts.get(position - 1 - HDMI.INPUTS.size()));
      }
      // The fragment is recorded so that getTabbedFragment can reach the page without a fragment
      // manager lookup.
      mTabbedFragments.put(position, (ITabbedFragment) frag);
      return frag;
    }

    @Override
    public int getItemCount() {
      // The count is one global page, plus one page per HDMI input, plus one page per other port.
      return HDMI.INPUTS.size() + 1 + mNotHdmiPorts.size();
    }

  }

  void promptToReset() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.reset_prompt);
    builder.setTitle(R.string.advanced_hdmi_settings);
    // Reset applies at once through the manager and then finishes the same way Save does. Cancel
    // only closes the dialog.
    builder.setPositiveButton(R.string.reset, (DialogInterface dialog, int id) -> {
      UncommonSettingsManager.manager().reset();
      dialog.dismiss();
      reboot();
    });
    builder.setNegativeButton(R.string.cancel, (DialogInterface dialog, int id) -> {
      dialog.dismiss();
    });

    // Create the AlertDialog object and show it
    AlertDialog dialog = builder.create();
    dialog.show();
  }
  void promptToSave() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.save_prompt);
    builder.setTitle(R.string.advanced_hdmi_settings);
    // The confirm button uses the keep string. Confirming saves through the manager and then
    // finishes.
    builder.setPositiveButton(R.string.keep, (DialogInterface dialog, int id) -> {
        UncommonSettingsManager.manager().save();
        dialog.dismiss();
        reboot();
      });
    builder.setNegativeButton(R.string.cancel, (DialogInterface dialog, int id) -> {
        dialog.dismiss();
      });

    // Create the AlertDialog object and show it
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  private void reboot() {
    // Only reports RESULT_OK to the caller and finishes the activity.
    this.setResult(Activity.RESULT_OK);
    finish();
  }

}
