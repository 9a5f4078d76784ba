/*
 * Fills a profile screen from the inflated detail_profile layout. refreshUserInfo copies a
 * UserInfo into the name, sex/age, badge, online-status, text-section, tag and photo-pager views.
 * refreshSimilars builds one inflated row per CardEntity under the similar-profiles container.
 * Both methods look up child views by id, so they depend on a constructor having run initView
 * first. Click listeners read the entity back from the view tag, or capture the UserInfo, and open
 * a chat, a person detail page or a CommonActivity screen; both refresh methods also write back
 * into the objects passed to them.
 */
package com.ixmevex.hoochat.baseui.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.entity.ImagePhoto;
import com.ixmevex.hoochat.entity.UserInfo;
import com.ixmevex.hoochat.page.chat.SingleChatImActivity;
import com.ixmevex.hoochat.page.common.CommonActivity;
import com.ixmevex.hoochat.page.contacts.DetailPersonActivity;
import com.ixmevex.hoochat.page.contacts.ProfileImageAdapter;
import com.ixmevex.hoochat.utils.CommonUtils;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.Logger;
import com.voip.api.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ProfileCommonLayout extends FrameLayout {

    public ProfileCommonLayout(Context context) {
        super(context);
        initView(context);
    }

    public ProfileCommonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ProfileCommonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // The view is inflated without attaching, so addView below can supply its own wrap-content
        // params rather than those of the XML root.
        View view = LayoutInflater.from(context).inflate(R.layout.detail_profile, this, false);
        addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void refreshSimilars(List<CardEntity> data) {
        // The section is made visible before the loop, so an empty list still shows the section
        // with no rows.
        findViewById(R.id.detail_similar_profiles).setVisibility(View.VISIBLE);
        ViewGroup viewGroup = findViewById(R.id.add_similar_item_info);
        // Old rows are cleared first, so each call replaces the list instead of appending to it.
        viewGroup.removeAllViews();
        for (int i=0;i<data.size();i++) {
            CardEntity item = data.get(i);
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_who_view_me, null);
            itemView.findViewById(R.id.stick_back).setBackgroundColor(getResources().getColor(R.color.transparent));
            TextView view_name = itemView.findViewById(R.id.tv_view_name);
            view_name.setText(item.name);
            TextView city_location = itemView.findViewById(R.id.city_location);
            View view_btn = itemView.findViewById(R.id.chat_view_btn);
            // The chat button carries its card as a tag, and the listener converts that card to a
            // Conversation to open the single chat screen.
            view_btn.setTag(item);
            view_btn.setOnClickListener(v->{
                CardEntity entity = (CardEntity) v.getTag();
                Conversation conversation = CardEntity.ConvertCardToConversation(entity);
                SingleChatImActivity.launchToSingleChatIm(getContext(), conversation);
            });

            // A null or empty address is normalized to an empty string on the caller's CardEntity
            // itself, not on a copy.
            if(TextUtils.isEmpty(item.address)) item.address ="";
            city_location.setText(item.address);
            ImageView view_photo = itemView.findViewById(R.id.view_Photo);
            View view_item = itemView.findViewById(R.id.view_item);
            // The whole row carries the same card as a tag, so a tap on it opens the detail page
            // for that card.
            view_item.setTag(item);
            //set listener on view_item
            view_item.setOnClickListener(v->{
                CardEntity cardEntity = (CardEntity) v.getTag();
                DetailPersonActivity.gotoDetailPersonActivity(getContext(), cardEntity);
            });
            ImageUtils.loadThumbnail(getContext(), view_photo, item.avatar, -1, item.name);

            SexAgeLabel sexage = itemView.findViewById(R.id.view_sexage);
            sexage.setSexFlag(item.gender);
            sexage.setAge(item.age);

            // Any nonzero isnew shows the label. Both branches set visibility explicitly.
            if(item.isnew!=0) {
                itemView.findViewById(R.id.new_label).setVisibility(View.VISIBLE);
            } else {
                itemView.findViewById(R.id.new_label).setVisibility(View.GONE);
            }
            viewGroup.addView(itemView);
        }
    }

    public void refreshUserInfo(UserInfo userInfo) {
        TextView et_name = findViewById(R.id.detail_user_name);
        et_name.setText(userInfo.getNickname());

        SexAgeLabel detail_sexage = findViewById(R.id.detail_sexage);
        detail_sexage.setSexFlag(userInfo.getGender());
        detail_sexage.setAge(userInfo.getAge());

        ImageView vip_label = findViewById(R.id.vip_label);
        // Any nonzero ispay shows the VIP badge; zero hides it.
        if(userInfo.ispay != 0) {
            vip_label.setVisibility(View.VISIBLE);
        } else {
            vip_label.setVisibility(View.GONE);
        }

        // The listener captures userInfo and passes its id under GROUPKD_KEY with DATA_KEY set to
        // 11. The cast requires the hosting context to be a BaseActivity, otherwise a click throws
        // ClassCastException.
        findViewById(R.id.detail_person_activity).setOnClickListener(v->{
            Bundle bundle = new Bundle();
            bundle.putInt(Constants.DATA_KEY, 11);
            bundle.putString(Constants.GROUPKD_KEY, userInfo.getId());
            ((BaseActivity)getContext()).lunchActivity(CommonActivity.class,bundle);
        });

        TextView tv_location = findViewById(R.id.detail_location);
        // The location is only written when non-empty, so an empty address leaves whatever text
        // the view already had.
        if (!TextUtils.isEmpty(userInfo.getAddress())) {
            tv_location.setText(userInfo.getAddress());
        }

        // Only the value 2 shows the verified badge; every other value hides it.
        if(userInfo.iscertify == 2){
            findViewById(R.id.verified_img).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.verified_img).setVisibility(View.GONE);
        }

        String activetime = userInfo.activetime;
        if(!TextUtils.isEmpty(activetime)){
            // If parsing throws, the exception is logged and the online-status views are left
            // unchanged. These views are only ever made visible here, never hidden.
            try {
                String onlineStatus = CommonUtils.getOnlineStatus(activetime);
                if(!TextUtils.isEmpty(onlineStatus)){
                    findViewById(R.id.online_status).setVisibility(View.VISIBLE);
                    TextView online_time = findViewById(R.id.online_time);
                    online_time.setText(onlineStatus);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("parse avtiveTime error", "error:" + Log.getStackTraceString(e));
            }
        }

        TextView tv_introduction = findViewById(R.id.detail_about_me_txt);
        if (!TextUtils.isEmpty(userInfo.getIntroduce())) {
            tv_introduction.setVisibility(View.VISIBLE);
            findViewById(R.id.detail_about_me).setVisibility(View.VISIBLE);
            tv_introduction.setText(userInfo.getIntroduce());
        } else {
            tv_introduction.setVisibility(View.GONE);
            findViewById(R.id.detail_about_me).setVisibility(View.GONE);
        }

        TextView tv_matchintroduce = findViewById(R.id.detail_match_me_txt);
        if (!TextUtils.isEmpty(userInfo.likeintroduce)) {
            tv_matchintroduce.setVisibility(View.VISIBLE);
            findViewById(R.id.detail_match_me).setVisibility(View.VISIBLE);
            tv_matchintroduce.setText(userInfo.likeintroduce);
        } else {
            tv_matchintroduce.setVisibility(View.GONE);
            findViewById(R.id.detail_match_me).setVisibility(View.GONE);
        }

        TextView tv_basics = findViewById(R.id.detail_basic_me_txt);
        // Each non-empty field adds a "Label : value" block followed by a blank line. For example,
        // a birthday and height alone give "Birthday : X\n\nHeight : Y\n\n". If every field is
        // empty, the text is set to an empty string.
        String basicString = "";
        if(!TextUtils.isEmpty(userInfo.birthday)){
            basicString = basicString+"Birthday : " + userInfo.birthday+"\n\n";
        }
        if(!TextUtils.isEmpty(userInfo.height)){
            basicString = basicString+"Height : " + userInfo.height+"\n\n";
        }
        if(!TextUtils.isEmpty(userInfo.bodytype)) {
            basicString = basicString + "Body Type : " + userInfo.bodytype + "\n\n";
        }
        if(!TextUtils.isEmpty(userInfo.rekigion)) {
            basicString = basicString + "Religion : " + userInfo.rekigion + "\n\n";
        }
        if(!TextUtils.isEmpty(userInfo.ethnicity)) {
            basicString = basicString + "Ethnicity : " + userInfo.ethnicity + "\n\n";
        }
        if(!TextUtils.isEmpty(userInfo.smoking)) {
            basicString = basicString + "Smoking : " + userInfo.smoking + "\n\n";
        }
        if(!TextUtils.isEmpty(userInfo.drinking)) {
            basicString = basicString + "Drinking : " + userInfo.drinking + "\n\n";
        }
        tv_basics.setText(basicString);

        TagContainerLayout tag_person = findViewById(R.id.detail_person_tags);
        tag_person.setDefaultImageResId(R.mipmap.moment_flag_label, R.mipmap.moment_flag_label);
        // The personality and interest strings are split into tags by CommonUtils.parseTags, and
        // both tag views are always made visible.
        tag_person.setTags(CommonUtils.parseTags(userInfo.personality));
        tag_person.setVisibility(View.VISIBLE);

        TagContainerLayout tag_interest = findViewById(R.id.detail_interest_tags);
        tag_interest.setDefaultImageResId(R.mipmap.moment_flag_label, R.mipmap.moment_flag_label);
        tag_interest.setTags(CommonUtils.parseTags(userInfo.interest));
        tag_interest.setVisibility(View.VISIBLE);

        // The avatar URL is wrapped as an ImagePhoto so it can become the first pager page.
        ImagePhoto photoIcon = new ImagePhoto();
        photoIcon.location = userInfo.getIcon_url();

        //refresh photos
        ViewPager viewPager = findViewById(R.id.userprofile_img_pager);

        //set images list
        if(userInfo.list == null || userInfo.list.isEmpty()) {
            // A null list is replaced on userInfo itself, so later code and the caller see a
            // non-null list.
            userInfo.list = new ArrayList<>();
        }
        // The copy lets the avatar be prepended without changing userInfo.list.
        List<ImagePhoto> photoList = new ArrayList<>(userInfo.list);
        // The avatar is matched through ImagePhoto's equals. If it is not found, it goes to index
        // 0; for example, three gallery photos without the avatar give four pages.
        if(userInfo.list.indexOf(photoIcon) == -1) {
            photoList.add(0, photoIcon);
        }

        TextView iv2 = findViewById(R.id.iv2);

        // The count label prefers the server-supplied pics string and falls back to the number of
        // pages built here.
        if(TextUtils.isEmpty(userInfo.pics)) {
            iv2.setText(""+photoList.size());
        } else {
            iv2.setText(""+userInfo.pics);
        }

        viewPager.setAdapter(new ProfileImageAdapter(getContext(), photoList));
        ViewPagerIndicator indicator = findViewById(R.id.show_pagerTab);
        indicator.setViewPager(viewPager);

        // The indicator is shown only when there are at least two pages. INVISIBLE keeps its space
        // in the layout, unlike GONE.
        if(photoList.size()>1) {
            indicator.setVisibility(View.VISIBLE);
        } else {
            indicator.setVisibility(View.INVISIBLE);
        }
    }
}
