/*
 * Shows, dismisses and queries dialog fragments on a BaseActivity's support FragmentManager, keyed
 * by string tags. showDialog builds the final tag with buildDialogTag, which can append a
 * process-wide counter. It creates the fragment class reflectively and stores the final tag in the
 * fragment's arguments under KEY_DIALOG_TAG, where getDialogTag reads it back. When unique tags
 * are used, dismissDialog and isDialogShowing need that final tag rather than the base fragTag.
 * dismissDialog first runs pending transactions so that a dialog shown a moment ago can be found.
 */
package com.melnovio.common.utils;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.base.BaseDialogFragment;

import java.lang.reflect.Field;
import java.util.Locale;

public class DialogFragmentUtils {

    private static final String TAG = "DialogFragmentUtils";

    public static final String KEY_DIALOG_TAG = "dialog_tag";


    /**
     * Shared by every buildDialogTag call that asks for a unique tag; it is incremented after each
     * use, so successive unique tags differ.
     */
    private static int dialogTagCounter = 0;

    /**
     * 显示对话框
     */
    public static BaseDialogFragment showDialog(String fragTag, Activity activity, Class<? extends BaseDialogFragment> cls) {
        return showDialog(fragTag, activity, cls, null, true);
    }

    /**
     * 显示对话框
     */
    public static BaseDialogFragment showDialog(String fragTag, Activity activity, Class<? extends BaseDialogFragment> cls, Bundle bundle) {
        return showDialog(fragTag, activity, cls, bundle, true);
    }

