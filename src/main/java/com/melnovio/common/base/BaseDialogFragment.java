/*
 * Inflates the layout from getLayoutId, binds it with ButterKnife, and only then calls initViews.
 * The binding is released again in onDestroyView. This can repeat whenever the fragment's view is
 * recreated.
 */
package com.melnovio.common.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Dialog whose content comes from getLayoutId; views are bound before initViews runs.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    private Unbinder unbinder;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the view to container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        unbinder = ButterKnife.bind(this, view);
        // Bound fields are already set at this point, and this runs on every view creation, not
        // once per fragment.
        initViews();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check skips a view that was never bound. Nulling the field keeps a later call
        // from unbinding the same binder twice.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }
}
