/*
 * Static helpers that build, show and return dialogs. None of them keeps state between calls.
 * Simple prompts use AlertDialog or OptionTitleDialog. Custom ones inflate a layout into a Dialog
 * with the customdialog style and wire its buttons to dismiss, call ApiManager, log out or open
 * the app store. Most helpers show the dialog before returning it. showRandomMatchDialog returns
 * its dialog unshown and shows it only after the server sends a non-empty member list.
 */
package com.ixmevex.hoochat.common;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.hoochat.App;
import com.ixmevex.hoochat.R;
import com.ixmevex.hoochat.baseui.BaseActivity;
import com.ixmevex.hoochat.baseui.widget.OptionTitleDialog;
import com.ixmevex.hoochat.baseui.widget.button.CircularProgressButton;
import com.ixmevex.hoochat.entity.CardEntity;
import com.ixmevex.hoochat.http.ApiManager;
import com.ixmevex.hoochat.page.home.RandomMemberAdapter;
import com.ixmevex.hoochat.page.login.FacebookLoginManager;
import com.ixmevex.hoochat.utils.ImageUtils;
import com.ixmevex.hoochat.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对话框管理类
 */
public class DialogManager {

    /**
     * The dialog cannot be cancelled, so the user must press OK or Cancel. Either listener may be
     * null. The button then just closes the dialog, since AlertDialog buttons dismiss by default.
     */
    public static AlertDialog  showOKCancelDialog(Context activity, String title, String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (okClickListener != null) {
                            okClickListener.onClick(dialog, which);
                        }
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelClickListener != null) {
                            cancelClickListener.onClick(dialog, which);
                        }
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }


    /**
     * Thin wrappers over OptionTitleDialog. The second overload also reports when the dialog is
     * dismissed.
     */
    public static Dialog showItemsDialog(Context activity, String title, String[] items, View contentView, AdapterView.OnItemClickListener listener) {

        OptionTitleDialog dialog = OptionTitleDialog.Builder(activity, title, items, contentView, listener);
        dialog.show();
        return dialog;
    }

    public static Dialog showItemsDialog(Context activity, String title, String[] items, View contentView, AdapterView.OnItemClickListener listener, DialogInterface.OnDismissListener dismissListener) {

        OptionTitleDialog dialog = OptionTitleDialog.Builder(activity, title, items, contentView, listener, dismissListener);
        dialog.show();
        return dialog;
    }

    /**
     * Builds a three-column grid with an empty adapter and fetches random members. The dialog is
     * shown only if the request succeeds with a non-empty "list", so callers may receive a dialog
     * that never appears.
     */
    public static Dialog showRandomMatchDialog(BaseActivity activity) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.random_match_like, null);
        Dialog dialog = new Dialog(activity, R.style.customdialog);
        dialog.setCancelable(false);
        dialog.setContentView(view);

        RecyclerView recyclerview = view.findViewById(R.id.recently_random);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
        recyclerview.setLayoutManager(layoutManager);
        RandomMemberAdapter adapter = new RandomMemberAdapter(activity, new ArrayList<>());
        recyclerview.setAdapter(adapter);


        view.findViewById(R.id.cancel_btn).setOnClickListener(v -> dialog.dismiss());
        CircularProgressButton button = view.findViewById(R.id.btRequest);
        button.setOnClickListener(v -> {
            // With no members loaded, the button closes the dialog without sending a like request.
            if (adapter.getDatas().isEmpty()) {
                dialog.dismiss();
                return;
            }

            // Moving to IDLE before INDETERMINATE resets the button after an earlier error, so a
            // retry starts the spinner again.
            button.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
            button.setIndeterminateProgressMode(true);
            button.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
            ApiManager.getInstance().saveLikeAll(activity, adapter.getDatas(), data -> {
                if (data.success) {
                    activity.showToast("You liked them successfully.");
                    button.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
                    dialog.dismiss();
                } else {
                    button.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                }

            });
        });
        ApiManager.getInstance().randomMemberList(activity, data -> {
            if (data.success) {
                // The member array is read from the "list" field of the response object.
                JSONArray array = ((JSONObject) data.data).optJSONArray("list");

                Gson gson = new Gson();

                List<CardEntity> cardEntities = gson.fromJson(array.toString(), new TypeToken<List<CardEntity>>() {
                }.getType());


                if (cardEntities != null && cardEntities.size() > 0) {
                    adapter.setDatas(cardEntities);
                    adapter.notifyDataSetChanged();

                    dialog.show();
                }

            }
        });

        return dialog;
    }

    /**
     * Offers four fixed reasons. The chosen reason's text, looked up in items by the clicked
     * position, is sent to reportUser for the given user id.
     */
    public static void showReportDialog(Context activity,String to, ApiManager.RequestCallbackListenser callbackListenser){
        String[] items=new String[]{"Makes me uncomfortable","Inappropriate content","Pron or stolen photo","Spam or scam"};
        DialogManager.showItemsDialog(activity, "Report",items,null,(parent, view, position, id) -> {
            ApiManager.getInstance().reportUser(activity, to, items[position], callbackListenser);
        });
    }

    /**
     * The dialog cannot be cancelled, so the user must accept or disagree. Disagreeing dismisses
     * it and logs out through App.logout with 0.
     */
    public static Dialog showRuleDialog(Context activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_rule_intro, null);
        Dialog dialog = new Dialog(activity, R.style.customdialog);
        dialog.setCancelable(false);
        dialog.setContentView(view);

        View okBtn=view.findViewById(R.id.btRequest);
        TextView disagree=view.findViewById(R.id.disagree);

        okBtn.setOnClickListener(v -> dialog.dismiss());
        disagree.setOnClickListener(v -> {
            dialog.dismiss();
            App.getInstance().logout(activity,0);
        });

        dialog.show();
        return dialog;
    }

    /**
     * A cancellable-only-by-button success dialog that shows the given message in the tips view.
     */
    public static Dialog showOkDialog(Context activity, String message) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_success, null);
        Dialog dialog = new Dialog(activity, R.style.customdialog);
        dialog.setCancelable(false);
        dialog.setContentView(view);

        View okBtn=view.findViewById(R.id.btRequest);
        TextView tips=view.findViewById(R.id.tips);

        okBtn.setOnClickListener(v -> {
            dialog.dismiss();
        });
        tips.setText(message);

        dialog.show();
        return dialog;
    }
    /**
     * Anchored to the bottom, centred horizontally, with a 0.3 dim behind it, and cancellable.
     * Tapping the Facebook button starts Facebook login and then closes the dialog.
     */
    public static Dialog showOtherLoginDialog(Context activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_login_facebook, null);
        Dialog dialog = new Dialog(activity, R.style.customdialog);
        dialog.setCancelable(true);
        dialog.setContentView(view);


        Window window=dialog.getWindow();

        WindowManager.LayoutParams layoutParams=window.getAttributes();

        layoutParams.dimAmount=0.3f;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setAttributes(layoutParams);

        View facebook=view.findViewById(R.id.facebook_sign);
        ImageUtils.buttonEffect(facebook);

        facebook.setOnClickListener(v -> {
            FacebookLoginManager.getInstance().faceBookLogin(activity);
            dialog.dismiss();
        });

        dialog.show();
        return dialog;
    }
    /**
     * Tries the Play Store app first through its market URI, then the web store page. If neither
     * intent resolves, nothing happens. The catch handles an activity that disappears between
     * resolving and starting.
     */
    public static void rateNow(Context mContext){
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
            rateIntent.setPackage("com.android.vending");
            if (rateIntent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(rateIntent);
            } else {
                Intent rateIntent2 = new Intent(Intent.ACTION_VIEW);
                rateIntent2.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getPackageName()));
                if (rateIntent2.resolveActivity(mContext.getPackageManager()) != null) {
                    mContext.startActivity(rateIntent2);
                }
            }
        } catch (ActivityNotFoundException e) {
            Logger.e(DialogManager.class.getSimpleName(), "GoogleMarket Intent not found");
        }
    }
    /**
     * Back press and outside touch close the dialog only when isForceUpgrade is false. With
     * isForceUpgrade, the cancel button is hidden and the dialog stays open after opening the
     * store. Otherwise the upgrade button also closes it.
     */
    public static Dialog showUpgradeDialog(Context activity, boolean isForceUpgrade, String versionName, String versionContent) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_new_version, null);
        Dialog dialog = new Dialog(activity, R.style.customdialog);
        dialog.setCancelable(!isForceUpgrade);
        dialog.setCanceledOnTouchOutside(!isForceUpgrade);
        dialog.setContentView(view);
        ((TextView) view.findViewById(R.id.version_name)).setText(versionName);
        ((TextView) view.findViewById(R.id.version_content)).setText(versionContent);
        View upgradeBtn = view.findViewById(R.id.btRequest);
        ImageUtils.buttonEffect(upgradeBtn);
        upgradeBtn.setOnClickListener(v -> {
            rateNow(activity);
            if (!isForceUpgrade) {
                dialog.dismiss();
            }
        });


        // On a forced upgrade the cancel button is hidden, and the upgrade button leaves the
        // dialog open, so it cannot be closed. Its click listener is still set but cannot be
        // reached.
        if (isForceUpgrade) {
            view.findViewById(R.id.cancel_btn).setVisibility(View.GONE);
        }
        view.findViewById(R.id.cancel_btn).setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
        return dialog;
    }

    public interface OnDialogListener {
        void onOkClick(View v, CharSequence[] result, Dialog dialog);

        void onCancelClick(View v);

    }

}