    /**
     * 显示对话框
     */
    public static BaseDialogFragment showDialog(String fragTag, Activity activity, Class<? extends BaseDialogFragment> cls, Bundle bundle, boolean isUniqueTag) {
        // Returns null without showing anything in four cases: the tag is empty, the activity is
        // missing, finishing or not a BaseActivity, or there is no FragmentManager. The shorter
        // overloads delegate here with a null bundle and isUniqueTag true.
        if (TextUtils.isEmpty(fragTag)) {
            LogUtils.e(TAG, "show dialog failure, fragmentTag = null");
            return null;
        }
        if (activity == null || activity.isFinishing() || !(activity instanceof BaseActivity)) {
            LogUtils.e(TAG, "show dialog failure, activity = null");
            return null;
        }
        FragmentManager fmgr = ((BaseActivity) activity).getSupportFragmentManager();
        if (fmgr == null) {
            LogUtils.e(TAG, "show %s dialog failure, FragmentManager = null", fragTag);
            return null;
        }
        // A fresh Bundle is used when none is given; a caller-supplied bundle is modified in place
        // because the tag is written into it.
        if (bundle == null) {
            bundle = new Bundle();
        }
        // With isUniqueTag true the tag has just been generated, so the lookup below normally
        // finds an existing fragment only when isUniqueTag is false.
        String tag = buildDialogTag(fragTag, isUniqueTag);
        LogUtils.d(TAG, "showDialog %s", tag);
        Fragment frag = fmgr.findFragmentByTag(tag);
        BaseDialogFragment dialogFragment = null;
        if (frag == null) {
            try {
                // newInstance needs an accessible no-argument constructor; if it throws,
                // dialogFragment stays null and the method returns null.
                dialogFragment = cls.newInstance();
                // Storing the final tag lets the dialog read it with getDialogTag and later pass
                // it to dismissDialog or isDialogShowing.
                bundle.putString(KEY_DIALOG_TAG, tag);
                dialogFragment.setArguments(bundle);
            } catch (IllegalAccessException e) {
                LogUtils.e(TAG, e);
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        } else {
            // 关闭已存在的dialog后重新显示
            dialogFragment = (BaseDialogFragment) frag;
            dialogFragment.dismissAllowingStateLoss();
        }
        if (dialogFragment != null) {
            try {
                // The same tag is passed to show so that findFragmentByTag can locate this dialog
                // later; an exception here is only logged, and the fragment is still returned.
                dialogFragment.show(fmgr, tag);
            } catch (Exception e) {
                LogUtils.e(TAG, e);
            }
            return dialogFragment;
        }
        return null;
    }

    /**
     * 打开对话框时，生成带自增id的tag名
     *
     * @param fragTag     fragment tag
     * @param isUniqueTag 是否追加自增id
     */
    public static String buildDialogTag(String fragTag, boolean isUniqueTag) {
        // Example: fragTag "confirm" with the counter at 3 gives "confirm_3" and leaves the
        // counter at 4; with isUniqueTag false, "confirm" is returned unchanged and the counter is
        // untouched.
        return isUniqueTag ? String.format(Locale.CHINA, "%s_%d", fragTag, dialogTagCounter++) : fragTag;
    }


    /**
     * 关闭弹窗
     *
     * @param fragmentTag Dialog TAG
     */
    public static void dismissDialog(String fragmentTag, Activity activity) {
        if (TextUtils.isEmpty(fragmentTag)) {
            LogUtils.e(TAG, "dismiss dialog failure, fragmentTag = null");
            return;
        }
        if (activity == null) {
            LogUtils.e(TAG, "dismiss %s dialog failure, Activity = null", fragmentTag);
            return;
        }
        if (activity.isFinishing()) {
            LogUtils.e(TAG, "dismiss %s dialog failure, Activity is finish", fragmentTag);
            return;
        }
        if (!(activity instanceof BaseActivity)) {
            LogUtils.d(TAG, "dismiss %s dialog failure, Activity is not SupportActivity", fragmentTag);
            return;
        }
        if (activity.isDestroyed()) {
            LogUtils.d(TAG, "dismiss %s dialog failure, Activity is null", fragmentTag);
            return;
        }
        FragmentManager fgrMgr = ((BaseActivity) activity).getSupportFragmentManager();
        if (fgrMgr == null) {
            LogUtils.d(TAG, "dismiss %s dialog failure, FragmentManager = null", fragmentTag);
            return;
        }
        // Running queued transactions first means a dialog whose show transaction has not executed
        // yet is already attached, so the tag lookup below can find it.
        executePendingTransactionsSafely(fragmentTag, fgrMgr);
        Fragment frag = fgrMgr.findFragmentByTag(fragmentTag);
        if (frag == null) {
            LogUtils.d(TAG, "dismiss %s dialog failure, Fragment = null", fragmentTag);
        } else {
            LogUtils.d(TAG, "closeDialog %s", fragmentTag);
            ((DialogFragment) frag).dismissAllowingStateLoss();
        }
    }

    /**
     * 执行挂起的事务，失败时通过反射重置 mExecutingActions
     */
    private static void executePendingTransactionsSafely(String fragmentTag, FragmentManager fgrMgr) {
        if (fgrMgr == null) {
            LogUtils.e("executePendingTransactionsSafely fragmentManager == null");
            return;
        }
        try {
            fgrMgr.executePendingTransactions();
        } catch (Exception e) {
            LogUtils.e(fragmentTag, e);
            try {
                // Writes false into the manager's private mExecutingActions field by reflection,
                // so the manager is not left flagged as mid-execution after the failed run; if
                // this reflective write fails, it is only logged.
                Field mExecutingActions = fgrMgr.getClass().getDeclaredField("mExecutingActions");
                mExecutingActions.setAccessible(true);
                mExecutingActions.set(fgrMgr, false);
            } catch (Exception ex) {
                LogUtils.e(fragmentTag, "set field value fail", ex);
            }
            LogUtils.e(e, "executePendingTransactionsSafely");
        }
    }

    /**
     * 获取Dialog的Tag
     */
    public static String getDialogTag(Bundle bundle) {
        // Bundle.getString returns null when the key is absent, for example for arguments not
        // prepared by showDialog.
        return bundle.getString(KEY_DIALOG_TAG);
    }

    /**
     * 查询指定Dialog是否显示
     */
    public static boolean isDialogShowing(String fragmentTag, Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        if (activity.isDestroyed() || !(activity instanceof BaseActivity)) {
            return false;
        }

        FragmentManager fgrMgr = ((BaseActivity) activity).getSupportFragmentManager();
        if (fgrMgr == null) {
            return false;
        }
        Fragment frag = fgrMgr.findFragmentByTag(fragmentTag);
        if (frag == null) {
            return false;
        }
        // A DialogFragment counts as showing only once its Dialog exists and reports isShowing;
        // any other fragment with the same tag is judged by isVisible.
        if (frag instanceof DialogFragment) {
            DialogFragment dialog = (DialogFragment) frag;
            if (dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                return true;
            }
        } else if (frag.isVisible()) {
            return true;
        }
        return false;
    }
}
