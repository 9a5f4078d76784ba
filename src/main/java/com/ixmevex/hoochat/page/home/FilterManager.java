/*
 * Binds a filter panel (seeking radio buttons, a three-option sort group, an age range slider, a
 * photo-only switch and a country row) to a JSON string kept through SPUtil. The constructor looks
 * up the views, wires their listeners and fills them from the saved JSON. postSearchSetting writes
 * the current state back under the same keys, and DiscoverFragment reads photoOnly from them. The
 * host supplies an OnFilterSettingChangedLister that answers VIP checks, opens the country picker
 * and hears about saves. The photo switch and the non-member sort buttons call the host without a
 * null check, so it must be set before they are tapped.
 */
package com.ixmevex.hoochat.page.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.RangeSlider;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.widget.SegmentedGroup;
import com.ixmevex.hoochat.baseui.widget.SwitchView;
import com.ixmevex.hoochat.utils.SPUtil;

import org.json.JSONObject;

public class FilterManager {
    int minAge;
    int maxAge;
    TextView rangeLabel;
    SwitchView photoOnlySwitch;
    boolean photoOnly;
    SegmentedGroup segmentedGroup;
    /**
     * buttons and buttonsTag are parallel: active has tag 2, distance 1 and member 3, and the tag
     * of the selected button is saved as type.
     */
    int[] buttons = new int[]{R.id.active, R.id.distance, R.id.member};
    String[] buttonsTag = new String[]{"2", "1", "3"};
    /**
     * null means no country filter; the choice Anywhere is stored as null.
     */
    String country;
    TextView countryView;
    RangeSlider rangeAge;
    private ViewGroup root;
    private Context context;

    public FilterManager(ViewGroup root) {
        this.root = root;
        this.context = root.getContext();
        init();
    }

