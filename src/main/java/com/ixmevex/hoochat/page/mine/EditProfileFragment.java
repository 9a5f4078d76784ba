/*
 * Edits a user's profile in memory. It loads the stored profile, shows its values in text inputs,
 * picker rows and two tag containers, and writes each change back into one UserInfo object. Row
 * clicks open either a date wheel for birthday or a single-column wheel whose choice goes through
 * selectContent, which stores the value and updates the row text. Tag edits and the location come
 * back through onActivityResult. Each change sets the edit flag and calls refreshInfo, which hands
 * the whole object to the registered OnUserInfoChangedListener; a host reads the result with
 * getEditUserInfo.
 */
package com.ixmevex.hoochat.page.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseFragment;
import com.ixmevex.hoochat.baseui.widget.CommonInput;
import com.ixmevex.hoochat.baseui.widget.SettingItemView;
import com.ixmevex.hoochat.baseui.widget.TagContainerLayout;
import com.ixmevex.hoochat.baseui.widget.TagView;
import com.ixmevex.hoochat.baseui.widget.wheel.base.WheelItem;
import com.ixmevex.hoochat.baseui.widget.wheel.dialog.ColumnWheelDialog;
import com.ixmevex.hoochat.baseui.widget.wheel.dialog.DateTimeWheelDialog;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.page.common.CountryCodeChooseActivity;
import com.ixmevex.hoochat.utils.CommonUtils;
import com.ixmevex.hoochat.utils.Logger;
import com.ixmevex.hoochat.utils.SPUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditProfileFragment extends BaseFragment {

    /**
     * The working copy of the profile. Every picker, input and tag editor writes into it directly,
     * and it is the object passed to the listener and returned by getEditUserInfo.
     */
    private UserInfo userInfo;

    /**
     * Each tag container ends with an extra add tag appended by setTagsView, and tapping that last
     * tag opens the tag editor.
     */
    TagContainerLayout tagPersonalityContainerLayout;
    TagContainerLayout tagInterestContainerLayout;

    ColumnWheelDialog dialog = null;

    DateTimeWheelDialog dateDialog = null;

    /**
     * Frequency labels shared by the smoking, drinking and drinks pickers.
     */
    private String[] commonChooseItems = new String[]{"Never", "Socially", "Moderately", "Often"};

    /**
     * Order matters: the profile stores seeking as a 1-based index into this array, so 1 is Male,
     * 2 is Female and 3 is All.
     */
    private String[] lookingforChooseItems = new String[]{"Male", "Female", "All"};

    /**
     * The picked label text itself is stored on the profile, not its index.
     */
    private String[] bodyTypeChooseItems = new String[]{"Slim", "Average", "Athletic", "Curvy", "Skinny-fat", "Thick wowam", "Chubby", "Built-fat", "Supersized", "Other"};

    /**
     * 用户值存在改变
     */
    boolean edit = false;

    @Override
    public int getRootLayoutId() {
        return R.layout.edit_profile_info;
    }

    CommonInput nickName;
    CommonInput aboutme;
    CommonInput aboutMatch;

    /**
     * Puts the profile into the fragment's arguments under Constants.DATA_KEY, which requires
     * UserInfo to be Serializable for putSerializable.
     */
    public static EditProfileFragment newInstance(UserInfo userInfo){
        Bundle bundle = new Bundle();
        bundle.putSerializable(Constants.DATA_KEY, userInfo);
        EditProfileFragment editProfileFragment = new EditProfileFragment();
        editProfileFragment.setArguments(bundle);
        return editProfileFragment;
    }

    /**
     * Returns null when nothing has changed since setup, so a caller can skip saving. Otherwise it
     * returns the same mutable object the fragment keeps editing.
     */
    public UserInfo getEditUserInfo(){
        if (!edit){
            return null;
        }
        return userInfo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the profile and the edit flag unchanged.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == Constants.CHOOSE_TAG){
                // CHOOSE_TAG comes from the tag editor launched by either tag container. Code
                // 16 comes from the location chooser.
                refreshTags(data.getExtras().getString(Constants.DATA_KEY), data.getExtras().getStringArrayList(Constants.GROUPKD_KEY));
            }else if(requestCode == 16){
                // The chooser returns the picked name under "country_name_result". It is shown in
                // the location row in the same grey used by setItemInfo and stored as the address.
                String countryResult = data.getStringExtra("country_name_result");
                SettingItemView settingItemView = bind(R.id.setting_item_location);
                settingItemView.setContentWithColor(countryResult, Color.parseColor("#FF8D96A6"));
                userInfo.setAddress(countryResult);
                edit = true;
                refreshInfo(userInfo);
            }

        }
    }

    /**
     * A type of "interest" updates the interest field, and any other value, including null,
     * updates personality. The tags are joined into the profile string and then parsed again to
     * rebuild the container, which appends the add tag once more.
     */
    private void refreshTags(String type, List<String> tags){
        if("interest".equals(type)){
            userInfo.interest = CommonUtils.convertTagsToStr(tags);
            setTagsView(tagInterestContainerLayout, CommonUtils.parseTags(userInfo.interest), "Add Your Interest");
        }else{
            userInfo.personality = CommonUtils.convertTagsToStr(tags);
            setTagsView(tagPersonalityContainerLayout, CommonUtils.parseTags(userInfo.personality), "Add Your Personality");
        }

        refreshInfo(userInfo);
        edit = true;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Loads the stored profile as the working copy, and everything bound below reads from and
        // writes into it.
        userInfo = SPUtil.getUserInfo();
        nickName = bind(R.id.nickname);
        aboutme = bind(R.id.aboutme);
        aboutMatch = bind(R.id.about_match);
        tagPersonalityContainerLayout = bind(R.id.detail_person_tags);
        tagPersonalityContainerLayout.setDefaultImageResId(R.mipmap.moment_flag_label_selected,
                R.mipmap.moment_flag_label);
        tagInterestContainerLayout = bind(R.id.detail_interest_tags);
        tagInterestContainerLayout.setDefaultImageResId(R.mipmap.moment_flag_label_selected,
                R.mipmap.moment_flag_label);

        tagPersonalityContainerLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                // Only the last tag, the add tag from setTagsView, opens the editor; taps on
                // ordinary tags do nothing. The current tags go under GROUPKD_KEY and the type
                // under DATA_KEY, which onActivityResult reads back for refreshTags.
                if (position == tagPersonalityContainerLayout.getTags().size()-1) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constants.DATA_KEY, "personality");
                    // The raw cast needs getTags to return an ArrayList, or a ClassCastException
                    // is thrown here.
                    bundle.putStringArrayList(Constants.GROUPKD_KEY, (ArrayList) tagPersonalityContainerLayout.getTags());
                    lunchActivityForResult(EditPersonalityAndInterestTagsActivity.class, Constants.CHOOSE_TAG, bundle);
                }
            }

            @Override
            public void onTagCrossClick(int position) {

            }

            @Override
            public void onTagLongClick(int position, String text) {

            }

            @Override
            public void onSelectedTagDrag(int position, String text) {

            }
        });

        tagInterestContainerLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                // Works like the personality handler but sends "interest", which routes the result
                // to the interest field in refreshTags.
                if (position == tagInterestContainerLayout.getTags().size()-1) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constants.DATA_KEY, "interest");
                    bundle.putStringArrayList(Constants.GROUPKD_KEY, (ArrayList) tagInterestContainerLayout.getTags());
                    lunchActivityForResult(EditPersonalityAndInterestTagsActivity.class ,Constants.CHOOSE_TAG, bundle);
                }
            }

            @Override
            public void onTagCrossClick(int position) {

            }

            @Override
            public void onTagLongClick(int position, String text) {

            }

            @Override
            public void onSelectedTagDrag(int position, String text) {

            }
        });

        // One handler serves all seven picker rows. Birthday opens the date wheel, and every other
        // row opens a column wheel seeded with the row's current text, so the wheel starts on the
        // shown value.
        this.initListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This assumes each listed id is a SettingItemView, and any other view type throws
                // here.
                SettingItemView view = (SettingItemView) v;
                WheelType type = getWheelTypeFromView(v);
                if(type == WheelType.birthday){
                    showDateDialog(view.getContent());
                }else {
                    showDialog(type, view.getContent()).show();
                }
            }
        }, new int[]{R.id.setting_item_smoking,
                R.id.birthday,
                R.id.setting_item_height,
                R.id.setting_item_body_type,
                R.id.setting_item_weight,
                R.id.setting_item_looking_for,
                R.id.setting_item_drinking});

        bind(R.id.setting_item_location).setOnClickListener(v-> {
            // The boolean extra goes to the chooser under DATA_KEY. The result comes back with
            // request code 16, which onActivityResult handles.
            Intent intent = new Intent(getActivity(), CountryCodeChooseActivity.class);
            intent.putExtra(Constants.DATA_KEY, true);
            startActivityForResult(intent, 16);
        });

        // This runs before the text watchers below are attached, so filling the inputs with stored
        // values does not mark the profile as edited or call the listener once per field.
        initDefaultSelected();

        nickName.setTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each text change rewrites the nickname, notifies the listener and marks the
                // profile edited. The two inputs below do the same for their fields.
                userInfo.setNickname(s.toString());
                refreshInfo(userInfo);
                edit = true;
            }
        });

        aboutme.setTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                userInfo.setIntroduce(s.toString());
                refreshInfo(userInfo);
                edit = true;
            }
        });

        aboutMatch.setTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The about-match text is written to the likeintroduce field, which
                // initDefaultSelected also reads.
                userInfo.likeintroduce = s.toString();
                refreshInfo(userInfo);
                edit = true;
            }
        });
    }

    /**
     * 初始化标签
     * @param tagTextList
     * @param emptyHint
     */
    private void setTagsView(TagContainerLayout tagContainerLayout, List<String> tagTextList, String emptyHint){
        // This appends the add tag to the caller's list, so the list must be mutable. With
        // ["a","b"] the container shows a, b and " +  ". With an empty list it shows one tag, " +
        // " followed by the given hint. The last tag view is then styled by seletedTag.
        if(tagTextList.size() > 0){
            tagTextList.add(" +  ");
        }else{
            tagTextList.add(" +   " + emptyHint);
        }
        tagContainerLayout.setTags(tagTextList);
        // The tag view is looked up after setTags, so the index points at the add tag just
        // appended.
        TagView tagView = tagContainerLayout.getTagView(tagTextList.size() - 1);
        tagView.setNoImage(true);
        seletedTag(tagView);
    }

    private void seletedTag(TagView tv) {
        tv.forceSelectView();
        tv.setImage(true);
        tv.setTagTextColor(getResources().getColor(R.color.color_primary));
        tv.setTagBorderColor(getResources().getColor(R.color.color_primary));
        tv.setTagSelectedBackgroundColor(Color.parseColor("#FFFFF5FA"));
        tv.setSelected(true);
        tv.forceSelectView();
    }

    private void initDefaultSelected() {
        // Seeds the inputs and rows from the profile. Rekigion, ethnicity and drinks have no view
        // id in getWheelTypeFromView, so setItemInfo finds no row for them and those calls change
        // nothing.
        nickName.setText(userInfo.getNickname());
        aboutme.setText(userInfo.getIntroduce());
        aboutMatch.setText(userInfo.likeintroduce);
        SettingItemView settingItemView = bind(R.id.setting_item_location);
        settingItemView.setContentWithColor(userInfo.getAddress(), Color.parseColor("#FF8D96A6"));
        setItemInfo(WheelType.smoking, userInfo.smoking);
        setItemInfo(WheelType.weight, userInfo.weight);
        setItemInfo(WheelType.drinking, userInfo.drinking);
        setItemInfo(WheelType.birthday, userInfo.birthday);
        setItemInfo(WheelType.bodytype, userInfo.bodytype);
        setItemInfo(WheelType.height, userInfo.height);
        setItemInfo(WheelType.rekigion, userInfo.rekigion);
        String seeking = null;
        // A seeking value of 0 or below means unset and leaves the row showing null content. A
        // value of 2, for example, shows "Female".
        if(userInfo.getSeeking() > 0){
            seeking = lookingforChooseItems[userInfo.getSeeking() - 1];
        }
        setItemInfo(WheelType.seeking, seeking);
        setItemInfo(WheelType.ethnicity, userInfo.ethnicity);
        setItemInfo(WheelType.drinks, userInfo.drinks);


        // Tags are rebuilt from the stored strings, and each container gets its own hint for the
        // empty case.
        setTagsView(tagPersonalityContainerLayout, CommonUtils.parseTags(userInfo.personality), "Add Your Personality");
        setTagsView(tagInterestContainerLayout, CommonUtils.parseTags(userInfo.interest), "Add Your Interest");

        // Notifies the listener once with the loaded profile, while edit stays false.
        refreshInfo(userInfo);
    }

    /**
     * Maps a row's view id to its picker type. Any other id, such as the location row, gives null.
     */
    private WheelType getWheelTypeFromView(View v){
        int id = v.getId();
        WheelType type = null;
        if(id == R.id.setting_item_smoking){
            type = WheelType.smoking;
        }else if(id == R.id.birthday){
            type = WheelType.birthday;
        }else if(id == R.id.setting_item_height){
            type = WheelType.height;
        }else if(id == R.id.setting_item_body_type){
            type = WheelType.bodytype;
        }else if(id == R.id.setting_item_weight){
            type = WheelType.weight;
        }else if(id == R.id.setting_item_looking_for){
            type = WheelType.seeking;
        }
        else if (id == R.id.setting_item_drinking){
            type = WheelType.drinking;
        }
        return type;
    }

    /**
     * Offers birth dates from 1 January 1920 onward. The chosen date is stored through
     * selectContent as a yyyy-MM-dd string, the same pattern used to parse content below, so
     * reopening the wheel starts on the saved date.
     */
    private DateTimeWheelDialog showDateDialog(String content) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 1920);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        Date minDate = calendar.getTime();

        Calendar calendarMax = Calendar.getInstance();
        // Only the year is changed, so the upper bound keeps the current month, day and time but
        // in 2002.
        calendarMax.set(Calendar.YEAR, 2002);
        Date maxDate = calendarMax.getTime();

        DateTimeWheelDialog wheelDialog = new DateTimeWheelDialog(getActivity());
        wheelDialog.show();
        wheelDialog.setTitle("");
        wheelDialog.configShowUI(2);
        wheelDialog.setCancelButton("Cancel", null);
        wheelDialog.setOKButton("Done", (view, date) -> {
            Logger.i(TAG, "choose date is:" + SimpleDateFormat.getInstance().format(date));
            selectContent(WheelType.birthday, CommonUtils.formateDate(date, "yyyy-MM-dd"));
            return false;
        });
        wheelDialog.setDateArea(minDate, maxDate, true);
        // This runs after setDateArea. A null content starts on 2002-01-01. A content string that
        // does not parse is caught and only logged, which leaves the wheel on its own starting
        // date.
        try {
            if(content != null){
                wheelDialog.updateSelectedDate(CommonUtils.parseDate(content, "yyyy-MM-dd"));
            }else{
                wheelDialog.updateSelectedDate(CommonUtils.parseDate("2002-01-01", "yyyy-MM-dd"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.i(TAG, "set default date with error:" + Log.getStackTraceString(e));
        }
        return wheelDialog;
    }

    private java.util.List<String> getHeightList(){
        java.util.List<String> strings = new ArrayList<>();
        // Heights run 130 to 210 cm. Centimetres are scaled by 0.0328084 to feet, and the whole
        // inches (twelve to the foot) are rounded, then split into feet and inches for the label.
        // For example, 170 cm gives 5.577428 ft, which is 66.93 in, rounds to 67 in and becomes
        // "5'7'-170cm".
        for (int i = 130; i < 211; i++){
            BigDecimal cmPrecesion = new BigDecimal("" + i).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal power = new BigDecimal("0.0328084").setScale(7, BigDecimal.ROUND_HALF_UP);
            // Rounding is done once, on total inches, so the inch part stays between 0 and 11. For
            // example, 182 cm gives 71.65 in, which rounds to 72 and is shown as "6'0'-182cm".
            int inchs = power.multiply(cmPrecesion).multiply(new BigDecimal(12)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            strings.add(inchs / 12 + "'" + inchs % 12 + "'-" + i + "cm");
        }
        return strings;
    }

    private java.util.List<String> getWeightList(){
        java.util.List<String> strings = new ArrayList<>();
        // Weights run 40 to 210 kg and are converted at 2.2 lb per kg with rounding, so 70 kg
        // becomes "154lbs-70kg".
        for (int i = 40; i < 211; i++){
            int lbs = Math.round(i * 2.2f);
            strings.add(lbs + "lbs-" + i + "kg");
        }
        return strings;
    }

    /**
     * Builds and shows a single-column wheel for the given type. Types with no case in the switch,
     * namely birthday, rekigion and ethnicity, keep the empty list and get an empty wheel. The
     * shown text is matched against the labels to set the starting position.
     */
    private ColumnWheelDialog showDialog(final WheelType type, String content) {

        ColumnWheelDialog wheelDialog = new ColumnWheelDialog(getActivity());
        wheelDialog.show();
        wheelDialog.setTitle("");
        wheelDialog.setCancelButton("Cancel", null);
        wheelDialog.setOKButton("Done", new ColumnWheelDialog.OnClickCallBack<WheelItem, WheelItem, WheelItem, WheelItem, WheelItem>() {
            @Override
            public boolean onClick(View view, WheelItem wheel1, WheelItem wheel2, WheelItem wheel3, WheelItem wheel4, WheelItem wheel5) {
                // Only the first wheel carries items, and its label text becomes the stored value.
                Logger.i(TAG, "select result:" + wheel1.getShowText());
                selectContent(type, wheel1.getShowText());
                return false;
            }
        });
        java.util.List<String> items = new ArrayList<>();

        switch (type) {
            case smoking:
                items = Arrays.asList(commonChooseItems);
                break;
            case bodytype:
                items = Arrays.asList(bodyTypeChooseItems);
                break;
            case seeking:
                items = Arrays.asList(lookingforChooseItems);
                break;
            case weight:
                items = getWeightList();
                break;
            case height:
                items = getHeightList();
                break;
            case drinking:
                items = Arrays.asList(commonChooseItems);
                break;
            case drinks:
                items = Arrays.asList(commonChooseItems);
                break;
        }
        wheelDialog.setItems(initItems(items), null, null, null, null);
        // Content is the row's shown text, so it only matches when it equals a label exactly.
        // Otherwise the wheel starts at index 0.
        wheelDialog.setSelected(checkSelectedIndex(content, items), 0, 0, 0, 0);
        return wheelDialog;
    }

    /**
     * choose result view
     * @param content
     */
    private void selectContent(WheelType type, String content) {
        // Marks the profile edited even when the same value is picked again. Every type except
        // seeking stores the label text as it is. Seeking stores the label's 1-based position, so
        // "All" becomes 3, and an unknown label leaves seeking unchanged. Afterwards the row shows
        // the content and the listener is notified.
        edit = true;
        if (type == WheelType.smoking) {
            userInfo.smoking = content;
        } else if (type == WheelType.weight) {
            userInfo.weight = content;
        } else if (type == WheelType.drinking) {
            userInfo.drinking = content;
        } else if (type == WheelType.birthday) {
            userInfo.birthday = content;
        } else if (type == WheelType.bodytype) {
            userInfo.bodytype = content;
        } else if (type == WheelType.height) {
            userInfo.height = content;
        } else if (type == WheelType.rekigion) {
            userInfo.rekigion = content;
        } else if (type == WheelType.ethnicity) {
            userInfo.ethnicity = content;
        } else if (type == WheelType.drinks) {
            userInfo.drinks = content;
        } else if (type == WheelType.seeking) {
            for (int i=0; i < lookingforChooseItems.length; i++){
                if (lookingforChooseItems[i].equals(content)){
                    userInfo.setSeeking(i + 1);
                    break;
                }
            }
        }
        setItemInfo(type, content);
        refreshInfo(userInfo);
    }

    private void setItemInfo(WheelType type, String content){
        // Scans only the direct children of edit_item_group and updates the first one whose id
        // maps to the type. Nested rows and types without a mapped id are not updated.
        ViewGroup viewGroup = bind(R.id.edit_item_group);
        for(int i = 0; i < viewGroup.getChildCount(); i++){
            View settingItemView = viewGroup.getChildAt(i);
            WheelType viewType = getWheelTypeFromView(settingItemView);
            if(type == viewType){
                ((SettingItemView)settingItemView).setContentWithColor(content, Color.parseColor("#FF8D96A6"));
                break;
            }
        }
    }

    private int checkSelectedIndex(String item, java.util.List<String> items) {
        // A null item and an item that is not found both give index 0, the first label. With the
        // labels Never, Socially, Moderately and Often, "Moderately" gives 2.
        if (item == null){
            return 0;
        }
        int selectedIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(item)) {
                selectedIndex = i;
                break;
            }
        }
        return selectedIndex;
    }

    /**
     * Wraps each label in a WheelItem in the same order, so indexes from checkSelectedIndex line
     * up with wheel positions.
     */
    private WheelItem[] initItems(java.util.List<String> itemValues) {
        WheelItem[] items = new WheelItem[itemValues.size()];
        for (int idx = 0; idx < items.length; idx++) {
            items[idx] = new WheelItem(itemValues.get(idx));
        }
        return items;
    }

    /**
     * Names the editable picker fields, used as they stand. A new constant needs a case in
     * showDialog for its labels, a branch in selectContent to be stored, and an id in
     * getWheelTypeFromView to have a row.
     */
    enum WheelType{
        birthday,
        height,
        weight,
        bodytype,
        rekigion,
        ethnicity,
        smoking,
        drinking,
        drinks,
        seeking;
    }

    /**
     * Passes the whole object rather than the changed field, so a listener must read every value
     * it needs. With no listener set, the change is still kept in userInfo.
     */
    public void refreshInfo(UserInfo userInfo){
        if(onUserInfoChangedListener != null){
            onUserInfoChangedListener.changeUserInfo(userInfo);
        }
    }

    /**
     * Swaps the working copy without touching the views or the edit flag. Later edits from inputs
     * and pickers write into the new object.
     */
    public void updateUserInfo(UserInfo userInfo){
        this.userInfo = userInfo;
    }

    private OnUserInfoChangedListener onUserInfoChangedListener;

    /**
     * Sends the current userInfo to the new listener at once. Before initView has run, this is
     * whatever updateUserInfo set, or null.
     */
    public void setRefreshInfo(OnUserInfoChangedListener onUserInfoChangedListener) {
        this.onUserInfoChangedListener = onUserInfoChangedListener;
        if(this.onUserInfoChangedListener != null){
            this.onUserInfoChangedListener.changeUserInfo(userInfo);
        }
    }

    /**
     * Receives the fragment's working UserInfo each time a value changes, and once when the
     * listener is registered.
     */
    public interface OnUserInfoChangedListener{
        void changeUserInfo(UserInfo userInfo);
    }
}
