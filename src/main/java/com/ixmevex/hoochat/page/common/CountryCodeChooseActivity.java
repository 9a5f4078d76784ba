/*
 * Lists English country names, built from the ISO codes Locale knows and sorted alphabetically. A
 * tap returns the chosen name with RESULT_OK. The back button finishes without setting a result,
 * so the caller gets the default cancelled result.
 */
package com.ixmevex.hoochat.page.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.common.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists the countries the device knows. A tap returns the name under "country_name_result".
 */
public class CountryCodeChooseActivity extends BaseActivity {

    @Override
    public int getRootLayoutId() {
        return R.layout.pa_activity_country_choose;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        TopBar topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {
            }
        });
        List<String> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            // An empty language plus a country code gives a country-only locale. Its English
            // display name, such as "France" for "FR", is what gets returned.
            countries.add(new Locale("", code).getDisplayCountry(Locale.ENGLISH));
        }
        // Sorted before "Anywhere" is inserted, so that entry stays at the top.
        Collections.sort(countries);
        // "Anywhere" clears the search filter's country; the profile editor (DATA_KEY true) needs
        // a real place.
        if (!getIntent().getBooleanExtra(Constants.DATA_KEY, false)) {
            countries.add(0, "Anywhere");
        }
        ListView listView = bind(R.id.pa_country_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countries));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            // The adapter shows this same list, so the position picks the tapped entry. With
            // "Anywhere" at 0, position 1 is the first country.
            data.putExtra("country_name_result", countries.get(position));
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
