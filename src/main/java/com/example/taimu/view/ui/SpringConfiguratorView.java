/*
 * Shows a panel that slides vertically under a Rebound spring and lets the user pick a
 * SpringConfig from the shared SpringConfigRegistry, then edit its tension and friction with two
 * seek bars. Touching the toggle strip flips the spring's end value between 0 and 1, and
 * SpringUpdateListener turns each spring value into a translationY between minOffset and
 * maxOffset. Choosing a spinner entry makes its config the selectedConfig and moves the seek bars
 * to its values. Moving a seek bar writes the converted value back into that same SpringConfig
 * object and updates its label. reloadSpringConfigs fills the spinner entries and springConfigs
 * together, and the two must stay index-aligned.
 */
package com.example.taimu.view.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringConfigRegistry;
import com.facebook.rebound.OrigamiValueConverter;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.Spring;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SpringConfiguratorView extends FrameLayout {

  /**
   * Seek bar resolution: the 0..200 tension range is split into 100000 steps of 0.002 each, and
   * the 0..50 friction range into steps of 0.0005.
   */
  private static final int MAX_PROGRESS = 100000;

  /**
   * Tension and friction ranges are in the units of
   * OrigamiValueConverter.origamiValueFromTension/FromFriction, not raw SpringConfig values.
   */
  private static final float MIN_TENSION = 0;
  private static final float MAX_TENSION = 200;
  private static final float MIN_FRICTION = 0;
  private static final float MAX_FRICTION = 50;
  /**
   * At most one decimal digit and no trailing zero, so 40.0 shows as 40 and 12.34 as 12.3.
   */
  private static final DecimalFormat VALUE_FORMAT = new DecimalFormat("#.#");

  private final ItemAdapter adapter;
  /**
   * Configs in the same order as the adapter's labels; the spinner position is used directly as an
   * index into this list.
   */
  private final List<SpringConfig> springConfigs = new ArrayList<>();
  /**
   * Bounds of translationY, taken from DensityUtils.dpToPx(40) and dpToPx(280); spring value 0
   * maps to minOffset and 1 to maxOffset.
   */
  private final float minOffset;
  private final float maxOffset;
  private final int labelColor = Color.argb(255, 225, 225, 225);
  private final SpringConfigRegistry registry;
  private TextView tensionLabel;
  private TextView frictionLabel;
  private SeekBar tensionSeekBar;
  private SeekBar frictionSeekBar;
  private Spinner spinner;
  private final Spring spring;
  /**
   * The config the seek bars edit; SpinnerSelectListener sets it and SeekBarListener writes into
   * it.
   */
  private SpringConfig selectedConfig;

  public SpringConfiguratorView(Context context) {
    this(context, null);
  }

  public SpringConfiguratorView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public SpringConfiguratorView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    SpringSystem springSystem = SpringSystem.create();
    registry = SpringConfigRegistry.getInstance();
    adapter = new ItemAdapter(context);
    Resources resources = getResources();
    minOffset = DensityUtils.dpToPx(40, resources);
    maxOffset = DensityUtils.dpToPx(280, resources);
    spring = springSystem.createSpring();

    SpringUpdateListener springUpdateListener = new SpringUpdateListener();
    // The spring starts at rest at 1, matching the maxOffset translation set at the end of the
    // constructor.
    spring.setCurrentValue(1).setEndValue(1).addListener(springUpdateListener);

    // buildLayout must run before the lines below, because it creates the spinner, seek bars and
    // labels they configure.
    addView(buildLayout(context));

    SeekBarListener seekBarListener = new SeekBarListener();
    tensionSeekBar.setMax(MAX_PROGRESS);
    tensionSeekBar.setOnSeekBarChangeListener(seekBarListener);
    frictionSeekBar.setMax(MAX_PROGRESS);
    frictionSeekBar.setOnSeekBarChangeListener(seekBarListener);
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(new SpinnerSelectListener());
    // Runs after the adapter and item listener are attached, so selecting position 0 goes through
    // SpinnerSelectListener and loads that config into the seek bars.
    reloadSpringConfigs();
    setTranslationY(maxOffset);
  }

  private View buildLayout(Context context) {
    Resources resources = getResources();
    int smallPadding = DensityUtils.dpToPx(5, resources);
    int padding = DensityUtils.dpToPx(10, resources);
    int largePadding = DensityUtils.dpToPx(20, resources);
    int textWidth = DensityUtils.dpToPx(50, resources);
    // Zero width with weight 1 lets each seek bar take the row width left beside its fixed-width
    // label; both seek bars share this one params object.
    TableLayout.LayoutParams seekBarParams =
        new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    seekBarParams.setMargins(0, 0, smallPadding, 0);

    FrameLayout container = new FrameLayout(context);

    // The panel starts largePadding below the container's top, and the toggle strip, added last,
    // is drawn over that top edge.
    int height = DensityUtils.dpToPx(300, resources);
    LayoutParams containerParams =
        DensityUtils.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    container.setLayoutParams(containerParams);

    FrameLayout panel = new FrameLayout(context);
    FrameLayout.LayoutParams panelParams = DensityUtils.createPanelLayoutParams();
    panelParams.setMargins(0, largePadding, 0, 0);

    panel.setLayoutParams(panelParams);
    panel.setBackgroundColor(Color.argb(100, 0, 0, 0));
    container.addView(panel);

    // Dialog mode shows the config list as a dialog instead of a drop-down.
    spinner = new Spinner(context, Spinner.MODE_DIALOG);
    LayoutParams spinnerParams = DensityUtils.createRowLayoutParams();
    spinnerParams.gravity = Gravity.TOP;
    spinnerParams.setMargins(padding, padding, padding, 0);
    spinner.setLayoutParams(spinnerParams);
    panel.addView(spinner);

    LinearLayout controlPanel = new LinearLayout(context);
    LayoutParams controlPanelParams = DensityUtils.createRowLayoutParams();
    controlPanelParams.setMargins(0, 0, 0, DensityUtils.dpToPx(80, resources));
    controlPanelParams.gravity = Gravity.BOTTOM;
    controlPanel.setLayoutParams(controlPanelParams);
    controlPanel.setOrientation(LinearLayout.VERTICAL);
    panel.addView(controlPanel);

    LinearLayout tensionPanel = new LinearLayout(context);
    LayoutParams tensionPanelParams = DensityUtils.createRowLayoutParams();
    tensionPanelParams.setMargins(padding, padding, padding, largePadding);
    tensionPanel.setPadding(padding, padding, padding, padding);
    tensionPanel.setLayoutParams(tensionPanelParams);
    tensionPanel.setOrientation(LinearLayout.HORIZONTAL);
    controlPanel.addView(tensionPanel);

    tensionSeekBar = new SeekBar(context);
    tensionSeekBar.setLayoutParams(seekBarParams);
    tensionPanel.addView(tensionSeekBar);

    tensionLabel = new TextView(getContext());
    tensionLabel.setTextColor(labelColor);
    LayoutParams tensionTextParams =
        DensityUtils.createLayoutParams(textWidth, ViewGroup.LayoutParams.MATCH_PARENT);
    tensionLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    tensionLabel.setLayoutParams(tensionTextParams);
    tensionLabel.setMaxLines(1);
    tensionPanel.addView(tensionLabel);

    LinearLayout frictionPanel = new LinearLayout(context);
    LayoutParams frictionPanelParams = DensityUtils.createRowLayoutParams();
    frictionPanelParams.setMargins(padding, padding, padding, largePadding);
    frictionPanel.setPadding(padding, padding, padding, padding);
    frictionPanel.setLayoutParams(frictionPanelParams);
    frictionPanel.setOrientation(LinearLayout.HORIZONTAL);
    controlPanel.addView(frictionPanel);

    frictionSeekBar = new SeekBar(context);
    frictionSeekBar.setLayoutParams(seekBarParams);
    frictionPanel.addView(frictionSeekBar);

    frictionLabel = new TextView(getContext());
    frictionLabel.setTextColor(labelColor);
    LayoutParams frictionTextParams =
        DensityUtils.createLayoutParams(textWidth, ViewGroup.LayoutParams.MATCH_PARENT);
    frictionLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    frictionLabel.setLayoutParams(frictionTextParams);
    frictionLabel.setMaxLines(1);
    frictionPanel.addView(frictionLabel);

    View toggle = new View(context);
    FrameLayout.LayoutParams toggleParams = DensityUtils.createLayoutParams(
        DensityUtils.dpToPx(60, resources),
        DensityUtils.dpToPx(40, resources));
    toggleParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    toggle.setLayoutParams(toggleParams);
    // The toggle strip is the only view here whose input moves the panel.
    toggle.setOnTouchListener(new TouchToggleListener());

    toggle.setBackgroundColor(Color.argb(255, 0, 164, 209));
    container.addView(toggle);
    return container;
  }

  /**
   * Detaches the view if it has a parent, then destroys the spring so it stops taking part in its
   * SpringSystem.
   */
  public void dismiss() {
    ViewGroup parent = (ViewGroup) getParent();
    if (parent != null) {
      parent.removeView(this);
    }
    spring.destroy();
  }

  /**
   * Rebuilds the spinner list from the registry. springConfigs and the adapter receive entries in
   * the same order, so spinner position i names springConfigs.get(i). The default config is
   * skipped in the loop and appended last, so it appears once, at the end. Other entries follow
   * the map's iteration order, and position 0 is then selected.
   */
  public void reloadSpringConfigs() {
    Map<SpringConfig, String> configs = registry.getAllSpringConfig();
    adapter.clearItems();
    springConfigs.clear();
    for (Map.Entry<SpringConfig, String> entry : configs.entrySet()) {
      if (entry.getKey() == SpringConfig.defaultConfig) {
        continue;
      }
      springConfigs.add(entry.getKey());
      adapter.addItem(entry.getValue());
    }
    springConfigs.add(SpringConfig.defaultConfig);
    adapter.addItem(configs.get(SpringConfig.defaultConfig));

    adapter.notifyDataSetChanged();
    if (springConfigs.size() > 0) {
      spinner.setSelection(0);
    }
  }

  /**
   * Maps a config to seek bar progress: the raw tension and friction go through
   * OrigamiValueConverter and are scaled from their ranges to 0..MAX_PROGRESS. An origami tension
   * of 40 gives round(100000 * 40 / 200) = 20000, and an origami friction of 7 gives round(100000
   * * 7 / 50) = 14000.
   */
  private void syncSeekBars(SpringConfig config) {
    int tension = Math.round(
        (MAX_PROGRESS * ((float) OrigamiValueConverter.origamiValueFromTension(config.tension) - MIN_TENSION)) /
            (MAX_TENSION - MIN_TENSION));
    int friction = Math.round(
        (MAX_PROGRESS * ((float) OrigamiValueConverter.origamiValueFromFriction(config.friction) - MIN_FRICTION)) /
            (MAX_FRICTION - MIN_FRICTION));
    // When setProgress reports a change, SeekBarListener refreshes the label and writes the value
    // rebuilt from the rounded progress back into selectedConfig.
    tensionSeekBar.setProgress(tension);
    frictionSeekBar.setProgress(friction);
  }

  /**
   * Any end value other than 1 goes to 1, and 1 goes to 0; the spring animates from its current
   * value, so a second touch mid-motion reverses direction.
   */
  private void toggleSpring() {
    double endValue = spring.getEndValue();
    spring.setEndValue(endValue == 1 ? 0 : 1);
  }

  /**
   * Spinner adapter holding only the label strings; each item's id is its position.
   */
  private class ItemAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> items;

    public ItemAdapter(Context context) {
      this.context = context;
      items = new ArrayList<>();
    }

    @Override public int getCount() {
      return items.size();
    }

    @Override public Object getItem(int i) {
      return items.get(i);
    }

    @Override public long getItemId(int i) {
      return i;
    }

    /**
     * Each add notifies observers, and reloadSpringConfigs also notifies once after filling.
     */
    public void addItem(String item) {
      items.add(item);
      notifyDataSetChanged();
    }

    public void clearItems() {
      items.clear();
      notifyDataSetChanged();
    }

    /**
     * Reuses a recycled view as a TextView when one is given, otherwise builds a padded TextView
     * in the label color; only the text is set per position.
     */
    @Override public View getView(int i, View view, ViewGroup viewGroup) {
      TextView textView;
      if (view == null) {
        textView = new TextView(context);
        textView.setLayoutParams(new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT,
            AbsListView.LayoutParams.MATCH_PARENT));
        int padding = DensityUtils.dpToPx(12, getResources());
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(labelColor);
      } else {
        textView = (TextView) view;
      }
      textView.setText(items.get(i));
      return textView;
    }
  }

  private class SpringUpdateListener implements SpringListener {

    /**
     * Maps the spring's value linearly onto the offset range: 1 gives maxOffset, 0 gives
     * minOffset, and 0.5 gives minOffset + 0.5 * (maxOffset - minOffset), the midpoint. While the
     * spring overshoots, values past 0 or 1 map past the range the same way.
     */
    @Override public void onSpringUpdate(Spring spring) {
      float value = (float) spring.getCurrentValue();
      float offset = minOffset + (value * (maxOffset - minOffset));
      setTranslationY(offset);
    }

    @Override public void onSpringAtRest(Spring spring) {

    }

    @Override public void onSpringActivate(Spring spring) {

    }

    @Override public void onSpringEndStateChange(Spring spring) {

    }
  }

  private class TouchToggleListener implements View.OnTouchListener {

    /**
     * Toggles only on ACTION_DOWN, so one press flips the spring once; returning true consumes
     * every event, so the toggle keeps receiving the rest of the gesture.
     */
    @Override public boolean onTouch(View view, MotionEvent motionEvent) {
      if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
        toggleSpring();
      }
      return true;
    }
  }

  private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * Inverse of syncSeekBars: progress is scaled back to the origami range, converted to a raw
     * SpringConfig value and stored in selectedConfig, while the label shows the origami value.
     * Progress 20000 on the tension bar gives 20000 * 200 / 100000 = 40 and the label T:40.
     * fromUser is not checked, so this runs for user drags and for setProgress calls alike.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
      if (seekBar == tensionSeekBar) {
        double tension = ((i * (MAX_TENSION - MIN_TENSION)) / MAX_PROGRESS) + MIN_TENSION;
        selectedConfig.tension = OrigamiValueConverter.tensionFromOrigamiValue(tension);
        String formattedValue = VALUE_FORMAT.format(tension);
        tensionLabel.setText("T:" + formattedValue);
      }
      if (seekBar == frictionSeekBar) {
        double friction = ((i * (MAX_FRICTION - MIN_FRICTION)) / MAX_PROGRESS) + MIN_FRICTION;
        selectedConfig.friction = OrigamiValueConverter.frictionFromOrigamiValue(friction);
        String formattedValue = VALUE_FORMAT.format(friction);
        frictionLabel.setText("F:" + formattedValue);
      }
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {

    }
  }

  private class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {

    /**
     * The position indexes springConfigs, which reloadSpringConfigs keeps aligned with the
     * adapter's labels.
     */
    @Override public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
      selectedConfig = springConfigs.get(i);
      syncSeekBars(selectedConfig);
    }

    @Override public void onNothingSelected(AdapterView<?> adapterView) {

    }
  }
}
