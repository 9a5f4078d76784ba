/*
 * Seeds selectedTags from the caller's list, fetches the tag catalogue and shows it as toggleable
 * tags. Each tap adds or removes one tag in selectedTags. Done hands that list back unchanged.
 */
package com.ixmevex.hoochat.page.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.widget.TagContainerLayout;
import com.ixmevex.hoochat.baseui.widget.TagView;
import com.ixmevex.hoochat.baseui.widget.TopBar;
import com.ixmevex.hoochat.common.Constants;
import com.ixmevex.hoochat.http.ApiManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks personality or interest tags (DATA_KEY "personality"/"interest") from the tag catalogue.
 * The current tags come under GROUPKD_KEY; Done returns the type and the chosen tags the same way.
 */
public class EditPersonalityAndInterestTagsActivity extends BaseActivity {
    TagContainerLayout tagContainerLayout;
    private String type;
    /**
     * The result list: the incoming tags in their order, with newly tapped tags appended. It is
     * returned as is, so Done works even before the catalogue has loaded.
     */
    private ArrayList<String> selectedTags = new ArrayList<>();
    /**
     * Catalogue tags first, then the user's own tags that the catalogue lacks. Position i here
     * matches tag view i in the container.
     */
    private List<String> shownTags = new ArrayList<>();

    @Override
    public void initView(Bundle savedInstanceState) {
        // type chooses both the title and which array of the catalogue reply is read.
        type = getIntent().getExtras().getString(Constants.DATA_KEY);
        // The editor's list ends with its add entry (" +  ..."), which is not a tag.
        for (String tag : getIntent().getExtras().getStringArrayList(Constants.GROUPKD_KEY)) {
            if (!tag.startsWith(" +")) {
                selectedTags.add(tag);
            }
        }
        TopBar topBar = bind(R.id.topBar);
        // Any type other than "interest", including null, gets the Personality title.
        topBar.setTitle("interest".equals(type) ? "Interest" : "Personality");
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }

            @Override
            public void onRightBtnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(Constants.DATA_KEY, type);
                intent.putStringArrayListExtra(Constants.GROUPKD_KEY, selectedTags);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        tagContainerLayout = bind(R.id.pb_tags_container);
        tagContainerLayout.setDefaultImageResId(R.mipmap.moment_flag_label_selected, R.mipmap.moment_flag_label);
        tagContainerLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                // remove returns true when the tag was selected, so a tap on a selected tag
                // deselects it; otherwise the tag is appended. Example: with [a, b], tapping b
                // gives [a], then tapping c gives [a, c].
                if (!selectedTags.remove(text)) {
                    selectedTags.add(text);
                }
                // The view state is read back from the list, so it always matches what Done
                // returns.
                tagContainerLayout.getTagView(position).setSelected(selectedTags.contains(text));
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
        ApiManager.getInstance().getTags(this, data -> {
            if (!data.success) {
                showToast(data.msg);
                return;
            }
            // optJSONArray gives null when the key is absent or is not an array; the loop
            // condition then adds nothing.
            JSONArray catalogue = ((JSONObject) data.data).optJSONArray(type);
            for (int i = 0; catalogue != null && i < catalogue.length(); i++) {
                shownTags.add(catalogue.optString(i));
            }
            // Tags the user already has stay selectable even when the catalogue lacks them.
            for (String tag : selectedTags) {
                if (!shownTags.contains(tag)) {
                    shownTags.add(tag);
                }
            }
            // setTags must run before getTagView, because the tag views for these positions only
            // exist afterwards.
            tagContainerLayout.setTags(shownTags);
            for (int i = 0; i < shownTags.size(); i++) {
                tagContainerLayout.getTagView(i).setSelected(selectedTags.contains(shownTags.get(i)));
            }
        });
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.pb_activity_edit_tags;
    }
}
