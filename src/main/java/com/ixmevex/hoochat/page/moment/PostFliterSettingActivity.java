/*
 * Loads the moment filter JSON from SPUtil into a sex radio group, a photo-only check box and a
 * tags field. Save writes the three values back as a new JSON object and broadcasts a reload
 * before closing. Reading and writing use the same three keys.
 */
package com.ixmevex.hoochat.page.moment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.common.GenderType;
import com.ixmevex.hoochat.utils.SPUtil;

import org.json.JSONObject;

/**
 * Edits the moment filter that FragmentMoment reads: {"sex": GenderType name, "photoOnly":
 * boolean, "tags": String}. Saving stores it and makes the moments list reload.
 */
public class PostFliterSettingActivity extends BaseActivity {
    RadioGroup sexGroup;
    CheckBox photoOnly;
    EditText tags;

    @Override
    public void initView(Bundle savedInstanceState) {
        sexGroup = bind(R.id.pb_filter_sex);
        photoOnly = bind(R.id.pb_filter_photo);
        tags = bind(R.id.pb_filter_tags);
        TopBar topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {
                saveFilter();
            }
        });
        // A missing or malformed filter leaves every control at its default, as FragmentMoment does.
        String filter = SPUtil.getMomentFilter();
        // The object starts empty so the opt reads below still get defaults when parsing throws.
        JSONObject config = new JSONObject();
        try {
            config = new JSONObject(TextUtils.isEmpty(filter) ? "{}" : filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the exact MALE or FEMALE names select those buttons; a missing or other value
        // checks All.
        String sex = config.optString("sex");
        if (GenderType.MALE.name().equals(sex)) {
            sexGroup.check(R.id.pb_filter_male);
        } else if (GenderType.FEMALE.name().equals(sex)) {
            sexGroup.check(R.id.pb_filter_female);
        } else {
            sexGroup.check(R.id.pb_filter_all);
        }
        // optBoolean gives false when the key is missing, leaving the box unchecked.
        photoOnly.setChecked(config.optBoolean("photoOnly"));
        tags.setText(config.optString("tags"));
    }

    private void saveFilter() {
        // ALL remains when neither the male nor the female button is checked.
        GenderType sex = GenderType.ALL;
        if (sexGroup.getCheckedRadioButtonId() == R.id.pb_filter_male) {
            sex = GenderType.MALE;
        } else if (sexGroup.getCheckedRadioButtonId() == R.id.pb_filter_female) {
            sex = GenderType.FEMALE;
        }
        // If building the JSON throws, nothing is stored, but the broadcast and finish below still
        // run.
        try {
            JSONObject config = new JSONObject();
            config.put("sex", sex.name());
            config.put("photoOnly", photoOnly.isChecked());
            // Tags are trimmed before they are stored.
            config.put("tags", tags.getText().toString().trim());
            SPUtil.saveMomentFilter(config.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty moment id makes FragmentMoment reload the whole list.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.EVENT_MOMENT_COMMENT_INFO_CHANGED)
                .putExtra(Constants.DATA_KEY, ""));
        finish();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.pb_activity_moment_filter;
    }
}