    /**
     * Shows the picked name even for Anywhere but stores null, then saves the whole filter and
     * notifies the host at once, without waiting for the request button.
     */
    public void countryChoose(String country) {
        try {
            if ("Anywhere".equals(country))
                this.country = null;
            else
                this.country = country;
            countryView.setText(country);
            postSearchSetting();
            if (onFilterSettingChangedLister != null)
                onFilterSettingChangedLister.filterChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Re-reads the saved JSON into the views; parse errors are only logged.
     */
    public void reload() {
        try {
            initSearchConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void init() {
        countryView = root.findViewById(R.id.country_item_text);
        segmentedGroup = root.findViewById(R.id.filter_tab);
        photoOnlySwitch = root.findViewById(R.id.photo_only_switch);
        rangeAge = root.findViewById(R.id.range_age);
        // Starts at the slider's full range until initSearchConfig replaces it with saved ages.
        minAge = (int) rangeAge.getValueFrom();
        maxAge = (int) rangeAge.getValueTo();
        rangeLabel = root.findViewById(R.id.filter_tag);
        photoOnlySwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                // Turning the switch on asks the host; if CheckVip returns false, the switch flips
                // back off, so photoOnly becomes true only when CheckVip returns true.
                if (!onFilterSettingChangedLister.CheckVip()) {
                    photoOnlySwitch.setOpened(false);
                    photoOnly = false;
                } else {
                    photoOnlySwitch.setOpened(true);
                    photoOnly = true;
                }
            }

            @Override
            public void toggleToOff(SwitchView view) {
                photoOnlySwitch.setOpened(false);
                photoOnly = false;
            }
        });
        rangeAge.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
                minAge = slider.getValues().get(0).intValue();
                maxAge = slider.getValues().get(1).intValue();
                rangeLabel.setText("(" + minAge + "~" + maxAge + ")");
            }
        });
        rangeAge.setLabelFormatter(new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return "" + (int) value;
            }
        });
        // Tags must be set before any button is picked. Member is selected first, so it stays the
        // default when nothing is saved.
        initCheckedListener();
        setChecked(R.id.member);
        try {
            initSearchConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
        root.findViewById(R.id.choose_country).setOnClickListener(v -> {
            if (onFilterSettingChangedLister != null)
                onFilterSettingChangedLister.lunchCountrCodeUI();
        });
        // Besides countryChoose, this is the only place where changes are saved and reported;
        // slider, switch and radio edits stay in the views until then.
        root.findViewById(R.id.btRequest).setOnClickListener(v -> {
            try {
                postSearchSetting();
                if (onFilterSettingChangedLister != null)
                    onFilterSettingChangedLister.filterChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * With nothing saved, it selects all, resets the slider to its full range, turns the photo
     * switch off and leaves the sort choice as it is. Otherwise each key falls back on its own: an
     * unknown seeking selects all, an unknown type selects member, and a missing age uses 18 or
     * 99.
     */
    private void initSearchConfig() throws Exception {
        String searchCondition = SPUtil.getSearchConditionFilter();
        if (TextUtils.isEmpty(searchCondition)) {

            ((RadioButton) root.findViewById(R.id.all)).setChecked(true);
            minAge = (int) rangeAge.getValueFrom();
            maxAge = (int) rangeAge.getValueTo();
            rangeAge.setValues(Float.valueOf(minAge), Float.valueOf(maxAge));
            photoOnlySwitch.setOpened(false);
            photoOnly = false;
        } else {
            JSONObject searchConfig = new JSONObject(searchCondition);
            String seeking = searchConfig.optString("seeking");
            if ("2".equals(seeking)) {
                ((RadioButton) root.findViewById(R.id.female)).setChecked(true);
            } else if ("1".equals(seeking)) {
                ((RadioButton) root.findViewById(R.id.male)).setChecked(true);
            } else {
                ((RadioButton) root.findViewById(R.id.all)).setChecked(true);
            }
            String type = searchConfig.optString("type");

            if ("2".equals(type)) {
                setChecked(R.id.active);
            } else if ("1".equals(type)) {
                setChecked(R.id.distance);
            } else if ("3".equals(type)) {
                setChecked(R.id.member);
            } else {
                setChecked(R.id.member);
            }
            // These locals shadow the fields until they are copied in below. A non-numeric age
            // string throws here and skips the rest of the restore.
            int minAge = 18;
            int maxAge = 99;
            String cache_min = searchConfig.optString("startage");
            if (!TextUtils.isEmpty(cache_min)) {
                minAge = Integer.parseInt(cache_min);
            }
            String cache_max = searchConfig.optString("endage");
            if (!TextUtils.isEmpty(cache_max)) {
                maxAge = Integer.parseInt(cache_max);
            }
            this.minAge = minAge;
            this.maxAge = maxAge;
            rangeAge.setValues(Float.valueOf(minAge), Float.valueOf(maxAge));
            // A missing country stays null and leaves the label unchanged.
            String cache_country = searchConfig.optString("country", null);
            country = cache_country;
            if (!TextUtils.isEmpty(cache_country))
                countryView.setText(cache_country);
            photoOnly = searchConfig.optBoolean("photoOnly");
            photoOnlySwitch.setOpened(photoOnly);
        }
        segmentedGroup.updateBackground();
    }

    /**
     * Returns the tag of the first selected sort button, or null if none is selected.
     */
    private String getSelectedCheck() {
        for (int i = 0; i < buttons.length; i++) {
            if (root.findViewById(buttons[i]).isSelected()) {
                return root.findViewById(buttons[i]).getTag().toString();
            }
        }
        return null;
    }

    private void initCheckedListener() {
        for (int i = 0; i < buttons.length; i++) {
            root.findViewById(buttons[i]).setTag(buttonsTag[i]);
            root.findViewById(buttons[i]).setOnClickListener(
                    (v) -> {
                        // Member is always allowed. The other sort options change only when
                        // CheckVip returns true; otherwise the tap is ignored.
                        if (v.getId() != R.id.member) {
                            boolean vip = onFilterSettingChangedLister.CheckVip();
                            if (vip) {
                                setChecked(v.getId());
                            }
                        } else {
                            setChecked(v.getId());
                        }
                    }
            );
        }
    }

    /**
     * Returns from the first child ViewGroup it meets, even with null, so the checkmark image must
     * sit in that first nested group or directly in the button.
     */
    private ImageView getFirstImageView(ViewGroup viewGroup) {
        for (int i = 0, childCount = viewGroup.getChildCount(); i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup)
                return getFirstImageView((ViewGroup) view);
            else if (view instanceof ImageView)
                return (ImageView) view;
        }
        return null;
    }

    /**
     * Selects the button with this id and gives it the checked icon, and unselects the other two;
     * an id not in buttons unselects all three.
     */
    private void setChecked(int id) {
        for (int i = 0; i < buttons.length; i++) {
            if (id == buttons[i]) {
                ViewGroup viewGroup = root.findViewById(id);
                viewGroup.setSelected(true);
                ImageView imageView = getFirstImageView(viewGroup);
                imageView.setImageResource(R.mipmap.choose_checked);
            } else {
                ViewGroup viewGroup = root.findViewById(buttons[i]);
                viewGroup.setSelected(false);
                ImageView imageView = getFirstImageView(viewGroup);
                imageView.setImageResource(R.mipmap.choose_uncheckd);
            }

        }
    }

    /**
     * Seeking is 2 for female, 1 for male and 3 otherwise; initSearchConfig maps 3 back to all.
     * Ages come from the slider as strings, and photoOnly is stored as a boolean. A null country
     * or type leaves that key out, because org.json's put with null removes the key.
     */
    private void postSearchSetting() throws Exception {
        RadioButton femaleButton = root.findViewById(R.id.female);
        RadioButton maleButton = root.findViewById(R.id.male);
        int seeking = 0;
        if (femaleButton.isChecked()) {
            seeking = 2;
        } else if (maleButton.isChecked()) {
            seeking = 1;
        } else {
            seeking = 3;
        }

        JSONObject data = new JSONObject();
        data.put("seeking", "" + seeking);
        data.put("type", getSelectedCheck());
        data.put("startage", "" + rangeAge.getValues().get(0).intValue());
        data.put("endage", "" + rangeAge.getValues().get(1).intValue());
        data.put("country", country);
        data.put("photoOnly", photoOnly);
        SPUtil.saveSearchConditionFilter(data.toString());
    }

    private OnFilterSettingChangedLister onFilterSettingChangedLister;

    public void setOnFilterSettingChangedLister(OnFilterSettingChangedLister onFilterSettingChangedLister) {
        this.onFilterSettingChangedLister = onFilterSettingChangedLister;
    }

    /**
     * CheckVip gates the photo switch and the non-member sort buttons by its result; filterChanged
     * follows each save.
     */
    public interface OnFilterSettingChangedLister {
        boolean CheckVip();

        void lunchCountrCodeUI();

        void filterChanged();
    }
}
